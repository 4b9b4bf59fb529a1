/*
 * Shared constants plus a little shared state. It holds the server address and protocol, servlet
 * paths that callers pass with them to HttpRequestParams.buildUrl, socket ports, flag values,
 * intent keys and encoder options. The current channel's id and title are mutable statics.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.support.annotation.NonNull;

public class GlobalVars {

    /**
     * Read once when the class loads, from the smartwalkietalkie.server system property with a
     * fixed default. Setting the property later has no effect.
     */
    public static final String Domain = System.getProperty("smartwalkietalkie.server", "203.0.113.10");
    public static final String Protocol = "http";
    static final String PathRoot = "SmartelWebapp";
    /**
     * Paths have no leading slash, and each sits under PathRoot relative to the server root.
     */
    public static final String PathChannelList = PathRoot + "/servlet/channels/list";
    public static final String PathChannelCreation = PathRoot + "/servlet/channels/createchannel";
    public static final String PathChannelJoin = PathRoot + "/servlet/channels/joinchannel";
    public static final String PathChannelOut = PathRoot + "/servlet/channels/logout";
    public static final String PathSendfcmPublish = PathRoot + "/servlet/sendfcmpublish";
    public static final String PathUserJoinUrl = PathRoot + "/servlet/users/join";
    public static final String PathUserLoginUrl = PathRoot + "/servlet/users/login";
    public static final String PathUpdateNickname = PathRoot + "/servlet/users/UpdateNickname";
    public static final String PathUserPicturePath = "userpicture";
    public static final String PathUploadUserPicture = PathRoot + "/servlet/users/UploadPicture";
    public static final String PathUsersInChannelUrl = PathRoot + "/servlet/users/UserListInChannel";
    public static final String PathUpdateFmsToken = PathRoot + "/servlet/users/updatefmstoken";

    public static final int SocketChatPort = 9056;
    public static final int SocketTalkPort = 9061;
    public static final int SocketRecievePort = 9076;
    public static final int PublishLimitTime = 60;

    //상태값
    public static final int TrueOn = 1;
    public static final int FalseOff = 0;

    public static final String IntentKeyMediaButton = "welvizo.smartwalkietalkie.mediabutton";
    public static final String IntentKeySeecodeButton = "welvizo.smartwalkietalkie.seecodebutton";

    public static final int GcmChannelPublished = 101;

    //Encode Option
    public static final int EncodeSamplerate = 11025;
    public static final int EncodeBitrate = 12;
    public static final float EncodeQuiality = -0.1f;
    public static final float EncodeBuffersizeMultiplier = 1f;

    /**
     * Mutable shared state that starts empty. The NonNull annotation asks callers to assign only
     * non-null values.
     */
    @NonNull public static String ChannelId = "";
    public static String ChannelTitle = "";

    public static String ChannelUnique() {
        return ChannelId+"";
    }

    public static String GetUserPictureFullPath(String fileName) {
        return Protocol + "://"+ Domain + "/" + PathUserPicturePath + "/" + fileName;
    }
}
