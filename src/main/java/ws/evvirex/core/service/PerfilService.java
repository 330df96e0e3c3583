/*
 * Sends profile updates to the /user endpoint, where top-level fields go alongside a json_data
 * string of extra attributes. The fixed-argument user overloads strip separators from phone and
 * CPF, then build json_data with the inherited getJsonData. userDinamico instead walks a map of
 * field models and decides per field whether it goes into json_data or becomes its own parameter.
 * Failures are printed and swallowed, so callers get null.
 */
package ws.evvirex.core.service;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.model.FieldModel;
import ws.evvirex.core.utils.Http;

/**
 * Service criado para o MÓDULO PERFIL. Fornece chamadas para perfil do usuário
 *
 */
public class PerfilService extends GenericServices {

    /**
     * Atualiza os dados pessoais do usuário
     */
    public static JSONObject user(String token, String email, String nome,
                                  String cpf, String telefone) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("token", token);
        parameters.put("email", email);
        // For example, phone "11 9999-8888" becomes "1199998888" and CPF "123.456.789-00" becomes
        // "12345678900". telefone and cpf must be non-null, because a NullPointerException here is
        // not caught.
        parameters.put("json_data", getJsonData(nome,
                telefone.replace("-", "").replace(" ", ""), cpf.replace("-", "").replace(".", "")).toString());

        JSONObject jsonResponse = null;
        String body = null;
        try {
            body = http.doPost(API_URL + "/user", parameters);
            jsonResponse = new JSONObject(body);
            Log.d("perfil", body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }

    public static JSONObject userDinamico(String token, HashMap<FieldModel,String> cadastroValues){
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();
        JSONObject json_jsondata = new JSONObject();

        parameters.put("token", token);

        // Fields flagged by isJsonData go into the json_data object under their JSON name. Every
        // other field, including email, becomes a top-level parameter with the same key.
        for (FieldModel field : cadastroValues.keySet()){

            String key = field.getJsonName();
            String value = cadastroValues.get(field);

            if(field.isJsonData()){
                try {
                    // A field whose put fails is dropped without a log.
                    json_jsondata.put(key, value);
                } catch (JSONException e) {
                    // o campo é ignorado
                }
            }else if(key.equals("email")){
                parameters.put(key, value);
            }else {
                parameters.put(key, value);
            }
        }

        // This runs after the loop, so a top-level field whose JSON name is json_data would be
        // overwritten.
        parameters.put("json_data", json_jsondata.toString());

        JSONObject jsonResponse = null;
        String body = null;
        try {
            // The map is encoded by Http.getQueryString and posted as ISO-8859-1, with the token
            // also passed as the fourth argument.
            body = http.doPost(API_URL + "/user", Http.getQueryString(parameters), "ISO-8859-1", token);
            jsonResponse = new JSONObject(body);
            Log.e("user", body);
        } catch (IOException e) {
            // A exception não é propagada para quem chamou
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }

    /**
     * jsonData is forwarded unchanged. sexo must be non-null because isEmpty is called on it.
     */
    public static JSONObject user(String token, String email,
                                  String sexo, String jsonData) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("token", token);
        parameters.put("email", email);
        String sexoInicial = sexo.isEmpty() ? sexo : sexo.substring(0, 1).toUpperCase();
        parameters.put("json_data", jsonData);

        JSONObject jsonResponse = null;
        String body = null;
        try {
            body = http.doPost(API_URL + "/user", parameters);
            jsonResponse = new JSONObject(body);
            Log.d("perfil", body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }

    public static JSONObject user(String token, String email, String nome,
                                  String cpf, String telefone, String sexo, String dtNascimento, String data_extra) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("token", token);
        parameters.put("email", email);
        // Only the first letter is kept and upper-cased, so "masculino" becomes "M". An empty
        // string stays empty.
        String sexoInicial = sexo.isEmpty() ? sexo : sexo.substring(0, 1).toUpperCase();
        parameters.put("json_data", getJsonData(nome,
                telefone.replace("-", "").replace(" ", ""), cpf.replace("-", "").replace(".", ""), sexoInicial, dtNascimento, data_extra).toString());

        JSONObject jsonResponse = null;
        String body = null;
        try {
            body = http.doPost(API_URL + "/user", parameters);
            jsonResponse = new JSONObject(body);
            Log.d("perfil", body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }
}
