/*
 * Connects a WebView to the hosting activity. It logs page console output, hosts pop-up windows in
 * a new WebView and serves file inputs. For a file input, the page's accept list is turned into a
 * set of lower-case MIME types, and that set, the callback and the mode flags are stored in the
 * activity's shared file chooser state. The chooser is then either launched, or held until the
 * camera permission request is answered.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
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

public final class PwaChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public PwaChromeClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onConsoleMessage(final ConsoleMessage message) {
        // The log line has the form message @ source:line under the tag "PWA". Returning true
        // marks the message as handled.
        Log.d("PWA", message.message() + " @ " + message.sourceId() + ":" + message.lineNumber());
        return true;
    }

    @Override
    public final boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message message) {
        final WebView child = new WebView(activity);
        ((WebView.WebViewTransport) message.obj).setWebView(child);
        child.setWebViewClient(new PwaWebViewClient(activity));
        message.sendToTarget();
        return true;
    }

    @Override
    public final boolean onShowFileChooser(final WebView view, final ValueCallback<Uri[]> callback, final WebChromeClient.FileChooserParams params) {
        final FileChooserState fileChooserState = this.activity.fileChooserState;
        final MainActivity hostActivity = fileChooserState.activity;
        // Any earlier callback is first cleared through setCallback, and only then is the new
        // callback stored in the field.
        fileChooserState.setCallback(null);
        fileChooserState.callback = callback;

        // A LinkedHashSet drops duplicates and keeps the order in which types were first seen.
        final LinkedHashSet<String> tokens = new LinkedHashSet<>();

        final String[] typesArray = params.getAcceptTypes();

        // Each accept entry may list several comma-separated types; entries starting with "." are file extensions
        if (typesArray != null) {
            final String delimiter = ",";

            for (final String rawString : typesArray) {
                final Iterable<String> splitTokens;
                int firstIndex = StringsKt.indexOf(rawString, delimiter, 0, false);

                if (firstIndex != -1) {
                    final ArrayList<String> parsedTokens = new ArrayList<>(10);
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
                    splitTokens = CollectionsKt.listOf(rawString);
                }

                final ArrayList<String> normalizedTokens = new ArrayList<>();

                for (final String token : splitTokens) {
                    final String normalized = StringsKt.trim(token).toString();
                    // Locale.ROOT keeps lower-casing the same under every device locale.
                    normalizedTokens.add(normalized.toLowerCase(Locale.ROOT));
                }

                final ArrayList<String> nonBlankTokens = new ArrayList<>();

                for (final String element : normalizedTokens) {
                    if (element.length() > 0) {
                        nonBlankTokens.add(element);
                    }
                }

                for (final String tokenValue : nonBlankTokens) {
                    if (StringsKt.startsWith(tokenValue, ".", false)) {
                        // Only the text after the first dot is looked up, so ".pdf" gives "pdf"
                        // and ".tar.gz" gives "tar.gz". Extensions with no mapping are dropped.
                        final String extension = StringsKt.substringAfter(tokenValue, ".", tokenValue);
                        final String resolvedMime = MimeTypes.extensionMimeTypes.get(extension);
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
        // Multiple selection is allowed only in MODE_OPEN_MULTIPLE, and every other mode picks one
        // file.
        fileChooserState.allowMultiple = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

        // If images are accepted and the camera is not granted, the permission is requested and the
        // chooser is not launched here. Only a failed request launches it, without the camera.
        if (MimeTypes.acceptsImages(fileChooserState.acceptTypes)
                && ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            try {
                fileChooserState.permissionLauncher.launch(Manifest.permission.CAMERA);
            } catch (Exception e) {
                Log.e("ACMEAPP_FILECHOOSER", "No se pudo pedir el permiso de camara", e);
                fileChooserState.launch(false);
            }
            // Returning true on every path tells the WebView that the stored callback will be
            // answered later.
            return true;
        }

        final boolean hasCameraPermission =
                ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        fileChooserState.launch(hasCameraPermission);
        return true;
    }
}
