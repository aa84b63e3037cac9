/*
 * Turns a server reply string into the fields of an ApiResult, choosing the parser by result.type.
 * Any status of 300 or more, or any exception during parsing, marks the result failed, and
 * result.result is then replaced by a readable message.
 */
package com.wiyun.offer.net;

import com.wiyun.offer.SdkStrings;
import com.wiyun.offer.data.BonusInfo;
import com.wiyun.offer.data.CompleteResult;
import com.wiyun.offer.data.Offer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
	private static JSONObject toJsonObject(String reply) throws JSONException {
		JSONObject json;
		// A top-level array is wrapped as {"items": [...]}, so parseOffers can read either an
		// array reply or an object with an items key.
		if (reply.startsWith("[")) {
			StringBuilder sb = new StringBuilder();
			sb.append("{\"").append("items").append("\":");
			sb.append(reply);
			sb.append('}');
			json = new JSONObject(sb.toString());
		} else {
			json = new JSONObject(reply);
		}
		return json;
	}
	
	public static void parseResponse(String reply, ApiResult result) {
		try {
			if (result.statusCode >= 300) {
				result.result = reply;
				result.failed = true;
			} else {
				// Types 1 to 6 select a parser; any other type leaves the result untouched and not
				// failed.
				switch (result.type) {
				case 1:
					parseOffers(reply, result);
					break;
				case 2:
					parseDetail(reply, result);
					break;
				case 3:
					parseCoinsBalance(reply, result);
					break;
				case 4:
					parseCoinsSpent(reply, result);
					break;
				case 5:
					parseCoinsEarned(reply, result);
					break;
				case 6:
					parseOffer(reply, result);
					break;
				}
			}
		} catch (Exception e) {
			result.failed = true;
		}
		
		if (result.failed) {
			// With no result yet, or with a 500 status, the localized network error string is
			// used. Otherwise the reply's msg field replaces the result: a 404 with {"msg":"x"}
			// yields "x", while a reply that is not JSON keeps the raw reply.
			if (result.result == null || result.statusCode == 500) {
				result.result = SdkStrings.getString("network_error");
			} else {
				try {
					result.result = toJsonObject(reply).optString("msg");
				} catch (JSONException e) {
					//do nothing
				}
			}
		}
	}
	
	private static void parseCoinsEarned(String reply, ApiResult result) throws JSONException {
		result.coins = toJsonObject(reply).optInt("coins");
	}

	private static void parseCoinsSpent(String reply, ApiResult result) throws JSONException {
		result.coins = toJsonObject(reply).optInt("coins");
	}

	/**
	 * Entries that Offer.fromJson rejects are skipped, and a missing items array gives an empty
	 * list. An element that is not an object throws, which marks the whole reply failed.
	 */
	private static void parseOffers(String reply, ApiResult result) throws JSONException {
		JSONArray jsonOffers = toJsonObject(reply).optJSONArray("items");
		List<Offer> offers = new ArrayList<Offer>();
		if (jsonOffers != null) {
			int n = jsonOffers.length();
			for (int i = 0; i < n; ++i) {
				JSONObject jsonOffer = jsonOffers.getJSONObject(i);
				Offer offer = Offer.fromJson(jsonOffer);
				if (offer != null) {
					offers.add(offer);
				}
			}
		}
		result.result = offers;
	}

	private static void parseCoinsBalance(String reply, ApiResult result) throws JSONException {
		result.coins = toJsonObject(reply).optInt("coins");
	}

	/**
	 * A null BonusInfo marks the result failed, and because result.result stays null, the network
	 * error message is used.
	 */
	private static void parseOffer(String reply, ApiResult result) throws JSONException {
		BonusInfo info = BonusInfo.fromJson(toJsonObject(reply));
		if (info == null) {
			result.failed = true;
		} else {
			result.result = info;
		}
	}

	private static void parseDetail(String reply, ApiResult result) throws JSONException {
		CompleteResult cr = CompleteResult.fromJson(toJsonObject(reply));
		result.result = cr;
	}
}
