/*
 * Callback that receives the channel the user chose from the channel list.
 */
package com.welvizo.smartwalkietalkie.Channels;

public interface OnClickChannelChangeListener {
    void changeChannel(ChannelsEntity channel);
}
