/*
 * Builds the labels shown to the user for five Android permissions, keyed by the permission
 * constants, as a new table on each call.
 */
package permissions;

import android.Manifest;
import android.content.Context;

import java.util.Hashtable;

/**
 * Names shown to the user for the permissions the app asks for.
 */
public class PermissionNames {

    public static Hashtable<String, String> getPermissionNames(Context context) {
        // A new Hashtable per call, so a caller may change it without affecting other callers.
        Hashtable<String, String> names = new Hashtable<>();
        names.put(Manifest.permission.CAMERA, "相机");
        names.put(Manifest.permission.READ_EXTERNAL_STORAGE, "读取存储");
        names.put(Manifest.permission.READ_PHONE_STATE, "读取手机状态");
        names.put(Manifest.permission.BLUETOOTH_CONNECT, "蓝牙连接");
        names.put(Manifest.permission.BLUETOOTH_SCAN, "蓝牙扫描");
        // Permissions not put above are absent, so looking one up returns null.
        return names;
    }
}
