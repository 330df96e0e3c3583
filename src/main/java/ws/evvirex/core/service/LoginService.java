/*
 * Each static method makes one request to the loyalty API and returns the parsed reply: login,
 * token check, password reminders and changes, phone code validation and a social sign-in. Every
 * method builds a new Http client from the inherited APPLICATION_ID and SERVICE_ID, fills a map of
 * string parameters and posts it to a path under API_URL. Device fields come from the inherited
 * getDeviceId and getJsonDetails, which need the Context. IOException and JSONException are
 * printed and swallowed, so callers get null (or false for the Boolean methods) with no way to
 * tell which step failed.
 */
package ws.evvirex.core.service;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.Http;

/**
 * Serviço de login
 *
 */
public class LoginService extends GenericServices {

	/**
     * Realiza o login do usuário
     * @param login Login do usuário
     * @param password Senha do usuário
     * @return Resposta do servidor, ou null em caso de erro
     */
    public static JSONObject makeLogin(String login, String password, String passwordPattern, Context context) {
        // A new client per call means no connection or session state is shared between these
        // methods.
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        JSONObject response = null;
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("application_id",APPLICATION_ID);
        parameters.put("login", login);
        // The password is sent only as http.md5 output; changePassword and changeLostPassword hash
        // the same way, so all three calls send passwords in one form.
        parameters.put("password", http.md5(password));
        parameters.put("device_id", getDeviceId(context));
        // The device details object is turned into a JSON string because the parameter map holds
        // only strings.
        parameters.put("json_device_data", getJsonDetails(context).toString());
        // json_data is always sent, here as an empty string.
        parameters.put("json_data", "");

        // The two header names are added to the parameter map as ordinary request fields, carrying
        // the same IDs already given to the Http constructor.
        String HEADER_SERVICE = "EVVIREX-Loyalty-Service-Id";
        String HEADER_APPLICATION = "EVVIREX-Application-Id";
        parameters.put(HEADER_SERVICE, SERVICE_ID);
        parameters.put(HEADER_APPLICATION, APPLICATION_ID);

        String body = null;
        try {
            // If doPost throws, response stays null. If the body is not valid JSON, JSONException
            // also leaves it null. The log line runs only after a successful parse.
            body = http.doPost(API_URL + "/signin", parameters);
            response = new JSONObject(body);
            Log.d("Login", body);
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Valida o token do usuário
     * @param token Token gerado no login
     * @return true se o código de status retornado for 122, senão false
     */
    public static Boolean validateToken(String token) {
        // Uses the older /usuario.php endpoint with short field names, where a=V selects the token
        // check and t carries the token.
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String,String> parameters = new HashMap<String, String>();

        parameters.put("a", "V");
        parameters.put("t", token);
        String body;
        JSONObject jsonResponse = null;
        try {
            body = http.doPost(API_URL + "/usuario.php", parameters);
            jsonResponse = new JSONObject(body);
            // The reply must hold internal.status.code. For {"internal":{"status":{"code":122}}}
            // the result is true, and for code 200 it is false. If any level is missing,
            // JSONException is thrown and the method falls through to false.
            if(jsonResponse.getJSONObject("internal")
                    .getJSONObject("status").getInt("code") == 122){
                return true;
            }
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // False covers both a rejected token and a network or parse failure.
        return false;
    }

    /**
     * Reenvia uma nova senha
     * @param username Login do usuário
     * @return true se o código de status retornado for 124, senão false
     */
    public static Boolean reenviarSenha(String username){
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();

        // Same endpoint as validateToken, with a=E, the username in u, and 124 as the only code
        // counted as success.
        parameters.put("a", "E");
        parameters.put("u", username);
        String body;
        JSONObject jsonResponse = null;
        try {
            body = http.doPost(API_URL + "/usuario.php", parameters);
            jsonResponse = new JSONObject(body);

            if(jsonResponse.getJSONObject("internal")
                    .getJSONObject("status").getInt("code") == 124){
                return true;
            }
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts the login with device data to /lostPassword and sends no password. Returns the parsed
     * reply or null on any failure.
     */
    public static JSONObject sendPassword(String ID, Context context){
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        JSONObject response = null;
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("application_id",APPLICATION_ID);
        parameters.put("login", ID);
        parameters.put("device_id", getDeviceId(context));
        parameters.put("json_device_data", getJsonDetails(context).toString());

        String body = null;
        try {
            body = http.doPost(API_URL + "/lostPassword", parameters);
            response = new JSONObject(body);
            Log.d("Login", body);
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Sends only code_id, code and token to /msisdn/validate, with no device fields, and returns
     * the parsed reply or null.
     */
    public static JSONObject sendPhoneToken(String code, String code_id, String token, Context context){
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        JSONObject response = null;
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("code_id",code_id);
        parameters.put("code", code);
        parameters.put("token", token);

        String body = null;
        try {
            body = http.doPost(API_URL + "/msisdn/validate", parameters);
            response = new JSONObject(body);
            Log.d("sendPhoneToken", body);
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Both the old and new passwords are hashed with http.md5 before sending, together with the
     * device id and session token.
     */
    public static JSONObject changePassword(String lastPassword, String newPassword, String token, Context context) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        JSONObject response = null;
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("device_id", getDeviceId(context));
        parameters.put("new_password", http.md5(newPassword));
        parameters.put("old_password", http.md5(lastPassword));
        parameters.put("token", token);

        String body = null;
        try {
            body = http.doPost(API_URL + "/changePassword", parameters);
            response = new JSONObject(body);
            Log.d("changePassword", body);
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Needs no session token. Instead, the code and code_id pair (the same field names
     * sendPhoneToken uses) goes with the hashed new password and device data to
     * /changeLostPassword.
     */
    public static JSONObject changeLostPassword(String newPassword, String code, String code_id, Context context) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        JSONObject response = null;
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("application_id", APPLICATION_ID);
        parameters.put("device_id", getDeviceId(context));
        parameters.put("json_device_data", getJsonDetails(context).toString());
        parameters.put("code", code);
        parameters.put("code_id",code_id);
        parameters.put("new_password", http.md5(newPassword));

        String body = null;
        try {
            body = http.doPost(API_URL + "/changeLostPassword", parameters);
            response = new JSONObject(body);
            Log.d("Login", body);
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Unlike the other methods, the device JSON is built here from fixed values rather than from
     * getJsonDetails, although device_id still comes from the Context.
     */
    public static JSONObject signinFacebook(String name, String email, String token, Context context){
        Log.d("entrou signin","entrou signin");
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        JSONObject response = null;
        JSONObject json_details = new JSONObject();

        // A failed put is only printed, and the object keeps whatever keys were added before it.
        try {
            json_details.put("osname", "android");
            json_details.put("ostype", "");
            json_details.put("id", "XXXX");
            json_details.put("model", "");
            json_details.put("username", "");
            json_details.put("architecture", "");
            json_details.put("version", "");
            json_details.put("name", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject json_data = new JSONObject();

        try {
            // With Android's org.json, putting a null name removes the key, so json_data is sent
            // as {}.
            json_data.put("Name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("device_id", getDeviceId(context));
        parameters.put("json_device_data", json_details.toString());
        // The email is sent as uid, next to the token given by the caller.
        parameters.put("uid", email);
        parameters.put("token", token);
        parameters.put("json_data", json_data.toString());

        String body = null;
        try {
            // Same failure handling as the other calls: any IOException or JSONException gives
            // null.
            body = http.doPost(API_URL + "/signinFacebook", parameters);
            response = new JSONObject(body);
            Log.d("signinfacebook", body);
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }
}
