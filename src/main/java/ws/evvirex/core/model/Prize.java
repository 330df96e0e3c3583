/*
 * Serializable prize read once from JSON; missing keys give 0, an empty string or 0.0, and nothing
 * changes afterwards.
 */
package ws.evvirex.core.model;

import java.io.Serializable;

import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

/**
 * A prize of a campaign. points is a double, as campaigns compare it with fractional balances.
 */
public class Prize implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    private double points;

    public Prize(JSONObject instance) {
        this.id = JsonUtils.getIntForName(instance, "id", 0);
        this.name = JsonUtils.getStringForName(instance, "name", "");
        this.description = JsonUtils.getStringForName(instance, "description", "");
        // Read as a double, so fractional values from the server are kept.
        this.points = JsonUtils.getDoubleForName(instance, "points", 0d);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getPoints() {
        return points;
    }
}
