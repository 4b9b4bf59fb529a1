/*
 * Measures this app's network use from the per-UID receive and send counters in TrafficStats,
 * minus a baseline taken at construction and at each reset.
 */
package com.welvizo.smartwalkietalkie.General;

import android.content.Context;
import android.net.TrafficStats;

/**
 * Bytes this app received and sent since creation or the last reset.
 */
public class WsTraffic {

    private final int uid;
    private long startBytes;

    public WsTraffic(Context context) {
        uid = context.getApplicationInfo().uid;
        reset();
    }

    private long currentBytes() {
        // TrafficStats reports a negative value when a counter is unsupported; clamping it to 0
        // keeps that from pulling the sum down.
        return Math.max(0, TrafficStats.getUidRxBytes(uid)) + Math.max(0, TrafficStats.getUidTxBytes(uid));
    }

    public void reset() {
        startBytes = currentBytes();
    }

    public long getCalcTrafficBytes() {
        return currentBytes() - startBytes;
    }
}
