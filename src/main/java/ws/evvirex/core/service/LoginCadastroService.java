/*
 * Downloads per-application JSON from the contents server on an AsyncTask and passes the parsed
 * result to a callback through RunOnUIThread. Both methods build the URL from the static
 * CONTENTS_URL and APPLICATION_ID, fetch it with Http, parse it with org.json, and report the
 * outcome through the supplied callback.
 */
package ws.evvirex.core.service;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.model.FieldsConfig;
import ws.evvirex.core.utils.Http;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.core.utils.RunOnUIThread;

public class LoginCadastroService extends GenericServices {
    public interface LoginCadastroServiceCallback{
        public void onSucess(FieldsConfig fieldsConfig);
        public void onError(String message);
    }


    public static void getFieldsConfig(final LoginCadastroServiceCallback callback) {
        AsyncTask<Void,Void,Void> aTask = new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Http receives the application and service ids, so CONTENTS_URL and both ids must
                // be set before this runs.
                Http http = new Http(APPLICATION_ID, SERVICE_ID);
                // With APPLICATION_ID "abc" this is CONTENTS_URL + "abc/fields.json". An unset id
                // yields ".../null/fields.json".
                String url = CONTENTS_URL +APPLICATION_ID + "/fields.json";
                try {
                    String json = http.doGet(url);
                    // An empty or invalid body makes the JSONObject constructor throw
                    // JSONException, which takes the error path.
                    JSONObject jsRoot = new JSONObject(json);
                    Log.d("getFieldsConfig",json);
                    final FieldsConfig ret = new FieldsConfig(jsRoot);
                    // The callback is passed to RunOnUIThread instead of being called directly on
                    // the background thread.
                    RunOnUIThread.run(new RunOnUIThread.TaskToRun() {
                        @Override
                        public void task() {
                            callback.onSucess(ret);
                        }
                    });

                } catch (IOException |JSONException e) {
                    RunOnUIThread.run(new RunOnUIThread.TaskToRun() {
                        @Override
                        public void task() {
                            callback.onError("Error getting fields.");
                        }
                    });

                }

                // The result travels through the callback, so the task itself returns nothing.
                return null;
            }
        };
        aTask.execute();
    }

    public static void getBeaconMessage(final BeaconServiceCallback callback){
        AsyncTask<Void,Void,Void> aTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Http http = new Http(APPLICATION_ID, SERVICE_ID);
                // Follows the same pattern as getFieldsConfig but reads beacon.json; for
                // APPLICATION_ID "abc" the path ends in "abc/beacon.json".
                String url = CONTENTS_URL +APPLICATION_ID + "/beacon.json";
                try {
                    String json = http.doGet(url);
                    JSONObject jsRoot = new JSONObject(json);
                    Log.d("getFieldsConfig",json);
                    // Reads the "message" field and passes null as the fallback value.
                    final String ret = JsonUtils.getStringForName(jsRoot, "message", null);
                    RunOnUIThread.run(new RunOnUIThread.TaskToRun() {
                        @Override
                        public void task() {
                            callback.onSucess(ret);
                        }
                    });

                } catch (IOException |JSONException e) {
                    RunOnUIThread.run(new RunOnUIThread.TaskToRun() {
                        @Override
                        public void task() {
                            // Failures pass null, so implementations must handle onError(null).
                            callback.onError(null);
                        }
                    });

                }
                return null;
            }
        };
        aTask.execute();
    }


    /**
     * onError's message may be null, because getBeaconMessage never supplies one.
     */
    public interface BeaconServiceCallback{
        public void onSucess(String message);
        public void onError(String message);
    }
}
