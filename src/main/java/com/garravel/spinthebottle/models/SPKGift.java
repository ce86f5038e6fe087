/*
 * Holds one gift definition read from JSON: ids, titles, description, image and heart cost.
 */
package com.garravel.spinthebottle.models;

import org.json.JSONObject;

public class SPKGift{
	public Integer gift_id;
	public Integer type;
	public String title;
	public String title_en;
	public String descr;
	public String image;
	public Integer hearts_cost;

	/**
	 * A null object gives null; absent keys give 0 for the numbers and "" for the strings, so no
	 * field of a parsed gift is null.
	 */
	public static SPKGift optFromJSON(JSONObject response) {
		SPKGift item = null;
		if(response != null) {
			item = new SPKGift();
			item.gift_id = response.optInt("gift_id");
			item.type = response.optInt("type");
			item.title = response.optString("title");
			item.title_en = response.optString("title_en");
			item.descr = response.optString("descr");
			item.image = response.optString("image");
			item.hearts_cost = response.optInt("hearts_cost");
		}
		return item;
	}
}
