/*
 * Holds the shared endpoint and identity settings that the service subclasses read, and builds the
 * org.json payloads that describe the device and the user. Callers must assign the static URL and
 * id fields before any subclass request runs, because each request reads them when it is built.
 */
package ws.evvirex.core.service;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericServices {

    /**
     * Static and unset here, so one assignment is seen by every subclass and thread that reads it
     * later.
     */
    public static String API_URL;
    public static String PUSH_URL;
    public static String SURVEY_URL;
    public static String CONTENTS_URL;
    public static String SERVICE_ID;
    public static String APPLICATION_ID;
    private static final String OSNAME = "android";

    public static String getDeviceId(Context context) {
        // Reads the platform's ANDROID_ID setting for this device through the context's content
        // resolver.
        String android_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return android_id;
    }

    public static org.json.JSONObject getJsonDetails(Context context) {
        JSONObject jsonDetails = new JSONObject();
        try {
            jsonDetails.put("osname", OSNAME);
            jsonDetails.put("ostype", "?");
            jsonDetails.put("id", getDeviceId(context));
            jsonDetails.put("model", android.os.Build.MODEL);
            // Joins three build fields with hyphens; for example, maker "M", brand "B" and model
            // "X1" give "M-B-X1".
            jsonDetails.put("username", android.os.Build.MANUFACTURER + "-" + android.os.Build.BRAND + "-" + android.os.Build.MODEL);
            jsonDetails.put("architecture", "?");
            jsonDetails.put("version", Build.VERSION.RELEASE);
            jsonDetails.put("name", OSNAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonDetails;
    }

    public static org.json.JSONObject getJsonData(String name, String phone, String cpf) {
        JSONObject jsonData = new JSONObject();
        try {
            // org.json drops a key whose value is put as null, so a null name or phone leaves that
            // key out instead of storing null.
            jsonData.put("name", name);
            jsonData.put("phone", phone);


            // The cpf key is added only when it has text, so both null and "" leave it out.
            if (cpf != null && !cpf.isEmpty())
                jsonData.put("cpf", cpf);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData;
    }

    public static org.json.JSONObject getJsonData(String name, String phone, String cpf,String sexo,String dtNascimento,String estado) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("name", name);
            jsonData.put("phone", phone);


            if (cpf != null && !cpf.isEmpty())
                jsonData.put("cpf", cpf);


            // The same null rule applies here, so a null gender, birthday or state is left out.
            jsonData.put("gender", sexo);
            jsonData.put("birthday",dtNascimento);
            jsonData.put("state",estado);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData;
    }
}
