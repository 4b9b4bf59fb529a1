/*
 * Holds the user's on/off settings as public booleans, all false until set; FcmOperator reads
 * showMySpeed before sending speed.
 */
package com.welvizo.smartwalkietalkie.Entities;

public class PreferenceEntity {

    public boolean pttBtnToggle = false;        // ptt버튼 토글 사용여부
    public boolean tts = false;
    public boolean showMySpeed = false;
    public boolean beepOnFinishTalk = false;
    public boolean joinedChannel = false;
    public boolean showPhotoAnimation = false;
    public boolean showAddress = false;
}
