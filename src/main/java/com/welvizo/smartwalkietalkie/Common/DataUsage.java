package com.welvizo.smartwalkietalkie.Common;

import android.net.TrafficStats;
import android.util.Log;

public class DataUsage {

    boolean flagContinue = true;

    public void start() {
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
                Log.e("bytes recvd", "" + TrafficStats.getMobileRxBytes());
                Log.e("Total", "Bytes received" + TrafficStats.getTotalRxBytes());
            }
        }

    };
}
