/*
 * Checks the WebChromeClient that MainActivity installs: file inputs reaching the system picker
 * through FileChooserState, the camera permission step, how the answer gets back to the page,
 * pop-up windows and console logging. Each test starts MainActivity with a stored endpoint so the
 * WebView exists, takes its chrome client from the shadow, and answers the page through a callback
 * that records every value it gets. Permission and picker results are delivered by hand through
 * the shadow activity, which runs the launchers FileChooserState registered in its constructor.
 */
package com.garvalio.comandero

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog
import unnamed.PwaWebViewClient

@RunWith(RobolectricTestRunner::class)
class PwaChromeClientTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    private lateinit var client: WebChromeClient
    /**
     * One entry per answer the page got; a null entry means the input was cancelled or replaced by
     * a newer one.
     */
    private val answers = mutableListOf<Array<Uri>?>()
    private val page = ValueCallback<Array<Uri>?> { answers += it }

    @Before
    fun setUp() {
        appConfig().setEndpoint("127.0.0.1")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = activity.window.decorView.findWebView()!!
        client = shadowOf(web).webChromeClient
    }

    /**
     * Imitates the page's input: accept list as given, capture always off, multiple mode only when
     * asked.
     */
    private fun params(vararg accept: String, multiple: Boolean = false) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    private fun picker(): ShadowActivity.IntentForResult = shadowOf(activity).nextStartedActivityForResult

    /**
     * Asserts CAMERA is the only permission asked, grants it to the app on yes so later checks
     * agree, then hands the result to the RequestPermission launcher, which opens the picker.
     */
    private fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun pickedFileReachesThePageAndEachTypeReachesThePickerOnce() {
        // One accept string with an upper-case extension, a repeated type and an empty trailing
        // item; only application/pdf and a single image/png may reach the picker.
        assertTrue(client.onShowFileChooser(web, page, params(".PDF, image/png,image/png,", multiple = true)))
        answerPermission(granted = true)
        val shown = picker()
        val chooser = shown.intent
        @Suppress("DEPRECATION")
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertArrayEquals(arrayOf("application/pdf", "image/png"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)

        val file = Uri.parse("content://com.android.providers.downloads/document/7")
        // A single file comes back as the intent's data, not as clip data, and the page gets it as
        // a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), answers.single()!!.toList())
    }

    @Test
    fun cancellingAnswersNullAndARefusedCameraLeavesItOut() {
        client.onShowFileChooser(web, page, params("image/*"))
        answerPermission(granted = false)
        val chooser = picker().intent
        // A refused permission still opens the picker, only without the camera.
        assertNull(chooser.extras!!.get(Intent.EXTRA_INITIAL_INTENTS))
        @Suppress("DEPRECATION")
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(1, answers.size)
        assertNull(answers.single())
    }

    @Test
    fun documentsOnlyOpenThePickerWithoutAskingAndANewInputAnswersTheOldOne() {
        // .unknown has no MIME type and is dropped; with no image type accepted the camera
        // permission is never asked.
        client.onShowFileChooser(web, page, params(".pdf,.docx,.unknown"))
        assertNull(shadowOf(activity).lastRequestedPermission)
        @Suppress("DEPRECATION")
        val pick = picker().intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        // A second input before the first was answered: setCallback answers the waiting page
        // callback with null before keeping the new one.
        client.onShowFileChooser(web, ValueCallback<Array<Uri>?> {}, params(".pdf"))
        assertEquals(1, answers.size)
        assertNull(answers.single())
    }

    @Test
    fun popUpGetsANewWebViewAndOnlyOutsideLinksLeaveTheApp() {
        val transport = web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 1, transport)
        // onCreateWindow must put a new WebView into the transport the message carries and return
        // true.
        assertTrue(client.onCreateWindow(web, false, true, message))
        val popUp = transport.webView
        assertTrue(popUp !== web)
        // The pop-up gets its own PwaWebViewClient, so its links follow the same host rule as the
        // main view.
        val links = shadowOf(popUp).webViewClient as PwaWebViewClient
        assertTrue(shadowOf(web).webViewClient is PwaWebViewClient)

        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertFalse(links.shouldOverrideUrlLoading(popUp, request("https://127.0.0.1/horeca/ticket/12")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Any other host goes to ACTION_VIEW, and true stops the pop-up from loading it.
        assertTrue(links.shouldOverrideUrlLoading(popUp, request("https://maps.example.com/?q=bar")))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://maps.example.com/?q=bar", outside.dataString)
    }

    @Test
    fun pageConsoleGoesToTheLog() {
        // Logged under the PWA tag as message @ source:line; true marks the message handled.
        assertTrue(client.onConsoleMessage(ConsoleMessage("hola", "https://127.0.0.1/app.js", 12, ConsoleMessage.MessageLevel.LOG)))
        assertTrue(ShadowLog.getLogsForTag("PWA").any { it.msg == "hola @ https://127.0.0.1/app.js:12" })
    }
}
