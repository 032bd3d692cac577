/*
 * Lets the JavaScript running in a WebView read the installed app's version, commit and
 * signing-certificate hash, open the unknown-sources permission screen and install a downloaded
 * APK. Outcomes go back to the page as 'garvalio-install' window events built by emit. installApk
 * checks the file, stores its path, checks the permission, registers one shared result receiver
 * and commits a PackageInstaller session, falling back to an ACTION_VIEW intent. The session's
 * result broadcast drives the confirmation, success or failure events. onResumed and onDestroy are
 * not JS-callable and take the activity's resume and teardown, with pendingApkPath and
 * installStartedAt tying a resume back to an install in progress.
 */
package com.garvalio.comandero

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.security.MessageDigest

import org.json.JSONObject

/**
 * Puente nativo para instalar actualizaciones desde el WebView.
 *
 * Todo canal desde JS hacia la app es método síncrono @JavascriptInterface.
 * Todo canal desde la app hacia JS es el evento 'garvalio-install' de window.
 */
class GarvalioInstaller(
    private val activity: Activity,
    private val webView: WebView
) {
    companion object {
        private const val TAG = "GARVALIO_INSTALL"
        private const val CHANNEL_ID = "garvalio_update_install"
        /**
         * Public so the same action string serves both the result PendingIntent built in
         * installViaSession and the receiver's IntentFilter; if the two differ, no result is ever
         * delivered.
         */
        const val ACTION_INSTALL_RESULT = "com.garvalio.comandero.INSTALL_RESULT"
        private const val INSTALL_TIMEOUT_MS = 90_000L
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Registered by the first install that gets started and kept for later installs until
     * onDestroy.
     */
    private var resultReceiver: BroadcastReceiver? = null
    /**
     * Path of the APK awaiting install; set by installApk and cleared on a final result or when
     * onResumed gives up.
     */
    private var pendingApkPath: String? = null
    /**
     * Millis when the installer was launched; 0 means no install in flight, which onResumed reads
     * as a return from the permission settings.
     */
    private var installStartedAt: Long = 0L

    // ─── Consultas desde JS ──────────────────────────────────────────────────

    @JavascriptInterface
    fun canInstall(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the unknown-sources permission is per app; below that there is no
            // per-app flag to query, so the method reports true.
            activity.packageManager.canRequestPackageInstalls()
        } else {
            true
        }

    @JavascriptInterface
    fun getInstalledVersionCode(): Int {
        // A failure to read the package info yields 0, so callers get a number in every case.
        return try {
            val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode keeps a major part in its upper 32 bits; toInt keeps only the
                // low 32 bits, which equal the plain versionCode.
                pi.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode
            }
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo leer el versionCode instalado", e)
            0
        }
    }

    @JavascriptInterface
    fun getInstalledVersionName(): String {
        return try {
            // A null versionName and a read failure both yield an empty string.
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo leer el versionName instalado", e)
            ""
        }
    }

    // Huella SHA-256 del certificado con el que está firmada la app
    // instalada; cadena vacía si no se puede leer.
    @JavascriptInterface
    fun getSignerCertSha256(): String {
        return try {
            val pm = activity.packageManager
            @Suppress("DEPRECATION")
            val signers: Array<Signature>? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val pi = pm.getPackageInfo(
                        activity.packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES
                    )
                    pi.signingInfo?.apkContentsSigners
                } else {
                    pm.getPackageInfo(
                        activity.packageName,
                        PackageManager.GET_SIGNATURES
                    ).signatures
                }
            // Null signing info or an empty signer list gives an empty string instead of an
            // exception.
            val first = signers?.firstOrNull() ?: return ""
            val md = MessageDigest.getInstance("SHA-256")
            val digest = md.digest(first.toByteArray())
            // Lowercase hex without separators, two characters per byte, so the 32 digest bytes
            // give 64 characters; a byte 0x0A becomes 0a.
            digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo leer la firma instalada", e)
            ""
        }
    }

    @JavascriptInterface
    fun getBuildCommit(): String = BuildConfig.GIT_COMMIT

    // ─── Permiso "instalar apps desconocidas" ────────────────────────────────

    @JavascriptInterface
    fun openInstallPermissionSettings() {
        // Below API 26 there is no per-app settings screen, so nothing opens and no event is
        // emitted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo abrir Ajustes de fuentes desconocidas", e)
            // If the per-app screen cannot be started, the general list of apps is tried; only
            // when both fail does JS get permission_error.
            try {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
            } catch (e2: Exception) {
                Log.e(TAG, "Tampoco se pudo abrir la pantalla general", e2)
                emit("permission_error", "No se pudo abrir la pantalla de permisos. Actívalo a mano en Ajustes › Apps › Garvalio › Instalar apps desconocidas.")
            }
        }
    }

    // ─── Instalar un APK descargado ──────────────────────────────────────────

    @JavascriptInterface
    fun installApk(path: String) {
        val apk = File(path)
        // A missing or zero-byte file is rejected before any state changes, so pendingApkPath
        // keeps its previous value.
        if (!apk.exists() || apk.length() == 0L) {
            emit("install_error", "El archivo descargado ya no está disponible. Vuelve a descargarlo.")
            return
        }
        // Se guarda antes de pedir el permiso: onResumed reintenta con ella al volver de Ajustes.
        pendingApkPath = path
        // On missing permission the path stays stored and installStartedAt is not set here, which
        // lets onResumed retry once the user comes back from Settings.
        if (!canInstall()) {
            emit("permission_required", "Android necesita permiso para instalar apps desde el Comandero.")
            return
        }

        // Set before the attempt so a later resume can measure elapsed time; the receiver must
        // exist before commit so the status broadcast has somewhere to land.
        installStartedAt = System.currentTimeMillis()
        registerResultReceiver()

        // The ACTION_VIEW fallback sends no result broadcast, so its outcome only surfaces through
        // onResumed's timeout.
        val started = installViaSession(apk)
        if (!started) {
            Log.w(TAG, "PackageInstaller.Session falló; probando ACTION_VIEW")
            if (!installViaIntent(apk)) {
                emit("install_error", "No se pudo abrir el instalador de Android.")
                return
            }
        }
        // Emitted for both paths; the actual result arrives later as install_success,
        // install_failed or install_not_completed.
        emit("installer_opened", "Sigue las instrucciones del instalador de Android.")
    }

    // Al volver del instalador (o de Ajustes): si el permiso se acaba de
    // conceder se reintenta la instalación; si la instalación volvió sin
    // resultado se avisa a la UI.
    fun onResumed() {
        // With nothing pending, the resume is unrelated to an install.
        val path = pendingApkPath ?: return
        if (installStartedAt == 0L) {
            // Vuelta de los Ajustes de permiso: ¿ya se concedió?
            if (canInstall()) {
                Log.d(TAG, "Permiso concedido al volver de Ajustes; reintentando")
                // Once installApk gets as far as starting, it sets installStartedAt, so a later
                // resume takes the timeout branch instead of retrying again.
                installApk(path)
            }
            return
        }
        val elapsed = System.currentTimeMillis() - installStartedAt
        // Resumes within 3 s of launch are ignored: starting at t=0 and resuming at t=1.2 s does
        // nothing, while resuming at t=8 s with no broadcast received clears the state and emits
        // install_not_completed.
        if (elapsed > 3000L) {
            // No ha llegado resultado del instalador; se olvida la ruta para
            // no reabrirlo en cada vuelta: la PWA puede reintentar.
            Log.d(TAG, "Vuelta del instalador sin resultado tras ${elapsed}ms")
            installStartedAt = 0L
            pendingApkPath = null
            emit("install_not_completed", "La instalación no se completó. Puedes reintentarlo.")
        }
    }

    fun onDestroy() {
        resultReceiver?.let {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is only logged.
                activity.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "El receptor ya estaba dado de baja")
            }
        }
        // Cleared so a later installApk registers a fresh receiver.
        resultReceiver = null
    }

    // ─── PackageInstaller.Session ────────────────────────────────────────────

    // Escribe el APK en una sesión de instalación y la commitea; el
    // resultado llega por el receptor registrado.
    private fun installViaSession(apk: File): Boolean {
        // Stays 0 until createSession returns, so the catch abandons only a session that was
        // actually created.
        var sessionId = 0
        return try {
            val installer = activity.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            // use closes the session object after commit; closing does not undo the commit.
            installer.openSession(installer.createSession(params).also { sessionId = it }).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("garvalio_update", 0, apk.length()).use { output ->
                        input.copyTo(output, bufferSize = 65536)
                        // fsync forces the written bytes to storage before the session is
                        // committed.
                        session.fsync(output)
                    }
                }
                val intent = Intent(ACTION_INSTALL_RESULT).apply {
                    setPackage(activity.packageName)
                }
                // From API 31 the flag must be mutable because the installer fills in the status
                // extras when it sends the intent; FLAG_UPDATE_CURRENT replaces the extras of a
                // matching PendingIntent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // Using sessionId as the request code gives each session its own PendingIntent.
                val pi = PendingIntent.getBroadcast(activity, sessionId, intent, flags)
                session.commit(pi.intentSender)
            }
            // true only means the session was committed; the install result comes through the
            // receiver.
            true
        } catch (e: Exception) {
            Log.e(TAG, "Fallo instalando por PackageInstaller.Session", e)
            // La sesion a medias se abandona para no dejar el APK copiado en el sistema.
            if (sessionId != 0) runCatching { activity.packageManager.packageInstaller.abandonSession(sessionId) }
            false
        }
    }

    // Alternativa por ACTION_VIEW cuando la sesión de instalación falla.
    private fun installViaIntent(apk: File): Boolean {
        return try {
            // The authority must match a configured FileProvider named <package>.fileprovider,
            // otherwise getUriForFile throws and the method returns false.
            val uri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.fileprovider", apk
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the system installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Fallo instalando por ACTION_VIEW", e)
            false
        }
    }

    private fun registerResultReceiver() {
        // One receiver serves every install, so repeated calls return early.
        if (resultReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing status extra is treated as a failure.
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                when (status) {
                    // Not a final status: installStartedAt and pendingApkPath stay set, so the
                    // next broadcast or onResumed still sees the install in flight.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        // Android pide confirmación al usuario: se abre su diálogo.
                        @Suppress("DEPRECATION")
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (confirm != null) activity.startActivity(confirm)
                    }
                    PackageInstaller.STATUS_SUCCESS -> {
                        // Success and failure both clear the shared state, so onResumed stops
                        // tracking this install.
                        installStartedAt = 0L
                        pendingApkPath = null
                        postReopenNotification()
                        emit("install_success", "Actualización instalada.")
                    }
                    else -> {
                        installStartedAt = 0L
                        pendingApkPath = null
                        val rawMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        Log.e(TAG, "Instalación fallida: status=" + status + " message=" + rawMessage)
                        emit("install_failed", humanInstallError(status, rawMessage))
                    }
                }
            }
        }
        val filter = IntentFilter(ACTION_INSTALL_RESULT)
        // Private on every version: from Android 13 by the flag, below it by the signature
        // permission that the manifest declares.
        ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        resultReceiver = receiver
    }

    // Traduce el estado y el mensaje crudo de la sesión a un texto para el usuario.
    private fun humanInstallError(status: Int, raw: String?): String {
        // Matching runs on the upper-cased raw message and in this order, so a message containing
        // INSTALL_FAILED_UPDATE_INCOMPATIBLE gets the signing-key text whatever the status. A null
        // message skips the text checks, then hits the ABORTED check or the generic text without
        // the parenthesis.
        val text = (raw ?: "").uppercase()
        return when {
            "UPDATE_INCOMPATIBLE" in text || "SIGNATURE" in text ->
                "Esta versión está firmada con otra clave. Hay que desinstalar el Comandero antes de instalarla."
            "INSUFFICIENT_STORAGE" in text ->
                "No hay espacio suficiente para instalar la actualización."
            status == PackageInstaller.STATUS_FAILURE_ABORTED ->
                "Se canceló la instalación."
            else -> "No se pudo instalar la actualización." + (if (raw != null) " (" + raw + ")" else "")
        }
    }

    // Notificación para abrir la nueva versión tras una instalación correcta.
    private fun postReopenNotification() {
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; the channel is created once and reused on later
        // successes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "Actualización del Comandero",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
        }
        // Launch intent for this same package, so tapping opens the newly installed version.
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        val pi = PendingIntent.getActivity(
            activity, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(activity, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Comandero actualizado")
            .setContentText("Toca para abrir la nueva versión")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Fixed id 2001, so a second success replaces the earlier notification instead of adding
        // another.
        nm.notify(2001, notification)
    }

    private fun emit(type: String, message: String) {
        val detail = JSONObject().apply {
            put("type", type)
            put("message", message)
        }.toString()
        // Backslashes are doubled first and single quotes escaped second, so the JSON can sit
        // inside a single-quoted JS literal and JSON.parse gets it back unchanged: a message it's
        // becomes it\'s in the literal and it's again after parsing. The other order would double
        // the backslash just added for the quote.
        val escaped = detail.replace("\\", "\\\\").replace("'", "\\'")
        mainHandler.post {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('garvalio-install', { detail: JSON.parse('" + escaped + "') }));",
                null
            )
        }
    }
}
