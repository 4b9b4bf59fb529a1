/*
 * Lets a dialog store values under string keys on its dismiss listener, so that the subclass's
 * onDismiss can read them after the dialog closes.
 */
package com.welvizo.smartwalkietalkie.General;

import android.content.DialogInterface;

import java.util.HashMap;

/**
 * A dismiss listener that carries values from the dialog to onDismiss.
 */
public abstract class DialogDismissListener implements DialogInterface.OnDismissListener {

    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public boolean getValueForBool(String key, boolean defaultValue) {
        Object value = values.get(key);
        // A missing key, a null value or a value of another type all give defaultValue; for
        // example, the string "true" still yields the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
