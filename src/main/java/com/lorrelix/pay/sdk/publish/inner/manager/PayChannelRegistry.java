/*
 * Holds one process-wide registry of payment channels. initApplication creates every PayChannel
 * that ServiceLoader finds and indexes it by channel id. initChannel then initialises the channel
 * a config entry names and appends it to the enabled list. getEnabledChannels and the lifecycle
 * forwarders walk that list in the order channels were enabled. All methods synchronise on the
 * registry.
 */
package com.lorrelix.pay.sdk.publish.inner.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.SparseArray;

import com.lorrelix.pay.sdk.publish.api.model.AppSdkConfig;
import com.lorrelix.pay.sdk.publish.util.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The pay channels bundled with the app, found with ServiceLoader, and those the app config
 * enabled.
 */
public class PayChannelRegistry {
    private static PayChannelRegistry instance;
    private final SparseArray<PayChannel> channels = new SparseArray<>();
    private final List<PayChannel> enabled = new ArrayList<>();

    public static synchronized PayChannelRegistry getInstance() {
        if (instance == null) {
            instance = new PayChannelRegistry();
        }
        return instance;
    }

    public synchronized void initApplication(Application app) {
        for (PayChannel channel : ServiceLoader.load(PayChannel.class, app.getClassLoader())) {
            // A later channel with the same id replaces the earlier one in the lookup.
            channels.put(channel.getSdk(), channel);
        }
        Log2.info("%d pay channels bundled", channels.size());
    }

    /**
     * Empties only the enabled list; each channel keeps its initialised flag.
     */
    public synchronized void clearEnabled() {
        enabled.clear();
    }

    public synchronized void initChannel(Activity activity, AppSdkConfig config) {
        // An id that no bundled channel claims is logged and skipped, so a config may name
        // channels the app lacks.
        PayChannel channel = channels.get(config.sdk);
        if (channel == null) {
            Log2.error("sdk %d is not bundled", config.sdk);
            return;
        }
        channel.init(activity, config);
        // Enabling the same channel twice lists it twice, so its id and its lifecycle calls
        // repeat.
        enabled.add(channel);
    }

    /**
     * The ids of the enabled channels, in a new list the caller may change.
     */
    public synchronized List<Integer> getEnabledChannels() {
        List<Integer> ids = new ArrayList<>();
        for (PayChannel channel : enabled) {
            ids.add(channel.getSdk());
        }
        return ids;
    }

    /**
     * Finds any bundled channel, enabled or not, and returns null for an unknown id.
     */
    public synchronized PayChannel getChannel(int sdk) {
        return channels.get(sdk);
    }

    public synchronized void onResume(Context context, boolean first) {
        for (PayChannel channel : enabled) {
            channel.onResume(context, first);
        }
    }

    public synchronized void onPause(Context context, boolean first) {
        for (PayChannel channel : enabled) {
            channel.onPause(context, first);
        }
    }

    public synchronized void onDestroy(Context context, boolean first) {
        for (PayChannel channel : enabled) {
            channel.onDestroy(context, first);
        }
    }
}
