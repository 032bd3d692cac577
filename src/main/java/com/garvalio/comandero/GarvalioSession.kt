/*
 * Logs a user into a server over HTTPS with two JSON-RPC POSTs: the first asks the whoami path for
 * the database name, and the second sends the credentials with that name to the session
 * authenticate path. Both requests are built by openJsonPost, and each connection is closed in a
 * finally block. login turns the outcome into a Result: Ok holds the session_id cookie and an
 * optional display name, BadCredentials covers a rejected login, and Unavailable carries a Spanish
 * message for network, status or cookie failures. No state is kept between calls.
 */
package com.garvalio.comandero

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object GarvalioSession {
    private const val AUTH_PATH = "/web/session/authenticate"
    private const val WHOAMI_PATH = "/horeca/comandero/whoami"
    private const val CONNECT_TIMEOUT_MS = 10000
    private const val READ_TIMEOUT_MS = 15000
    private const val TAG = "GARVALIO_SESSION"

    sealed class Result {
        data class Ok(
            val cookie: String,
            val userName: String?,
        ) : Result()

        object BadCredentials : Result()

        data class Unavailable(
            val detail: String,
        ) : Result()
    }

    /**
     * The checks run in a fixed order: HTTP status, then an error member in the body, then uid,
     * then the cookie. A rejected login therefore yields BadCredentials even when no cookie was
     * sent. For example, a 200 response with result {"uid": false} returns BadCredentials.
     */
    fun login(
        endpoint: String,
        login: String,
        password: String,
    ): Result {
        val dbName =
            discoverDb(endpoint)
                ?: return Result.Unavailable("No se pudo identificar la base de datos del servidor.")

        val payload =
            JSONObject().apply {
                put("jsonrpc", "2.0")
                put("method", "call")
                put(
                    "params",
                    JSONObject().apply {
                        put("db", dbName)
                        put("login", login)
                        put("password", password)
                    },
                )
            }

        var connection: HttpsURLConnection? = null
        try {
            connection = openJsonPost("https://$endpoint$AUTH_PATH")
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                return Result.Unavailable("El servidor respondio $status al iniciar sesion.")
            }

            // The whole first Set-Cookie value that starts with session_id= is kept, attributes
            // included. A null here is only reported after the credentials have been checked.
            val cookie = connection.headerFields["Set-Cookie"]
                ?.firstOrNull { it.startsWith("session_id=") }

            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val parsed = JSONObject(body)
            if (parsed.has("error")) {
                return Result.BadCredentials
            }

            val result = parsed.optJSONObject("result")
            // A uid that is absent, false or JSON null counts as a failed login. opt returns null
            // when the key is absent.
            if (result == null || result.opt("uid") == null || result.opt("uid") == false || result.opt("uid") == JSONObject.NULL) {
                return Result.BadCredentials
            }
            if (cookie == null) {
                return Result.Unavailable("El servidor no devolvio cookie de sesion.")
            }
            // optString gives "" for a missing name, so a blank name becomes null.
            val userName = result.optString("name").takeIf { it.isNotBlank() }
            return Result.Ok(cookie, userName)
        } catch (cause: Exception) {
            // Only the exception class name is logged, not its message.
            Log.d(TAG, "Fallo en el login: ${cause.javaClass.simpleName}")
            return Result.Unavailable("No se pudo contactar con el servidor.")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Returns null on a non-200 status, a missing result, a blank db or any exception. login maps
     * that null to Unavailable.
     */
    private fun discoverDb(endpoint: String): String? {
        var connection: HttpsURLConnection? = null
        try {
            connection = openJsonPost("https://$endpoint$WHOAMI_PATH")
            val payload = """{"jsonrpc":"2.0","method":"call","params":{}}"""
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return null
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val result = JSONObject(body).optJSONObject("result") ?: return null
            return result.optString("db").takeIf { it.isNotBlank() }
        } catch (cause: Exception) {
            Log.d(TAG, "Fallo en whoami: ${cause.javaClass.simpleName}")
            return null
        } finally {
            connection?.disconnect()
        }
    }

    private fun openJsonPost(url: String): HttpsURLConnection {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.doOutput = true
        // Redirects are not followed, so a 3xx reply counts as a non-200 status and fails the
        // call.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        return connection
    }
}
