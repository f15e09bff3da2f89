package permissions;

public class PermissionFlow {

    /** Told whether the storage read permission was granted. */
    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
