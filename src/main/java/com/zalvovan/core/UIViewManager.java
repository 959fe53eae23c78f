package com.zalvovan.core;

import com.zalvovan.plugin.IUIView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each view with the range of locations it was registered for, so UIView.show reaches
 * the view of a location.
 */
public class UIViewManager {

    private static class UIViewManagerHolder {
        static final UIViewManager instance = new UIViewManager();
    }

    private static class UIViewRange {
        final int lowerLocation;
        final int upperLocation;
        final IUIView uiView;

        UIViewRange(int lowerLocation, int upperLocation, IUIView uiView) {
            this.lowerLocation = lowerLocation;
            this.upperLocation = upperLocation;
            this.uiView = uiView;
        }
    }

    private final List<UIViewRange> uiViews = new ArrayList<>();

    public void addUIView(int lowerLocation, int upperLocation, IUIView uiView) {
        uiViews.add(new UIViewRange(lowerLocation, upperLocation, uiView));
    }

    /**
     * The view whose range holds location, both ends included; where ranges overlap, the one
     * added first. Null when no range holds it.
     */
    public IUIView getUIView(int location) {
        for (UIViewRange range : uiViews) {
            if (range.lowerLocation <= location && location <= range.upperLocation)
                return range.uiView;
        }
        return null;
    }

    private UIViewManager() {}

    public static UIViewManager getInstance() {
        return UIViewManagerHolder.instance;
    }
}
