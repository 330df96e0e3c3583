/*
 * Fetches store categories from /store/categories in two ways. Both print an IOException and
 * return null instead of throwing.
 */
package ws.evvirex.loyalty.service;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.service.GenericServices;
import ws.evvirex.core.utils.Http;

public class GetCategoryService extends GenericServices {

	/**
	 * Anonymous form: it sends the application id plus the device id and device details taken from
	 * the Context, and returns the raw body unparsed.
	 */
	public static String getCategories(Context c) {
		String jsonReturn = null;
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		Map<String, String> params = new HashMap<String, String>();

		params.put("application_id", APPLICATION_ID);
		params.put("device_id", getDeviceId(c));
		params.put("json_device_data", getJsonDetails(c).toString());
		params.put("json_data", "");
		params.put("EVVIREX-Loyalty-Service-Id", SERVICE_ID);
		params.put("EVVIREX-Application-Id", APPLICATION_ID);
		try {
			jsonReturn = http.doGet(API_URL + "/store/categories", params);
		} catch (IOException e) {
			e.printStackTrace();

		}
		return jsonReturn;
	}





	/**
	 * Token form: it sends only the token and parses the body, so a body that is not a JSON object
	 * also yields null.
	 */
	public static JSONObject getCategories(String token) {
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		Map<String, String> params = new HashMap<String, String>();

		JSONObject finalResp = null;
		params.put("token", token);

		try {
			String resp = http.doGet(API_URL + "/store/categories", params);
																		
			finalResp = new JSONObject(resp);
		} catch (IOException e) {
			e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return finalResp;
	}
}
