package com.garvalio.comandero

import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import standin.BarServer
import standin.StandIns

const val USER = "camarero@bar.es"
const val PASSWORD = "comandero"

/** The stand-ins in place, with the bar's server set to one user, its PWA and no release. */
fun barServer(): BarServer = StandIns.start().apply {
    users.clear()
    users[USER] = PASSWORD
    database = "garvalio"
    hasPwa = true
    release = null
}

fun appConfig() = GarvalioConfig(ApplicationProvider.getApplicationContext())

fun android.view.View.findWebView(): WebView? = when (this) {
    is WebView -> this
    is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
    else -> null
}

/** Runs the main thread's tasks until [done] and none is left, with each script the page got. */
fun pageEvents(web: WebView, done: () -> Boolean = { true }): List<String> {
    val looper = shadowOf(Looper.getMainLooper())
    val scripts = mutableListOf<String>()
    var last: String? = shadowOf(web).lastEvaluatedJavascript
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        val finished = done()
        if (looper.isIdle) {
            if (finished) break
            Thread.sleep(10)
            continue
        }
        looper.runOneTask()
        val script = shadowOf(web).lastEvaluatedJavascript
        if (script != null && script !== last) scripts += script
        last = script
    }
    return scripts
}

/** Runs the main thread's tasks until [condition] holds (work posted from other threads included). */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Still waiting for $what" }
        Thread.sleep(10)
    }
}
