/*
 * Runs one of six actions, chosen by kind, when executed, casting target and argument to the types
 * that action needs. Kind 0 forwards translation responses to ContentCaptureHelpers, and kind 1
 * shows an update notice on a SetupActivity. Kinds 2 to 4 and the default each dispatch a named
 * CustomEvent into their bridge's WebView. MoneiPayBridge posts kind 4 through a main-looper
 * Handler. A kind paired with the wrong target or argument type fails with ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.LongSparseArray;

import com.garvalio.comandero.SetupActivity;

// El WebView está anclado al hilo principal: cualquier JS se lanza allí.
/**
 * Tarea para el hilo principal; {@code kind} elige qué se hace con el
 * destino y el argumento.
 */
public final class MainThreadAction implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public MainThreadAction(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Any kind other than 0 to 4 reaches the default branch, so an unrecognised kind is
        // treated as an UpdateBridge event.
        switch (kind) {
            case 0:
                ContentCaptureHelpers.onTranslationResponses((ContentCaptureController) target,
                        (LongSparseArray) argument);
                return;
            case 1: {
                Activity activity = (SetupActivity) target;
                UpdateInfo info = (UpdateInfo) argument;
                // If the activity is finishing or destroyed, no dialog is built and the update
                // notice is dropped.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    String version = info.version;
                    String message;
                    if (version != null) {
                        message = "Hay una nueva versión (" + version + ") disponible.";
                    } else {
                        message = "Hay una nueva versión disponible.";
                    }
                    String notes = info.notes;
                    // For example, version "2.1" with notes "Fixes" gives the version sentence, a
                    // blank line, then "Fixes". Null notes leave just the sentence.
                    String text = notes != null ? message + "\n\n" + notes : message;
                    new AlertDialog.Builder(activity).setTitle("Actualización disponible").setMessage(text)
                            .setPositiveButton("Entendido", null).setCancelable(true).show();
                }
                return;
            }
            case 2: {
                DeviceSessionBridge bridge = (DeviceSessionBridge) target;
                String status = (String) argument;
                // The status becomes the detail.status field of the event. The null callback
                // discards the script's return value.
                bridge.webView.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('garvalio-device-session',{detail:{status:'"
                                + status + "'}}))", null);
                return;
            }
            case 3: {
                InstallBridge bridge = (InstallBridge) target;
                String json = (String) argument;
                bridge.webView.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('garvalio-install', { detail: JSON.parse('"
                                + json + "') }));", null);
                return;
            }
            case 4: {
                MoneiPayBridge bridge = (MoneiPayBridge) target;
                String json = (String) argument;
                // The JSON arrives with backslashes doubled and single quotes escaped by
                // MoneiPayBridge.dispatchStatus, so the quoted literal gives JSON.parse the
                // original text.
                bridge.webView.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('garvalio-monei-pay', { detail: JSON.parse('"
                                + json + "') }));", null);
                return;
            }
            default: {
                UpdateBridge bridge = (UpdateBridge) target;
                String json = (String) argument;
                bridge.webView.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('garvalio-update', { detail: JSON.parse('"
                                + json + "') }));", null);
                return;
            }
        }
    }
}
