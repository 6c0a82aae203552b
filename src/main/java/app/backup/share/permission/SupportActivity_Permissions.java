/*
 * Base activity that owns a SystemPermissions helper, made in the constructor, and turns the
 * platform's permission result callback into calls to the abstract onResultOfRequestPermission.
 * setPermissionDetails records the request kind, whether a denial should be asked again, and the
 * permission code or codes; onRequestPermissionsResult reads those fields to choose between asking
 * again and reporting. Results are reported as a SparseBooleanArray keyed by the recorded
 * permission codes.
 */
package app.backup.share.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.SparseBooleanArray;

public abstract class SupportActivity_Permissions extends Activity {


    /**
     * permissionRequestCode is compared with SystemPermissions.SINGLE_REQUEST and
     * MULTIPLE_REQUEST; any other value makes onRequestPermissionsResult report nothing.
     * systemPermissionsCodes must line up index by index with the permissions in the result.
     */
    private int permissionRequestCode = 0,systemPermissionsCodes[];
    private boolean isMustRequired = false;
    private int systemPermissionsCode = 0;
    private SystemPermissions systemPermissions;


    public SupportActivity_Permissions() {
        super();
        systemPermissions = new SystemPermissions(this);
    }
    /**
     * isSingleRequest is true from the single branch and false from the multiple one;
     * permissionsDetails maps each permission code to whether it was granted.
     */
    public abstract void onResultOfRequestPermission(int requestCode, boolean isSingleRequest, boolean isAccept, SparseBooleanArray permissionsDetails);

    /**
     * Set the details of a single permission request.
     *
     * @param RequestCode      request code of the permission request
     * @param mustRequire      whether a denied permission is requested again, unless the user denied it for good
     * @param systemPermission code of the requested permission
     */
    public void setPermissionDetails(int RequestCode, boolean mustRequire, int systemPermission) {
        permissionRequestCode = RequestCode;
        isMustRequired = mustRequire;
        systemPermissionsCode = systemPermission;
    }
    public void setPermissionDetails(int RequestCode, boolean mustRequire, int systemPermissions[]) {
        permissionRequestCode = RequestCode;
        isMustRequired = mustRequire;
        systemPermissionsCodes = systemPermissions;
    }

    /**
     * SystemPermissions helper of this activity
     */
    public SystemPermissions getSystemObject() {
        return systemPermissions;
    }

    /**
     * Response of RequestPermissionCall
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (SystemPermissions.SINGLE_REQUEST == permissionRequestCode) {
            // A denied single permission is asked again only when retries are wanted and the
            // system would still show a rationale, which is false once the user chose not to be
            // asked again; this keeps the retry from repeating without end.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && isMustRequired && shouldShowRequestPermissionRationale(permissions[0])) {
                getSystemObject().getPermission(systemPermissionsCode, true);
            } else {
                // An empty grantResults, as when the request was interrupted, counts as not
                // granted.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                SparseBooleanArray permissionsDetails = new SparseBooleanArray();
                permissionsDetails.put(systemPermissionsCode, granted);
                onResultOfRequestPermission(requestCode, true, granted, permissionsDetails);
            }
        }
        else if (permissionRequestCode == SystemPermissions.MULTIPLE_REQUEST) {
            boolean flag = false;
            // When retries are wanted, the whole set is requested again if any denied permission
            // can still show a rationale.
            if (isMustRequired) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED && shouldShowRequestPermissionRationale(permissions[i])) {
                        flag = true;
                        break;
                    }
                }
            }
            if (flag) {
                getSystemObject().getMultiplePermissions(systemPermissionsCodes, permissionRequestCode, true);
            } else {
                SparseBooleanArray permissionsDetails = new SparseBooleanArray();
                // Starts false for an empty result so an interrupted request is not reported as
                // all granted; e.g. results GRANTED, DENIED give allObtained false and map the
                // first code to true and the second to false.
                boolean allObtained = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED ) {
                        allObtained = false;
                        permissionsDetails.put(systemPermissionsCodes[i], false);
                    } else {
                        permissionsDetails.put(systemPermissionsCodes[i], true);
                    }
                }
                onResultOfRequestPermission(requestCode,false, allObtained,permissionsDetails);

            }
        }
    }
}
