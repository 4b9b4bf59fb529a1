/*
 * Completion callback whose single result is an untyped Object, so each caller decides what it
 * reports.
 */
package com.welvizo.smartwalkietalkie.Common;

public interface OnCompleteListener {
    public void onComplete(Object object);
}
