package com.zalvovan.plugin;

import com.zalvovan.UIView;
import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

/**
 * A view plug-in, registered by ClassLoader for a range of locations.
 */
public interface IUIView extends ApplicationCallback, SessionCallback {
    void setLocation(int lowerLocation, int upperLocation);
    void show(int location, UIView.UIViewListener listener);
    void close();
}
