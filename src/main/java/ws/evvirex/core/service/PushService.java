package ws.evvirex.core.service;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.Http;

/**
 * Registro do id de push (GCM) do aparelho para o usuário logado
 */
public class PushService extends GenericServices {

    /**
     * @return Resposta do servidor, ou null em caso de erro
     */
    public static JSONObject register(String token, String regId) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("token", token);
        parameters.put("uniqueId", regId);
        parameters.put("platform", "android");
        parameters.put("application_id", APPLICATION_ID);
        JSONObject response = null;
        try {
            String body = http.doPost(PUSH_URL + "/register", parameters);
            response = new JSONObject(body);
            Log.d("push", body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }
}
