package app.onetap

import android.widget.TextView
import androidx.activity.ComponentActivity
import app.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OneTapTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val host = Host(activity.application).also { OneTapPlugin().onAttachedToEngine(it.binding) }
    private val channel = "app.onetap/one_tap_7"
    private val sheet = listOf("VK ID: Shop, EnterService", "Sign in", "Sign in with OK", "Cancel", "Close")

    private fun open(theme: String = "light", corners: String = "custom", size: String = "medium_44") {
        val args = listOf("Shop", "enterService", true, listOf("ok", "max"), theme, corners, 12.0, size, "st", "cc", listOf("email", "phone"), true)
        activity.setContentView(host.registry.factories.getValue(OneTapPlugin.VIEW_TYPE).create(activity, 7, args).getView())
    }

    private fun texts() = host.views(activity).mapNotNull { (it as? TextView)?.text?.toString() }

    private fun press(text: String) = host.press(activity, text)

    @Test
    fun opensAndShowsAndHides() {
        open()
        assertEquals(emptyList<String>(), texts())
        host.call(channel, "show")
        assertEquals(sheet, texts())
        host.call(channel, "hide")
        assertEquals(emptyList<String>(), texts())
        assertEquals(Host.Error("notImplemented", null), host.call(channel, "expand"))
    }

    @Test
    fun unrecognisedStyleLeavesTheViewEmpty() {
        for ((theme, corners, size) in listOf(Triple("sepia", "round", "large_56"), Triple("dark", "oval", "small_32"), Triple("system", "none", "huge"))) {
            open(theme, corners, size)
            host.call(channel, "show")
            assertEquals(emptyList<String>(), texts())
        }
    }

    @Test
    fun reportsTheOutcomeToDart() {
        open()
        host.call(channel, "show")
        press("Sign in with OK")
        val user = mapOf("serviceName" to "Shop", "scopes" to listOf("email", "phone"))
        assertEquals(Triple(channel, "onAuth", mapOf("token" to "OK:st:cc:email,phone", "userData" to user, "authProvider" to "OK")), host.toDart.last())
        // closed on complete
        assertEquals(emptyList<String>(), texts())
        host.call(channel, "show")
        press("Cancel")
        assertEquals(Triple(channel, "onFail", mapOf("message" to "VKIDAuthFail(description=Cancelled by user)")), host.toDart.last())
        press("Close")
        assertEquals(Triple(channel, "onDismiss", null), host.toDart.last())
        host.call(channel, "show")
        assertEquals(emptyList<String>(), texts())
    }
}
