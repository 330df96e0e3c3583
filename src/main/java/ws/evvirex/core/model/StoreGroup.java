package ws.evvirex.core.model;

import java.io.Serializable;

import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

/**
 * The group a store belongs to. A null instance leaves id 0 and name null.
 */
public class StoreGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;

    public StoreGroup(JSONObject instance) {
        if (instance != null) {
            this.id = JsonUtils.getIntForName(instance, "id", 0);
            this.name = JsonUtils.getStringForName(instance, "name", "");
        }
    }
}
