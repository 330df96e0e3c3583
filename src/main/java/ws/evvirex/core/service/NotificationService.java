/*
 * Wraps the notification endpoints: a paged list, a single notification, and marking several
 * notifications read or deleted. Each call builds its own Http client from the inherited IDs,
 * parses the reply into a JSONObject, and returns null when the request or the parse fails. The
 * two marking methods build the query string themselves, because several ids share one parameter
 * name and a plain map can hold only one value per key.
 */
package ws.evvirex.core.service;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.Http;

public class NotificationService extends GenericServices {

    public static JSONObject getNotifications(String token, long lastId, int qtd) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("token", token);
        // Numbers are sent as decimal text, so lastId 42 and qtd 20 become from=42 and qtd=20.
        parameters.put("from", lastId + "");
        parameters.put("qtd", qtd + "");
        String body = null;
        JSONObject response = null;
        try {
            body = http.doGet(API_URL + "/notifications", parameters);
            response = new JSONObject(body);
            Log.d("getNotifications", body);
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    public static JSONObject getNotification(String token, int notificationID) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("token", token);
        parameters.put("id", notificationID + "");
        String body = null;
        JSONObject response = null;
        try {
            // The single notification is selected by the id query parameter, sent with the token.
            body = http.doGet(API_URL + "/notification", parameters);
            response = new JSONObject(body);
            Log.d("getNotification", body);
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    public static JSONObject markAsDelete(String token, int... id) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        ArrayList<String> parameters = new ArrayList<>();
        // The varargs ids are turned into strings, and a call with no ids gives an empty list.
        for (int i : id) {
            parameters.add(i + "");
        }
        String body;
        JSONObject jsonResponse = null;
        String parametros = "";
        try {
            // If getQueryStringArray throws, parametros stays empty and the request carries only
            // the token.
            parametros = Http.getQueryStringArray("ids", parameters);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // The token is appended as-is after the ids part, for example "<ids part>&token=abc".
        parametros += "&token=" + token;
        try {
            // DELETE carries every parameter in the URL, so the query is joined to the path after
            // "?".
            body = http.doDelete(API_URL + "/notifications?" + parametros, Http.CHARSET);
            jsonResponse = new JSONObject(body);
            Log.d("markAsDelete", body);
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }

    public static JSONObject markAsRead(String token, int... id) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        ArrayList<String> parameters = new ArrayList<>();
        for (int i : id) {
            parameters.add(i + "");
        }
        String body;
        JSONObject jsonResponse = null;
        String parametros = "";
        try {
            parametros = Http.getQueryStringArray("ids", parameters);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        parametros += "&token=" + token;
        try {
            // The same kind of query string is sent as the POST body to the same path that
            // markAsDelete uses, with null as the last argument.
            body = http.doPost(API_URL + "/notifications", parametros, Http.CHARSET, null);
            jsonResponse = new JSONObject(body);
            Log.d("markAsRead", body);
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }
}
