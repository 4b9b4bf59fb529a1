package com.welvizo.smartwalkietalkie.General;

/**
 * A name and value pair, used for request parameters and headers.
 */
public class WsNameValuePair {

    private final String name;
    private final String value;

    public WsNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
