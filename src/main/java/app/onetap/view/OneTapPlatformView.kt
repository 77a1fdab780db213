/*
 * Hosts a VK ID One Tap bottom sheet inside a Flutter platform view, configured by a positional
 * argument list given at creation. The constructor decodes those arguments into fields. It sets a
 * Compose state flag only when the theme, corner and size styles all convert. getView installs a
 * composable that draws the sheet while that flag is true. Auth, failure and dismissal callbacks
 * go to Dart through the view channel by method name, and dismissal clears the flag.
 */
package app.onetap.view

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import app.onetap.channel.ViewChannel
import app.onetap.utils.convertButtonCornersStyle
import app.onetap.utils.convertButtonSizeStyle
import app.onetap.utils.convertOAuthProviders
import app.onetap.utils.convertScenarioString
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.OneTapBottomSheet
import com.vk.id.onetap.compose.onetap.sheet.OneTapBottomSheetState
import com.vk.id.onetap.compose.onetap.sheet.OneTapScenario
import com.vk.id.onetap.compose.onetap.sheet.rememberOneTapBottomSheetState
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapBottomSheetStyle
import io.flutter.plugin.platform.PlatformView

/**
 * Arguments are read by fixed index from 0 to 11. Indices 8 to 11 are read only when every style
 * converts, and a value of the wrong type at a cast index throws from the constructor.
 */
internal class OneTapPlatformView(
    private val context: Context,
    private val channel: ViewChannel,
    arguments: List<Any?>
) : PlatformView {

    private val composeView: ComposeView = ComposeView(context)

    /**
     * This is Compose state, so setting it to false in onDismiss recomposes Content and removes
     * the sheet.
     */
    private val visibleState = mutableStateOf(false)
    /**
     * Stays null until Content first composes while visible, and is reassigned on each such
     * composition.
     */
    var sheetState: OneTapBottomSheetState? = null

    /**
     * style and scopes are assigned only when every style converts, so they must be read only
     * while visibleState is true, as Content does.
     */
    private lateinit var serviceName: String
    private lateinit var scenario: OneTapScenario
    private var showBranding: Boolean = true
    private lateinit var oAuths: Set<OneTapOAuth>
    private lateinit var style: OneTapBottomSheetStyle
    private var state: String? = null
    private var codeChallenge: String? = null
    private lateinit var scopes: Set<String>
    private var closeOnComplete: Boolean = true

    init {
        serviceName = arguments[0] as String
        // valueOf throws if the converted string names no OneTapScenario constant.
        scenario = OneTapScenario.valueOf(
            convertScenarioString(arguments[1] as String)
        )
        showBranding = arguments[2] as Boolean
        oAuths = convertOAuthProviders(arguments[3] as List<String>)

        val buttonCornersStyle = convertButtonCornersStyle(
            arguments[5] as String,
            arguments[6] as Double?
        )

        // The sheet only becomes visible when every style argument is recognized
        if (buttonCornersStyle != null) {
            val buttonSizeStyle = convertButtonSizeStyle(arguments[7] as String)
            if (buttonSizeStyle != null) {
                // arguments[4] is matched against three literal strings. Any other value,
                // including null, yields null and leaves the sheet hidden.
                val sheetStyle = when (arguments[4]) {
                    "light" -> OneTapBottomSheetStyle.Light(
                        buttonCornersStyle = buttonCornersStyle,
                        buttonSizeStyle = buttonSizeStyle
                    )
                    "dark" -> OneTapBottomSheetStyle.Dark(
                        buttonCornersStyle = buttonCornersStyle,
                        buttonSizeStyle = buttonSizeStyle
                    )
                    "system" -> OneTapBottomSheetStyle.system(
                        context = context,
                        buttonCornersStyle = buttonCornersStyle,
                        buttonSizeStyle = buttonSizeStyle
                    )
                    else -> null
                }

                if (sheetStyle != null) {
                    style = sheetStyle
                    state = arguments[8] as String?
                    codeChallenge = arguments[9] as String?
                    scopes = (arguments[10] as List<String>).toSet()
                    closeOnComplete = arguments[11] as Boolean

                    visibleState.value = true
                }
            }
        }

        // Registered whether or not the styles converted, so channel messages reach this view even
        // when the sheet never shows.
        channel.setHandler(OneTapPlatformViewMessageHandler(this))
    }

    override fun getView(): View {
        // Each call to getView replaces the ComposeView's content with a fresh Content
        // composition.
        composeView.setContent {
            Content()
        }

        return composeView
    }
    /**
     * Releases nothing, so the channel handler set in init stays registered.
     */
    override fun dispose() {
    }

    @Composable
    private fun Content() {
        if (visibleState.value) {
            // Rebuilt on every recomposition from the fields set in init.
            val authParams = VKIDAuthUiParams.Builder().apply {
                setState(state)
                setCodeChallenge(codeChallenge)
                setScopes(scopes)
            }.build()

            // The remembered state survives recompositions and is published through the public
            // sheetState field.
            val sheetState = rememberOneTapBottomSheetState()
            this.sheetState = sheetState
            // A missing token or provider is sent as null entries in the onAuth map. A failure is
            // sent only as its toString text. Dismissal hides the sheet before sending onDismiss
            // with no arguments.
            OneTapBottomSheet(
                sheetState = sheetState,
                serviceName = serviceName,
                scenario = scenario,
                showBranding = showBranding,
                oAuthProviders = oAuths,
                style = style,
                authParams = authParams,
                closeOnComplete = closeOnComplete,
                onAuth = { oAuth, silentToken ->
                    channel.invokeMethod(
                        "onAuth",
                        mapOf(
                            "token" to silentToken?.accessToken,
                            "userData" to silentToken?.userData,
                            "authProvider" to oAuth?.name
                        )
                    )
                },
                onFail = { _, fail ->
                    channel.invokeMethod(
                        "onFail",
                        mapOf(
                            "message" to fail.toString()
                        )
                    )
                },
                onDismiss = { _, _ ->
                    visibleState.value = false
                    channel.invokeMethod(
                        "onDismiss",
                        null
                    )
                },
            )
        }
    }
}
