package unnamed;

import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.garvalio.comandero.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Chrome client for the app's WebView: logs page console output, gives pop-up windows a new
 * WebView, and turns file input accept lists into MIME types for FileChooserState.
 */
public final class PwaChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public PwaChromeClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onConsoleMessage(final ConsoleMessage message) {
        message.getClass();
        Log.d("PWA", message.message() + " @ " + message.sourceId() + ":" + message.lineNumber());
        // Returning true marks the message as handled, so WebView does not log it again itself.
        return true;
    }

    @Override
    public final boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message message) {
        view.getClass();
        message.getClass();
        view.getHandler();
        final MainActivity activity = this.activity;
        final WebView child = new WebView(activity);
        Object obj1 = message.obj;
        // The child must be set on the transport before sendToTarget hands it back to WebView.
        obj1.getClass();
        ((WebView.WebViewTransport) obj1).setWebView(child);
        child.setWebViewClient(new PwaWebViewClient(activity));
        message.sendToTarget();
        return true;
    }

    @Override
    public final boolean onShowFileChooser(final WebView view, final ValueCallback callback, final WebChromeClient.FileChooserParams params) {
        view.getClass();
        callback.getClass();
        params.getClass();

        final FileChooserState fileChooserState = this.activity.fileChooserState;
        fileChooserState.getClass();
        final MainActivity hostActivity = fileChooserState.activity;
        // Any earlier callback goes through setCallback(null) before the new one is stored.
        fileChooserState.setCallback(null);
        fileChooserState.callback = callback;

        // Keeps first-seen order and drops duplicates, so "image/png,image/png" yields one entry.
        final LinkedHashSet tokens = new LinkedHashSet();

        final String[] typesArray = params.getAcceptTypes();

        // Each accept entry may list several comma-separated types; entries starting with "." are file extensions
        if (typesArray != null) {
            final char[] delimiters = {','};
            final String delimiter = String.valueOf(delimiters[0]);

            for (final String rawString : typesArray) {
                final Iterable splitTokens;
                int firstIndex = StringsKt.indexOf(rawString, delimiter, 0, false);

                if (firstIndex != -1) {
                    final ArrayList parsedTokens = new ArrayList(10);
                    int offset = 0;
                    int nextIndex = firstIndex;

                    do {
                        parsedTokens.add(rawString.subSequence(offset, nextIndex).toString());
                        offset = nextIndex + delimiter.length();
                        nextIndex = rawString.indexOf(delimiter, offset);
                    } while (nextIndex != -1);

                    parsedTokens.add(rawString.subSequence(offset, rawString.length()).toString());
                    splitTokens = parsedTokens;
                } else {
                    splitTokens = CollectionsKt.listOf(rawString.toString());
                }

                final ArrayList normalizedTokens = new ArrayList();

                for (final Object token : splitTokens) {
                    final String normalized = StringsKt.trim((CharSequence) token).toString();
                    normalized.getClass();
                    final String lowerCase = normalized.toLowerCase(Locale.ROOT);
                    lowerCase.getClass();
                    normalizedTokens.add(lowerCase);
                }

                final ArrayList nonBlankTokens = new ArrayList();

                for (final Object element : normalizedTokens) {
                    // Empty pieces, such as those from trailing commas, are discarded here.
                    if (((String) element).length() > 0) {
                        nonBlankTokens.add(element);
                    }
                }

                for (final Object element : nonBlankTokens) {
                    final String tokenValue = (String) element;

                    // A leading dot marks an extension, looked up without the dot. Extensions
                    // missing from the map are dropped, not passed on.
                    if (StringsKt.startsWith(tokenValue, ".", false)) {
                        final String extension = StringsKt.substringAfter(tokenValue, ".", tokenValue);
                        final String resolvedMime = (String) MimeTypes.extensionMimeTypes.get(extension);
                        if (resolvedMime != null) {
                            tokens.add(resolvedMime);
                        }
                    } else {
                        tokens.add(tokenValue);
                    }
                }
            }
        }

        fileChooserState.acceptTypes = tokens.isEmpty()
                ? CollectionsKt.listOf("*/*")
                : CollectionsKt.toSet(tokens);
        fileChooserState.captureEnabled = params.isCaptureEnabled();
        // Mode 1 is FileChooserParams.MODE_OPEN_MULTIPLE.
        fileChooserState.allowMultiple = params.getMode() == 1;

        // 0 is PackageManager.PERMISSION_GRANTED. If images are accepted and the camera is not
        // granted, the permission is requested and the chooser is not launched here. Only a failed
        // request launches it, without the camera.
        if (MimeTypes.acceptsImages(fileChooserState.acceptTypes)
                && ContextCompat.checkSelfPermission(hostActivity, "android.permission.CAMERA") != 0) {
            try {
                fileChooserState.permissionLauncher.launch("android.permission.CAMERA");
            } catch (Exception e) {
                Log.e("ACMEAPP_FILECHOOSER", "No se pudo pedir el permiso de camara", e);
                fileChooserState.launch(false);
            }
            // Returning true commits this client to completing the stored callback later.
            return true;
        }

        // Camera capture is offered only when the permission is already held.
        final boolean hasCameraPermission =
                ContextCompat.checkSelfPermission(hostActivity, "android.permission.CAMERA") == 0;
        fileChooserState.launch(hasCameraPermission);
        return true;
    }
}
