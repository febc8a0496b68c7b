/*
 * Contract for checking the app's own permission grant, optionally with its app-op.
 */
package access;

import android.content.Context;

public interface AccessCheck {
    int checkPermission(Context context, String permission);

    int checkPermissionOp(Context context, String permission, boolean flag);
}
