package com.garvalio.comandero

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import org.json.JSONObject

/**
 * Puente JavaScript -> MONEI Pay (app externa) para el cobro con tarjeta.
 *
 * Lanza la URL universal de aceptacion de pagos de MONEI para abrir la app de
 * MONEI Pay. El estado del lanzamiento se notifica a la web con el evento
 * `garvalio-monei-pay`.
 *
 * Este puente NO valida el cobro: solo lanza la app.
 */
class GarvalioMoneiPay(
        private val activity: Activity,
        private val webView: WebView
) {
    /**
     * Calls from JavaScript arrive on a WebView background thread, but evaluateJavascript must run
     * on the main thread, so dispatch posts through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Lanza el cobro en MONEI Pay. Devuelve true si la app se abrio.
     *
     * @param amountCents importe en centimos (1234 = 12,34 EUR)
     * @param authToken   token de cobro de MONEI
     * @param orderId     referencia del cobro
     * @param callbackUrl direccion https de confirmacion (puede ir vacia)
     * @param completeUrl direccion de retorno (puede ir vacia)
     */
    @JavascriptInterface
    fun startPayment(
            amountCents: String,
            authToken: String,
            orderId: String,
            callbackUrl: String?,
            completeUrl: String?
    ): Boolean {
        // La PWA puede omitir las direcciones: el WebView pasa null, que cuenta como vacia.
        val callbackUrl = callbackUrl.orEmpty()
        val completeUrl = completeUrl.orEmpty()
        // Only whole cents are accepted. For example, "1234" is 12,34 EUR, while "12,34", "12.34",
        // zero or a negative value are rejected.
        val cents = amountCents.trim().toLongOrNull()
        if (cents == null || cents <= 0L) {
            emitError("importe_invalido", "El importe del cobro no es válido.")
            return false
        }
        if (authToken.isBlank()) {
            emitError("sin_token", "Falta el token de cobro. Vuelve a intentarlo.")
            return false
        }
        if (orderId.isBlank()) {
            emitError("sin_referencia", "Falta la referencia del cobro.")
            return false
        }
        if (callbackUrl.isNotBlank() && !callbackUrl.startsWith("https://")) {
            emitError("callback_no_https", "La dirección de confirmación debe ser https. Avisa a soporte.")
            return false
        }
        // Each address is limited to 2048 characters, and this is checked before either URI is
        // built.
        if (callbackUrl.length > MAX_URL || completeUrl.length > MAX_URL) {
            emitError("url_demasiado_larga", "La dirección de retorno es demasiado larga.")
            return false
        }
        // The address is lowercased once so the scheme match ignores case. For example,
        // "JavaScript:" is rejected like "javascript:".
        val completeLower = completeUrl.lowercase()
        if (completeUrl.isNotBlank() && ESQUEMAS_BLOQUEADOS.any { completeLower.startsWith(it) }) {
            emitError("complete_url_invalida", "La dirección de retorno no es válida.")
            return false
        }

        // Primero la URL universal https de MONEI; si no se puede abrir,
        // el esquema monei-pay:// directo como plan B.
        val universal =
                Uri.parse(PAY_URL).buildUpon()
                        .appendQueryParameter("amount", cents.toString())
                        .appendQueryParameter("auth_token", authToken)
                        .appendQueryParameter("order_id", orderId)
                        .appendQueryParameter("callback_url", callbackUrl)
                        .appendQueryParameter("complete_url", completeUrl)
                        .build()
        Log.d(TAG, "Lanzando MONEI Pay: importe=${cents}c pedido=$orderId")
        // True only means startActivity did not throw. The outcome of the charge is not known
        // here. A browser does not count: the link must open the MONEI Pay app.
        if (launch(universal)) {
            emit("launched", null, null)
            return true
        }
        val scheme =
                Uri.parse(PAY_SCHEME).buildUpon()
                        .appendQueryParameter("amount", cents.toString())
                        .appendQueryParameter("auth_token", authToken)
                        .appendQueryParameter("order_id", orderId)
                        .appendQueryParameter("callback_url", callbackUrl)
                        .appendQueryParameter("complete_url", completeUrl)
                        .build()
        // The fallback carries the same five parameters, so the receiving app gets the same data
        // from either URI.
        if (launch(scheme)) {
            emit("launched", null, null)
            return true
        }
        emitError(
                "monei_pay_no_disponible",
                "No se pudo abrir MONEI Pay. Comprueba que está instalada en este móvil."
        )
        return false
    }

    /** Si MONEI Pay esta instalada en este movil. */
    @JavascriptInterface
    fun isMoneiPayInstalled(): Boolean {
        // Any failure other than the package being absent is logged and treated as not installed.
        return try {
            @Suppress("DEPRECATION")
            activity.packageManager.getPackageInfo(MONEI_PAY_PACKAGE, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo comprobar si MONEI Pay esta instalada", e)
            false
        }
    }

    /**
     * ActivityNotFoundException means nothing handles this URI. Any other exception is logged.
     * Both return false so the caller tries the next URI or reports the error.
     */
    private fun launch(uri: Uri): Boolean {
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER))
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (e: Exception) {
            Log.e(TAG, "Fallo al lanzar MONEI Pay", e)
            false
        }
    }

    /**
     * code and message are left out of the JSON when null, so a "launched" event carries only
     * status.
     */
    private fun emit(status: String, code: String?, message: String?) {
        val payload = JSONObject()
        payload.put("status", status)
        if (code != null) payload.put("code", code)
        if (message != null) payload.put("message", message)
        dispatch(payload)
    }

    private fun emitError(code: String, message: String) {
        emit("error", code, message)
    }

    private fun dispatch(payload: JSONObject) {
        // Escapamos la barra invertida ANTES que la comilla simple: el orden
        // importa porque la \ tambien se usa para escapar la '.
        val json =
                payload.toString()
                        .replace("\\", "\\\\")
                        .replace("'", "\\'")
        // Posting means the event reaches the page after the Boolean has already been returned to
        // JavaScript.
        mainHandler.post {
            webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('$EVENT', { detail: JSON.parse('$json') }));",
                    null
            )
        }
    }

    companion object {
        private const val TAG = "GARVALIO_MONEI_PAY"
        private const val MONEI_PAY_PACKAGE = "com.monei.moneibusiness"
        private const val PAY_URL = "https://pay.monei.com/accept-payment"
        private const val PAY_SCHEME = "monei-pay://accept-payment"
        private const val MAX_URL = 2048
        private const val EVENT = "garvalio-monei-pay"
        private val ESQUEMAS_BLOQUEADOS =
                listOf("http:", "tel:", "sms:", "mailto:", "javascript:", "file:", "data:", "blob:", "intent:")
    }
}
