package com.welvizo.smartwalkietalkie.Fms;

import java.io.Serializable;

/**
 FCM처리에 필요한 기본 정보

 data {
    "userid": 사용자 인덱스 번호
    "username": 사용자 이름
    "pic": 사용자사진,
    "speed": 속도,
    "counter": 자동 증가 카운터 값
 }

 */
public class FcmMessageEntity implements Serializable {

    public String to;
    public FcmData data;

    public FcmMessageEntity() {
        // data is created up front so callers can fill its fields without a null check.
        this.data = new FcmData();
    }

    /**
     * Non-static inner classes, so each instance is tied to an enclosing FcmMessageEntity.
     */
    public class FcmData {
        public long userid;
        public String username;
        public String pic;
        public String speed;
        public String channel;
        public int counter;
    }

    public class FcmNotification {
        public String title;
        public String body;
        public String icon;
    }
}
