package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the sign-in channel plug-ins under their names, in registration order.
 */
public class ChannelManager {

    private static class ChannelManagerHolder {
        static final ChannelManager instance = new ChannelManager();
    }

    private final Map<String, IChannel> channels = new LinkedHashMap<>();

    /**
     * A channel with the name of one already added replaces it.
     */
    public void addChannel(IChannel channel) {
        channels.put(channel.getName(), channel);
    }

    public Set<String> getChannelKeys() {
        return channels.keySet();
    }

    public IChannel getChannel(String key) {
        return channels.get(key);
    }

    /**
     * The ID this device's player is connected with on the channel, null when none is stored.
     */
    public String getChannelID(String key) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return ChannelDataManager.getConnectedChannelID(context, key);
    }

    private ChannelManager() {}

    public static ChannelManager getInstance() {
        return ChannelManagerHolder.instance;
    }
}
