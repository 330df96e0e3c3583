/*
 * Fetches the gift statement from /gifts on a background AsyncTask and sends the token in a
 * request header rather than as a parameter. The raw body, or a fixed error message, goes to the
 * callback through RunOnUIThread. Only an IOException counts as failure, and any body the request
 * returns goes to onSucess unparsed.
 */
package ws.evvirex.loyalty.service;

import android.os.AsyncTask;

import java.io.IOException;

import ws.evvirex.core.service.GenericServices;
import ws.evvirex.core.utils.Http;
import ws.evvirex.core.utils.RunOnUIThread;
import ws.evvirex.core.utils.RunOnUIThread.TaskToRun;

public class GiftExtratoService extends GenericServices {
	
	public interface GiftExtratoServiceCallBack{
		public void onSucess(String json);
		public void onError(String message);
	}
	
	public static void getExtrato(final GiftExtratoServiceCallBack callback, final String token){
		AsyncTask< Void, Void,  Void>aTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... p) {
				Http http = new Http(APPLICATION_ID, SERVICE_ID);
				try {
					final String json = http.doGetWithTokenOnHeader(API_URL + "/gifts", token);
					
					RunOnUIThread.run(new TaskToRun() {

						@Override
						public void task() {
							callback.onSucess(json);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					RunOnUIThread.run(new TaskToRun() {

						@Override
						public void task() {
							callback.onError("Error getting sent gifts.");
						}
					});
				}

				return null;
			}
		};
		
		aTask.execute();
	}
}
