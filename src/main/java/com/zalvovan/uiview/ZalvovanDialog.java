/*
 * Base dialog that keeps its window full screen except while the soft keyboard appears to be open.
 * calculateSize installs a global-layout listener on the decor view. On each layout pass it
 * compares the visible frame with the root view height and switches between keyboardOn and
 * keyboardOff. It runs from onCreate, onResume and onConfigurationChanged, and only when
 * Configuration.IS_CLEAR_FULLSCREEN is true.
 */
package com.zalvovan.uiview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.zalvovan.Configuration;
import com.zalvovan.Log;

public class ZalvovanDialog extends Dialog {

    private String LOG_TAG = ZalvovanDialog.class.getSimpleName();

    public ZalvovanDialog(Context context) {
        super(context);
    }

    public ZalvovanDialog(Context context, int _style) {
        // The window theme is Configuration.UIVIEW_DEFAULT_THEME.
        super(context, Configuration.UIVIEW_DEFAULT_THEME);
    }

    private void keyboardOn() {

        Window window = getWindow();

        if (null == window) {
            Log.e(LOG_TAG, "window is null");
            return;
        }

        // Leaving full screen with ADJUST_RESIZE lets the window shrink above the keyboard instead
        // of being covered by it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void keyboardOff() {

        Window window = getWindow();
        if (null == window) {
            Log.e(LOG_TAG, "window is null");
            return;
        }

        // Cleared and then set again so the window returns to full screen once the keyboard
        // closes.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void calculateSize() {
        if (!Configuration.IS_CLEAR_FULLSCREEN) {
            Log.e(LOG_TAG, "Configuration.IS_CLEAR_FULLSCREEN is changed : false");
            return;
        }

        Window window = getWindow();
        if (null == window) {
            Log.e(LOG_TAG, "window is null");
            return;
        }

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = window.getDecorView();
        if (null == decorView) {
            Log.e(LOG_TAG, "decorView is null");
            return;
        }

        ViewTreeObserver observer = decorView.getViewTreeObserver();

        if (null == observer) {
            Log.e(LOG_TAG, "decorView is null");
            return;
        }

        @SuppressWarnings("deprecation")
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);

                        int displayHeight = decorView.getRootView().getHeight();
                        // Height hidden below the visible frame; over 15% of the root height
                        // counts as a keyboard. For example, root 2000 with frame bottom 1200
                        // gives 800 > 300 and calls keyboardOn, while frame bottom 1950 gives 50
                        // and calls keyboardOff.
                        int keypadHeight = displayHeight - r.bottom;

                        if (keypadHeight > (displayHeight * 0.15)) {
                            keyboardOn();
                        } else {
                            keyboardOff();
                        }

                    }
                };

        // addOnGlobalLayoutListener throws IllegalStateException when the observer is no longer
        // alive; that is printed and no listener is added.
        try {
            observer.addOnGlobalLayoutListener(onGlobalLayoutListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        calculateSize();
    }

    public void onConfigurationChanged() {
        calculateSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before any content view is set on the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        calculateSize();
    }
}
