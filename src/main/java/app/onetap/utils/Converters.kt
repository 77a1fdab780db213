package app.onetap.utils

import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapButtonCornersStyle
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapButtonSizeStyle

// Dart's enum names are lower camel case, such as "enterService".
fun convertScenarioString(scenario: String) = scenario.replaceFirstChar { it.uppercase() }

// Unknown provider names are dropped.
fun convertOAuthProviders(providers: List<String>) =
    providers.mapNotNull { name -> OneTapOAuth.entries.firstOrNull { it.name.equals(name, true) } }.toSet()

// Null for an unknown style, or for "custom" without a radius.
fun convertButtonCornersStyle(style: String, radius: Double?): OneTapButtonCornersStyle? = when (style) {
    "default" -> OneTapButtonCornersStyle.Default
    "none" -> OneTapButtonCornersStyle.None
    "rounded" -> OneTapButtonCornersStyle.Rounded
    "round" -> OneTapButtonCornersStyle.Round
    "custom" -> radius?.let { OneTapButtonCornersStyle.Custom(it.toFloat()) }
    else -> null
}

fun convertButtonSizeStyle(size: String) = OneTapButtonSizeStyle.entries.firstOrNull { it.name.equals(size, true) }
