package com.garvalio.comandero

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

import unnamed.FileChooserState
import unnamed.PwaChromeClient
import unnamed.PwaWebViewClient

/**
 * Actividad de entrada: sin servidor configurado abre la configuracion; con el, muestra la PWA
 * del bar en un WebView a pantalla completa con los puentes nativos.
 */
class MainActivity : ComponentActivity() {

    /** Estado del selector de archivos de la PWA; lo usa [PwaChromeClient]. */
    @JvmField
    val fileChooserState = FileChooserState(this)

    private var installer: GarvalioInstaller? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = GarvalioConfig(this)
        if (!config.hasEndpoint()) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }

        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Sin esto el WebView no llama a onCreateWindow para window.open.
        web.settings.setSupportMultipleWindows(true)
        web.webViewClient = PwaWebViewClient(this)
        web.webChromeClient = PwaChromeClient(this)

        val installer = GarvalioInstaller(this, web)
        web.addJavascriptInterface(GarvalioConfigBridge(this, config), "GarvalioConfig")
        web.addJavascriptInterface(GarvalioUpdater(this, web), "GarvalioUpdater")
        web.addJavascriptInterface(installer, "GarvalioInstaller")
        web.addJavascriptInterface(GarvalioMoneiPay(this, web), "GarvalioMoneiPay")
        web.addJavascriptInterface(GarvalioNfc(this), "GarvalioNfc")
        this.installer = installer

        setContentView(web)
        config.getPwaUrl()?.let { web.loadUrl(it) }

        // Atras navega dentro de la PWA mientras se pueda; despues, lo normal de Android.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) {
                    web.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        installer?.onResumed()
    }

    override fun onDestroy() {
        installer?.onDestroy()
        super.onDestroy()
    }
}
