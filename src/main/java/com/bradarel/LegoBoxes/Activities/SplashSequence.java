package com.bradarel.LegoBoxes.Activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.bradarel.LegoBoxes.Interface.SplashOverListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its logos one after another, each for DURATION milliseconds, then tells its listener.
 */
public class SplashSequence extends Activity {
	/** How long each logo shows */
	public static final long DURATION = 1500;

	private final List<Drawable> logos = new ArrayList<Drawable>();
	private final Handler handler = new Handler();
	private SplashOverListener listener = null;
	private ImageView logoView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logoView = new ImageView(this);
		logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(logoView);
	}

	public void setListener(SplashOverListener listener) {
		this.listener = listener;
	}

	public void setBackgroundColor(int color) {
		// Call only after onCreate, since logoView is null until then.
		logoView.setBackgroundColor(color);
	}

	public void addLogo(Drawable logo) {
		logos.add(logo);
	}

	/** Show the first logo; each next one, and at last the listener, follow in turn */
	public void start() {
		show(0);
	}

	/**
	 * Past the last logo, or at once when there are no logos, the listener is told and nothing
	 * more is posted. Otherwise this logo shows and the next index follows DURATION later.
	 */
	private void show(final int index) {
		if (index >= logos.size()) {
			if (listener != null) {
				listener.notifyOver();
			}
			return;
		}
		logoView.setImageDrawable(logos.get(index));
		// The Handler was made on the activity's thread, so each next logo is set on that thread.
		handler.postDelayed(new Runnable() {
			public void run() {
				show(index + 1);
			}
		}, DURATION);
	}
}
