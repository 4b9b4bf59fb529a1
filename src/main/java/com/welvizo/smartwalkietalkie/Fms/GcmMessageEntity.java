/*
 * Plain holder pairing an integer message type code with a message string.
 */
package com.welvizo.smartwalkietalkie.Fms;

public class GcmMessageEntity {
    // 메시지 타입
    public int TYPE_CODE;
    public String MSG;
}
