package com.bradarel.games.puzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Draw the strip under the board that the ads show on. */
public class BottomView extends SurfaceView implements SurfaceHolder.Callback {

	/** Parent Activity */
	protected Puzzle parent = null;
	/** The holder to keep the view */
	protected SurfaceHolder holder = null;

	/** Bind to the parent activity */
	public BottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a Puzzle; any other activity throws ClassCastException here.
		parent = (Puzzle) context;
		holder = getHolder();
		holder.addCallback(this);
	}

	/** The strip is the game width and the ad height */
	@Override
	protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		// The specs the layout offers are ignored. The size follows parent.Width and
		// Puzzle.AD_HEIGHT, cut to whole pixels.
		setMeasuredDimension((int) parent.Width, (int) Puzzle.AD_HEIGHT);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface starts a new drawing thread, off the UI thread.
		new Thread(new ShowFactory.PuzzleBottomBuild(parent)).start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
