/*
 * Sends channel create, join and leave requests to the server as POSTs. Each request is built from
 * the cached current user and a path in GlobalVars, then handed to HttpRequestAsync with the
 * caller's listener, which receives the outcome. The methods keep no state and return before the
 * response arrives.
 */
package com.welvizo.smartwalkietalkie.Channels;

import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.HttpRequestParams;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

public class ChannelsOperator {
    /**
     * Sends the channel's number, title and password with the user's id and ifkey, but not the
     * channel's id. The cached user is dereferenced, so it must be non-null.
     */
    public static void create(ChannelsEntity channel, HttpRequestAsync.OnCompleteListener listener) {
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        HttpRequestParams params = HttpRequestParams.getInstance();
        params.buildUrl(GlobalVars.Protocol, GlobalVars.Domain, GlobalVars.PathChannelCreation);
        params.setMethods(HttpRequestParams.Methods.Post);

        params.addParam("uid", user.id);
        params.addParam("number", channel.channel_number);
        params.addParam("title", channel.channel_title);
        params.addParam("pass", channel.channel_pw);
        params.addParam("ifkey", user.ifkey);

        HttpRequestAsync.excute(params, listener);
    }

    /**
     * Uses different parameter names (user_id, channel_id) from create and out, and sends no
     * ifkey.
     */
    public static void join(ChannelsEntity channel, HttpRequestAsync.OnCompleteListener listener) {
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        HttpRequestParams params = HttpRequestParams.getInstance();
        params.buildUrl(GlobalVars.Protocol, GlobalVars.Domain, GlobalVars.PathChannelJoin);
        params.setMethods(HttpRequestParams.Methods.Post);

        params.addParam("user_id", user.id);
        params.addParam("channel_id", channel.id);

        HttpRequestAsync.excute(params, listener);
    }

    /**
     * Sends only the user's id and ifkey, and names no channel.
     */
    public static void out(HttpRequestAsync.OnCompleteListener listener) {
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        HttpRequestParams params = HttpRequestParams.getInstance();
        params.buildUrl(GlobalVars.Protocol, GlobalVars.Domain, GlobalVars.PathChannelOut);
        params.setMethods(HttpRequestParams.Methods.Post);

        params.addParam("uid", user.id);
        params.addParam("ifkey", user.ifkey);

        HttpRequestAsync.excute(params, listener);
    }
}
