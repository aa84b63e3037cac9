package com.bradarel.pipeline.gold;

/** Told of each change of the gold balance and of each failure. */
public interface GoldNotifier {
	/**
	 * change is signed: a spend arrives negative, and zero is never sent.
	 */
	void notifyUpdate(int change);

	void notifyFailed(String reason);
}
