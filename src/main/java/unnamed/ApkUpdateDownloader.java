/*
 * Downloads an update APK for the web page and reports every step back to it as JSON messages.
 * startDownload checks the manifest fields, sets the shared volatile flags and starts a named
 * thread. downloadApk streams the HTTP body into update.apk while hashing it, then checks the
 * length, the ZIP header and the SHA-256 before it sends ready. cancelDownload only raises
 * cancelRequested, which the read loop polls between reads. Each message goes through postToWeb,
 * which escapes the JSON and posts it to the main-looper handler, so any thread can report.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.garvalio.comandero.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

// Lo llama la UI web (vía @JavascriptInterface) para bajar el APK de actualización
// en un hilo propio con HttpURLConnection. Valida la descarga completa (tamaño +
// magic bytes ZIP + SHA256 del manifiesto) y le avisa a la UI web por
// progreso | listo | error | cancelado.
public final class ApkUpdateDownloader {

    /**
     * Bound to the main looper, so postToWeb can be called from the download thread while delivery
     * happens on the UI thread.
     */
    public final Handler handler;
    /**
     * Set by startDownload to refuse a second start and to gate cancelDownload; volatile so that
     * reads on other threads see the latest write.
     */
    public volatile boolean downloading;
    /**
     * Limit of 128 MiB, which formatSize shows as 128.0 MB. It is checked against the declared
     * size before reading and against the running byte count during the read.
     */
    private static final long MAX_APK_BYTES = 134217728L;

    public final MainActivity activity;
    public final WebView webView;
    /**
     * Polled by the read loop before every read; startDownload resets it so that an earlier cancel
     * does not abort a new download.
     */
    public volatile boolean cancelRequested;
    /**
     * Compared by hasZipMagic against the first four bytes of the downloaded file.
     */
    public static final byte[] ZIP_MAGIC = {0x50, 0x4B, 0x03, 0x04};

    /**
     * 20 MiB added to the declared size for the free-space check; for a 50 MiB APK the folder must
     * have at least 70 MiB usable.
     */
    private static final long DISK_HEADROOM_BYTES = 20971520L;

    public ApkUpdateDownloader(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // The handler is created here, so the object can be built on any thread and still post to
        // the main looper.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Success message: it carries the verified byte count, the file's absolute path and the digest
     * that matched.
     */
    public final void sendReady(long bytes, String absolutePath, String sha256) throws JSONException {
        JSONObject msg = new JSONObject();
        msg.put("type", "ready");
        msg.put("path", absolutePath);
        msg.put("size", bytes);
        msg.put("sha256", sha256);
        postToWeb(msg);
    }

    /**
     * Uses binary units and the default locale, so the decimal separator may be a comma: 5242880
     * gives 5.0 MB, 2048 gives 2 KB and 500 gives 500 B.
     */
    public static String formatSize(long bytes) {
        if (bytes >= 1048576L) {
            return String.format("%.1f MB", bytes / 1024.0 / 1024.0);
        }
        return bytes >= 1024L ? String.format("%.0f KB", bytes / 1024.0) : bytes + " B";
    }

    /**
     * Runs the whole download on the calling thread and blocks it on network I/O. Each failure
     * sends one error message and returns, and once update.apk has been opened, any failure
     * deletes it. expectedSha256 must be lowercase hex because it is compared exactly with the
     * output of bytesToHex. JSONException and NoSuchAlgorithmException are not caught here.
     */
    public final void downloadApk(long declaredSize, String url, String expectedSha256) throws JSONException, NoSuchAlgorithmException {
        File apk = new File(activity.getExternalFilesDir(null), "apk");
        if (!apk.exists() && !apk.mkdirs()) {
            sendError("storage_unavailable", "No se pudo preparar la carpeta de descargas.");
            return;
        }
        // Free space is checked only when the caller declared a size; zero or a negative value
        // skips the check.
        if (declaredSize > 0) {
            long freeSpace = apk.getUsableSpace();
            if (freeSpace < declaredSize + DISK_HEADROOM_BYTES) {
                sendError("insufficient_disk_space", "No hay espacio suficiente: hacen falta " + formatSize(declaredSize + DISK_HEADROOM_BYTES) + " y quedan " + formatSize(freeSpace) + ".");
                return;
            }
        }
        File file = new File(apk, "update.apk");
        // Removes the previous update.apk so that nothing from an older attempt stays at that path
        // if this one fails before writing.
        if (file.exists() && !file.delete()) {
            sendError("storage_unavailable", "No se pudo borrar la descarga anterior.");
            return;
        }
        // declaredSize may still be 0 or less here, in which case sendProgress reports percent as
        // -1.
        sendProgress(0L, declaredSize, "downloading");
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod("GET");
            http.setConnectTimeout(20000);
            http.setReadTimeout(60000);
            http.setInstanceFollowRedirects(true);
            // Asks for the body uncompressed, so the bytes read, the Content-Length and the hashed
            // bytes all refer to the same file bytes.
            http.setRequestProperty("Accept-Encoding", "identity");
            int status = http.getResponseCode();
            // Only 200 counts as success. Redirects have already been followed, so this is the
            // final response's code; for example, 404 becomes error code http_404.
            if (status != HttpURLConnection.HTTP_OK) {
                sendError("http_" + status, "El servidor respondió " + status + " al pedir la actualización.");
                return;
            }
            long contentLength = http.getContentLengthLong();
            // A positive server length replaces the caller's declared size, while -1 (unknown)
            // keeps the declared one; the later checks use whichever size is known.
            if (contentLength > 0) {
                declaredSize = contentLength;
            }
            // Refuses before anything is written when the size is known to exceed the limit; an
            // unknown size is still caught by the running total below.
            if (declaredSize > MAX_APK_BYTES) {
                sendError("too_large", "La descarga declara " + formatSize(declaredSize) + ", por encima del máximo permitido.");
                return;
            }
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            // Al salir se cierra primero el archivo y después la respuesta.
            try (InputStream input = http.getInputStream();
                 FileOutputStream output = new FileOutputStream(file)) {
                // Reads in 64 KiB chunks. Each chunk is written and hashed in the same order, so
                // the digest matches the file on disk.
                byte[] buffer = new byte[65536];
                long lastProgressTime = 0;
                while (true) {
                    // Checked before each read, so a cancel is seen only after the current
                    // blocking read returns or times out.
                    if (cancelRequested) {
                        file.delete();
                        JSONObject cancelledMsg = new JSONObject();
                        cancelledMsg.put("type", "cancelled");
                        postToWeb(cancelledMsg);
                        return;
                    }
                    int next = input.read(buffer);
                    if (next < 0) {
                        break;
                    }
                    output.write(buffer, 0, next);
                    sha256Digest.update(buffer, 0, next);
                    total += next;
                    // Stops as soon as the running count passes the limit, which covers servers
                    // that sent no Content-Length or a smaller one.
                    if (total > MAX_APK_BYTES) {
                        file.delete();
                        sendError("too_large", "La descarga superó el máximo de " + formatSize(MAX_APK_BYTES) + ".");
                        return;
                    }
                    long now = System.currentTimeMillis();
                    // Sends at most one progress message every 250 ms; lastProgressTime starts at
                    // 0, so the first chunk always reports.
                    if (now - lastProgressTime >= 250) {
                        sendProgress(total, declaredSize, "downloading");
                        lastProgressTime = now;
                    }
                }
            }
            // Both streams are closed by this point, so the checks below read the complete file.
            sendProgress(total, declaredSize, "verifying");
            // Example: 10 MiB declared but the connection closes after 9 MiB, which gives
            // truncated. The check is skipped when no size was known.
            if (declaredSize > 0 && total != declaredSize) {
                file.delete();
                sendError("truncated", "La descarga quedó incompleta (" + formatSize(total) + " de " + formatSize(declaredSize) + ").");
                return;
            }
            // Rejects a body that does not start with the ZIP header, for example an HTML page
            // returned with status 200.
            if (!hasZipMagic(file)) {
                file.delete();
                sendError("not_an_apk", "Lo descargado no es un APK válido (¿portal de wifi o error del servidor?).");
                return;
            }
            // digest() also resets the MessageDigest; the result is 64 lowercase hex characters.
            String actualSha256 = bytesToHex(sha256Digest.digest());
            if (!actualSha256.equals(expectedSha256)) {
                file.delete();
                Log.e("MESORA_UPDATE", "sha256 no coincide: esperado=" + expectedSha256 + " obtenido=" + actualSha256);
                sendError("sha256_mismatch", "La verificación de integridad falló. No se instalará este archivo.");
                return;
            }
            Log.d("MESORA_UPDATE", "Descarga verificada: " + file.getAbsolutePath() + " (" + formatSize(total) + ")");
            sendReady(total, file.getAbsolutePath(), actualSha256);
        } catch (IOException e) {
            file.delete();
            Log.e("MESORA_UPDATE", "Error de red durante la descarga", e);
            String message = e.getMessage();
            sendError("network", message == null ? "Se perdió la conexión durante la descarga." : message);
        } finally {
            // Runs on every exit, including the early returns above.
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * Entry point from the web page. Blank url or sha256 is refused before any flag is touched, so
     * those errors never mark a download as running.
     */
    @JavascriptInterface
    public final void startDownload(String url, String sha256, String version) {
        if (downloading) {
            Log.w("MESORA_UPDATE", "startDownload ignorado: ya hay una descarga en curso");
            return;
        }
        if (StringsKt.isBlank(url)) {
            sendError("invalid_url", "No hay URL de descarga en el manifiesto.");
            return;
        }
        if (StringsKt.isBlank(sha256)) {
            sendError("missing_checksum", "El manifiesto no trae sha256; no se puede verificar la descarga.");
            return;
        }
        // The flags are set before the thread starts, so isDownloading and cancelDownload see a
        // running download at once.
        downloading = true;
        cancelRequested = false;
        new Thread(new BackgroundTask(this, url, sha256, version, 1), "mesora-apk-download").start();
    }

    // Comprueba que el archivo empiece con la cabecera ZIP de un APK.
    public static boolean hasZipMagic(File apk) {
        // Makes a single read call: a file shorter than four bytes, or a short read, gives false.
        // A missing or unreadable file is logged and also gives false.
        try {
            FileInputStream inputStream = new FileInputStream(apk);
            boolean matches;
            try {
                byte[] buffer = new byte[ZIP_MAGIC.length];
                matches = inputStream.read(buffer) == ZIP_MAGIC.length && Arrays.equals(buffer, ZIP_MAGIC);
            } catch (Throwable th) {
                // Closes the stream while keeping th as the primary exception, then rethrows it;
                // an IOException rethrown here reaches the outer catch.
                CloseableKt.closeFinally(inputStream, th);
                throw th;
            }
            inputStream.close();
            return matches;
        } catch (IOException e) {
            Log.e("MESORA_UPDATE", "No se pudieron leer los magic bytes", e);
            return false;
        }
    }

    // Escapa barras y comillas simples del JSON y lo entrega en el hilo principal.
    public final void postToWeb(JSONObject payload) {
        String jsonString = payload.toString();
        // Backslashes are doubled before single quotes are escaped, because the reverse order
        // would double the backslash added to each quote; for example, it's becomes it\'s.
        String escaped = StringsKt.replace(StringsKt.replace(jsonString, "\\", "\\\\", false), "'", "\\'", false);
        MainThreadAction action = new MainThreadAction(this, 5, escaped);
        this.handler.post(action);
    }

    /**
     * Formats each byte as two unsigned hex digits, so -1 gives ff; a 32-byte SHA-256 digest gives
     * 64 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            stringBuilder.append(String.format("%02x", b));
        }
        return stringBuilder.toString();
    }

    @JavascriptInterface
    public final boolean isDownloading() {
        // Returns the flag set by startDownload; it is false until the first accepted start.
        return downloading;
    }

    /**
     * A JSONException is rethrown unchecked through sneakyThrow, so callers such as startDownload
     * need not declare it.
     */
    public final void sendError(final String code, final String message) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "error");
            msg.put("error_code", code);
            msg.put("message", message);
            postToWeb(msg);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Only records the request; the read loop then deletes the file and sends the cancelled
     * message. Ignored when no download is flagged as running.
     */
    @JavascriptInterface
    public final void cancelDownload() {
        if (downloading) {
            cancelRequested = true;
            Log.d("MESORA_UPDATE", "Cancelación pedida por el usuario");
        }
    }

    /**
     * Percent uses integer division: 512 KiB of 2048 KiB gives 25, and a total of 0 or less gives
     * -1. The value is not capped at 100 here.
     */
    public final void sendProgress(final long bytesSoFar, final long bytesTotal, final String phase) throws JSONException {
        JSONObject msg = new JSONObject();
        msg.put("type", "progress");
        msg.put("phase", phase);
        msg.put("downloaded", bytesSoFar);
        msg.put("total", bytesTotal);
        msg.put("percent", bytesTotal > 0 ? (int) ((bytesSoFar * 100) / bytesTotal) : -1);
        postToWeb(msg);
    }

    // Relanza la excepción sin declararla.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so that callers can write throw sneakyThrow(e); it
        // never returns.
        throw (T) thrown;
    }
}
