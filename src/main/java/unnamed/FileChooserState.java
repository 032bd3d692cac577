package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.garvalio.comandero.MainActivity;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * State of the page's pending {@code <input type=file>}: the callback that waits for the files, what
 * PwaChromeClient read from the input, and the launchers for the camera permission and the picker.
 */
public final class FileChooserState {
    public final MainActivity activity;
    public ValueCallback<Uri[]> callback;
    public Collection<String> acceptTypes = Collections.emptyList();
    public boolean captureEnabled;
    public boolean allowMultiple;
    /** Asks for the camera permission; the picker opens with the camera only when it is granted. */
    public final ActivityResultLauncher<String> permissionLauncher;
    private final ActivityResultLauncher<Intent> pickerLauncher;
    // Where the camera writes its photo, when the camera was offered.
    private Uri cameraOutput;

    public FileChooserState(final MainActivity activity) {
        this.activity = activity;
        this.permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> launch(granted));
        this.pickerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onPicked);
    }

    /** A callback still waiting is answered with null before the new one is kept. */
    public void setCallback(final ValueCallback<Uri[]> cb) {
        final ValueCallback<Uri[]> waiting = this.callback;
        this.callback = cb;
        if (waiting != null) {
            waiting.onReceiveValue(null);
        }
    }

    /** Opens the system picker for acceptTypes, with a camera capture beside it when asked. */
    public void launch(final boolean withCamera) {
        final String[] types = acceptTypes.toArray(new String[0]);
        final Intent picker = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType(types.length == 1 ? types[0] : "*/*");
        if (types.length > 1) {
            picker.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        final Intent chooser = Intent.createChooser(picker, null);

        cameraOutput = null;
        if (withCamera && MimeTypes.acceptsImages(acceptTypes)) {
            final File dir = new File(activity.getCacheDir(), "camera");
            dir.mkdirs();
            cameraOutput = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                    new File(dir, "foto-" + System.currentTimeMillis() + ".jpg"));
            final Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
        }
        pickerLauncher.launch(chooser);
    }

    // Answers the waiting callback once: the picked files, the photo, or null when cancelled.
    private void onPicked(final ActivityResult result) {
        Uri[] picked = null;
        final Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK) {
            final ClipData clip = data != null ? data.getClipData() : null;
            if (clip != null) {
                picked = new Uri[clip.getItemCount()];
                for (int i = 0; i < picked.length; i++) {
                    picked[i] = clip.getItemAt(i).getUri();
                }
            } else if (data != null && data.getData() != null) {
                picked = new Uri[] {data.getData()};
            } else if (cameraOutput != null) {
                picked = new Uri[] {cameraOutput};
            }
        }
        final ValueCallback<Uri[]> waiting = this.callback;
        this.callback = null;
        if (waiting != null) {
            waiting.onReceiveValue(picked);
        }
    }
}
