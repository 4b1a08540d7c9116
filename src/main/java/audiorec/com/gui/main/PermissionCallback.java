package audiorec.com.gui.main;

/**
 * Receives the request code, permissions and grant results of a runtime permission request.
 */
public interface PermissionCallback {
    void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
