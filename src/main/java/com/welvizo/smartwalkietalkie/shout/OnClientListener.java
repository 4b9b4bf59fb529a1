package com.welvizo.smartwalkietalkie.shout;

public interface OnClientListener {
    /**
     * Called by SourceClient.disconnect; error is true when a failed write or connect ended the session.
     */
    void onDisconnected(boolean error);
}
