package android.support.v4.app;

import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the support library's ActivityCompat; the permission check it inherits is all
 * this program uses.
 */
public class ActivityCompat extends ContextCompat {
    protected ActivityCompat() {
    }
}
