/*
 * Logs the mobile and total received byte counters once a second on a background thread, from
 * start until stop.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.net.TrafficStats;
import android.util.Log;

public class DataUsage {

    /**
     * Volatile so the logging thread sees a stop made on the caller's thread. The loop notices it
     * after its current one-second sleep.
     */
    volatile boolean flagContinue = true;

    public void start() {
        flagContinue = true;
        // A thread runs once, so a start after the first runs the logger on a new one.
        if (dataUsage.getState() != Thread.State.NEW)
            dataUsage = new Thread(dataUsage);
        dataUsage.start();
    }

    public void stop() {
        flagContinue = false;
    }

    Thread dataUsage = new Thread() {
        @Override
        public void run() {

            while (!interrupted() && flagContinue) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // TrafficStats reports cumulative counts, and both are logged at error level.
                Log.e("bytes recvd", "" + TrafficStats.getMobileRxBytes());
                Log.e("Total", "Bytes received" + TrafficStats.getTotalRxBytes());
            }
        }

    };
}
