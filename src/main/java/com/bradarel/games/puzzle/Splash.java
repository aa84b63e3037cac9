/*
 * Shows a splash sequence of two puzzle pictures and then opens the main menu. onCreate locks
 * portrait mode, init registers this activity as the sequence's end listener, sets a white
 * background and adds two logos, and start runs the sequence. Each logo is drawn independently at
 * random from GlobleData.imgResource, so both can be the same picture. When the sequence ends,
 * notifyOver launches Welcome.
 */
package com.bradarel.games.puzzle;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;

import com.bradarel.LegoBoxes.Activities.SplashSequence;
import com.bradarel.LegoBoxes.Interface.SplashOverListener;
import com.bradarel.conf.GlobleData;

import java.util.Random;

/**
 * Splash screen showing two random puzzle pictures before the welcome scene.
 * 
 */
public class Splash extends SplashSequence implements SplashOverListener {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// init must run before start so the listener and both logos are in place when the sequence
		// begins.
		init();
		start();
	}

	private void init() {
		this.setListener(this);
		this.setBackgroundColor(Color.WHITE);
		
		int logo_1 = GlobleData.imgResource[(new Random()).nextInt(GlobleData.imgResource.length)];
		int logo_2 = GlobleData.imgResource[(new Random()).nextInt(GlobleData.imgResource.length)];
		
		this.addLogo(getResources().getDrawable(logo_1));
		this.addLogo(getResources().getDrawable(logo_2));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradarel.LegoBoxes.Interface.SplashOverListener#notifyOver()
	 */
	@Override
	public void notifyOver() {
		Intent intent = new Intent();
		intent.setClass(this, Welcome.class);
		this.startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from Welcome cannot return to
		// it.
		this.finish();
	}
}
