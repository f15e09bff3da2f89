/*
 * Tells whether the app holds the storage read permission, without asking the user for it.
 */
package helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtil {

    /** Whether the storage read permission is granted. */
    public static boolean hasPermission(Context context) {
        // Both denied and never asked give false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
