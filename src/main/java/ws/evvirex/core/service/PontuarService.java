/*
 * Looks up stores and campaigns with GET requests, and calls two test endpoints by POST that earn
 * or exchange points for a client hash at a store. Coordinates are always formatted with Locale.US
 * to six decimals, so the decimal separator is a dot whatever the device locale is. Each method
 * builds its own Http client, parses the reply into a JSONObject, and returns null if the request
 * or the parse fails.
 */
package ws.evvirex.core.service;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.Http;

/**
 * Serviços para utilização do pontuar
 *
 */
public class PontuarService  extends GenericServices {

    /**
     * Pegar as lojas de uma campanha
     */
    public static JSONObject stores(String token, double latitude, double longitude, int campaignId) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("token", token);
        // For example, -23.5505199 becomes "-23.550520". Under a comma locale, the default format
        // would give "-23,550520".
        parameters.put("latitude", String.format(Locale.US, "%.6f", latitude));
        parameters.put("longitude", String.format(Locale.US, "%.6f", longitude));
        // The single campaign id is sent as decimal text, so 7 becomes campaign_id=7.
        parameters.put("campaign_id", campaignId+"");

        JSONObject jsonResponse = null;
        String body = null;
        try {
            body = http.doGet(API_URL + "/campaign/stores", parameters);
            jsonResponse = new JSONObject(body);
            Log.d("stores", body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }

    /**
     * Novos stores, passando os campaigns_ids
     */
    public static JSONObject stores(String token, double latitude, double longitude, JSONArray campaigns_ids) {
        // The query string is built by hand so that campaign_id can repeat, which a Map cannot do.
        // The token is appended as-is.
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        String query = "";
        query += "token="+token;
        query += "&latitude="+ String.format(Locale.US, "%.6f", latitude);
        query += "&longitude="+ String.format(Locale.US, "%.6f", longitude);

        // For ids [3,7], the loop adds "&campaign_id=3&campaign_id=7". An empty array sends only
        // the token and the coordinates.
        for(int i = 0; i < campaigns_ids.length(); i++) {
            try {
                int campaign_id = campaigns_ids.getInt(i);
                query += "&campaign_id="+ campaign_id;
            } catch (Exception e) {
                Debug.logException("erro", e);
            }
        }

        JSONObject jsonResponse = null;
        String body = null;
        try {
            // This uses the doGet variant that takes a ready-made query string plus a charset,
            // instead of a parameter map.
            body = http.doGet(API_URL + "/campaign/stores", query, Http.CHARSET);
            jsonResponse = new JSONObject(body);
            Log.d("stores", body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }


    /**
     * Without campaign ids, the request goes to /stores rather than /campaign/stores.
     */
    public static JSONObject stores(String token, double latitude, double longitude) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("token", token);
        parameters.put("latitude", String.format(Locale.US, "%.6f", latitude));
        parameters.put("longitude", String.format(Locale.US, "%.6f", longitude));

        JSONObject jsonResponse = null;
        String body = null;
        try {
            body = http.doGet(API_URL + "/stores", parameters);
            jsonResponse = new JSONObject(body);
            Log.d("stores", body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }

    /**
     * Pegar as campanhas
     */
    public static JSONObject campaigns(String token, String storeId, String filterBy) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();

        // Null or empty arguments are left out completely, so a call with all three empty hits
        // /campaigns with no query.
        if (token != null && !token.isEmpty()) parameters.put("token", token);
        if (storeId != null && !storeId.isEmpty()) parameters.put("store_id", storeId);
        if (filterBy != null && !filterBy.isEmpty()) parameters.put("filter_by", filterBy);

        JSONObject jsonResponse = null;
        String body = null;
        try {
            // The parameters that remain are passed as a map, and doGet builds the query from
            // them.
            body = http.doGet(API_URL + "/campaigns", parameters);
            jsonResponse = new JSONObject(body);
            Log.d("campaigns", body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }

    /**
     * Fake acumular pontos
     */
    public static JSONObject fakePontuar(String agencyId, String hashUsuario, double points) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();

        // These test calls identify the client by hash and the store by id, with no session token.
        parameters.put("clientHash", hashUsuario);
        parameters.put("storeId", agencyId);
        // Double concatenation always uses a dot, so 10 points becomes "10.0".
        parameters.put("points", points+"");

        String body = null;
        JSONObject jsonResponse = null;
        try {
            // The POST goes to the fake earnpoints path, and the parsed reply or null is returned.
            body = http.doPost(API_URL + "/store/fake/earnpoints", parameters);
            jsonResponse = new JSONObject(body);
            Log.d("fakeEarnpoints", body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }

    /**
     * Fake exchange
     */
    public static JSONObject fakeTrocar(String agencyId, String hashUsuario) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("clientHash", hashUsuario);
        parameters.put("storeId", agencyId);

        String body = null;
        JSONObject jsonResponse = null;
        try {
            // The exchange call sends the same two fields as fakePontuar, without points.
            body = http.doPost(API_URL + "/store/fake/exchange", parameters);
            jsonResponse = new JSONObject(body);
            Log.d("fakeExchange", body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }
}
