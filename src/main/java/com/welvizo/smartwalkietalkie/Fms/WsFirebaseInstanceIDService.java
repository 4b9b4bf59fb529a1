package com.welvizo.smartwalkietalkie.Fms;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welvizo.smartwalkietalkie.General.WsLog;

/**
 *
 * FCM Registration Token을 발급하거나
 * FCM Registration Token의 갱신여부를 체크
 */

public class WsFirebaseInstanceIDService extends FirebaseInstanceIdService {
    public static final String TAG = "WsFmsIIDService";

    /**
     * 디바이스 토큰이 갱신될 때 호출되는 메서드.
     */
    @Override
    public void onTokenRefresh() {
        // The base implementation runs before the new token is read.
        super.onTokenRefresh();

        // FCM 등록 토큰을 받아온다.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // The refreshed token is only logged here and is not sent anywhere; getToken can return
        // null.
        WsLog.i("Refreshed token: " + refreshedToken);
    }
}
