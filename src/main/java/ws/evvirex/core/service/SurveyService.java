/*
 * Each quiz call builds its form parameters and hands them to send. send makes a new Http with the
 * shared APPLICATION_ID and SERVICE_ID, calls SURVEY_URL plus the path, and parses the reply body
 * as JSON.
 */
package ws.evvirex.core.service;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.Http;

/**
 * Pesquisas e quizzes (SURVEY_URL). Cada chamada devolve a resposta do servidor, ou null em caso
 * de erro.
 */
public class SurveyService extends GenericServices {

    public static JSONObject getQuiz(int surveyId) {
        Map<String, String> parameters = new HashMap<String, String>();
        // The id goes as decimal text; surveyId 12 is sent as "12".
        parameters.put("id", surveyId + "");
        return send("GET", "/quiz", parameters);
    }

    public static JSONObject activateQuiz(int surveyId, String token) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", surveyId + "");
        parameters.put("token", token);
        return send("POST", "/quiz/activate", parameters);
    }

    public static JSONObject answer(int surveyId, String token, int questionId, int answerId) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", surveyId + "");
        parameters.put("token", token);
        parameters.put("question_id", questionId + "");
        parameters.put("answer_id", answerId + "");
        return send("POST", "/quiz/answer", parameters);
    }

    private static JSONObject send(String method, String path, Map<String, String> parameters) {
        Http http = new Http(APPLICATION_ID, SERVICE_ID);
        JSONObject response = null;
        try {
            // Only the exact string "GET" puts the parameters in the query string; any other
            // method, including "get", is sent as a POST form body.
            String body = method.equals("GET") ? http.doGet(SURVEY_URL + path, parameters) : http.doPost(SURVEY_URL + path, parameters);
            // Http also returns error bodies, so a 4xx reply whose body is JSON still comes back
            // non-null; a non-JSON body or a transport failure gives null.
            response = new JSONObject(body);
            Log.d("survey", body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }
}
