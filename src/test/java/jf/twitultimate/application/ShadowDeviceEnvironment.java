package jf.twitultimate.application;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The device's part: a public directory is the path under external storage, as on a phone, and
 * nothing is created for it (Robolectric's own resolves "/x" at the machine's root and makes it).
 */
@Implements(Environment.class)
public class ShadowDeviceEnvironment extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        File base = ShadowEnvironment.getExternalStoragePublicDirectory(null);
        return type == null ? base : new File(base, type);
    }
}
