/*
 * Describes one form field parsed from JSON: its name, JSON key, input type, optional choice list,
 * mask, validation text, required flag and size limits. The constructor reads each key with a
 * fallback and converts the type string into the nested Type enum. Equality and hashing depend on
 * id alone.
 */
package ws.evvirex.core.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

public class FieldModel implements Serializable {
    private boolean editProfile;
    private int id;
    private String name;
    private String jsonName;
    private Type type;
    private ArrayList<String> combo;
    private String mask;
    private String validation;
    private boolean mandatory;
    private boolean isJsonData;
    private int maxSize;
    private int minSize;

    /**
     * Two fields with the same id are equal whatever their other values, so sets and list lookups
     * treat them as one. Fields parsed without an id all get -1 and are therefore equal to each
     * other.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FieldModel that = (FieldModel) o;

        if (this.id != that.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only id, matching equals, so equal fields land in the same hash bucket.
        return id;
    }

    public ArrayList<String> getCombo() {
        return combo;
    }

    public void setCombo(ArrayList<String> combo) {
        this.combo = combo;
    }

    public enum Type {
        STRING, BOOLEAN, COMBO, GENDER
    }

    public FieldModel(JSONObject instance) {
        // With a null object nothing is read, which leaves Java defaults (id 0, null strings,
        // editProfile false) instead of the fallbacks below (-1, "", true).
        if (instance != null) {
            this.id = JsonUtils.getIntForName(instance, "id", -1);
            this.name = JsonUtils.getStringForName(instance, "name", "");
            this.jsonName = JsonUtils.getStringForName(instance, "jsonName", "");

            String typeString = JsonUtils.getStringForName(instance, "type", "");
            try {
                // The string is upper-cased before lookup, so "combo" and "Combo" both give COMBO.
                // An empty or unknown value throws IllegalArgumentException, which is logged and
                // leaves type null.
                this.type = Type.valueOf(typeString.toUpperCase());
            } catch (IllegalArgumentException ex) {
                Log.e("ComponentField", "tipo de campo nao suportado: " + typeString);
                this.type = null;
            }

            // combo stays null when the key is absent but becomes a list, possibly empty, when an
            // array is present; entries that cannot be read as strings are dropped.
            JSONArray comboArray = JsonUtils.getJsonArrForName(instance, "combo", null);
            if (comboArray != null) {
                this.combo = new ArrayList<>();
                for (int i = 0; i < comboArray.length(); i++) {
                    try {
                        String c = comboArray.getString(i);
                        this.combo.add(c);
                    } catch (JSONException ignored) {
                    }
                }
            }

            this.mask = JsonUtils.getStringForName(instance, "mask", "");
            this.validation = JsonUtils.getStringForName(instance, "validation", "");
            this.mandatory = JsonUtils.getBooleanForName(instance, "mandatory", false);
            this.isJsonData = JsonUtils.getBooleanForName(instance, "isJsonData", false);
            this.maxSize = JsonUtils.getIntForName(instance, "maxSize", -1);
            this.minSize = JsonUtils.getIntForName(instance, "minSize", -1);
            // editProfile falls back to true when missing, unlike mandatory and isJsonData, which
            // fall back to false.
            this.editProfile = JsonUtils.getBooleanForName(instance, "editProfile", true);
        }
    }

    public boolean isEditProfile() {
        return editProfile;
    }

    public void setEditProfile(boolean editProfile) {
        this.editProfile = editProfile;
    }

    public int getId() {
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

    public String getJsonName() {
        return jsonName;
    }

    public void setJsonName(String jsonName) {
        this.jsonName = jsonName;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getValidation() {
        return validation;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isJsonData() {
        return isJsonData;
    }

    public void setJsonData(boolean jsonData) {
        isJsonData = jsonData;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }
}
