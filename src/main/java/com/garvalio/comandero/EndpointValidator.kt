/*
 * Checks a server address typed by an operator and turns it into a host-plus-path form without a
 * scheme. validate first gives specific messages for empty input and explicit ports, then relies
 * on normalize for the remaining syntax rules. It then probes the PWA page over HTTPS and tries
 * the Odoo version endpoint only if that probe fails. When both probes fail, describe turns their
 * status codes or exception names into one message.
 */
package com.garvalio.comandero

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

// Valida la direccion del servidor antes de guardarla. Tres estados:
//   Valid              -> el servidor sirve index.html de la PWA con HTTP 200.
//   OdooWithoutPwa     -> responde version_info de Odoo pero no index.html.
//   Invalid            -> mensaje claro para el operario.
//
// Probar index.html exige HTTP 200: cualquier otro codigo cuenta como fallo.
object EndpointValidator {

    private const val TAG = "GARVALIO_ENDPOINT"
    private const val PWA_PATH = "/horeca_base/static/pwa/index.html"
    private const val ODOO_PROBE_PATH = "/web/webclient/version_info"
    private const val CONNECT_TIMEOUT_MS = 10000
    private const val READ_TIMEOUT_MS = 10000

    sealed class Result {
        /**
         * Both success variants carry the output of normalize, so the stored address never
         * includes a scheme or trailing slash.
         */
        data class Valid(val normalizedEndpoint: String) : Result()
        data class OdooWithoutPwa(val normalizedEndpoint: String) : Result()
        data class Invalid(val message: String) : Result()
    }

    // Normalizacion sin red. Devuelve la direccion sin esquema ni barras
    // finales, o null si es invalida (vacia, con espacios, con puerto o con
    // un host sin punto).
    fun normalize(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        val endpoint = trimmed
            .removePrefix("https://")
            .removePrefix("http://")
            .trimEnd('/')
        if (endpoint.isEmpty()) return null
        if (endpoint.any { it.isWhitespace() }) return null
        // A path after the host, such as "/odoo", stays in the returned address and ends up in
        // front of the probe paths.
        val host = endpoint.substringBefore('/')
        // A colon means a port or an unstripped scheme. The dot check rejects single-label hosts
        // such as "localhost".
        if (host.isEmpty() || host.contains(':') || !host.contains('.')) return null
        return endpoint
    }

    // Validacion completa (abre conexion). Llamar fuera del hilo principal.
    // No seguimos redirecciones (instanceFollowRedirects=false): una 302 se
    // trata como codigo inesperado.
    fun validate(raw: String): Result {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            return Result.Invalid("Escribe la direccion del servidor del bar.")
        }
        // This runs before normalize so that a port gets its own message instead of the generic
        // one, although normalize would also reject it.
        val hostPart = trimmed
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
        if (hostPart.contains(':')) {
            return Result.Invalid("No pongas el puerto. El servidor se conecta por HTTPS en el 443; los demas puertos suelen estar bloqueados en 4G y en la wifi de un cliente.")
        }

        val normalized = normalize(trimmed)
            ?: return Result.Invalid("Esa direccion no es valida. Ejemplo: garvalio.turestaurante.com")

        val pwa = probe("https://$normalized$PWA_PATH")
        if (pwa is Probe.Ok) return Result.Valid(normalized)

        val odoo = probe("https://$normalized$ODOO_PROBE_PATH")
        return if (odoo is Probe.Ok) {
            Result.OdooWithoutPwa(normalized)
        } else {
            // These casts hold because Probe has only Ok and Failed, and neither result was Ok.
            Result.Invalid(describe(pwa as Probe.Failed, odoo as Probe.Failed))
        }
    }

    private sealed class Probe {
        data class Ok(val status: Int) : Probe()
        /**
         * status is set when the server answered with a non-200 code. error holds an exception's
         * simple name, or a fixed text, when no code was read.
         */
        data class Failed(val status: Int?, val error: String?) : Probe()
    }

    private fun probe(url: String): Probe {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // A redirect therefore returns its 3xx code and counts as a failed probe.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "*/*")
            }
            if (connection is HttpsURLConnection) {
                // Reading responseCode sends the request, so DNS, connection, timeout and TLS
                // errors are thrown here and handled by the catch.
                val code = connection.responseCode
                if (code == HttpURLConnection.HTTP_OK) Probe.Ok(code) else Probe.Failed(code, null)
            } else {
                Probe.Failed(null, "La conexion no es HTTPS")
            }
        } catch (e: Exception) {
            Log.d(TAG, "Fallo al comprobar el endpoint: ${e.javaClass.simpleName}")
            // The simple class name becomes the key that describe matches against.
            Probe.Failed(null, e.javaClass.simpleName)
        } finally {
            // This runs on success and on failure, so no connection is left open.
            connection?.disconnect()
        }
    }

    private fun describe(pwa: Probe.Failed, odoo: Probe.Failed): String {
        // The Odoo status wins over the PWA one. For example, PWA 404 with Odoo 500 yields the
        // server-error message with 500.
        val status = odoo.status ?: pwa.status
        if (status != null) {
            return when {
                status == HttpURLConnection.HTTP_NOT_FOUND -> "El servidor responde, pero ahi no hay un Garvalio. Revisa el prefijo de la direccion."
                status in 500..599 -> "El servidor da error ($status). Avisa a soporte."
                else -> "El servidor responde con un codigo inesperado ($status)."
            }
        }
        // This is reached only when neither probe read a status. Names must match exactly, so any
        // other exception falls through to the generic message.
        return when (odoo.error ?: pwa.error) {
            "UnknownHostException" ->
                "No se encuentra ese servidor. Revisa la direccion y que el movil tenga conexion."
            "ConnectException" ->
                "No se puede conectar con ese servidor. Comprueba que esta encendido."
            "SocketTimeoutException" ->
                "El servidor no responde. Puede estar apagado o la conexion ser muy lenta."
            "SSLHandshakeException", "SSLException", "SSLPeerUnverifiedException" ->
                "El servidor no tiene un certificado HTTPS valido. Avisa a soporte."
            else ->
                "No se pudo conectar con ese servidor. Revisa la direccion y la conexion."
        }
    }
}
