package com.bradarel.games.puzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bradarel.conf.GlobleData;

/** Draw the welcome scene and answer its buttons. */
public class WelcomeView extends SurfaceView implements SurfaceHolder.Callback {

	/** Parent Activity */
	protected Welcome parent = null;
	/** The holder to keep the view */
	protected SurfaceHolder holder = null;

	/** Bind to the parent activity */
	public WelcomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a Welcome; any other activity throws ClassCastException here.
		parent = (Welcome) context;
		holder = getHolder();
		holder.addCallback(this);
	}

	/** The size is taken from the activity */
	@Override
	protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		setMeasuredDimension((int) parent.Width, (int) parent.Height);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/** When first create the surface view, draw it */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		new Thread(new ShowFactory.WelcomeBuild(parent)).start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/** A touch on a button, laid out as ShowFactory.drawWelcome draws them, starts its action */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the press is taken; moves and releases are left to others.
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			return false;
		}
		// Buttons are centred across the width: width 480 with a 200-wide button spans 140 to 340.
		float left = parent.Width / 2 - parent.button.getWidth() / 2.0f;
		if (event.getX() < left || event.getX() > left + parent.button.getWidth()) {
			return false;
		}
		// The first button's top is at half the height, and each next one is 1.5 button heights
		// lower. With height 800 and a 60-high button the tops are 400, 490 and 580.
		float top = parent.Height / 2;
		// Without USE_MORE only two places are tested, so the third place takes no touch.
		int buttons = GlobleData.USE_MORE ? 3 : 2;
		for (int i = 0; i < buttons; i++) {
			if (event.getY() >= top && event.getY() <= top + parent.button.getHeight()) {
				if (i == 0) {
					parent.goList();
				} else if (i == 1) {
					parent.goGallery();
				} else {
					parent.more();
				}
				return true;
			}
			top += parent.button.getHeight() * 1.5f;
		}
		return false;
	}
}
