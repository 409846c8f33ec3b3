package callbacks;

import com.hjq.permissions.OnPermissionCallback;

/**
 * The app's callback for XXPermissions.request: onGranted(permissions, all) and
 * onDenied(permissions, never).
 */
public interface PermissionCallback extends OnPermissionCallback {
}
