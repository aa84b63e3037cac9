package com.bradarel.conf;

import com.bradarel.pipeline.gold.GoldManager;

/**
 * The services the game uses and its keys for them.
 */
public class Config {
	/** The offer wall's app key and secret */
	private static final String OFFER_APP_KEY = "bradarel-puzzle", OFFER_SECRET = "bradarel-puzzle-secret";
	/** The ad unit of the ad strip */
	private static final String AD_ID = "bradarel-puzzle-ads";
	/** The statistics key */
	private static final String STAT_KEY = "bradarel-puzzle-stat";

	/** Gold is the offer wall's coins */
	public static final GoldManager gm = new GoldManager();

	/**
	 * A new array each call, app key first and secret second, as GoldManager.init reads offer[0]
	 * and offer[1].
	 */
	public static String[] getGoldOffer() {
		return new String[] { OFFER_APP_KEY, OFFER_SECRET };
	}

	/**
	 * The ad unit, not the offer wall's keys.
	 */
	public static String getOffer() {
		return AD_ID;
	}

	public static String getStatOffer() {
		return STAT_KEY;
	}
}
