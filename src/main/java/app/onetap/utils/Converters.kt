/*
 * Maps the strings sent from Dart onto VK ID One Tap types; unknown values give null or are
 * dropped rather than throwing.
 */
package app.onetap.utils

import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapButtonCornersStyle
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapButtonSizeStyle

// "enterService" is EnterService.
fun convertScenarioString(scenario: String) = scenario.replaceFirstChar { it.uppercase() }

/**
 * Case is ignored, unknown names are dropped and duplicates merge, so ["ok", "max"] gives {OK}.
 */
fun convertOAuthProviders(providers: List<String>) = providers.mapNotNull { name -> OneTapOAuth.entries.find { it.name.equals(name, true) } }.toSet()

/**
 * Corner names are case-sensitive, and "custom" without a radius gives null; ("custom", 12.0)
 * gives Custom(12f).
 */
fun convertButtonCornersStyle(style: String, radius: Double?) = when (style) {
    "rounded" -> OneTapButtonCornersStyle.Rounded
    "custom" -> radius?.let { OneTapButtonCornersStyle.Custom(it.toFloat()) }
    else -> null
}

/**
 * Case is ignored: "medium_44" gives MEDIUM_44, and "huge" gives null.
 */
fun convertButtonSizeStyle(size: String) = OneTapButtonSizeStyle.entries.find { it.name.equals(size, true) }
