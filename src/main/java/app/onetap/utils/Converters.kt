package app.onetap.utils

import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapButtonCornersStyle
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapButtonSizeStyle

// Dart's enum names are lower camel case, such as "enterService".
fun convertScenarioString(scenario: String) = scenario.replaceFirstChar { it.uppercase() }

// Unknown providers are left out.
fun convertOAuthProviders(providers: List<String>) = providers.mapNotNull { name -> OneTapOAuth.entries.find { it.name.equals(name, true) } }.toSet()

// Null for a style it doesn't know, or "custom" without a radius.
fun convertButtonCornersStyle(style: String, radius: Double?) = when (style) {
    "default" -> OneTapButtonCornersStyle.Default
    "rounded" -> OneTapButtonCornersStyle.Rounded
    "custom" -> radius?.let { OneTapButtonCornersStyle.Custom(it.toFloat()) }
    else -> null
}

fun convertButtonSizeStyle(size: String) = OneTapButtonSizeStyle.entries.find { it.name.equals(size, true) }
