// Stands in for com.hjq.permissions.OnPermissionCallback (the XXPermissions library, not served by the
// registries): a small replacement written from the app's calls.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** all is true when every requested permission is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** never is true when the user chose not to be asked again for one of them. */
    void onDenied(List<String> permissions, boolean never);
}
