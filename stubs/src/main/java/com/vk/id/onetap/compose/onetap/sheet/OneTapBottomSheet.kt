// Stand-in for the VK ID SDK, a sign-in service: while shown, the sheet has what a user presses.
package com.vk.id.onetap.compose.onetap.sheet

import android.widget.Button
import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.viewinterop.AndroidView
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapBottomSheetStyle

enum class OneTapScenario { EnterService }

class AccessToken(val accessToken: String, val userData: String)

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
    sheetState: OneTapBottomSheetState, serviceName: String, scenario: OneTapScenario, showBranding: Boolean, oAuthProviders: Set<OneTapOAuth>,
    style: OneTapBottomSheetStyle, authParams: VKIDAuthUiParams, closeOnComplete: Boolean,
    onAuth: (OneTapOAuth?, AccessToken) -> Unit,
    onFail: (OneTapOAuth?, VKIDAuthFail) -> Unit,
    onDismiss: (OneTapOAuth?, VKIDAuthFail?) -> Unit,
) {
    // While shown, this stub renders plain buttons and ignores style, scenario and branding,
    // unlike the VK ID SDK's styled sheet.
    if (sheetState.visible.value) AndroidView(factory = { context ->
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            fun add(text: String, onClick: () -> Unit) = addView(Button(context).apply { this.text = text; setOnClickListener { onClick() } })
            (listOf(null) + oAuthProviders).forEach { oAuth ->
                add(oAuth?.let { "Sign in with $it" } ?: "Sign in") {
                    // The token here only joins the provider and auth params, such as
                    // OK:st:cc:email, whereas the SDK gets one from VK ID.
                    val token = "${oAuth ?: "VK"}:${authParams.state}:${authParams.codeChallenge}:${authParams.scopes.joinToString(",")}"
                    onAuth(oAuth, AccessToken(token, "user of $serviceName"))
                    if (closeOnComplete) sheetState.hide()
                }
            }
            add("Cancel") { onFail(null, VKIDAuthFail("Cancelled by user")) }
            add("Close") { sheetState.hide(); onDismiss(null, null) }
        }
    })
}
