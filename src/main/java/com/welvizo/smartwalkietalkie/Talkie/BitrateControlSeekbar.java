/*
 * A seek bar whose raw positions 0 to 10 stand for values 16 to 96 in steps of 8, computed as
 * position × 8 + 16. getProgress reports the mapped value, and change callbacks store it and write
 * it, with a "bps" suffix, into an optional TextView.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

public class BitrateControlSeekbar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    TextView textView;

    final int min = 16;
    final int step = 8;
    /**
     * Mapped value from the last onProgressChanged call; it stays 0 until the first callback
     * arrives.
     */
    int progress;
    /**
     * Raw top position that every constructor passes to setMax; with min 16 and step 8 the top
     * value is 10 × 8 + 16 = 96.
     */
    int max = 10;

    public BitrateControlSeekbar(Context context) {
        super(context);
        super.setMax(max);
    }

    public BitrateControlSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setMax(max);
    }

    public BitrateControlSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setMax(max);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BitrateControlSeekbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        super.setMax(max);
    }

    /**
     * The label is optional; while it is null, changes update only the stored value.
     */
    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    @Override
    public synchronized int getProgress() {
        // Returns the mapped value of the raw position held by the base class, the value
        // onProgressChanged stores, so position 0 gives 16 before any change.
        return (super.getProgress() * step) + min;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: raw position 3 gives 3 × 8 + 16 = 40, and the label reads "40bps".
        this.progress = (progress * step) + min;

        if (textView != null) {
            textView.setText(this.progress + "bps");
        }
    }
}
