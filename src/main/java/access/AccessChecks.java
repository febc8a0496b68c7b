/*
 * Static helpers that check permissions for the calling process. checkOp first requires the plain
 * grant from check, then reads the permission's app-op. A granted permission can therefore still
 * be denied by its op mode.
 */
package access;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class AccessChecks {
    /** The app's own grant state of the permission. */
    public static int check(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Also denied when the permission's app-op isn't allowed; a set flag notes the op. */
    public static int checkOp(Context context, String permission, boolean flag) {
        if (check(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_DENIED;
        }
        final String op = AppOpsManager.permissionToOp(permission);
        // Permissions that have no app-op rest on the grant alone.
        if (op == null) return PackageManager.PERMISSION_GRANTED;
        final AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        final String packageName = context.getPackageName();
        // Noting records the access against this package, while the unsafe check only reads the
        // current mode.
        final int mode = flag
                ? ops.noteOpNoThrow(op, Process.myUid(), packageName, null, null)
                : ops.unsafeCheckOpNoThrow(op, Process.myUid(), packageName);
        // Any mode other than allowed, such as ignored, maps to denied.
        return mode == AppOpsManager.MODE_ALLOWED
                ? PackageManager.PERMISSION_GRANTED
                : PackageManager.PERMISSION_DENIED;
    }
}
