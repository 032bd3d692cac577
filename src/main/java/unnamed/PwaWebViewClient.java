package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvalio.comandero.GarvalioConfig;
import com.garvalio.comandero.MainActivity;

import kotlin.text.StringsKt;

/**
 * Web client of the app's WebView and of each pop-up's: an address on the configured server's host
 * stays in the WebView; any other address opens in another app.
 */
public final class PwaWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public PwaWebViewClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        final Uri url = request.getUrl();
        final String endpoint = new GarvalioConfig(activity).getEndpoint();
        final String serverHost = endpoint != null ? StringsKt.substringBefore(endpoint, '/', endpoint) : null;
        if (serverHost != null && serverHost.equalsIgnoreCase(url.getHost())) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException e) {
            Log.w("PWA", "Ninguna app abre " + url.getScheme() + ":");
        }
        return true;
    }
}
