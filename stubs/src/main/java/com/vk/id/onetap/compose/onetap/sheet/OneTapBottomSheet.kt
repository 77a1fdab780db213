// Stand-in for the VK ID SDK's One Tap bottom sheet (a sign-in service, not rebuilt here). While
// shown, it puts up plain buttons for what a user presses: sign in (main and per provider), cancel
// (a fail) and close (a dismiss). A sign-in issues a token made from the auth params.
package com.vk.id.onetap.compose.onetap.sheet

import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.viewinterop.AndroidView
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapBottomSheetStyle

enum class OneTapScenario { EnterService, EnterToAccount, Application }

class AccessToken(val accessToken: String, val userData: Map<String, Any?>)

data class VKIDAuthFail(val description: String)

class OneTapBottomSheetState {
    internal val visible = mutableStateOf(false)
    fun show() { visible.value = true }
    fun hide() { visible.value = false }
}

@Composable
fun rememberOneTapBottomSheetState() = remember { OneTapBottomSheetState() }

@Composable
fun OneTapBottomSheet(
    sheetState: OneTapBottomSheetState,
    serviceName: String,
    scenario: OneTapScenario,
    showBranding: Boolean,
    oAuthProviders: Set<OneTapOAuth>,
    style: OneTapBottomSheetStyle,
    authParams: VKIDAuthUiParams,
    closeOnComplete: Boolean,
    onAuth: (OneTapOAuth?, AccessToken) -> Unit,
    onFail: (OneTapOAuth?, VKIDAuthFail) -> Unit,
    onDismiss: (OneTapOAuth?, VKIDAuthFail?) -> Unit,
) {
    if (!sheetState.visible.value) return
    AndroidView(factory = { context ->
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(if (style is OneTapBottomSheetStyle.Dark) Color.DKGRAY else Color.LTGRAY)
            fun button(text: String, onClick: () -> Unit) =
                addView(Button(context).apply { this.text = text; setOnClickListener { onClick() } })
            if (showBranding) addView(TextView(context).apply { text = "VK ID: $serviceName, $scenario" })
            (listOf(null) + oAuthProviders).forEach { oAuth ->
                button(oAuth?.let { "Sign in with ${it.name}" } ?: "Sign in") {
                    val token = listOf(oAuth?.name ?: "VK", authParams.state, authParams.codeChallenge, authParams.scopes.sorted().joinToString(","))
                    onAuth(oAuth, AccessToken(token.joinToString(":"), mapOf("serviceName" to serviceName, "scopes" to authParams.scopes.toList())))
                    if (closeOnComplete) sheetState.hide()
                }
            }
            button("Cancel") { onFail(null, VKIDAuthFail("Cancelled by user")) }
            button("Close") { sheetState.hide(); onDismiss(null, null) }
        }
    })
}
