/*
 * Carries one API call's type, HTTP status, parsed result, coin count and flat name/value
 * parameter pairs. findParam returns the value that follows the first matching name, or null.
 */
package com.wiyun.offer.net;

public class ApiResult {
	public boolean failed;
	public int type;
	public Object result;
	public int statusCode;
	public int coins;
	public String[] params;
	public boolean active = true;
	
	public String findParam(String name) {
		String result = null;
		if (params != null) {
			for (int i = 0; i < (params.length - 1); i+=2) {
				if (params[i].equals(name)) {
					result = params[i+1];
					break;
				}
			}
		}
		
		return result;
	}
}
