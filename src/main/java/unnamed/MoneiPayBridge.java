package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.garvalio.comandero.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

/**
 * Puente que la PWA usa para cobrar con la app MONEI Pay.
 *
 * Llama a {@code https://pay.monei.com/accept-payment} con los parámetros
 * que envía la PWA y, si nada lo atiende, prueba con {@code monei-pay://}.
 * El importe, el token y las direcciones se comprueban antes de lanzar
 * ninguna app de cobro.
 */
public final class MoneiPayBridge {

    /** Esquemas que nunca deben servir de retorno de una app de pago. */
    public static final List<String> BLOCKED_SCHEMES = Arrays.asList(
        "http:", "tel:", "sms:", "mailto:", "javascript:", "file:", "data:", "blob:", "intent:");

    /**
     * JavaScript-interface calls arrive off the main thread, but the WebView may only be touched
     * from the main looper, so events are posted through this handler.
     */
    public final MainActivity activity;
    public final WebView webView;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MoneiPayBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** ¿Está MONEI Pay instalada? */
    @android.webkit.JavascriptInterface
    public final boolean isMoneiPayInstalled() {
        // A missing package throws NameNotFoundException, which means not installed. Any other
        // failure is logged and also answered with false.
        try {
            activity.getPackageManager().getPackageInfo("com.monei.moneibusiness", 0);
            return true;
        } catch (PackageManager.NameNotFoundException absent) {
            return false;
        } catch (Exception e) {
            android.util.Log.w("POS_MONEI_PAY", "No se pudo comprobar si MONEI Pay esta instalada", e);
            return false;
        }
    }

    /**
     * Called from page JavaScript, off the main thread. Checks run in a fixed order: amount,
     * token, reference, callback scheme, callback length. The first failure is reported through
     * sendError and returns false. On success the https link is tried first, then the custom
     * scheme, and each launch reports "launched".
     */
    @android.webkit.JavascriptInterface
    public final boolean startPayment(
        String amountCents,
        String authToken,
        String orderId,
        String callbackUrl,
        String completeUrl) {
        // A value that doesn't parse comes back null and is rejected, along with zero and
        // negatives. For example, " 1250 " trims to 1250 cents.
        final Long amount = StringsKt.toLongOrNull(StringsKt.trim(amountCents).toString());
        if (amount == null || amount <= 0) {
            sendError("importe_invalido", "El importe del cobro no es válido.");
            return false;
        }
        if (StringsKt.isBlank(authToken)) {
            sendError("sin_token", "Falta el token de cobro. Vuelve a intentarlo.");
            return false;
        }
        if (StringsKt.isBlank(orderId)) {
            sendError("sin_referencia", "Falta la referencia del cobro.");
            return false;
        }
        if (!StringsKt.isBlank(callbackUrl) && !callbackUrl.startsWith("https://")) {
            sendError("callback_no_https", "La dirección de confirmación debe ser https. Avisa a soporte.");
            return false;
        }
        // complete_url siempre es la vuelta a la app; la que manda la PWA
        // solo se anota en el log.
        if (!StringsKt.isBlank(completeUrl) && !completeUrl.equals("garvalio-comandero://monei-vuelta")) {
            android.util.Log.i("POS_MONEI_PAY", "complete_url de la PWA sustituida por la vuelta a la app");
        }
        // Without a callback (null) the address is sent empty. At most 2048 characters; a
        // callback of exactly 2048 still passes.
        if (callbackUrl == null) {
            callbackUrl = "";
        }
        if (callbackUrl.length() > 2048) {
            sendError("url_demasiado_larga", "La dirección de retorno es demasiado larga.");
            return false;
        }

        // Lowercased with Locale.ROOT so the prefix comparison does not depend on the device
        // language.
        final String completeScheme =
            "garvalio-comandero://monei-vuelta".toLowerCase(Locale.ROOT);
        if (!StringsKt.isBlank("garvalio-comandero://monei-vuelta")) {
            for (String blocked : BLOCKED_SCHEMES) {
                if (completeScheme.startsWith(blocked)) {
                    sendError("complete_url_invalida", "La dirección de retorno no es válida.");
                    return false;
                }
            }
        }

        // appendQueryParameter encodes each value, so a token or URL containing & or = keeps its
        // own parameter.
        final Uri https = Uri.parse("https://pay.monei.com/accept-payment").buildUpon()
            .appendQueryParameter("amount", String.valueOf(amount))
            .appendQueryParameter("auth_token", authToken)
            .appendQueryParameter("order_id", orderId)
            .appendQueryParameter("callback_url", callbackUrl)
            .appendQueryParameter("complete_url", "garvalio-comandero://monei-vuelta")
            .build();

        android.util.Log.d("POS_MONEI_PAY", "Lanzando MONEI Pay: importe=" + amount + "c pedido=" + orderId);

        // Primero la dirección https de MONEI Pay.
        if (launchUri(https)) {
            dispatchStatus("launched", null, null);
            return true;
        }
        // Respaldo: esquema monei-pay://.
        final Uri scheme = Uri.parse("monei-pay://accept-payment").buildUpon()
            .appendQueryParameter("amount", String.valueOf(amount))
            .appendQueryParameter("auth_token", authToken)
            .appendQueryParameter("order_id", orderId)
            .appendQueryParameter("callback_url", callbackUrl)
            .appendQueryParameter("complete_url", "garvalio-comandero://monei-vuelta")
            .build();
        if (launchUri(scheme)) {
            dispatchStatus("launched", null, null);
            return true;
        }
        sendError("monei_pay_no_disponible",
            "No se pudo abrir MONEI Pay. Comprueba que está instalada en este móvil.");
        return false;
    }

    /**
     * True once startActivity returns. False when no activity handles the URI or launching throws
     * for any other reason.
     */
    public final boolean launchUri(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Only an app counts: a browser taking the https link is not MONEI Pay.
            intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
            activity.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException ignored) {
            return false;
        } catch (Exception e) {
            android.util.Log.e("POS_MONEI_PAY", "Fallo al lanzar MONEI Pay", e);
            return false;
        }
    }

    public final void sendError(String code, String message) {
        dispatchStatus("error", code, message);
    }

    /**
     * Builds {"status":...,"code":...,"message":...} and leaves out null fields.
     */
    public final void dispatchStatus(String status, String code, String message) {
        org.json.JSONObject detail = new org.json.JSONObject();
        try {
            detail.put("status", status);
            if (code != null) {
                detail.put("code", code);
            }
            if (message != null) {
                detail.put("message", message);
            }
            // The text ends up inside a single-quoted JavaScript literal passed to JSON.parse.
            // Backslashes must be doubled before quotes are escaped; in the other order, the
            // backslash added before each quote would be doubled too.
            final String json = detail.toString()
                .replace("\\", "\\\\").replace("'", "\\'");
            // 4: evento de MONEI Pay en el WebView, desde el hilo principal.
            mainHandler.post(new MainThreadAction(this, 4, json));
        } catch (org.json.JSONException e) {
            // JSONException is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

}
