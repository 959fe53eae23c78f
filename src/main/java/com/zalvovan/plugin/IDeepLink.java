package com.zalvovan.plugin;

import android.content.Intent;

/**
 * A deep-link handler: DeepLinkDispatcher hands it the intents whose host it was registered for.
 */
public interface IDeepLink {
    void onNewIntent(Intent intent);
}
