package com.zalvovan.core;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity lifecycle calls that ActivityManager fans out, in registration order.
 */
public interface ApplicationCallback {
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onConfigurationChanged(Configuration newConfig);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
