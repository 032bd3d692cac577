/*
 * Builds a Typeface from the font that TypefaceLoader.selectBest picks among the given files,
 * opening it read-only through the content resolver. It first resolves the open descriptor to a
 * filesystem path and loads a readable regular file there directly. Otherwise it copies the
 * descriptor's stream into a cache file from FontCacheUtil, loads from that copy and deletes it. A
 * null descriptor, no cache file, a failed write, an IOException or a RuntimeException during the
 * copy all yield null.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ContentUriTypefaceProvider extends TypefaceLoader {

    @Override
    public Typeface createTypeface(Context context, FontFile[] fonts) {
        // An empty array returns null before selectBest is reached.
        if (fonts.length < 1) {
            return null;
        }
        FontFile best = TypefaceLoader.selectBest(fonts);

        ContentResolver contentResolver = context.getContentResolver();

        try {
            ParcelFileDescriptor fd = contentResolver.openFileDescriptor(best.uri, "r", null);
            if (fd == null) {
                return null;
            }
            // The descriptor is closed on every return path below, including the cache-copy
            // branch.
            try (ParcelFileDescriptor descriptor = fd) {
                // try to create the typeface directly from the file behind the descriptor
                File file;
                try {
                    // The /proc/self/fd link names what the descriptor points at. Only a regular
                    // file is used, so anything else, or an ErrnoException, falls through to the
                    // copy.
                    String filePath = Os.readlink("/proc/self/fd/" + descriptor.getFd());
                    if (OsConstants.S_ISREG(Os.stat(filePath).st_mode)) {
                        file = new File(filePath);
                    } else {
                        file = null;
                    }
                } catch (ErrnoException ignored) {
                    file = null;
                }

                if (file != null && file.canRead()) {
                    return Typeface.createFromFile(file);
                }

                // direct loading didn't succeed, so load from a cache copy that is deleted afterwards
                try (FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
                    File cacheFile = FontCacheUtil.getCacheFile(context);
                    if (cacheFile == null) {
                        return null;
                    }
                    try {
                        if (FontCacheUtil.writeStream(cacheFile, stream)) {
                            return Typeface.createFromFile(cacheFile.getPath());
                        }
                        return null;
                    } catch (RuntimeException ignored) {
                        return null;
                    } finally {
                        // The cache copy is removed on every exit from this block, whether loading
                        // succeeded or not.
                        cacheFile.delete();
                    }
                }
            }
        } catch (IOException ignored) {
            return null;
        }
    }
}
