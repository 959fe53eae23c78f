package com.zalvovan;

import com.zalvovan.core.UIViewManager;
import com.zalvovan.plugin.IUIView;

/**
 * Shows the view that is registered for a location.
 */
public class UIView {
    public interface UIViewListener {
        void onOpened();
        void onClosed();
        void onFailed();
        void onRewarded();
    }

    /**
     * A location that no view is registered for reports onFailed.
     */
    public static void show(int location, UIViewListener listener) {
        IUIView view = UIViewManager.getInstance().getUIView(location);
        if (view == null) {
            Log.e("UIView", "no UIView for location " + location);
            if (listener != null)
                listener.onFailed();
            return;
        }
        view.show(location, listener);
    }
}
