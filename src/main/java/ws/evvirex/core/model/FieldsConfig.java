package ws.evvirex.core.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

/**
 * The form described by fields.json. fields keeps the document's order; index 0 is the name
 * field shown beside the profile picture.
 */
public class FieldsConfig {

    private boolean showProfileImage;
    private ArrayList<FieldModel> fields;

    /**
     * A missing "fields" gives an empty list; an element that is not an object throws.
     */
    public FieldsConfig(JSONObject instance) throws JSONException {
        this.showProfileImage = JsonUtils.getBooleanForName(instance, "showProfileImage", true);
        this.fields = new ArrayList<FieldModel>();
        JSONArray arr = JsonUtils.getJsonArrForName(instance, "fields", null);
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                this.fields.add(new FieldModel(arr.getJSONObject(i)));
            }
        }
    }

    public boolean isShowProfileImage() {
        return showProfileImage;
    }

    public ArrayList<FieldModel> getFields() {
        return fields;
    }
}
