/*
 * Holds the state for loading an install profile: the callback, the target file, the profile name
 * and the version bytes chosen for the running Android release. openInputStream opens a named
 * asset through its file descriptor. processSerialized hands a code and a payload to a
 * ProfileResultTask that runs on the calling thread.
 */
package unnamed;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

public final class ProfileLoader {
    public final ProfileCallback callback;
    public final File file;
    public boolean loaded = false;
    public byte[] profileBytes;
    public final String profileName;
    public ProfileEntry[] compiledProfiles;
    public final byte[] versionBytes;

    public ProfileLoader(AssetManager assetManager, ProfileExecutor executor, ProfileCallback callback, String profileName, File file) {
        this.callback = callback;
        this.profileName = profileName;
        this.file = file;
        int sdk = Build.VERSION.SDK_INT;
        // SDK 31 and up uses forSdk31, and 28 through 30 use forSdk28. Releases 27, 26 and 24–25
        // each have their own array, and any other release gets null.
        this.versionBytes = sdk >= 31 ? ProfileVersions.forSdk31 : sdk >= 30 ? ProfileVersions.forSdk28 : sdk >= 28 ? ProfileVersions.forSdk28 : sdk == 27 ? ProfileVersions.forSdk27 : sdk == 26 ? ProfileVersions.forSdk26 : (sdk == 24 || sdk == 25) ? ProfileVersions.forSdk24 : null;
    }

    public final FileInputStream openInputStream(AssetManager assetManager, String name) throws IOException {
        try {
            return assetManager.openFd(name).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed")) {
                this.callback.onCompressed();
            }
            return null;
        }
    }

    public final void processSerialized(int code, Serializable serializable) {
        new ProfileResultTask(code, 0, this, serializable).run();
    }
}
