/*
 * Wraps android.util.Log so every message in the app goes out under one shared static tag.
 * Messages logged before init is called use the default tag.
 */
package com.welvizo.smartwalkietalkie.General;

import android.content.Context;
import android.util.Log;

/**
 * App-wide logging under one tag. init sets the tag from the package name.
 */
public class WsLog {

    private static String tag = "smartwalkietalkie";

    public static void init(Context context) {
        String packageName = context.getPackageName();
        // Keeps only the last dotted segment, so com.welvizo.smartwalkietalkie gives
        // smartwalkietalkie; a name without a dot is kept whole, because lastIndexOf returns -1.
        tag = packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public static void v(String msg) {
        Log.v(tag, msg);
    }

    public static void d(String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(tag, msg);
    }

    public static void w(String msg) {
        Log.w(tag, msg);
    }

    public static void e(String msg) {
        Log.e(tag, msg);
    }
}
