/*
 * Channel record parsed by Gson from the server's JSON. It is Serializable, so it can travel in a
 * Bundle or Intent extra.
 */
package com.welvizo.smartwalkietalkie.Channels;

import java.io.Serializable;

public class ChannelsEntity implements Serializable {
    public long id;
    public boolean channel_public;
    public long channel_number;
    public String channel_title;
    public String channel_pw;
    public long channel_creator;
}
