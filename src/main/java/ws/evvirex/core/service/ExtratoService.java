package ws.evvirex.core.service;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.Http;

/**
 * Extrato (histórico de pontos) do cliente
 */
public class ExtratoService extends GenericServices {

    /**
     * Histórico dos últimos days dias (0 = hoje); offset é a página, hoje sempre 0.
     * @return Resposta do servidor, ou null em caso de erro
     */
    public static JSONObject clientHistory(String token, int days, int offset) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("token", token);
        parameters.put("filter_day", days + "");
        parameters.put("offset", offset + "");
        JSONObject response = null;
        try {
            String body = http.doGet(API_URL + "/clientHistory", parameters);
            response = new JSONObject(body);
            Log.d("clientHistory", body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }
}
