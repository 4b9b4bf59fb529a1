/*
 * Sends an asynchronous POST to the server's FCM publish path. The request carries the current
 * user's id, nickname and picture, the current channel id and a speed value. The user comes from
 * the shared-preferences cache and the channel from global state, so both must be set before the
 * call. The listener parses the reply into a ResponseMessageEntity. An empty body, a null parse
 * result or a non-OK code ends in the same short toast on the given context as a network failure.
 */
package com.welvizo.smartwalkietalkie.Fms;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.LocationSpeed;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.HttpRequestParams;
import com.welvizo.smartwalkietalkie.Http.ResponseCodes;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

/**
 * FCM 발송.
 */

public class FcmOperator {

    /**
     * FCM utils
     * 통화 출력시 현 채널 유저들에게 알림.
     * All members in current channel.
     *
     * @param context
     */

    public static void notifyPublishing(final Context context) {
        // Check user and channel are valid
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        String channelId = GlobalVars.ChannelId;

        // Without a positive user id and a non-empty channel id there is no one to notify, so
        // nothing is sent.
        if (user.id <= 0 || channelId.isEmpty()) {
            WsLog.e("invalid// uid cid ");
            return;
        }

        HttpRequestParams httpParams = HttpRequestParams.getInstance();
        httpParams.buildUrl(GlobalVars.Protocol, GlobalVars.Domain, GlobalVars.PathSendfcmPublish);
        httpParams.setMethods(HttpRequestParams.Methods.Post);
        httpParams.addParam("uid", user.id);
        httpParams.addParam("cid", channelId);
        httpParams.addParam("username", user.user_nickname);
        httpParams.addParam("picture", user.user_picture);
        // Real speed is sent only when the user enabled showMySpeed; otherwise 0 is sent, so the
        // speed parameter is always present.
        if (SharedPreferencesCache.getPreference().showMySpeed) {
            httpParams.addParam("speed", LocationSpeed.getInstance().getSpeed());
        } else {
            httpParams.addParam("speed", 0);
        }

        HttpRequestAsync.excute(httpParams, new HttpRequestAsync.OnCompleteListener() {
            @Override
            public void onSuccess(String result) {
                WsLog.w("code: /// result:" + result);
                // A null or empty body is treated as error code 404 and handed to onError.
                if (result == null || result.equals("")) {
                    onError(404, result);
                    return;
                }

                Gson gson = new Gson();
                ResponseMessageEntity res = gson.fromJson(result, ResponseMessageEntity.class);
                // A reply that parses to null falls back to code 404; any code other than CodeOk
                // is passed on unchanged to onError.
                if (res == null || res.code != ResponseCodes.CodeOk) {
                    onError(res != null ? res.code : 404, result);
                    return;
                }

                switch (res.code) {
                    case ResponseCodes.CodeOk:
                        break;
                    default:
                        onError(res.code, result);
                        break;
                }

            }
            @Override
            public void onFail(String result) {
                Toast.makeText(context, "네트워크 연결이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int error, String result) {
                // Error codes and failures end in the same toast; neither the code nor the body is
                // shown to the user.
                Toast.makeText(context, "네트워크 연결이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
