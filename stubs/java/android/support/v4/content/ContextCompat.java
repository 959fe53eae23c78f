package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat: the permission check, handed on to the
 * framework.
 */
public class ContextCompat {
    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
