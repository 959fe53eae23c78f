package com.zalvovan.plugin;

import com.zalvovan.core.ApplicationCallback;

/**
 * A sign-in channel plug-in, kept by ChannelManager under its name.
 */
public interface IChannel extends ApplicationCallback {
    String getName();
    String getCode();
}
