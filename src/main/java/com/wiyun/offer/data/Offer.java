/*
 * Holds one offer and moves it between three forms: a row of the offer table, a server JSON
 * object, and a hand-built JSON string. fromJson validates the server fields and converts text
 * codes to integers through OfferTable. putValues and putUpdateValues write those integers back
 * for an insert or an update, and fromCursor rebuilds the object from the current cursor row.
 * Description, icon URL and the completed flag have no column, so they exist only in memory.
 */
package com.wiyun.offer.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.wiyun.offer.data.DatabaseSchema.OfferTable;

import java.util.List;

import org.json.JSONObject;

public class Offer {
	private String uuid, name, description, url, iconUrl, packageName;
	private int type, objective, status, bonus;
	private boolean pending, completed;

	public Offer() {
	}

	/**
	 * Reads the cursor's current row, so the caller must position the cursor first. It returns
	 * null for a null cursor or when an expected column is missing, because getColumnIndexOrThrow
	 * throws IllegalArgumentException.
	 */
	public static Offer fromCursor(Cursor c) {
		Offer o;
		try {
			if (c != null) {
				o = new Offer();
				o.setUuid(c.getString(c.getColumnIndexOrThrow(OfferTable.OFFER_ID)));
				o.setName(c.getString(c.getColumnIndexOrThrow(OfferTable.NAME)));
				o.setUrl(c.getString(c.getColumnIndexOrThrow(OfferTable.URL)));
				o.setPackageName(c.getString(c.getColumnIndexOrThrow(OfferTable.PKG)));
				o.setBonus(c.getInt(c.getColumnIndexOrThrow(OfferTable.BONUS)));
				o.setType(c.getInt(c.getColumnIndexOrThrow(OfferTable.TYPE)));
				o.setObjective(c.getInt(c.getColumnIndexOrThrow(OfferTable.OBJECTIVE)));
				o.setStatus(c.getInt(c.getColumnIndexOrThrow(OfferTable.STATUS)));
				// The pending column holds an integer, and only 1 counts as true.
				o.setPending(c.getInt(c.getColumnIndexOrThrow(OfferTable.PENDING)) == 1);
			} else {
				o = null;
			}
		} catch (IllegalArgumentException e) {
			o = null;
		}
		return o;
	}
	
	/**
	 * optString yields an empty string for a missing key, so the emptiness checks reject records
	 * that lack uuid, name, url or package_name. An unknown type or complete_event becomes -1 and
	 * is also rejected, so the method returns null.
	 */
	public static Offer fromJson(JSONObject json) {
		Offer o = new Offer();
		String uuid = json.optString("uuid");
		String name = json.optString("name");
		int type = OfferTable.parseType(json.optString("type"));
		int completeEvent = OfferTable.parseObjective(json.optString("complete_event"));
		String url = json.optString("url");
		// optInt turns a missing or non-numeric bonus into 0.
		int bonus = json.optInt("bonus");
		String pkgName = json.optString("package_name");
		
		if (TextUtils.isEmpty(uuid)
				|| TextUtils.isEmpty(name)
				|| TextUtils.isEmpty(url)
				|| TextUtils.isEmpty(pkgName)
				|| type == -1
				|| completeEvent == -1
				|| bonus == Double.NaN) {
			o = null;
		} else {
			o.setUuid(uuid);
			o.setName(name);
			o.setUrl(url);
			o.setBonus(bonus);
			o.setType(type);
			o.setObjective(completeEvent);
			o.setPackageName(pkgName);
			
			// These fields are optional; an absent description or icon becomes an empty string.
			o.setDescription(json.optString("description"));
			o.setIconUrl(json.optString("icon"));			
		}
		
		return o;
	}
	
	/**
	 * Each element is followed by ",\n". For a non-empty list the last two characters are deleted
	 * to drop the final separator, so two offers give "[\n{...},\n{...}]" and an empty list gives
	 * "[\n]".
	 */
	public static String toJsonList(List<Offer> offers) {
		StringBuilder sb = new StringBuilder();
		String newline_comma = ",\n";
		sb.append("[\n");
		for (Offer o : offers) {
			sb.append(o.toJson());
			sb.append(newline_comma);
		}
		
		if (!offers.isEmpty()) {
			sb.deleteCharAt(sb.length() - 1);
			sb.deleteCharAt(sb.length() - 1);
		}

		sb.append("]");
		
		return sb.toString();
	}
	
	/**
	 * Field values go between quotes exactly as stored. Type and objective are turned back into
	 * names, so an objective of 1 prints "install".
	 */
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\n")
		  .append("\t").append("uuid").append(" : \"").append(uuid).append("\",\n")
		  .append("\t").append("name").append(" : \"").append(name).append("\",\n")
		  .append("\t").append("description").append(" : \"").append(description).append("\",\n")
		  .append("\t").append("url").append(" : \"").append(url).append("\",\n")
		  .append("\t").append("icon").append(" : \"").append(iconUrl).append("\",\n")
		  .append("\t").append("type").append(" : \"").append(OfferTable.typeName(type)).append("\",\n")
		  .append("\t").append("complete_event").append(" : \"").append(OfferTable.objectiveName(objective)).append("\",\n")
		  .append("\t").append("bonus").append(" : ").append(bonus).append(",\n")
		  .append("\t").append("package_name").append(" : \"").append(packageName).append("\",\n")
		  .append("\t").append("complete").append(" : ").append(completed).append("\n")
		  .append("}");
		
		return sb.toString();
	}
	
	public void setCompleted(boolean complete) {
		completed = complete;
	}
	
	/**
	 * Prepares a fresh insert in which status starts at 0 and pending at false, whatever this
	 * object's own fields hold.
	 */
	public void putValues(ContentValues values) {
		values.put(OfferTable.OFFER_ID, uuid);
		values.put(OfferTable.NAME, name);
		values.put(OfferTable.URL, url);
		values.put(OfferTable.TYPE, type);
		values.put(OfferTable.OBJECTIVE, objective);
		values.put(OfferTable.BONUS, bonus);
		values.put(OfferTable.PKG, packageName);
		values.put(OfferTable.STATUS, 0);
		values.put(OfferTable.PENDING, false);
	}
	
	/**
	 * Leaves out oid, status and pending, so an update changes the offer's details but keeps the
	 * row's stored id, status and pending values.
	 */
	public void putUpdateValues(ContentValues values) {
		values.put(OfferTable.NAME, name);
		values.put(OfferTable.URL, url);
		values.put(OfferTable.TYPE, type);
		values.put(OfferTable.OBJECTIVE, objective);
		values.put(OfferTable.BONUS, bonus);
		values.put(OfferTable.PKG, packageName);		
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getObjective() {
		return objective;
	}

	public void setObjective(int objective) {
		this.objective = objective;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isPending() {
		return pending;
	}

	private void setPending(boolean pending) {
		this.pending = pending;
	}

	public int getBonus() {
		return bonus;
	}

	public void setBonus(int bonus) {
		this.bonus = bonus;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isCompleted() {
		return completed;
	}

}
