package com.garvalio.comandero

import android.app.Activity
import android.content.Intent
import android.webkit.JavascriptInterface

import org.json.JSONObject

/**
 * Puente JavaScript que expone la configuracion nativa a la PWA.
 *
 * PRINCIPIO DE SEGURIDAD: NUNCA se llama a getApiKey desde aqui; los valores
 * de las API keys nunca llegan al WebView, solo su presencia.
 */
class GarvalioConfigBridge(
    private val activity: Activity,
    private val config: GarvalioConfig
) {
    /** Endpoint guardado, o cadena vacia si no hay. */
    @JavascriptInterface
    fun getEndpoint(): String = config.getEndpoint() ?: ""

    /** Devuelve el JSON con el estado de presencia de cada API key nativa. */
    @JavascriptInterface
    fun getApiKeyStatus(): String {
        val obj = JSONObject()
        // Only names in KNOWN_API_KEYS appear, with booleans such as {"monei":true}. A key that
        // fails to decrypt reports false.
        config.getApiKeyStatus().forEach { (name, present) -> obj.put(name, present) }
        return obj.toString()
    }

    /** ¿Existe la API key `name` en el almacen nativo, sin exponer su valor? */
    @JavascriptInterface
    fun hasApiKey(name: String): Boolean = config.hasApiKey(name)

    /** Relanza el onboarding en modo reconfiguracion, sobre esta misma actividad. */
    @JavascriptInterface
    fun openSettings() {
        // Only the reconfigure flag travels in the Intent; no stored secret is passed.
        activity.startActivity(
            Intent(activity, SetupActivity::class.java).putExtra("reconfigure", true)
        )
    }
}
