package com.garvalio.comandero

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Puente JS→Java que descarga el APK de una actualización pendiente en un hilo
 * de descarga aparte — nunca bloquea el hilo principal. Verifica el sha256 del
 * archivo ya completo antes de declararlo "ready", compara el tamaño y el
 * "magic byte" de un ZIP (`PK\x03\x04`) y avisa a la UI vía `CustomEvent` de
 * progreso/éxito/error.
 */
class GarvalioUpdater(
    private val activity: Activity,
    private val webView: WebView
) {

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var cancelRequested = false

    @Volatile
    private var downloading = false

    /**
     * Arranca la descarga del APK de una actualización pendiente. Retorna al
     * instante — toda la I/O ocurre en un hilo aparte y el resultado se informa
     * vía `window.dispatchEvent(new CustomEvent('garvalio-update', { detail }))`.
     *
     * Si ya hay una descarga en curso, ignora la llamada (no admite dos a la vez).
     * Si faltan datos obligatorios (URL o checksum esperado), emite error de
     * inmediato sin tocar la red — un APK sin checksum nunca se verifica.
     */
    @JavascriptInterface
    fun startDownload(url: String, expectedSha256: String, expectedSize: String) {
        // The second caller gets no event, only this log line.
        if (downloading) {
            Log.w(TAG, "startDownload ignorado: ya hay una descarga en curso")
            return
        }
        if (url.isBlank()) {
            emitError("invalid_url", "No hay URL de descarga en el manifiesto.")
            return
        }
        if (expectedSha256.isBlank()) {
            emitError(
                "missing_checksum",
                "El manifiesto no trae sha256; no se puede verificar la descarga."
            )
            return
        }

        downloading = true
        // Cleared so that a cancel left over from a previous run can't abort this one.
        cancelRequested = false

        Thread({
            try {
                // The expected hash is normalized here because the computed hex is always
                // lowercase.
                runDownload(url, expectedSha256.trim().lowercase(), parseSize(expectedSize))
            } catch (t: Throwable) {
                Log.e(TAG, "Fallo no controlado en la descarga", t)
                emitError("unexpected", t.message ?: "Error inesperado durante la descarga.")
            } finally {
                // Reset even after a throw, so a later startDownload is not refused forever.
                downloading = false
            }
        }, "garvalio-apk-download").start()
    }

    /**
     * Pide cancelar la descarga en curso. No es instantáneo: el hilo de descarga
     * lo chequea entre lectura y lectura del buffer y termina limpio, borrando
     * el parcial y emitiendo `cancelled`. Si no hay nada descargándose, no-op.
     */
    @JavascriptInterface
    fun cancelDownload() {
        if (downloading) {
            cancelRequested = true
            Log.d(TAG, "Cancelación pedida por el usuario")
        }
    }

    /**
     * Lets the page ask whether a download is running, since startDownload returns before it
     * finishes.
     */
    @JavascriptInterface
    fun isDownloading(): Boolean = downloading

    // ---------------------------------------------------------------------
    // Descarga (corre fuera del hilo principal)
    // ---------------------------------------------------------------------

    private fun runDownload(url: String, expectedSha256: String, expectedSize: Long) {
        val targetDir = File(activity.getExternalFilesDir(null), SUBDIR)
        val target = File(targetDir, APK_FILE_NAME)

        // Cualquier salida temprana (error, cancelación, éxito) va a soltar la
        // conexión HTTP. Queda declarada acá y se cierra en el `finally` final.
        var connection: HttpURLConnection? = null

        try {
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                emitError("storage_unavailable", "No se pudo preparar la carpeta de descargas.")
                return
            }

            // Espacio libre suficiente (tamaño declarado + colchón). Chequeo
            // best-effort: si el tamaño viene en 0 (no declarado), no se puede
            // estimar y se sigue igual.
            if (expectedSize > 0) {
                val free = targetDir.usableSpace
                // Example: a 50 MB APK requires 70 MB free.
                val needed = expectedSize + DISK_HEADROOM_BYTES
                if (free < needed) {
                    emitError(
                        "insufficient_disk_space",
                        "No hay espacio suficiente: hacen falta ${humanBytes(needed)} " +
                            "y quedan ${humanBytes(free)}."
                    )
                    return
                }
            }

            // Borra la descarga anterior antes de empezar de cero.
            if (target.exists() && !target.delete()) {
                emitError("storage_unavailable", "No se pudo borrar la descarga anterior.")
                return
            }

            emitProgress(0, expectedSize, "downloading")

            val conn = URL(url).openConnection() as HttpURLConnection
            connection = conn
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            // HttpURLConnection follows redirects only within the same protocol. A redirect from
            // https to http surfaces as a non-200 status.
            conn.instanceFollowRedirects = true
            // Pedimos sin compresión para que el length sirva para verificar.
            conn.setRequestProperty("Accept-Encoding", "identity")

            // Reading the status performs the request. With redirects followed, this is the status
            // of the final hop.
            val status = conn.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                emitError("http_$status", "El servidor respondió $status al pedir la actualización.")
                return
            }

            // Se prefiere el length del servidor; si no viene, el del manifiesto.
            val declaredTotal = conn.contentLengthLong
            // Can end up 0 when neither the server nor the manifest gives a size. Then the percent
            // is -1, the size cap is checked only while streaming, and the truncation check is
            // skipped.
            val total = if (declaredTotal > 0) declaredTotal else expectedSize

            // Tope duro: nada anormalmente grande.
            if (total > MAX_DOWNLOAD_BYTES) {
                emitError(
                    "too_large",
                    "La descarga declara ${humanBytes(total)}, por encima del máximo permitido."
                )
                return
            }

            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            var lastProgressAt = 0L

            conn.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        // Checked only between reads. A read stuck on a silent server delays the
                        // cancel until READ_TIMEOUT_MS (60 s) fires, and that ends as a "network"
                        // error instead.
                        if (cancelRequested) {
                            target.delete()
                            emitCancelled()
                            // This return leaves runDownload itself, because `use` is inline. Both
                            // streams close on the way out, and the outer `finally` disconnects.
                            return
                        }

                        val read = input.read(buffer)
                        if (read < 0) break

                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        downloaded += read

                        // Tope también en runtime: si el servidor mintió o no
                        // declaró length y el stream se sigue de largo.
                        if (downloaded > MAX_DOWNLOAD_BYTES) {
                            target.delete()
                            emitError(
                                "too_large",
                                "La descarga superó el máximo de ${humanBytes(MAX_DOWNLOAD_BYTES)}."
                            )
                            return
                        }

                        val now = System.currentTimeMillis()
                        // lastProgressAt starts at 0, so the first chunk always emits. After that,
                        // at most one event every 250 ms.
                        if (now - lastProgressAt >= PROGRESS_INTERVAL_MS) {
                            emitProgress(downloaded, total, "downloading")
                            lastProgressAt = now
                        }
                    }
                }
            }

            emitProgress(downloaded, total, "verifying")

            // --- Checks antes de declarar "ready" -------------------------

            // 1. Tamaño: que el stream no se haya cortado a la mitad.
            if (total > 0 && downloaded != total) {
                target.delete()
                emitError(
                    "truncated",
                    "La descarga quedó incompleta (${humanBytes(downloaded)} de ${humanBytes(total)})."
                )
                return
            }

            // 2. Magic bytes: que sea un ZIP (PK\x03\x04), no un portal de wifi.
            if (!hasZipMagic(target)) {
                target.delete()
                emitError(
                    "not_an_apk",
                    "Lo descargado no es un APK válido (¿portal de wifi o error del servidor?)."
                )
                return
            }

            // 3. sha256 real contra el esperado.
            val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
            if (actualSha256 != expectedSha256) {
                target.delete()
                Log.e(TAG, "sha256 no coincide: esperado=$expectedSha256 obtenido=$actualSha256")
                emitError(
                    "sha256_mismatch",
                    "La verificación de integridad falló. No se instalará este archivo."
                )
                return
            }

            Log.d(TAG, "Descarga verificada: ${target.absolutePath} (${humanBytes(downloaded)})")
            emitReady(target.absolutePath, downloaded, actualSha256)
        } catch (e: IOException) {
            // Covers timeouts, dropped connections and write failures alike. The partial file
            // never survives.
            target.delete()
            Log.e(TAG, "Error de red durante la descarga", e)
            emitError("network", e.message ?: "Se perdió la conexión durante la descarga.")
        } finally {
            connection?.disconnect()
        }
    }

    /** True si el archivo empieza con los magic bytes de un ZIP (`PK\x03\x04`). */
    private fun hasZipMagic(file: File): Boolean {
        return try {
            FileInputStream(file).use { input ->
                val header = ByteArray(ZIP_MAGIC.size)
                input.read(header) == ZIP_MAGIC.size && header.contentEquals(ZIP_MAGIC)
            }
        } catch (e: IOException) {
            Log.e(TAG, "No se pudieron leer los magic bytes", e)
            false
        }
    }

    // ---------------------------------------------------------------------
    // Eventos hacia la UI
    // ---------------------------------------------------------------------

    private fun emitProgress(downloaded: Long, total: Long, phase: String) {
        // Example: 30 MB of 60 MB gives 50. At the 128 MB cap, downloaded * 100 stays far inside
        // Long.
        val percent = if (total > 0) ((downloaded * 100) / total).toInt() else -1
        dispatch(JSONObject().apply {
            put("type", "progress")
            put("phase", phase)
            put("downloaded", downloaded)
            put("total", total)
            put("percent", percent)
        })
    }

    private fun emitReady(path: String, size: Long, sha256: String) {
        dispatch(JSONObject().apply {
            put("type", "ready")
            put("path", path)
            put("size", size)
            put("sha256", sha256)
        })
    }

    private fun emitError(code: String, message: String) {
        dispatch(JSONObject().apply {
            put("type", "error")
            put("error_code", code)
            put("message", message)
        })
    }

    private fun emitCancelled() {
        dispatch(JSONObject().apply { put("type", "cancelled") })
    }

    /**
     * Despacha el JSON al hilo principal como `CustomEvent` 'garvalio-update',
     * pasándolo escapado como literal de string JS a `JSON.parse`.
     */
    private fun dispatch(payload: JSONObject) {
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added for each quote would be doubled too. The result sits inside single quotes in the
        // JS below.
        val escaped = payload.toString()
            .replace("\\", "\\\\")
            .replace("'", "\\'")
        // evaluateJavascript must run on the UI thread, and the emits come from the download
        // thread.
        mainHandler.post {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('garvalio-update', { detail: JSON.parse('$escaped') }));",
                null
            )
        }
    }

    /**
     * Blank or non-numeric input becomes 0. That skips the free-space check and leaves the size to
     * the server.
     */
    private fun parseSize(raw: String): Long = raw.trim().toLongOrNull() ?: 0L

    private fun humanBytes(bytes: Long): String = when {
        // Example: 1572864 gives "1.5 MB". The decimal mark follows the default locale.
        bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
        bytes >= 1024 -> "%.0f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }

    companion object {
        private const val TAG = "GARVALIO_UPDATE"

        // Subcarpeta de descarga, bajo el directorio externo de la app.
        private const val SUBDIR = "apk"
        private const val APK_FILE_NAME = "update.apk"

        // Tope duro de la descarga: nada anormalmente grande.
        private const val MAX_DOWNLOAD_BYTES = 128L * 1024 * 1024

        // Colchón de espacio libre exigido por encima del tamaño del APK.
        private const val DISK_HEADROOM_BYTES = 20L * 1024 * 1024

        private const val CONNECT_TIMEOUT_MS = 20_000
        private const val READ_TIMEOUT_MS = 60_000
        private const val BUFFER_SIZE = 64 * 1024
        private const val PROGRESS_INTERVAL_MS = 250L

        // Magic bytes de un ZIP. Un APK firmado siempre arranca así.
        private val ZIP_MAGIC = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
    }
}
