/*
 * Asks the system for storage permissions named by the app's own int codes, recording each pending
 * request on the activity before the prompt is shown. Both public methods map codes to names and
 * return true at once when everything is already granted. Otherwise they start an asynchronous
 * request and return false, so the answer arrives later rather than through the return value.
 * Unknown codes throw before anything is recorded or requested.
 */
package app.backup.share.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks the system for the permissions named by the app's permission codes.
 */
public class SystemPermissions {

    /**
     * App-side codes that getPermissionName maps to manifest permission names; any other code is
     * rejected there.
     */
    public static final int READ_EXTERNAL_STORAGE = 85;
    public static final int WRITE_EXTERNAL_STORAGE = 127;

    static final int SINGLE_REQUEST = 10001;
    static final int MULTIPLE_REQUEST = 10002;

    private SupportActivity_Permissions activity;

    public SystemPermissions(SupportActivity_Permissions activity) {
        this.activity = activity;
    }

    /**
     * Asks for one permission unless it is granted already.
     *
     * @return true when the permission is granted
     */
    public boolean getPermission(int permissionCode, boolean mustRequire) {
        String permissionName = getPermissionName(permissionCode);
        if (isGranted(permissionName)) {
            return true;
        }
        // Details are stored before requestPermissions so they are already set when the
        // asynchronous answer comes back.
        activity.setPermissionDetails(SINGLE_REQUEST, mustRequire, permissionCode);
        activity.requestPermissions(new String[]{permissionName}, SINGLE_REQUEST);
        return false;
    }

    /**
     * Asks for the permissions unless all of them are granted already.
     *
     * @return true when all the permissions are granted
     */
    public boolean getMultiplePermissions(int[] permissionCodes, int requestCode, boolean mustRequire) {
        // An empty code array leaves this true, so the method returns true without requesting
        // anything.
        boolean allGranted = true;
        String[] permissionNames = new String[permissionCodes.length];
        for (int i = 0; i < permissionCodes.length; i++) {
            permissionNames[i] = getPermissionName(permissionCodes[i]);
            // The loop does not stop at the first denial because every name is still needed for
            // the request; one denial makes the result false.
            allGranted &= isGranted(permissionNames[i]);
        }
        if (allGranted) {
            return true;
        }
        activity.setPermissionDetails(MULTIPLE_REQUEST, mustRequire, permissionCodes);
        activity.requestPermissions(permissionNames, requestCode);
        return false;
    }

    private boolean isGranted(String permissionName) {
        // Below Android M, permissions are granted at install time, so they count as granted
        // without a runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    private String getPermissionName(int permissionCode) {
        switch (permissionCode) {
            case READ_EXTERNAL_STORAGE:
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            case WRITE_EXTERNAL_STORAGE:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            default:
                throw new IllegalArgumentException("Unknown permission code " + permissionCode);
        }
    }
}
