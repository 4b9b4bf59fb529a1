/*
 * Streams microphone MP3 from Mp3Recorder to an Icecast mount. start makes a fresh source client
 * and connects it through config on a background thread. Then, under the lock, it hands
 * Mp3Recorder an OutputStream wrapping that client. The client field marks the live session: stop
 * clears it, a connect that finishes after a stop or a newer start disconnects its own client, and
 * writes from an old session are dropped.
 */
package com.welvizo.smartwalkietalkie.shout;

import android.os.Handler;

import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.MediaControl.Mp3Recorder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Records the mic through Mp3Recorder and sends the MP3 to the Icecast mount of config. The handler
 * gets Mp3Recorder's MSG_ codes, and MSG_ERROR_STREAM_INIT when the source connection fails.
 */
public class IcecastUpstream {
    // Mp3Recorder ends every chunk with its socket delimiter, which is no part of an MP3 stream.
    private static final String DELIMITER = "\r\ndelim\r\n";

    private final Config config;
    private final OnClientListener listener;
    private Handler handler;
    private SourceClient client;

    public IcecastUpstream(Config config, OnClientListener listener) {
        this.config = config;
        this.listener = listener;
    }

    public void setHandle(Handler handler) {
        this.handler = handler;
    }

    public synchronized void start() {
        final SourceClient client = new IcecastSourceClient();
        client.setOnClientListener(listener);
        this.client = client;
        new Thread() {
            @Override
            public void run() {
                boolean connected = config.connect(client);
                synchronized (IcecastUpstream.this) {
                    // A stop or newer start ran while this client was connecting, so the client is
                    // no longer wanted.
                    if (IcecastUpstream.this.client != client) {
                        client.disconnect(false);
                    } else if (!connected) {
                        WsLog.e("icecast upstream: no source connection");
                        if (handler != null) {
                            handler.sendEmptyMessage(Mp3Recorder.MSG_ERROR_STREAM_INIT);
                        }
                    } else {
                        Mp3Recorder.instence().setHandle(handler);
                        Mp3Recorder.instence().config = config;
                        Mp3Recorder.instence().startRecord(stream(client));
                    }
                }
            }
        }.start();
    }

    public synchronized void stop() {
        final SourceClient client = this.client;
        this.client = null;
        if (client != null) {
            // Recording stops under the lock, while the disconnect runs on its own thread so that
            // stop does not wait on the socket.
            Mp3Recorder.instence().stopRecord();
            new Thread() {
                @Override
                public void run() {
                    client.disconnect(false);
                }
            }.start();
        }
    }

    private OutputStream stream(final SourceClient client) {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes from a stopped or replaced session are dropped silently rather than
                // failing the recorder.
                if (IcecastUpstream.this.client != client) {
                    return;
                }
                if (!client.isConnected()) {
                    throw new IOException("icecast source disconnected");
                }
                // Decodes the tail as ISO-8859-1 so that each byte maps to one char; a 100-byte
                // chunk ending in the nine-byte delimiter sends 91 bytes.
                if (len >= DELIMITER.length() && DELIMITER.equals(new String(b, off + len - DELIMITER.length(), DELIMITER.length(), "ISO-8859-1"))) {
                    len -= DELIMITER.length();
                }
                // client.write takes no offset, so a slice that starts past 0 is copied to the
                // front first.
                client.write(off == 0 ? b : Arrays.copyOfRange(b, off, off + len), len);
            }
        };
    }
}
