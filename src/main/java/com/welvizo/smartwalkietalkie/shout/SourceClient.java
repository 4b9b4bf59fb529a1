/*
 * Base for a client that streams audio bytes to a server over a socket, holding connection
 * settings, default request headers, a metadata template and one listener. Subclasses supply
 * connect and updateMetaData. write sends bytes only while connected is true, so connect must open
 * sock and out before setting that flag. A failed write calls disconnect(true), which closes the
 * stream and socket, clears the flag and tells the listener.
 */
package com.welvizo.smartwalkietalkie.shout;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

public abstract class SourceClient {
    /**
     * Seeded by the constructor with user agent, content type and notice entries; it is public, so
     * callers can change them.
     */
    public HashMap<String, String> headers;
    protected boolean connected = false;

    protected String host;

    protected int port;

    protected String username;

    protected String password;

    protected String path;

    protected OnClientListener listener = null;

    /**
     * Volatile, so a template set on one thread is seen by another thread without locking.
     */
    protected volatile String metadataTemplate = "_song_ _artist";

    protected OutputStream out = null;

    protected Socket sock = null;

    protected final String userAgent = "Welvizo/1.0";

    public final String getMetadataTemplate()
    {
        return this.metadataTemplate;
    }

    public SourceClient() {
        this.headers = new HashMap<String, String>();
        this.headers.put("User-Agent", this.userAgent);
        this.headers.put("Content-Type", "audio/mpeg");
        this.headers.put("icy-notice1", this.userAgent);
    }

    public boolean isConnected() {
        // Socket.isConnected stays true after the socket is closed, so the connected flag is what
        // marks a torn-down link.
        return this.sock != null && this.sock.isConnected() && this.connected;
    }

    public void disconnect(boolean error) {
        if (this.out != null) {
            try {
                this.out.flush();
                this.out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (this.sock != null) {
            try {
                this.sock.close();
                this.sock = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Cleared even when closing fails, so later writes are skipped.
        connected = false;
        if (listener != null) {
            listener.onDisconnected(error);
        }
    }

    public abstract boolean connect(String host, int port, String username, String password, String path);

    public abstract void updateMetaData(String title, String author, String description);

    public void write(byte[] buffer, int count) {
        // A zero or negative count writes nothing.
        if (this.connected && count > 0) {
            try {
                this.out.write(buffer, 0, count);
            } catch (IOException e) {
                e.printStackTrace();
                this.disconnect(true);
            }
        }

    }

    public final void setMetadataTemplate(String newTemplate) {
        if (newTemplate == null) {
            // Null is stored as an empty string, so the getter never returns null.
            this.metadataTemplate = "";
        } else {
            this.metadataTemplate = newTemplate;
        }
    }

    public final void setOnClientListener(OnClientListener listener) {
        this.listener = listener;
    }
}
