/*
 * Background thread that updates three TextViews of an activity once a second with streaming time,
 * total traffic in KB and KB per minute. notifyStreamingStart and notifyStreamingEnd bracket each
 * streaming period; ended periods add up in pastTime, so gaps between periods are not counted.
 * Only the time arithmetic runs on this thread, and the text is set through runOnUiThread.
 * stopRunning ends the loop with both the flag and an interrupt.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.app.Activity;
import android.widget.TextView;

import com.welvizo.smartwalkietalkie.General.WsTraffic;
import com.welvizo.smartwalkietalkie.R;

public class TrafficCalcTread extends Thread {
    TextView outputViewTime;
    TextView outputViewTotal;
    TextView outputViewPerMin;

    WsTraffic traffic;

    boolean stopSign;
    boolean streaming;

    long pastTime;
    long startTime;
    long totalTime;
    Activity activity;

    /**
     * Looks up the views at construction, so the activity's layout must already be set.
     */
    public TrafficCalcTread(Activity act) {
        outputViewTime = (TextView) act.findViewById(R.id.txtTrafficTime);
        outputViewTotal = (TextView) act.findViewById(R.id.txtTrafficTotal);
        outputViewPerMin = (TextView) act.findViewById(R.id.txtTrafficPMin);
        activity = act;
    }

    @Override
    public void run() {
        super.run();

        while (!interrupted() && !stopSign) {
            try {
                Thread.sleep(1000);

                if (streaming) {
                    if (traffic == null) {
                        // WsTraffic is created lazily on the first tick that finds streaming on.
                        traffic = new WsTraffic(activity);
                    }

                    // Seconds so far are the current period plus the earlier ones: 20 s from
                    // earlier periods and 15 s into this one gives 35.
                    totalTime = (System.currentTimeMillis() - startTime + pastTime) / 1000;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long calcBytes = traffic.getCalcTrafficBytes();
                            outputViewTime.setText("통화시간: " + totalTime + "초");
                            outputViewTotal.setText("총 " + (calcBytes / 1024) + "KB");
                            if (totalTime != 0) {
                                // Integer math, multiplied by 60 before dividing, so 600 KB over
                                // 120 s gives 300 and 90 KB over 120 s gives 45.
                                outputViewPerMin.setText("분당 " + (calcBytes*60/1024/totalTime) + "KB");
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                // An interrupt from stopRunning lands here; the loop then exits because stopSign
                // is already true.
                e.printStackTrace();
            }
        }
    }

    public void stopRunning() {
        stopSign = true;
        interrupt();
    }

    public void notifyStreamingStart() {
        startTime = System.currentTimeMillis();
        streaming = true;
    }

    public void notifyStreamingEnd() {
        // Adds the period that just ended, so a 10 s period raises pastTime by 10000 ms.
        pastTime += (System.currentTimeMillis() - startTime);
        streaming = false;
    }

    public void resetValue() {
        totalTime = 0;
        pastTime = 0;
        // startTime restarts now, so an ongoing period counts from the reset.
        startTime = System.currentTimeMillis();
        if (traffic != null) {
            traffic.reset();
        }
    }
}
