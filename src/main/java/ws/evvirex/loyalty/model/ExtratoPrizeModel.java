package ws.evvirex.loyalty.model;

import java.io.Serializable;

import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

/**
 * One prize of a sent gift; a prize given twice comes twice.
 */
public class ExtratoPrizeModel implements Serializable {

	private int id;
	private String name;

	public ExtratoPrizeModel(JSONObject json) {
		this.id = JsonUtils.getIntForName(json, "id", -500);
		this.name = JsonUtils.getStringForName(json, "name", "");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
