/*
 * Keeps the app's saved settings in five private SharedPreferences files of the application
 * context: user account fields, user preferences, last-channel data with per-channel passwords,
 * channel nicknames, and free string and int values. Every method is static and gets its context
 * through BaseApplication, so the application object must exist before any call. Each write ends
 * with commit, which saves synchronously before returning. getPreference and getLastChannel load
 * once into static fields and return that same object afterwards; setLastChannel replaces its
 * cached object as well as the stored values.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Entities.PreferenceEntity;
import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class SharedPreferencesCache {

    public static final String KeyUserAgreement = "UserAgreement";
    public static final String KeyAutoLogin = "AutoLogin";
    public static final String ValueTrue = "true";
    public static final String ValueFalse = "false";
    public static final String KeyVolume = "Volume";
    private static final String KeyLastChannelId = "LastChannelId";
    private static final String KeyLastChannelNumber = "LastChannelNumber";
    private static final String KeyLastChannelTitle = "LastChannelTitle";
    private static final String KeyJoinedChannel = "JoinedChannel";
    private static final String KeyShowPhotoAnimation = "ShowPhotoAnimation";

    /**
     * The first four names here are SharedPreferences file names, not keys inside a file; the rest
     * of this group are keys.
     */
    private static final String KeyPreference = "Preference";
    private static final String KeyEnvironments = "Environments";
    private static final String KeyChannelInfo = "ChannelInfo";
    private static final String KeyUserInfo = "UserInfo";
    private static final String KeyUserPhone = "UserPhone";
    private static final String KeyDeviceUUID = "DeviceUUID";
    private static final String KeyUserPassword = "UserPassword";
    private static final String KeyBeepOnFinishTalk = "BeepOnFinishTalk";
    private static final String KeyTTS = "TTS";
    private static final String KeyShowMySpeed = "MySpeed";
    private static final String KeyShowLocation = "ShowLocation";

    private static final String KeyUserIndex = "UserIndex";
    private static final String KeyUserName = "UserName";
    private static final String KeyUserNickname = "UserNickname";
    private static final String KeyIfKey = "IfKey";
    private static final String KeyUserPicture  = "UserPicture";
    private static final String KeyPTTBtnToggle  = "PTTBtnToggle";
    private static final String KeyLastChannelPass = "LastChannelPass";
    private static final String KeyUserNoChannel= "NoChannel";

    private static final String KeyChannelNickname = "ChannelNickname";

    /**
     * In-memory copies: user is replaced by both getCurrentUser and setCurrentUser, while
     * preference and lastChannel act as load-once caches.
     */
    private static UserEntity user = null;
    private static PreferenceEntity preference = null;
    private static ChannelsEntity lastChannel = null;

    /**
     * 0 means no id has been saved, because setCurrentUser only writes positive ids.
     */
    public static long getUserIndex() {
        Context context = BaseApplication.getApplication().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences( KeyUserInfo, Activity.MODE_PRIVATE);
        return prefs.getLong(KeyUserIndex, 0);
    }

    /**
     * Derives an id string with UUID.nameUUIDFromBytes, a name-based MD5 UUID over UTF-8 bytes, so
     * the same input always yields the same UUID.
     */
    public static String getDeviceUUID(){
        Context context = BaseApplication.getApplication().getApplicationContext();

        final String androidId =
                Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
        UUID uuid;
        try {
            // For this one ANDROID_ID value the code uses the telephony device id instead; if that
            // is null, it uses a random UUID, which differs on every call.
            if (!"9774d56d682e549c".equals(androidId)) {
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            } else {
                final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if(deviceId != null) {
                    uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                } else {
                    uuid = UUID.randomUUID();
                }
            }
        } catch(UnsupportedEncodingException e){
            // Wraps the checked exception so callers need not handle it.
            throw new RuntimeException(e);
        }

        return uuid.toString();
    }

    /**
     * Returns the SIM line number, or null when it is unavailable, with +82 turned into a leading
     * 0, so +8210... becomes 010....
     */
    public static String getRealPhoneNumber() {
        TelephonyManager telManager = (TelephonyManager)BaseApplication.getApplication().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNum = null;
        try {
            phoneNum = telManager.getLine1Number();
        } catch (NullPointerException e) {
            return phoneNum;
        }

        if (phoneNum == null) {
            return phoneNum;
        }

        if (phoneNum.startsWith("+82")) {
            phoneNum = phoneNum.replace("+82", "0");
        }
        return phoneNum;
    }

    /**
     * Builds a fresh UserEntity on each call from the user info file and stores it in the static
     * user field. Phone and device fall back to the live phone number and getDeviceUUID when their
     * stored values are null or empty; id defaults to 0 and nochannel to false.
     */
    public static UserEntity getCurrentUser() {
        user = new UserEntity();
        user.user_device = getDeviceUUID();

        Context context = BaseApplication.getApplication().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences( KeyUserInfo, Activity.MODE_PRIVATE);
        
        user.id = prefs.getLong(KeyUserIndex, 0);
        
        String phoneNum = prefs.getString(KeyUserPhone, null);
        if ( phoneNum == null || phoneNum.equals("")) {
            phoneNum = getRealPhoneNumber();
        }
        user.user_phone_number = phoneNum;

        user.user_device = prefs.getString(KeyDeviceUUID, null);
        if ( user.user_device == null || user.user_device.equals("")) {
            user.user_device = getDeviceUUID();
        }

        user.user_nickname = prefs.getString(KeyUserNickname, null);
        user.user_pw = prefs.getString(KeyUserPassword, null);
        user.ifkey = prefs.getString(KeyIfKey, null);
        user.user_name = prefs.getString(KeyUserName, null);

        user.user_picture = prefs.getString(KeyUserPicture, null);
        user.nochannel = prefs.getBoolean(KeyUserNoChannel, false);
        return user;
    }

    /**
     * Writes only positive ids, non-empty strings and a non-null nochannel. Blank fields therefore
     * leave earlier saved values in place instead of clearing them: an entity with id 0 and
     * nickname "" changes neither key.
     */
    public static void setCurrentUser(UserEntity user) {
        WsLog.e("setCurrentUser nochannel:"+user.nochannel);
        SharedPreferencesCache.user = user;

        Context context = BaseApplication.getApplication().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences( KeyUserInfo, Activity.MODE_PRIVATE);
        Editor editor = prefs.edit();

        if (user.id > 0) {
            editor.putLong(KeyUserIndex, user.id);
        }

        if (user.user_phone_number != null && !user.user_phone_number.equals("")) {
            editor.putString(KeyUserPhone, user.user_phone_number);
        }

        if (user.user_device != null && !user.user_device.equals("")) {
            editor.putString(KeyDeviceUUID, user.user_device);
        }

        if (user.user_nickname != null && !user.user_nickname.equals("")) {
            editor.putString(KeyUserNickname, user.user_nickname);
        }

        if (user.user_pw != null && !user.user_pw.equals("")) {
            editor.putString(KeyUserPassword, user.user_pw);
        }

        if (user.user_name != null && !user.user_name.equals("")) {
            editor.putString(KeyUserName, user.user_name);
        }

        if (user.user_picture != null && !user.user_picture.equals("")) {
            editor.putString(KeyUserPicture, user.user_picture);
        }

        if (user.ifkey != null && !user.ifkey.equals("")) {
            editor.putString(KeyIfKey, user.ifkey);
        }

        // nochannel is a boxed Boolean, so null means "leave unchanged" rather than false.
        if (user.nochannel != null) {
            editor.putBoolean(KeyUserNoChannel, user.nochannel);
        }

        editor.commit();
    }
    

	/**
	 * Stores a string under a caller-chosen key in the environments file; by SharedPreferences
	 * rules, putting null removes the key.
	 */
	public static void setData(String key, String data) {
		Context context = BaseApplication.getApplication().getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(KeyEnvironments, Activity.MODE_PRIVATE);
		Editor editor = prefs.edit();
        editor.putString(key, data);
		editor.commit();
	}
	
	public static String getStringData(String key) {
		Context context = BaseApplication.getApplication().getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(KeyEnvironments, Activity.MODE_PRIVATE);
        // null when the key was never stored.
        return prefs.getString(key, null);
	}


    /**
     * Shares the environments file with the string setter, so the same key must not be used for
     * both types: reading a key with the other type's getter throws ClassCastException.
     */
    public static void setData(String key, int data) {
        Context context = BaseApplication.getApplication().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(KeyEnvironments, Activity.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putInt(key, data);
        editor.commit();
    }

    public static int getIntData(String key) {
        Context context = BaseApplication.getApplication().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(KeyEnvironments, Activity.MODE_PRIVATE);
        // -1 when the key is absent, so a stored -1 cannot be told apart from a missing value.
        return prefs.getInt(key, -1);
    }

    /**
     * Writes all seven flags together. showAddress goes under the ShowLocation key and showMySpeed
     * under MySpeed, the same keys getPreference reads.
     */
    public static void setPreference(PreferenceEntity entity) {
        Context context = BaseApplication.getApplication().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(KeyPreference, Activity.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean(KeyBeepOnFinishTalk, entity.beepOnFinishTalk);
        editor.putBoolean(KeyPTTBtnToggle, entity.pttBtnToggle);

        editor.putBoolean(KeyTTS, entity.tts);
        editor.putBoolean(KeyShowMySpeed, entity.showMySpeed);
        editor.putBoolean(KeyJoinedChannel, entity.joinedChannel);
        editor.putBoolean(KeyShowPhotoAnimation, entity.showPhotoAnimation);
        editor.putBoolean(KeyShowLocation, entity.showAddress);
        editor.commit();
    }

    /**
     * When nothing is stored, beep, speed, TTS and address default to true, and PTT toggle, joined
     * channel and photo animation default to false.
     */
    public static PreferenceEntity getPreference() {
        if (preference == null) {
            preference = new PreferenceEntity();
            Context context = BaseApplication.getApplication().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(KeyPreference, Activity.MODE_PRIVATE);
            preference.beepOnFinishTalk = prefs.getBoolean(KeyBeepOnFinishTalk, true);
            preference.showMySpeed = prefs.getBoolean(KeyShowMySpeed, true);

            preference.pttBtnToggle = prefs.getBoolean(KeyPTTBtnToggle, false);
            preference.tts = prefs.getBoolean(KeyTTS, true);
            preference.joinedChannel = prefs.getBoolean(KeyJoinedChannel, false);
            preference.showAddress = prefs.getBoolean(KeyShowLocation, true);
            preference.showPhotoAnimation = prefs.getBoolean(KeyShowPhotoAnimation, false);
        }
        return preference;
    }

	/**
	 * Updates the cache before saving id, number, title and password to the channel info file; a
	 * null channel throws on the first field access.
	 */
	public static void setLastChannel(ChannelsEntity channel) {
        SharedPreferencesCache.lastChannel = channel;
		Context context = BaseApplication.getApplication().getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(KeyChannelInfo, Activity.MODE_PRIVATE);
		Editor editor = prefs.edit();
        editor.putLong(KeyLastChannelId, channel.id);
        editor.putLong(KeyLastChannelNumber, channel.channel_number);
        editor.putString(KeyLastChannelTitle, channel.channel_title);
        editor.putString(KeyLastChannelPass, channel.channel_pw);
		editor.commit();
	}

    /**
     * Missing number defaults to -1 and missing title and password to empty strings.
     */
    public static ChannelsEntity getLastChannel() {
        if (lastChannel == null) {
            Context context = BaseApplication.getApplication().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(KeyChannelInfo, Activity.MODE_PRIVATE);


            ChannelsEntity channel = new ChannelsEntity();
            channel.id = prefs.getLong(KeyLastChannelId, -1);
            // A non-positive id means nothing usable is saved. This null is not cached, so each
            // such call reads the file again.
            if ( channel.id <= 0 ) {
                return null;
            }
            channel.channel_number = prefs.getLong(KeyLastChannelNumber, -1);
            channel.channel_title = prefs.getString(KeyLastChannelTitle, "");
            channel.channel_pw = prefs.getString(KeyLastChannelPass, "");
            lastChannel = channel;
        }
        return lastChannel;
    }

    /**
     * Nicknames get their own file keyed by prefix plus channel id, so id "12" is stored under
     * cn_12.
     */
    private static final String KEY_PREFIX_NICKNAME = "cn_";
    public static void setChannelNickname(String channelId, String channelNickname){
        Context context = BaseApplication.getApplication().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(KeyChannelNickname, Activity.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(KEY_PREFIX_NICKNAME + channelId, channelNickname);
        editor.commit();
    }

    @NonNull
    public static String getChannelNickname(String channelId){
        Context context = BaseApplication.getApplication().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(KeyChannelNickname, Activity.MODE_PRIVATE);
        return prefs.getString(KEY_PREFIX_NICKNAME + channelId, "");
    }

    /**
     * Passwords share the channel info file with the last-channel keys and are kept apart by this
     * prefix, so channel 7 uses key cpw_7.
     */
    private static final String KEY_PREFIX_PASSWORD = "cpw_";
    public static void putChannelPassword(long channelId, String channelPassword){
        Context context = BaseApplication.getApplication().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(KeyChannelInfo, Activity.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString( KEY_PREFIX_PASSWORD + channelId, channelPassword);
        editor.commit();
    }


    /**
     * Returns an empty string when no password was saved for the channel.
     */
    @NonNull
    public static String getChannelPassword(long channelId){
        Context context = BaseApplication.getApplication().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(KeyChannelInfo, Activity.MODE_PRIVATE);
        return prefs.getString(KEY_PREFIX_PASSWORD + channelId, "");
    }
}
