package ws.evvirex.core.model;

import java.io.Serializable;

import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

/**
 * Equality and hash use only id, so a saved category matches the fresh one from the server
 * whatever its checked state.
 */
public class Categoria implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private int status;
    private boolean checked;

    public Categoria() {
    }

    /**
     * Reads the same keys as the categories inside a store: "id", "name" and "status" (1 when
     * absent).
     */
    public Categoria(JSONObject instance) {
        this.id = JsonUtils.getIntForName(instance, "id", 0);
        this.name = JsonUtils.getStringForName(instance, "name", "");
        this.status = JsonUtils.getIntForName(instance, "status", 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return this.id == ((Categoria) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
