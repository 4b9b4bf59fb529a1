package com.welvizo.smartwalkietalkie.General;

public class WsStringUtil {

    /**
     * 버전 문자열을 비교 가능한 숫자로 바꾼다.
     * The first four dotted parts each take four decimal digits, so "1.10" is above "1.9" and
     * "2.0" above "1.99". Non-digits in a part are dropped; null or empty gives 0.
     */
    public static long value(String version) {
        long result = 0;
        String[] parts = version == null ? new String[0] : version.trim().split("\\.");
        for (int i = 0; i < 4; i++) {
            long part = 0;
            if (i < parts.length) {
                String digits = parts[i].replaceAll("[^0-9]", "");
                if (!digits.isEmpty()) {
                    part = digits.length() > 4 ? 9999 : Long.parseLong(digits);
                }
            }
            result = result * 10000 + part;
        }
        return result;
    }
}
