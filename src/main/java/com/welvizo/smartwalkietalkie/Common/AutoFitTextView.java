/*
 * A TextView that shrinks its pixel text size until the text fits the width and its glyph bounds
 * take at most half the available height. Refitting runs on every measure pass, on width changes
 * and on non-empty text changes. Each refit with a positive size resets both bounds from the
 * current height, so values from the min and max setters last only until then.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView {
    private float minTextSize;
    private float maxTextSize;

    public AutoFitTextView(Context context) {
        super(context);
        Init();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    /**
     * These starting bounds last only until the first refit with a positive size, which replaces
     * both from the height.
     */
    private void Init() {
        maxTextSize = getTextSize();
        if(maxTextSize<200)
            maxTextSize=195;
        minTextSize = 10;
    }

    //Resizing Method
    private void RefitText(String text, int textWidth, int textHeight)
    {
        //Width승 height 모두 놓이는 높이가 결정되어야 한다. 폭은 충분한지 높이는 충분한지를 보고 작은것이 기준이 된다.

        if (textWidth > 0 && textHeight > 0)
        {
            int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
            int availableHeight = textHeight - this.getPaddingTop() - this.getPaddingBottom();
            // The bounds come from the padded height: the largest size tried is the full height
            // and the smallest is a third of it, in whole pixels.
            minTextSize=availableHeight/3;
            maxTextSize=availableHeight;
            float trySize = maxTextSize;
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
            Rect checkBound = new Rect();
            this.getPaint().getTextBounds(text,0,text.length(),checkBound);
            int checkHeight = checkBound.height();

            boolean bcheck;
            if (trySize > minTextSize && (this.getPaint().measureText(text) > availableWidth || checkHeight > availableHeight/2) )
                bcheck=true;
            else
                bcheck=false;
            // The step is a tenth of the range, but at least 2 px. For example, a 90 px height
            // gives min 30, max 90 and step 6, so sizes 90, 84, … 36 are tried, and the loop stops
            // before applying 30, which leaves 36 if nothing fit.
            int modSize=(int) ((int)(maxTextSize-minTextSize) / 10.0f);
            if(modSize<=2)
                modSize=2;
            while (bcheck)
            {
                trySize -= modSize;
                // Breaks before applying a size at or below the minimum, so the last size applied
                // stays above it.
                if (trySize <= minTextSize)
                {
                    break;
                }
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
                this.getPaint().getTextBounds(text,0,text.length(),checkBound);
                int loopCheckHeight = checkBound.height();
                if ( trySize >= minTextSize && (this.getPaint().measureText(text) > availableWidth || loopCheckHeight > availableHeight/2) )
                    bcheck=true;
                else
                    bcheck=false;
            }
        }
    }
    //Overriden Method
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
    {
        // Empty text is skipped because there is nothing to measure.
        if(text.length()!=0) {
            RefitText(text.toString(), this.getWidth(), this.getHeight());
        }
    }
    //Overriden Method
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Refits only when the width changes. A change in height alone keeps the current size
        // until the next measure pass.
        if (w != oldw)
        {
            RefitText(this.getText().toString(), w, h);
        }
    }
    //Overriden Method
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Fits against the size the parent offers, not the view's own measured size.
        RefitText(getText().toString(), parentWidth, parentHeight);
    }

    public float MinTextSize()
    {
        return this.minTextSize;
    }
    public void MinTextSize(int minTextSize)
    {
        this.minTextSize=minTextSize;
    }
    public float MaxTextSize()
    {
        return this.maxTextSize;
    }
    public void MaxTextSize(int maxTextSize)
    {
        this.maxTextSize=maxTextSize;
    }

}
