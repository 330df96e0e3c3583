package ws.evvirex.loyalty.model;

import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

/**
 * A card brand the server accepts; name is matched, ignoring case, against the brand icon tags.
 */
public class Authorizer {

	private int id;
	private String name;

	public Authorizer(JSONObject instance) {
		this.id = JsonUtils.getIntForName(instance, "id", 0);
		this.name = JsonUtils.getStringForName(instance, "name", "");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
