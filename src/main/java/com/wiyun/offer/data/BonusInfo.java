/*
 * Holds a coin label, a bonus method and a daily limit read from a JSON object; fromJson is the
 * entry point, and it fills a fresh instance through the setters.
 */
package com.wiyun.offer.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class BonusInfo {
    private String coinName;
    private String bonusMethod;
    private int dayLimit;
    
	/**
	 * Returns null when bonus_method is missing or empty, since optString gives an empty string
	 * for an absent key. coins_label may still come back empty, and a missing day_limit becomes 0.
	 */
	public static BonusInfo fromJson(JSONObject json) {
        BonusInfo info = new BonusInfo();
        String coinName = json.optString("coins_label");
        String bonusMethod = json.optString("bonus_method");
        int dayLimit = json.optInt("day_limit");
        if (TextUtils.isEmpty(bonusMethod)){
        	info = null;
        } else {
        	info.setBonusMethod(bonusMethod);
            info.setCoinName(coinName);
            info.setDayLimit(dayLimit);
        }
        return info;
	}
	
	public String getCoinName() {
		return coinName;
	}
	
	public void setDayLimit(int dayLimit) {
		this.dayLimit = dayLimit;
	}

	public void setCoinName(String coinName) {
		this.coinName = coinName;
	}

	public String getBonusMethod() {
		return bonusMethod;
	}

	public void setBonusMethod(String bonusMethod) {
		this.bonusMethod = bonusMethod;
	}
	
	public int getDayLimit() {
		return dayLimit;
	}
}
