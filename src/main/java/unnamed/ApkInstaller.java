/*
 * Lets a WebView page read the installed app's version and signing-certificate digest, check or
 * open the unknown-sources install permission, and install a downloaded APK. installApk copies the
 * file into a PackageInstaller session and commits it with a broadcast PendingIntent, whose result
 * is handled by an InstallResultReceiver that is registered lazily. If any step of the session
 * throws, it falls back to an ACTION_VIEW intent that hands a FileProvider URI to the system
 * installer. Status and errors reach the page through dispatchEvent, which builds a JSON payload
 * and posts a MainThreadAction to the main looper.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.garvalio.comandero.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApkInstaller {

    public final MainActivity activity;

    public final WebView webView;

    /**
     * Bound to the main looper, so dispatchEvent can be called from the JavaScript bridge thread
     * while the WebView is still touched only on the UI thread.
     */
    public final Handler mainHandler;

    /**
     * Holds the path of the latest install attempt, set only after the file check and the
     * permission check have passed.
     */
    public String installPath;

    /**
     * Wall-clock milliseconds at which that attempt started.
     */
    public long installStartedAt;

    /**
     * Stays null until the first install attempt that gets past the checks, then is reused, so
     * each instance registers the receiver at most once.
     */
    public InstallResultReceiver resultReceiver;

    public ApkInstaller(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The payload has the shape {"type":…,"message":…}.
     */
    public final void dispatchEvent(String type, String message) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", type);
            payload.put("message", message);
            String jsonString = payload.toString();
            // Escape for embedding in a single-quoted JavaScript string.
            jsonString = StringsKt.replace(jsonString, "\\", "\\\\", false);
            jsonString = StringsKt.replace(jsonString, "'", "\\'", false);
            // The escaped JSON travels with the action, which mainHandler runs later on the UI
            // thread.
            MainThreadAction js = new MainThreadAction(this, 3, jsonString);
            mainHandler.post(js);
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchanged through sneakyThrow rather
            // than declared or wrapped.
            throw sneakyThrow(e);
        }
    }

    @JavascriptInterface
    public final String getBuildCommit() {
        // Always returns this fixed string.
        return "unknown";
    }

    @JavascriptInterface
    public final int getInstalledVersionCode() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and above the long version code is cast to int, which keeps only its
                // low 32 bits.
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            Log.e("MESORA_INSTALL", "No se pudo leer el versionCode instalado", e);
            return 0;
        }
    }

    @JavascriptInterface
    public final String getInstalledVersionName() {
        String versionName;
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("MESORA_INSTALL", "No se pudo leer el versionName instalado", e);
            return "";
        }
        if (versionName == null) {
            return "";
        }
        return versionName;
    }

    @JavascriptInterface
    public final String getSignerCertSha256() {
        try {
            PackageManager pm = activity.getPackageManager();
            Signature[] signatures;
            // API 28 and above read signingInfo, which may be null; older releases use the
            // deprecated GET_SIGNATURES field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
            } else {
                signatures = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }

            if (signatures != null && signatures.length != 0) {
                Signature signer = signatures[0];
                if (signer != null) {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray());
                    StringBuilder sb = new StringBuilder();
                    // The separator is empty, so the appends before, between and after the bytes
                    // add nothing, and bytes 0x0a, 0xff become "0aff".
                    String separator = "";
                    sb.append(separator);
                    int count = 0;

                    for (byte item : digest) {
                        ++count;
                        if (count > 1) {
                            sb.append(separator);
                        }
                        // A Byte formatted with %x prints as an unsigned 8-bit value, so -1
                        // becomes "ff" and every byte gives exactly two digits.
                        sb.append(String.format("%02x", item));
                    }

                    sb.append(separator);
                    return sb.toString();
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            Log.e("MESORA_INSTALL", "No se pudo leer la firma instalada", e);
            return "";
        }
    }

    @JavascriptInterface
    public final boolean canInstall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ApiCompat.canRequestPackageInstalls(activity.getPackageManager());
        }
        return true;
    }

    @JavascriptInterface
    public final void openInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(settingsIntent);
            } catch (Exception e) {
                Log.e("MESORA_INSTALL", "No se pudo abrir Ajustes de fuentes desconocidas", e);

                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
                } catch (Exception e2) {
                    Log.e("MESORA_INSTALL", "Tampoco se pudo abrir la pantalla general", e2);
                    dispatchEvent("permission_error", "No se pudo abrir la pantalla de permisos. Actívalo a mano en Ajustes › Apps › Mesora › Instalar apps desconocidas.");
                    return;
                }
            }
        }

    }

    @JavascriptInterface
    public final void installApk(String path) {
        File apkFile = new File(path);
        if (apkFile.exists() && apkFile.length() != 0L) {
            if (!canInstall()) {
                dispatchEvent("permission_required", "Android necesita permiso para instalar apps desde el Comandero.");
                return;
            }

            installPath = path;
            installStartedAt = System.currentTimeMillis();
            // The receiver listens for the same action that the commit PendingIntent broadcasts
            // further down, so it must be in place before the commit.
            if (resultReceiver == null) {
                InstallResultReceiver receiver = new InstallResultReceiver(this);
                IntentFilter filter = new IntentFilter("com.garvalio.comandero.INSTALL_RESULT");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 registration goes through ApiCompat instead of the plain
                    // two-argument call.
                    ApiCompat.registerReceiver(activity, receiver, filter);
                } else {
                    activity.registerReceiver(receiver, filter);
                }

                resultReceiver = receiver;
            }

            boolean doneInstaller = false;

            try {
                PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
                // A full-install session replaces the whole app with the streamed APK.
                int sessionId = packageInstaller.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                PackageInstaller.Session session = packageInstaller.openSession(sessionId);

                try {
                    FileInputStream input = new FileInputStream(apkFile);
                    try {
                        // Opens one stream whose declared length equals the file size.
                        OutputStream outputStream = session.openWrite("mesora_update", 0L, apkFile.length());

                        try {
                            byte[] buffer = new byte[65536];

                            // Copies in 64 KiB chunks until read returns -1.
                            for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                                outputStream.write(buffer, 0, read);
                            }

                            // Flushes the written bytes to disk before the stream is closed and
                            // the session committed.
                            session.fsync(outputStream);
                        } catch (Throwable writeError) {
                            // Closes the resource while keeping the original error attached, then
                            // lets the error escape, so a failed write skips the commit and lands
                            // in the fallback.
                            try {
                                throw writeError;
                            } finally {
                                CloseableKt.closeFinally(outputStream, writeError);
                            }
                        }

                        outputStream.close();
                    } catch (Throwable readError) {
                        try {
                            throw readError;
                        } finally {
                            CloseableKt.closeFinally(input, readError);
                        }
                    }

                    input.close();
                    Intent intent = new Intent("com.garvalio.comandero.INSTALL_RESULT");
                    // Setting the package makes the broadcast explicit, so it goes only to this
                    // app.
                    intent.setPackage(activity.getPackageName());
                    // Using the session id as the request code keeps the PendingIntents of
                    // different sessions apart. FLAG_MUTABLE is set from API 31 because the
                    // installer adds its status extras to this intent.
                    PendingIntent statusIntent = PendingIntent.getBroadcast(activity, sessionId, intent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);
                    // Hands the session to the system; its outcome arrives later as the
                    // INSTALL_RESULT broadcast.
                    session.commit(statusIntent.getIntentSender());
                } catch (Throwable sessionError) {
                    try {
                        throw sessionError;
                    } finally {
                        CloseableKt.closeFinally(session, sessionError);
                    }
                }

                session.close();
                // Reached only if creating, writing and committing all completed without throwing.
                doneInstaller = true;
            } catch (Exception e) {
                // Any Exception from the session path is logged here, which leaves doneInstaller
                // false and triggers the fallback.
                Log.e("MESORA_INSTALL", "Fallo instalando por PackageInstaller.Session", e);
            }

            // Falls back to the system installer screen when the session install failed.
            if (!doneInstaller) {
                Log.w("MESORA_INSTALL", "PackageInstaller.Session falló; probando ACTION_VIEW");

                try {
                    String authority = activity.getPackageName() + ".fileprovider";
                    // The authority must match a FileProvider declared for this package.
                    // getUriForFile throws if the file lies outside that provider's configured
                    // paths, and that error is caught below.
                    Uri uri = FileProvider.getUriForFile(activity, authority, apkFile);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The read grant lets the installer open the content URI; NEW_TASK starts it
                    // in its own task.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(installIntent);
                } catch (Exception e) {
                    Log.e("MESORA_INSTALL", "Fallo instalando por ACTION_VIEW", e);
                    dispatchEvent("install_error", "No se pudo abrir el instalador de Android.");
                    return;
                }
            }

            // Sent after a commit or after the fallback intent starts, not when the installation
            // finishes.
            dispatchEvent("installer_opened", "Sigue las instrucciones del instalador de Android.");
        } else {
            dispatchEvent("install_error", "El archivo descargado ya no está disponible. Vuelve a descargarlo.");
        }

    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
