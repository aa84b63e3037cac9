package com.bradarel.LegoBoxes.Interface;

/** Told when a splash sequence has shown its last logo. */
public interface SplashOverListener {
	/**
	 * Called after the last logo's DURATION, or at once when there are no logos.
	 */
	void notifyOver();
}
