/*
 * Sends user signup requests and a phone verification request to the remote API. Each method fills
 * a string map with the inherited APPLICATION_ID and, for signups, device data from the inherited
 * getDeviceId and getJsonDetails. It then posts the map with an Http client built from
 * APPLICATION_ID and SERVICE_ID and parses the reply into a JSONObject. Every method catches
 * IOException and JSONException, prints the stack trace and returns null, so callers must check
 * for null before reading the result.
 */
package ws.evvirex.core.service;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.model.FieldModel;
import ws.evvirex.core.utils.Http;

public class SignupService extends GenericServices {
	
	/**
	 * Fixed-field signup. Both login and email are set to the email, and the password goes through
	 * http.md5. The phone loses its hyphens and spaces, so "11 9999-0000" becomes "1199990000".
	 * The CPF loses its dots and hyphens, so "123.456.789-00" becomes "12345678900". A null
	 * telefone or cpf throws NullPointerException before any request is made.
	 */
	public static JSONObject signup(String nome, String cpf, String email, String telefone, String senha, Context context) {
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("application_id", APPLICATION_ID);
		params.put("login", email);
		params.put("email", email);
		params.put("password", http.md5(senha));
		params.put("device_id", getDeviceId(context));
		params.put("json_device_data", getJsonDetails(context).toString());
		params.put("json_data", getJsonData(nome, telefone.replace("-", "").replace(" ", ""), cpf.replace("-", "").replace(".", "")).toString());
		
		try {
			// Only IOException and JSONException are caught, and both fall through to the final
			// return null. Other runtime exceptions reach the caller. The raw reply is logged only
			// after it parses as JSON.
			String json = http.doPost(API_URL + "/signup", params);
			JSONObject obj = new JSONObject(json);
			Log.e("cadastro", json);
			
			return obj;
		} catch (IOException e) {e.printStackTrace();
		} catch (JSONException e) {e.printStackTrace();}
		
		return null;
	}
	
	/**
	 * Adds sex, birth date and state to json_data. The sex is reduced to its upper-cased first
	 * letter, so "feminino" becomes "F". An empty sexo makes substring(0, 1) throw
	 * StringIndexOutOfBoundsException.
	 */
	public static JSONObject signup(String nome, String cpf, String email, String telefone, String senha, String sexo, String dtNascimento, String estado, Context context) {
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("application_id", APPLICATION_ID);
		params.put("login", email);
		params.put("email", email);
		params.put("password", http.md5(senha));
		params.put("device_id", getDeviceId(context));
		params.put("json_device_data", getJsonDetails(context).toString());
		
		String sexoInicial = sexo.substring(0, 1).toUpperCase();
		params.put("json_data", getJsonData(nome, telefone.replace("-", "").replace(" ", ""), cpf.replace("-", "").replace(".", ""), sexoInicial, dtNascimento, estado).toString());
		
		try {
			String json = http.doPost(API_URL + "/signup", params);
			JSONObject obj = new JSONObject(json);
			Log.e("cadastro", json);
			
			return obj;
		} catch (IOException e) {e.printStackTrace();
		} catch (JSONException e) {e.printStackTrace();}
		
		return null;
	}
	
	/**
	 * Also sends regId as apn_token.
	 */
	public static JSONObject signup(String nome, String cpf, String email, String telefone, String senha, String sexo, String dtNascimento, String estado, String regId, Context context) {
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("application_id", APPLICATION_ID);
		params.put("login", email);
		params.put("email", email);
		params.put("password", http.md5(senha));
		params.put("device_id", getDeviceId(context));
		params.put("json_device_data", getJsonDetails(context).toString());
		params.put("apn_token", regId);
		
		// Only values longer than one character are shortened. "masculino" becomes "M", but "m"
		// stays "m" and is not upper-cased, and an empty string passes through without the
		// exception the previous overload throws.
		String sexoInicial = sexo;
		if(sexo.length() > 1)
			sexoInicial = sexo.substring(0, 1).toUpperCase();
		params.put("json_data", getJsonData(nome, telefone.replace("-", "").replace(" ", ""), cpf.replace("-", "").replace(".", ""), sexoInicial, dtNascimento, estado).toString());
				
		try {
			String json = http.doPost(API_URL + "/signup", params);
			JSONObject obj = new JSONObject(json);
			Log.e("cadastro", json);
			
			return obj;
		} catch (IOException e) {e.printStackTrace();
		} catch (JSONException e) {e.printStackTrace();}
		
		return null;
	}
	
