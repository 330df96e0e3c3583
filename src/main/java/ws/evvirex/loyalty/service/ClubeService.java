/*
 * Static wrappers around the club's purchase and saved-card endpoints. Each call builds its own
 * Http client from the inherited application and service ids and sends one request to a path under
 * API_URL. It returns the parsed JSON body, or the raw body for deletion. An IOException, or a
 * body that is not a JSON object, is printed and turns into a null result, so callers must check
 * for null.
 */
package ws.evvirex.loyalty.service;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.service.GenericServices;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.Http;
import ws.evvirex.loyalty.model.Cartao;

public class ClubeService extends GenericServices{

	
	/**
	 * Pays for packages with a card the user typed. The month is zero-padded, so 7 becomes "07",
	 * and the year keeps its third and fourth characters, so 2029 becomes "29". A year with fewer
	 * than four digits makes substring throw, and that is not caught here. saveCard is sent only
	 * when salvarCartao is true.
	 */
	public static JSONObject buy(String token, String numeroCartao, Cartao c, String cvv, Map<Integer, Integer> mapPackagesQtd, boolean salvarCartao){
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		
		Map<String, String> params = new HashMap<String, String>();
		JSONObject finalResp = null;
		try {

			params.put("token", token);
			
			String mes = ""+c.getMonth();
			if (mes.length()==1){
				mes ="0"+mes;
			}
			
			params.put("exp_month", mes);
			params.put("exp_year",  (""+c.getYear()).substring(2,4));
			params.put("authorizer_id", ""+c.getAuthorizerId());
			params.put("creditcard", numeroCartao);
			params.put("cvv", cvv);			
			if (salvarCartao){
				params.put("saveCard","true");
			}
			
			String paramsFull = Http.getQueryString(params);
			// Package pairs are appended after getQueryString because keys repeat, and a map holds
			// one value per key. Each entry adds one pair in the map's iteration order: {3=2, 5=1}
			// appends "&package_id=3&qtd_package=2&package_id=5&qtd_package=1". An empty map sends
			// only the card fields.
			Iterator<Entry<Integer, Integer>> it = mapPackagesQtd.entrySet().iterator();
			
			while (it.hasNext()){
				Entry<Integer, Integer> e = it.next();
				
				Integer key = e.getKey();
				Integer value = e.getValue();
				
				paramsFull = paramsFull +"&package_id="+key+"&qtd_package="+value;
			}
			
			String resp = http.doPost(API_URL + "/buy", paramsFull, Http.CHARSET, null);
			finalResp = new JSONObject(resp);
			Debug.logString("buy " + resp);
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return finalResp;
	}

	/**
	 * Pays with a card already saved on the server, identified by creditCardId plus the cvv.
	 * Packages are appended the same way as in buy.
	 */
	public static JSONObject buyHash(String token, String creditCardId, String cvv, Map<Integer, Integer> mapPackagesQtd) {
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		
		
		Map<String, String> params = new HashMap<String, String>();
				
		try {
			
			JSONObject finalResp;
			params.put("token", token);
			params.put("creditcardid", creditCardId);
			params.put("cvv", cvv);			
			
			String paramsFull = Http.getQueryString(params);
			Iterator<Entry<Integer, Integer>> it = mapPackagesQtd.entrySet().iterator();
			
			while (it.hasNext()){
				Entry<Integer, Integer> e = it.next();
				
				Integer key = e.getKey();
				Integer value = e.getValue();
				
				paramsFull = paramsFull +"&package_id="+key+"&qtd_package="+value;
			}
			
			String resp = http.doPost(API_URL + "/buyhash", paramsFull, Http.CHARSET, null);
			finalResp = new JSONObject(resp);
			Debug.logString("buyHash " + resp);
			
			return finalResp;
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * Stores a card without paying, with the same month and year formatting as buy. This doPost
	 * overload takes the map directly, so no repeated package pairs can be added.
	 */
	public static JSONObject saveCreditCard(String token, Cartao c, String numeroCartao){
		Http http = new Http(APPLICATION_ID, SERVICE_ID);		
		
		Map<String, String> params = new HashMap<String, String>();
		JSONObject finalResp = null;
		try {

			params.put("token", token);
			
			String mes = ""+c.getMonth();
			if (mes.length()==1){
				mes ="0"+mes;
			}
			params.put("exp_month", mes);
			params.put("exp_year",  (""+c.getYear()).substring(2,4));
			params.put("authorizer_id", ""+c.getAuthorizerId());
			params.put("creditcard", numeroCartao);
			
			String resp = http.doPost(API_URL + "/creditcard", params);
			finalResp = new JSONObject(resp);
			Debug.logString("saveCreditCard " + resp);
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return finalResp;
	}
	
	/**
	 * Sends a GET to /authorizer with an empty parameter map and logs the raw body under the tag
	 * "authorizer".
	 */
	public static JSONObject authorizer(){		
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonResp = null;
		
		try {
			String resp = http.doGet(API_URL + "/authorizer", params);
			jsonResp = new JSONObject(resp);
			Log.d("authorizer", resp);
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonResp;
	} 
	
	/**
	 * daysAgo goes out as filter_day alongside the token.
	 */
	public static JSONObject purchaseHistory(int daysAgo, String token){
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonResp = null;
		
		try {
			params.put("filter_day", ""+daysAgo);
			params.put("token", token);
			String resp = http.doGet(API_URL + "/purchaseHistory", params);
			jsonResp = new JSONObject(resp);
			Log.d("purchaseHistory", resp);
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonResp;		
	}
	
	
	/**
	 * Lists the user's saved cards. GetCreditCardsService reads the "result" and then
	 * "creditCards" fields of this response.
	 */
	public static JSONObject getCreditCards(String token){
		Http http = new Http(APPLICATION_ID, SERVICE_ID);		
		
		Map<String, String> params = new HashMap<String, String>();
		
		try {
			JSONObject finalResp;
			params.put("token", token);
						
			String resp = http.doGet(API_URL + "/creditcard", params);
			finalResp = new JSONObject(resp);
			
			return finalResp;
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;		
	}	
	
	
	/**
	 * Deletes a saved card by putting its id in the path, /creditcard/<id>, and passing the token
	 * to doDelete. Returns the raw body rather than JSON, or null when the request fails.
	 */
	public static String deleteCreditCard(String creditCardId, String token){
		String finalResp = null;
		Http http = new Http(APPLICATION_ID, SERVICE_ID);		
				
		try {
			String params = "/"+creditCardId;			
			String resp = http.doDelete(API_URL + "/creditcard"+params,Http.CHARSET,token);
			finalResp = resp;
			
			Debug.logString("deleteCreditCards \n" + resp);
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		return finalResp;
	}
}
