/*
 * Carries the outcome of a completion reply: a bonus amount and two completion flags, read from
 * JSON by fromJson, which builds a new instance on each call.
 */
package com.wiyun.offer.data;

import org.json.JSONObject;

public class CompleteResult {
    private int bonus;
    private boolean complete;
    private boolean alreadyComplete;

    /**
     * Never returns null. Absent or unparsable keys fall back to the opt defaults, so a missing
     * bonus reads as 0 and missing flags read as false.
     */
    public static final CompleteResult fromJson(JSONObject json) {
        CompleteResult result = new CompleteResult();
        
        int bonus = json.optInt("bonus");
        boolean complete = json.optBoolean("complete");
        boolean alreadyComplete = json.optBoolean("already_complete");
        
        result.setBonus(bonus);
        result.setComplete(complete);
        result.setAlreadyComplete(alreadyComplete);
        
        return result;
    }
    
	public int getBonus() {
		return bonus;
	}

	public void setBonus(int bonus) {
		this.bonus = bonus;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public void setAlreadyComplete(boolean alreadyComplete) {
		this.alreadyComplete = alreadyComplete;
	}
	
	public boolean isComplete() {
		return complete;
	}

	public boolean isAlreadyComplete() {
		return alreadyComplete;
	}
    
}
