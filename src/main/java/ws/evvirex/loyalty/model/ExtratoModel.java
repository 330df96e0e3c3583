package ws.evvirex.loyalty.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

/**
 * The gifts the user sent, read from "gifts" (an array or a single object); empty when absent.
 */
public class ExtratoModel {

	private ArrayList<ExtratoGiftsModel> gifts;

	public ExtratoModel(JSONObject json) {
		this.gifts = new ArrayList<ExtratoGiftsModel>();
		JSONArray arr = JsonUtils.getJsonArrForName(json, "gifts", null);
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				if (o != null) {
					this.gifts.add(new ExtratoGiftsModel(o));
				}
			}
		} else {
			JSONObject o = JsonUtils.getJsonObjForName(json, "gifts", null);
			if (o != null) {
				this.gifts.add(new ExtratoGiftsModel(o));
			}
		}
	}

	public ArrayList<ExtratoGiftsModel> getGifts() {
		return gifts;
	}
}
