package com.garvalio.comandero

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Aviso liviano de actualización, 100% nativo: pide
// /horeca/releases/version.json y devuelve la info solo si es más nueva que
// la instalada.
object NativeUpdateCheck {

    private const val TAG = "GARVALIO_UPDATE_NATIVE"
    private const val VERSION_PATH = "/horeca/releases/version.json"
    private const val CONNECT_TIMEOUT_MS = 5000
    private const val READ_TIMEOUT_MS = 5000

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String?,
        val releaseNotes: String?
    )

    // Bloqueante: llamar fuera del hilo principal. Devuelve null si no hay
    // release, esta al día, el endpoint no responde o el JSON es inválido.
    fun check(endpoint: String, installedVersionCode: Int): UpdateInfo? {
        /**
         * endpoint must come without a scheme, as normalize returns it, because https is always
         * prepended.
         */
        val url = "https://$endpoint$VERSION_PATH"
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // This is true both for a missing key and for an explicit JSON null.
            if (json.isNull("versionCode")) return null

            // A value that is not a number gives -1, which the next check rejects.
            val remoteCode = json.optInt("versionCode", -1)
            // Only a strictly newer version counts. With 12 installed, a remote 12 gives null and
            // a remote 13 gives an update.
            if (remoteCode <= 0 || remoteCode <= installedVersionCode) return null

            UpdateInfo(
                versionCode = remoteCode,
                versionName = if (json.isNull("versionName")) null else json.optString("versionName"),
                releaseNotes = if (json.isNull("releaseNotes")) null else json.optString("releaseNotes")
            )
        } catch (e: Exception) {
            Log.d(TAG, "Fallo comprobando actualización: ${e.javaClass.simpleName}")
            // Any failure, including malformed JSON, ends here and reads as no update.
            null
        } finally {
            connection?.disconnect()
        }
    }
}
