/*
 * Keeps one shared player that opens an HTTP stream on a background thread and passes the response
 * body to Mp3Player once the server answers 200. start first calls stop, then records the new
 * thread in openThread. The opener installs its connection only if openThread still points at it
 * when it takes the lock, so a stop or later start during the connect makes it drop its own
 * connection instead. stop clears openThread and connection under the same lock, releases the
 * player, and disconnects on a separate thread.
 */
package com.welvizo.smartwalkietalkie.shout;

import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.MediaControl.Mp3Player;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays an Icecast MP3 mount through Mp3Player. The HTTP connection is opened on its own thread.
 */
public class IcecastPlayer {
    private static IcecastPlayer instance;

    private Thread openThread;
    private HttpURLConnection connection;

    public static synchronized IcecastPlayer getInstance() {
        if (instance == null) {
            instance = new IcecastPlayer();
        }
        return instance;
    }

    public synchronized void start(final String url) {
        stop();
        openThread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(5000);
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + c.getResponseCode());
                    }
                    InputStream in = c.getInputStream();
                    synchronized (IcecastPlayer.this) {
                        // A stop or newer start has replaced openThread in the meantime, so this
                        // thread falls through and disconnects its own connection.
                        if (openThread == this) {
                            connection = c;
                            Mp3Player.instence().startPlay(in);
                            return;
                        }
                    }
                } catch (IOException e) {
                    WsLog.e("icecast listen failed: " + url + " " + e.getMessage());
                }
                if (c != null) {
                    c.disconnect();
                }
            }
        };
        openThread.start();
    }

    public synchronized void stop() {
        openThread = null;
        final HttpURLConnection c = connection;
        connection = null;
        if (c != null) {
            Mp3Player.instence().releasePlayer();
            // Closing the stream also ends the play thread's blocking read.
            new Thread() {
                @Override
                public void run() {
                    c.disconnect();
                }
            }.start();
        }
    }

    /**
     * Not synchronized on the instance, since stop takes that lock itself; the class lock guards
     * the static field, as getInstance does.
     */
    public void destroy() {
        stop();
        synchronized (IcecastPlayer.class) {
            instance = null;
        }
    }
}
