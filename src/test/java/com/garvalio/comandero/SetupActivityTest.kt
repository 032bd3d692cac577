package com.garvalio.comandero

import android.app.AlertDialog
import android.content.Intent
import android.webkit.CookieManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.BarServer

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    /**
     * An empty rule, since ActivityScenario starts the activity from an intent; the rule still
     * finds the activity's Compose nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var server: BarServer

    @Before
    fun setUp() {
        server = barServer()
    }

    private fun launch(reconfigure: Boolean = false): ActivityScenario<SetupActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), SetupActivity::class.java)
        if (reconfigure) intent.putExtra("reconfigure", true)
        return ActivityScenario.launch(intent)
    }

    private fun enter(address: String, user: String = USER, password: String = PASSWORD) {
        rule.onNodeWithText("Direccion del servidor").performTextInput(address)
        rule.onNodeWithText("Usuario (email) de la tablet").performTextInput(user)
        rule.onNodeWithText("Contrasena").performTextInput(password)
        // Scrolled into view before the click, as the button may lie below the fields.
        rule.onNodeWithText("Entrar").performScrollTo().performClick()
    }

    private fun waitForText(text: String) = waitFor(text) {
        // Matches part of a node's text, so a long message is found by one phrase.
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun firstSetupOpensSessionSavesAddressAndOpensThePwa() {
        val scenario = launch()
        enter("127.0.0.1")
        // A saved endpoint is the sign that setup finished, so the test waits on it before looking
        // at the started activity.
        waitFor("MainActivity") { appConfig().hasEndpoint() }
        scenario.onActivity {
            assertTrue(it.isFinishing)
            val started = shadowOf(it).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            // CLEAR_TASK must be set, so setup is not left behind MainActivity in the task.
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        }
        assertEquals("127.0.0.1", appConfig().getEndpoint())
        // The login's cookie must reach the WebView cookie store under the https origin of the
        // address.
        assertTrue(CookieManager.getInstance().getCookie("https://127.0.0.1").startsWith("session_id="))
    }

    @Test
    fun portInTheAddressIsRefused() {
        launch()
        // An address with a port is refused before anything is saved.
        enter("127.0.0.1:8443")
        waitForText("No pongas el puerto.")
        assertNull(appConfig().getEndpoint())
    }

    @Test
    fun serverWithoutThePwaIsNamed() {
        // BarServer then answers 404 for the PWA's index page.
        server.hasPwa = false
        launch()
        enter("127.0.0.1")
        waitForText("no tiene el comandero instalado")
        assertNull(appConfig().getEndpoint())
    }

    @Test
    fun wrongPasswordKeepsTheAddress() {
        val scenario = launch()
        enter("127.0.0.1", password = "otra")
        waitForText("Usuario o contrasena incorrectos.")
        // The address passed its checks and stays saved even though the login failed.
        assertEquals("127.0.0.1", appConfig().getEndpoint())
        // No activity is started, so the screen stays up for another try.
        scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }
    }

    @Test
    fun reconfigurePrefillsTheAddressAndCancelFinishes() {
        // An endpoint saved beforehand is what the reconfigure screen must show in its field.
        appConfig().setEndpoint("127.0.0.1")
        val scenario = launch(reconfigure = true)
        rule.onNodeWithText("Cambiar de servidor").assertExists()
        rule.onNodeWithText("127.0.0.1").assertExists()
        rule.onNodeWithText("Comprobar y cambiar").assertExists()
        rule.onNodeWithText("Cancelar").performScrollTo().performClick()
        // Lets the click reach the activity before the test checks whether it is finishing.
        rule.waitForIdle()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun serviceKeyIsSavedEncryptedShownAsPresentAndCleared() {
        val scenario = launch()
        rule.onNodeWithText("Clave de monei").performTextInput("pk_live_123")
        rule.onNodeWithText("Guardar clave").performScrollTo().performClick()
        rule.waitForIdle()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("garvalio_config", 0)
        val stored = prefs.getString("secret_monei", null)
        assertNotNull(stored)
        assertNotEquals("pk_live_123", stored)
        // The stored text must not merely differ from the key but must not contain it anywhere.
        assertTrue(!stored!!.contains("pk_live_123"))
        assertEquals("pk_live_123", appConfig().getApiKey("monei"))
        // The bridge reports presence as JSON, true while a key is stored.
        scenario.onActivity { assertEquals("{\"monei\":true}", GarvalioConfigBridge(it, appConfig()).getApiKeyStatus()) }

        rule.onNodeWithText("Borrar").performScrollTo().performClick()
        rule.waitForIdle()
        // Borrar removes the preference itself.
        assertNull(prefs.getString("secret_monei", null))
        scenario.onActivity { assertEquals("{\"monei\":false}", GarvalioConfigBridge(it, appConfig()).getApiKeyStatus()) }
    }

    @Test
    fun newerReleaseIsShownAndTheInstalledOneIsNot() {
        appConfig().setEndpoint("127.0.0.1")
        // A release with both a name and notes, to check how each appears in the notice.
        server.release = BarServer.Release(45, "2.2", "Cobro con tarjeta", "comandero-45.apk", byteArrayOf())
        launch()
        // The notice appears on its own after launch, so the test waits for any dialog.
        waitFor("the notice") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Actualización disponible", shadowOf(dialog).title)
        // The version name goes in parentheses, then a blank line, then the notes.
        assertEquals("Hay una nueva versión (2.2) disponible.\n\nCobro con tarjeta", shadowOf(dialog).message)
        assertEquals("Entendido", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun installedReleaseGivesNoNotice() {
        appConfig().setEndpoint("127.0.0.1")
        // The installed versionCode itself, so this release is not newer.
        server.release = BarServer.Release(BuildConfig.VERSION_CODE, "2.1", null, "comandero-44.apk", byteArrayOf())
        launch()
        // An absence cannot be waited for, so the check gets a fixed two seconds. The main thread
        // is then drained, so a late dialog would still show.
        Thread.sleep(2000)
        rule.waitForIdle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
