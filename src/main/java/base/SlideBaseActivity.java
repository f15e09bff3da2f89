/*
 * Asks for storage read permission and passes the answer to the subclass, which has to implement
 * PermissionFlow.PermissionCallback.
 */
package base;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import permissions.PermissionFlow;

/**
 * Base of the slide screen: asks for storage read permission and hands the answer to the
 * activity's PermissionFlow.PermissionCallback.
 */
public class SlideBaseActivity extends AppCompatActivity {

    protected void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The cast throws ClassCastException if the subclass lacks the callback interface, and
        // results for every request code reach it.
        PermissionFlow.PermissionCallback callback = (PermissionFlow.PermissionCallback) this;
        // Only index 0 is checked, matching the single permission requested; an empty result array
        // counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied();
        }
    }
}
