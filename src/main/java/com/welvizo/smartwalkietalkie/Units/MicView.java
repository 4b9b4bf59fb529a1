/*
 * Custom view that draws the microphone button at its full measured size, choosing an image from
 * its four-value state. In the HEARING state it first paints the talker's picture, or a
 * placeholder when none is set, plus an optional emergency overlay, and then draws the state image
 * over them. A countdown number can be printed in red on top. The state is read and written under
 * the view's lock so other threads can change it; setTalkerPicture and showEmergency always
 * request a redraw, setState does so only when asked, and setCountDown never does.
 */
package com.welvizo.smartwalkietalkie.Units;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.R;

public class MicView extends View {
	public static enum StateEnum {
		WAIT, REQUEST, TALKING, HEARING
	};

	Drawable drWait;
	Drawable drRequest;
	Drawable drTalking;
	Drawable drHearing;
	Drawable drEmergency;
	Drawable drTalker;
	Drawable drNoImage;
	int pWidth = 0;
	int pHeight = 0;
	private StateEnum _State = StateEnum.WAIT;
	Rect rcBounds = new Rect();
	boolean emergency = false;
	boolean showCountdown = false;
	String countdownNumber = "";
	Context ctx;

	public MicView(Context context) {
		super(context);

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		ctx = context;
		initDrawables();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Bounds come from the sizes stored in onMeasure, so every image fills the area the parent
		// offered.
		rcBounds.set(0, 0, pWidth, pHeight);
		if(_State == StateEnum.HEARING) {
			if (drTalker != null) {
				drTalker.setBounds(rcBounds);
				drTalker.draw(canvas);
			} else {
				drNoImage.setBounds(rcBounds);
				drNoImage.draw(canvas);
			}
			if (emergency) {
				drEmergency.setBounds(rcBounds);
				drEmergency.draw(canvas);
			}
		}
			// Drawn after the HEARING layers, so the state image always sits on top of the talker
			// picture and the emergency overlay.
			Drawable draw = null;
			if (_State == StateEnum.WAIT) {
				draw = drWait;
			} else if (_State == StateEnum.REQUEST) {
				draw = drRequest;
			} else if (_State == StateEnum.TALKING) {
				draw = drTalking;
			} else if (_State == StateEnum.HEARING) {
				draw = drHearing;
			}

			draw.setBounds(rcBounds);
			draw.draw(canvas);
			if (showCountdown) {
				WsLog.w("width:" + pWidth + " height:" + pHeight);
				Paint textPaint = new Paint();
				// Integer math: a 200-pixel-wide view gets 200 / 10 × 6 = 120 pixel text, and a
				// 300-pixel-tall one puts the baseline at 300 / 10 × 7 = 210.
				textPaint.setTextSize((pWidth / 10) * 6);
				textPaint.setColor(Color.RED);
				textPaint.setAntiAlias(false);
				textPaint.setTextAlign(Paint.Align.CENTER);
				textPaint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
				canvas.drawText(countdownNumber, pWidth / 2, (pHeight / 10) * 7, textPaint);
			}
			super.onDraw(canvas);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        pWidth = MeasureSpec.getSize(widthMeasureSpec);
        pHeight = MeasureSpec.getSize(heightMeasureSpec);
		// A zero width or height from the spec is not applied here.
		if(pWidth != 0 && pHeight != 0) {
			setMeasuredDimension(pWidth, pHeight);
		}
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	void initDrawables() {
		this.drWait = this.getResources().getDrawable(R.drawable.mike_wait);
		this.drRequest = this.getResources().getDrawable(R.drawable.mike_request);
		this.drTalking = this.getResources().getDrawable(R.drawable.mike_talking);
		this.drHearing = this.getResources().getDrawable(R.drawable.mike_hearing);
		this.drEmergency = this.getResources().getDrawable(R.drawable.img_emergency);

		// Null means no talker picture, which makes onDraw use drNoImage instead.
		this.drTalker = null;
		this.drNoImage = this.getResources().getDrawable(R.drawable.img_empty_myphoto);
	}

	void releaseDrawables() {
		this.drWait = null;
		this.drRequest = null;
		this.drTalking = null;
		this.drHearing = null;
		this.drTalker = null;
	}

	public synchronized StateEnum getState() {
		StateEnum state;
		synchronized (this) {
			state = this._State;
		}
		return state;
	}

	public MicView setState(StateEnum state, boolean forceUpdateUi) {
		synchronized (this) {
			this._State = state;
		}
		WsLog.d("MicView#State " + state + " /" + Thread.currentThread());
		// Without forceUpdateUi only the state changes, and the view shows it at its next redraw.
		if (forceUpdateUi == true) {
			this.invalidate(0, 0, this.getWidth(), this.getHeight());
		}
		WsLog.d("MicView#State " + state + " /" + Thread.currentThread() + " END ");
		return this;
	}

	public MicView setTalkerPicture(Drawable talker) {
		WsLog.d("MicView#TalkerPicture " + talker + "/ " + Thread.currentThread());
		drTalker = talker;
		this.invalidate();
		WsLog.d("MicView#TalkerPicture " + talker + "/ " + Thread.currentThread() + " END");
		return this;
	}

	public void showEmergency(boolean em) {
		emergency = em;
		this.invalidate();
	}

	/**
	 * Does not invalidate; the new number appears only when something else redraws the view.
	 */
	public void setCountDown(boolean show, String number) {
		this.showCountdown = show;
		this.countdownNumber = number;
	}
}
