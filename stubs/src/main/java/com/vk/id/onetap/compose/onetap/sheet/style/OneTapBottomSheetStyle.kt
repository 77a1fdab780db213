// Stand-in for the VK ID SDK, a sign-in service.
package com.vk.id.onetap.compose.onetap.sheet.style

import android.content.Context

sealed class OneTapButtonCornersStyle {
    object Rounded : OneTapButtonCornersStyle()
    class Custom(val radiusDp: Float) : OneTapButtonCornersStyle()
}

enum class OneTapButtonSizeStyle { SMALL_32, MEDIUM_44, LARGE_56 }

sealed class OneTapBottomSheetStyle {
    class Light(val buttonCornersStyle: OneTapButtonCornersStyle, val buttonSizeStyle: OneTapButtonSizeStyle) : OneTapBottomSheetStyle()
    class Dark(val buttonCornersStyle: OneTapButtonCornersStyle, val buttonSizeStyle: OneTapButtonSizeStyle) : OneTapBottomSheetStyle()

    companion object {
        fun system(context: Context, buttonCornersStyle: OneTapButtonCornersStyle, buttonSizeStyle: OneTapButtonSizeStyle) =
            if (context.resources.configuration.isNightModeActive) Dark(buttonCornersStyle, buttonSizeStyle)
            else Light(buttonCornersStyle, buttonSizeStyle)
    }
}
