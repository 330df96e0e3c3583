package ws.evvirex.loyalty.model;

import java.io.Serializable;

import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

/**
 * The sender or the receiver of a gift. A null json leaves name and thumbnail null; thumbnail is
 * also null when absent, which shows the default picture.
 */
public class ExtratoClientModel implements Serializable {

	public enum ClientType {
		FROM_CLIENT, TO_CLIENT
	}

	private ClientType type;
	private String name;
	private String thumbnail;

	public ExtratoClientModel(JSONObject json, ClientType type) {
		this.type = type;
		if (json != null) {
			this.name = JsonUtils.getStringForName(json, "name", "");
			this.thumbnail = JsonUtils.getStringForName(json, "thumbnail", null);
		}
	}

	public String getName() {
		return name;
	}

	public String getThumbnail() {
		return thumbnail;
	}
}
