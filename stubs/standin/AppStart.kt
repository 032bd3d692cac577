/*
 * THE START, standing in for Android's launcher: puts the stand-ins in place (the bar's server with
 * the settings of stubs/bar-server.properties, its trust, the device keystore), launches the app's
 * launcher activity in Robolectric as Android does, follows the activities it opens, then prints the
 * texts the first screen shows and saves a PNG of it in target/start/. Run it as the README says.
 */
package standin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import java.util.Properties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = StandIns.start()
        val settings = Properties().apply { File("stubs/bar-server.properties").reader().use { load(it) } }
        server.database = settings.getProperty("database")
        server.hasPwa = settings.getProperty("pwa").toBoolean()
        settings.getProperty("users").split(',').map { it.split(':', limit = 2) }
            .forEach { (login, password) -> server.users[login.trim()] = password }
        println("Servidor del bar (stand-in): https://127.0.0.1, base '${server.database}', usuarios ${server.users.keys}")

        val app = RuntimeEnvironment.getApplication()
        var launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var shown: Activity? = null
        while (launch != null) {
            val type = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(type, launch).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("Abierta: ${type.simpleName}${if (activity.isFinishing) " (se cierra)" else ""}")
            shown = activity
            // Android starts each activity that an activity asks for. Here the next one is
            // followed only when the current activity is finishing, and only the first one it
            // started. An activity opened on top of one that stays is therefore never shown.
            launch = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
        }
        val screen = shown!!.window.decorView
        println("Primera pantalla: ${shown.javaClass.simpleName}")
        describe(screen).forEach { println("  | $it") }

        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/start/${shown.javaClass.simpleName}.png")
        png.parentFile!!.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: ${png.absolutePath}")
    }

    private fun describe(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is WebView -> listOf("WebView: ${shadowOf(view).lastLoadedUrl}")
        is ViewGroup -> (0 until view.childCount).flatMap { describe(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text)
                .filter { it.isNotEmpty() }
        return own + node.children.flatMap { texts(it) }
    }
}
