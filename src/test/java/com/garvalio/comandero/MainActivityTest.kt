/*
 * Drives MainActivity through Robolectric against the server prepared by barServer(), and checks
 * each JavaScript bridge the activity registers by calling it directly and reading what reaches
 * the page. Page events come from pageEvents, which runs the main looper and keeps each new script
 * the WebView evaluated; details then pulls the JSON out of each script. startWithAddress must run
 * before any bridge is read, because onCreate builds the WebView only when an endpoint is stored.
 * Install tests depend on a file at apk/update.apk under the external files dir and on broadcasts
 * that imitate the system installer's status.
 */
package com.garvalio.comandero

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.provider.Settings
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNfcAdapter
import standin.BarServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Rebuilt by setUp before each test, so users, PWA flag and release start from the same state
     * every time.
     */
    private lateinit var server: BarServer

    @Before
    fun setUp() {
        server = barServer()
    }

    /**
     * The endpoint is stored first: without it onCreate opens SetupActivity and finishes, and
     * web() would find no WebView.
     */
    private fun startWithAddress(): ActivityController<MainActivity> {
        appConfig().setEndpoint("127.0.0.1")
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * The !! makes the test fail at once when onCreate took the setup path and no WebView was set
     * as content.
     */
    private fun ActivityController<MainActivity>.web() = get().window.decorView.findWebView()!!

    /**
     * Looks up a bridge by the name it was given in addJavascriptInterface; the cast throws when
     * another type sits under that name.
     */
    private inline fun <reified T> ActivityController<MainActivity>.bridge(name: String) =
        shadowOf(web()).getJavascriptInterface(name) as T

    /** The detail of each CustomEvent the page got, as JSON. */
    private fun details(scripts: List<String>): List<JSONObject> = scripts.map {
        // Cuts the text between "JSON.parse('" and the last "') }", then undoes the escaped quotes
        // and then the doubled backslashes, so a script holding JSON.parse('{"a":"it\'s"}') })
        // gives {"a":"it's"}; a script in another shape leaves text that JSONObject rejects.
        JSONObject(it.substringAfter("JSON.parse('").substringBeforeLast("') }").replace("\\'", "'").replace("\\\\", "\\"))
    }

    /**
     * A zip with a single AndroidManifest.xml entry of 4096 filler bytes; an HTML body in its
     * place is refused as not_an_apk in updateDownloadErrorsHaveTheirCodes.
     */
    private fun apk(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(ByteArray(4096) { 7 }) }
        return bytes.toByteArray()
    }

    /**
     * Lowercase hex, two digits per byte, so the 32 digest bytes give 64 characters.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun withoutAddressTheSetupOpens() {
        // setup() runs create, start and resume; with no endpoint stored the activity finishes
        // itself inside onCreate.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, started.component!!.className)
        // A first run carries no reconfigure extra, unlike the launch from openSettings, which
        // sets it to true.
        assertFalse(started.getBooleanExtra("reconfigure", false))
    }

    @Test
    fun storedAddressLoadsThePwaWithTheFiveBridges() {
        val main = startWithAddress()
        val web = shadowOf(main.web())
        assertEquals("https://127.0.0.1/horeca_base/static/pwa/index.html", web.lastLoadedUrl)
        assertTrue(main.web().settings.javaScriptEnabled)
        assertTrue(main.web().settings.domStorageEnabled)
        // The page reaches each bridge only by these five names, so each must map to its own
        // class.
        assertTrue(web.getJavascriptInterface("GarvalioConfig") is GarvalioConfigBridge)
        assertTrue(web.getJavascriptInterface("GarvalioUpdater") is GarvalioUpdater)
        assertTrue(web.getJavascriptInterface("GarvalioInstaller") is GarvalioInstaller)
        assertTrue(web.getJavascriptInterface("GarvalioMoneiPay") is GarvalioMoneiPay)
        assertTrue(web.getJavascriptInterface("GarvalioNfc") is GarvalioNfc)
    }

    @Test
    fun configBridgeGivesAddressKeyPresenceAndReopensSetup() {
        val main = startWithAddress()
        val bridge = main.bridge<GarvalioConfigBridge>("GarvalioConfig")
        assertEquals("127.0.0.1", bridge.getEndpoint())
        // Key presence comes back as JSON keyed by provider; it turns true after a key is stored
        // through a separate GarvalioConfig, so the bridge must read the stored keys on each call.
        assertEquals("{\"monei\":false}", bridge.getApiKeyStatus())
        assertTrue(appConfig().setApiKey("monei", "pk_test_1"))
        assertEquals("{\"monei\":true}", bridge.getApiKeyStatus())
        assertTrue(bridge.hasApiKey("monei"))
        bridge.openSettings()
        val started = shadowOf(main.get()).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("reconfigure", false))
    }

    @Test
    fun updateDownloadReportsProgressThenReady() {
        val apk = apk()
        // The server now serves these bytes at the releases address used below.
        server.release = BarServer.Release(45, "2.2", null, "comandero-45.apk", apk)
        val main = startWithAddress()
        val updater = main.bridge<GarvalioUpdater>("GarvalioUpdater")
        // The checksum goes in uppercase while the ready event reports lowercase, so the download
        // must accept either case; the third argument is left empty.
        updater.startDownload("https://127.0.0.1/horeca/releases/comandero-45.apk", sha256(apk).uppercase(), "")
        // Keeps running main-thread tasks until the updater stops downloading, gathering every
        // script the page got meanwhile.
        val events = details(pageEvents(main.web()) { !updater.isDownloading() })
        // Progress comes first and ready last; ready carries the byte count, the lowercase hash
        // and the saved path.
        assertEquals("progress", events.first().getString("type"))
        val ready = events.last()
        assertEquals("ready", ready.getString("type"))
        assertEquals(apk.size.toLong(), ready.getLong("size"))
        assertEquals(sha256(apk), ready.getString("sha256"))
        val file = File(ready.getString("path"))
        // The same path downloadedApk writes for the install tests.
        assertEquals(File(app.getExternalFilesDir(null), "apk/update.apk"), file)
        assertTrue(file.readBytes().contentEquals(apk))
    }

    @Test
    fun updateDownloadErrorsHaveTheirCodes() {
        val apk = apk()
        val main = startWithAddress()
        val updater = main.bridge<GarvalioUpdater>("GarvalioUpdater")
        // Each call swaps the server's release and downloads again, keeping only the last event,
        // the one with the outcome; null bytes leave no release, so the server answers 404.
        fun download(bytes: ByteArray?, sha: String): JSONObject {
            server.release = bytes?.let { BarServer.Release(45, "2.2", null, "comandero-45.apk", it) }
            updater.startDownload("https://127.0.0.1/horeca/releases/comandero-45.apk", sha, "")
            return details(pageEvents(main.web()) { !updater.isDownloading() }).last()
        }
        // Four failures, four codes: hash of other bytes, an HTML page instead of a zip, a blank
        // checksum, and nothing on the server.
        assertEquals("sha256_mismatch", download(apk, sha256(byteArrayOf(1))).getString("error_code"))
        val page = "<html>wifi</html>".toByteArray()
        assertEquals("not_an_apk", download(page, sha256(page)).getString("error_code"))
        assertEquals("missing_checksum", download(apk, " ").getString("error_code"))
        assertEquals("http_404", download(null, sha256(apk)).getString("error_code"))
        // None of the four failed downloads leaves update.apk behind.
        assertFalse(File(app.getExternalFilesDir(null), "apk/update.apk").exists())
    }

    private fun downloadedApk(): String {
        // writeBytes does not create parent directories, so apk/ is made first.
        val file = File(app.getExternalFilesDir(null), "apk/update.apk")
        file.parentFile!!.mkdirs()
        file.writeBytes(apk())
        return file.absolutePath
    }

    /** Whether each committed install session went through (Robolectric's installer finishes it at once). */
    private fun committedSessions(): List<Boolean> {
        val finished = mutableListOf<Boolean>()
        // Must be registered before the install starts so onFinished sees the session; the
        // returned list fills in later as sessions finish.
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { finished += success }
        })
        return finished
    }

    /** The system installer's answer, as it sends it to the session's status receiver. */
    private fun installerAnswers(status: Int, message: String? = null) = app.sendBroadcast(
        Intent(GarvalioInstaller.ACTION_INSTALL_RESULT).setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
    )

    /** MainActivity with the downloaded APK handed to its installer bridge, as the page does. */
    private fun startInstall(): Pair<ActivityController<MainActivity>, GarvalioInstaller> {
        val main = startWithAddress()
        val installer = main.bridge<GarvalioInstaller>("GarvalioInstaller")
        // The page hands the bridge a file path; here it is the one downloadedApk just wrote.
        installer.installApk(downloadedApk())
        return main to installer
    }

    @Test
    fun installCommitsASessionAndReportsSuccessWithTheReopenNotice() {
        // With unknown-source installs allowed the installer commits a session instead of
        // reporting permission_required.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val committed = committedSessions()
        val (main, _) = startInstall()
        val types = details(pageEvents(main.web())).map { it.getString("type") }
        assertEquals("installer_opened", types.first())
        // Exactly one session was committed, and it succeeded.
        assertEquals(listOf(true), committed)

        // After the success broadcast the page gets install_success and one notification is posted
        // whose tap reopens MainActivity; single() fails on zero or several.
        installerAnswers(PackageInstaller.STATUS_SUCCESS)
        assertEquals("install_success", details(pageEvents(main.web())).last().getString("type"))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notice = shadowOf(nm).allNotifications.single()
        assertEquals("Comandero actualizado", shadowOf(notice).contentTitle)
        assertEquals(MainActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun installFailureGivesItsMessage() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val (main, _) = startInstall()
        pageEvents(main.web())
        // A conflict status with a signature message is turned into a Spanish explanation about a
        // different signing key, checked by its prefix.
        installerAnswers(PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures do not match")
        val failed = details(pageEvents(main.web())).last()
        assertEquals("install_failed", failed.getString("type"))
        assertTrue(failed.getString("message").startsWith("Esta versión está firmada con otra clave."))
        // An aborted status gives the cancelled message instead of the raw status.
        installerAnswers(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("Se canceló la instalación.", details(pageEvents(main.web())).last().getString("message"))
        // Back from the cancelled installer: it does not open again.
        main.pause().resume()
        // Not even a status event reaches the page after the pause and resume.
        assertTrue(pageEvents(main.web()).isEmpty())
    }

    @Test
    fun installWithoutPermissionAsksAndRetriesOnceGranted() {
        // Without the install permission no session is committed and the page is told
        // permission_required.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val committed = committedSessions()
        val (main, installer) = startInstall()
        assertEquals("permission_required", details(pageEvents(main.web())).last().getString("type"))
        assertTrue(committed.isEmpty())

        // Opens the unknown-sources screen for this app's own package.
        installer.openInstallPermissionSettings()
        val settings = shadowOf(main.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.garvalio.comandero"), settings.data)

        // Back from the permission screen with the permission granted: the install goes on.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The pause and resume reach GarvalioInstaller.onResumed through MainActivity.onResume,
        // the only call in this test that can restart the held install.
        main.pause().resume()
        assertEquals("installer_opened", details(pageEvents(main.web())).first().getString("type"))
        assertEquals(listOf(true), committed)
    }

    @Test
    fun moneiPayChargeStartsTheUniversalLink() {
        val main = startWithAddress()
        val pay = main.bridge<GarvalioMoneiPay>("GarvalioMoneiPay")
        // True means a link was started; the amount is a digit string, and 12,34 is refused in the
        // next test.
        assertTrue(pay.startPayment("1234", "tok_1", "mesa-4", "https://bar.example/cb", "garvalio-comandero://vuelta"))
        val link = shadowOf(main.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        val uri = link.data!!
        // The universal link keeps each argument as a query parameter under its own name.
        assertEquals("https://pay.monei.com/accept-payment", uri.toString().substringBefore('?'))
        assertEquals("1234", uri.getQueryParameter("amount"))
        assertEquals("tok_1", uri.getQueryParameter("auth_token"))
        assertEquals("mesa-4", uri.getQueryParameter("order_id"))
        assertEquals("https://bar.example/cb", uri.getQueryParameter("callback_url"))
        assertEquals("garvalio-comandero://vuelta", uri.getQueryParameter("complete_url"))
        assertEquals("launched", details(pageEvents(main.web())).last().getString("status"))

        // The page may leave the addresses out: WebView hands the bridge null, taken as empty.
        val startPayment = GarvalioMoneiPay::class.java.getMethod("startPayment", *Array(5) { String::class.java })
        assertEquals(true, startPayment.invoke(pay, "1234", "tok_1", "mesa-4", null, null))
        assertEquals("", shadowOf(main.get()).nextStartedActivity.data!!.getQueryParameter("callback_url"))
    }

    @Test
    fun moneiPayRefusesBadInputAndFallsBackToItsScheme() {
        val main = startWithAddress()
        val pay = main.bridge<GarvalioMoneiPay>("GarvalioMoneiPay")
        // A comma in the amount and a javascript: completion address each get their own code, and
        // no activity starts for either.
        assertFalse(pay.startPayment("12,34", "tok_1", "mesa-4", "", ""))
        assertEquals("importe_invalido", details(pageEvents(main.web())).last().getString("code"))
        assertFalse(pay.startPayment("1234", "tok_1", "mesa-4", "", "JavaScript:alert(1)"))
        assertEquals("complete_url_invalida", details(pageEvents(main.web())).last().getString("code"))
        assertNull(shadowOf(main.get()).nextStartedActivity)

        // Nothing takes the universal link; only the MONEI Pay app's own scheme is handled.
        shadowOf(app).checkActivities(true)
        val moneiPay = ComponentName("com.monei.moneibusiness", "com.monei.moneibusiness.Pay")
        shadowOf(app.packageManager).addActivityIfNotPresent(moneiPay)
        // One activity answering VIEW on the monei-pay scheme is enough for the bridge to fall
        // back to it.
        shadowOf(app.packageManager).addIntentFilterForActivity(moneiPay,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("monei-pay") })
        assertTrue(pay.startPayment("500", "tok_2", "mesa-1", "", ""))
        val link = shadowOf(main.get()).nextStartedActivity.data!!
        assertEquals("monei-pay", link.scheme)
        assertEquals("500", link.getQueryParameter("amount"))
        assertEquals("launched", details(pageEvents(main.web())).last().getString("status"))

        // With that activity gone neither link resolves, so the call returns false and the page
        // gets monei_pay_no_disponible.
        shadowOf(app.packageManager).removeActivity(moneiPay)
        assertFalse(pay.startPayment("500", "tok_2", "mesa-1", "", ""))
        assertEquals("monei_pay_no_disponible", details(pageEvents(main.web())).last().getString("code"))
    }

    @Test
    fun nfcStatusWithAndWithoutNfc() {
        // Without NFC hardware both flags are false.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        val main = startWithAddress()
        val nfc = main.bridge<GarvalioNfc>("GarvalioNfc")
        assertEquals("{\"supported\":false,\"enabled\":false}", nfc.getStatus())

        ShadowNfcAdapter.setNfcHardwareExists(true)
        // Hardware flag and NFC feature are both set, so the status then follows only the
        // adapter's enabled flag.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
        assertEquals("{\"supported\":true,\"enabled\":false}", nfc.getStatus())
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        assertEquals("{\"supported\":true,\"enabled\":true}", nfc.getStatus())
        assertTrue(nfc.isEnabled())

        // openSettings returns true and starts the NFC settings screen.
        assertTrue(nfc.openSettings())
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(main.get()).nextStartedActivity.action)
    }
}