	/**
	 * Builds the request from a map of field definitions to entered values. Each field's
	 * getJsonName is the key. Fields flagged isJsonData go into the nested json_data object and
	 * all others become top-level parameters. HashMap iteration order is unspecified, so if two
	 * fields share a JSON name, which value survives is undefined.
	 */
	public static JSONObject signupDinamico(Context context, String regId, HashMap<FieldModel, String> cadastroValues) {
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonData = new JSONObject();
		
		params.put("application_id", APPLICATION_ID);
		params.put("device_id", getDeviceId(context));
		params.put("json_device_data", getJsonDetails(context).toString());
		params.put("apn_token", regId);
		
		Iterator<FieldModel> it = cadastroValues.keySet().iterator(); 
		while (it.hasNext())  {
			FieldModel m = it.next();
			String key = m.getJsonName();
			String value = cadastroValues.get(m);
			
			// This check runs before the email and password handling. A field flagged as JSON data
			// therefore lands in json_data as entered, whatever its name.
			if(m.isJsonData()) {
				// A failing put is ignored, and that field is simply left out of json_data.
				try { jsonData.put(key, value); } catch(JSONException e) {}
				continue;
			}
			
			// An email field fills both login and email. A password field is passed through
			// http.md5, and any other key is copied as is.
			if(key.equals("email")) {
				params.put("login", value);
				params.put(key, value);
			
			} else if (key.equals("password"))
				params.put(key, http.md5(value));
			
			else params.put(key, value);
		}
		
		// Set after the loop, so a field whose JSON name is json_data is overwritten here. By
		// contrast, fields named application_id, device_id, json_device_data or apn_token replace
		// the values set above the loop.
		params.put("json_data", jsonData.toString());
		
		try {
			String json = http.doPost(API_URL + "/signup", params);
			JSONObject obj = new JSONObject(json);
			Log.e("cadastro", json);
			
			return obj;
		} catch (IOException e) {e.printStackTrace();
		} catch (JSONException e) {e.printStackTrace();}
		
		return null;
	}
	
	/**
	 * Same field split as signupDinamico, plus the uid and Facebook auth_token. No field is
	 * hashed, not even one named password. The request goes to /signupFacebook, and the reply is
	 * logged at debug level.
	 */
	public static JSONObject signupDinamicoFacebook(Context context, String regId, String uid, String facebookAuthToken, HashMap<FieldModel, String> cadastroValues) {
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonData = new JSONObject();
		
		params.put("application_id", APPLICATION_ID);
		params.put("device_id", getDeviceId(context));
		params.put("json_device_data", getJsonDetails(context).toString());
		params.put("apn_token", regId);
		params.put("uid", uid);
		params.put("auth_token", facebookAuthToken);

		Iterator<FieldModel> it = cadastroValues.keySet().iterator(); 
		while (it.hasNext())  {
			FieldModel m = it.next();
			String key = m.getJsonName();
			String value = cadastroValues.get(m);
			
			if(m.isJsonData()) {
				try { jsonData.put(key, value); } catch(JSONException e) {}
				continue;
			}
			
			if(key.equals("email")) {
				params.put("login", value);
				params.put(key, value);
			
			} else
				params.put(key, value);
		}
		
		params.put("json_data", jsonData.toString());
		
		try {
			String json = http.doPost(API_URL + "/signupFacebook", params);
			JSONObject obj = new JSONObject(json);
			Log.d("signinfacebook", json);
			
			return obj;
		} catch (IOException e) {e.printStackTrace();
		} catch (JSONException e) {e.printStackTrace();}
		
		return null;
	}
	
	/**
	 * The jsonData argument must already be serialized JSON text, since it is sent unchanged as
	 * json_data.
	 */
	public static JSONObject signup(String nome, String email, String senha, String sexo, String regId, String jsonData, Context context) {
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("application_id", APPLICATION_ID);
		params.put("login", email);
		params.put("email", email);
		params.put("password", http.md5(senha));
		params.put("device_id", getDeviceId(context));
		params.put("json_device_data", getJsonDetails(context).toString());
		params.put("apn_token", regId);
		params.put("json_data", jsonData);

		try {
			String json = http.doPost(API_URL + "/signup", params);
			JSONObject obj = new JSONObject(json);
			Log.e("cadastro", json);
			
			return obj;
		} catch (IOException e) {e.printStackTrace();
		} catch (JSONException e) {e.printStackTrace();}
		
		return null;
	}
	
	/**
	 * Asks the API to send a code to the given phone number, along with the caller's token. The
	 * phone is sent as given, with none of the hyphen and space stripping the signup methods
	 * apply.
	 */
	public static JSONObject validatePhone(String phone, String token) {
		Http http = new Http(APPLICATION_ID, SERVICE_ID);
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("application_id", APPLICATION_ID);
		params.put("value", phone);
		params.put("token", token);
		
		try {
			String json = http.doPost(API_URL + "/msisdn/sendcode", params);
			JSONObject obj = new JSONObject(json);
			Log.e("validatePhone", json);
			
			return obj;
		} catch (IOException e) {e.printStackTrace();
		} catch (JSONException e) {e.printStackTrace();}
		
		return null;
	}
}
