/*
 * Sends the user account requests to the server. Each static method gets the HttpRequestParams
 * instance, builds the URL from GlobalVars' protocol, domain and a per-action path, sets POST and
 * adds its fields. It then hands off to HttpRequestAsync, which passes the response to the
 * listener. Login and join take their fields from the given UserEntity, while the nickname,
 * picture and token updates use the id and ifkey of the current user cached in
 * SharedPreferencesCache, so a user has to be stored there before they are called.
 */
package com.welvizo.smartwalkietalkie.Users;

import android.content.Context;

import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.HttpRequestParams;

import java.io.File;

/**
 * Holds no state of its own; each call configures the params object from getInstance anew and
 * sends it.
 */
public class UsersOperator {
    public static void login(UserEntity user, HttpRequestAsync.OnCompleteListener listener) {
        // Every method follows the same order: get the params, build the URL, set the method, add
        // fields, then send.
        HttpRequestParams params = HttpRequestParams.getInstance();
        params.buildUrl(GlobalVars.Protocol, GlobalVars.Domain, GlobalVars.PathUserLoginUrl);
        params.setMethods(HttpRequestParams.Methods.Post);

        // These keys are the field names the login request sends: phone, password and device.
        params.addParam("phone", user.user_phone_number);
        params.addParam("password", user.user_pw);
        params.addParam("device", user.user_device);

        HttpRequestAsync.excute(params, listener);
    }

    public static void join(UserEntity user, HttpRequestAsync.OnCompleteListener listener) {
        HttpRequestParams params = HttpRequestParams.getInstance();
        params.buildUrl(GlobalVars.Protocol, GlobalVars.Domain, GlobalVars.PathUserJoinUrl);
        params.setMethods(HttpRequestParams.Methods.Post);

        // join sends the same three fields as login, plus nickname and name.
        params.addParam("phone", user.user_phone_number);
        params.addParam("device", user.user_device);
        params.addParam("password", user.user_pw);
        params.addParam("nickname", user.user_nickname);
        params.addParam("name", user.user_name);

        HttpRequestAsync.excute(params, listener);
    }

    public static void updateNickname(String nickname, HttpRequestAsync.OnCompleteListener listener) {
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        HttpRequestParams params = HttpRequestParams.getInstance();
        params.buildUrl(GlobalVars.Protocol, GlobalVars.Domain, GlobalVars.PathUpdateNickname);
        params.setMethods(HttpRequestParams.Methods.Post);

        // id and ifkey identify the user from the cached current user, not from an argument.
        params.addParam("uid", user.id);
        params.addParam("ifkey", user.ifkey);
        params.addParam("nickname", nickname);

        HttpRequestAsync.excute(params, listener);
    }

    public static void uploadPicture(Context context, File picture, HttpRequestAsync.OnCompleteListener listener) {
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        HttpRequestParams params = HttpRequestParams.getInstance();
        params.buildUrl(GlobalVars.Protocol, GlobalVars.Domain, GlobalVars.PathUploadUserPicture);
        params.setMethods(HttpRequestParams.Methods.Post);

        // The picture goes as multipart parts rather than plain params, so the id is turned into
        // text by the string concatenation and the file is added as its own part.
        params.addPart("uid", "" + user.id);
        params.addPart("ifkey", user.ifkey);
        params.addPart("picture", picture);

        // The multipart send also takes a Context, which is why uploadPicture alone needs one.
        HttpRequestAsync.multipart(params, listener, context);
    }

    public static void updateFmsToken(String token) {
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        HttpRequestParams params = HttpRequestParams.getInstance();
        params.buildUrl(GlobalVars.Protocol, GlobalVars.Domain, GlobalVars.PathUpdateFmsToken);
        params.setMethods(HttpRequestParams.Methods.Post);

        params.addParam("uid", user.id);
        params.addParam("ifkey", user.ifkey);
        params.addParam("token", token);

        // No listener is passed, so nothing here reacts to the result of the token update.
        HttpRequestAsync.excute(params, null);
    }
}
