package com.garvalio.comandero

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface

import org.json.JSONObject

/**
 * Puente JavaScript -> NFC del movil: estado del NFC y acceso a sus ajustes.
 */
class GarvalioNfc(private val activity: Activity) {

    /** Si el dispositivo tiene NFC y si esta encendido, como JSON. */
    @JavascriptInterface
    fun getStatus(): String {
        val json = JSONObject()
        try {
            // The adapter is null on devices without NFC, and "enabled" is then false as well.
            val adapter = NfcAdapter.getDefaultAdapter(activity)
            json.put("supported", adapter != null)
            json.put("enabled", adapter != null && adapter.isEnabled)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo leer el estado del NFC", e)
            json.put("supported", false)
            json.put("enabled", false)
        }
        return json.toString()
    }

    @JavascriptInterface
    fun isSupported(): Boolean {
        return try {
            // Any exception counts as unsupported rather than reaching JavaScript.
            NfcAdapter.getDefaultAdapter(activity) != null
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun isEnabled(): Boolean {
        return try {
            val adapter = NfcAdapter.getDefaultAdapter(activity)
            adapter != null && adapter.isEnabled
        } catch (e: Exception) {
            false
        }
    }

    /** Abre los ajustes del NFC para encenderlo. Devuelve true si conseguio abrirlos. */
    @JavascriptInterface
    fun openSettings(): Boolean {
        return try {
            // If the NFC screen cannot open, wireless settings are tried next. The method returns
            // true if either screen opened.
            activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            true
        } catch (e: Exception) {
            Log.w(TAG, "No se pudieron abrir los ajustes de NFC", e)
            try {
                // Si no se abren los de NFC: ajustes de redes inalambricas.
                activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                true
            } catch (e2: Exception) {
                false
            }
        }
    }

    companion object {
        private const val TAG = "GARVALIO_NFC"
    }
}
