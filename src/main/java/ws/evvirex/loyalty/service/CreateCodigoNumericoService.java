/*
 * Submits a code to /exchange/code on a background AsyncTask and reports the raw response, or a
 * failure, to the caller's callback through RunOnUIThread.
 */
package ws.evvirex.loyalty.service;

import android.os.AsyncTask;

import java.io.IOException;

import ws.evvirex.core.service.GenericServices;
import ws.evvirex.core.utils.Http;
import ws.evvirex.core.utils.RunOnUIThread;
import ws.evvirex.core.utils.RunOnUIThread.TaskToRun;

public class CreateCodigoNumericoService extends GenericServices{
	
	public interface CreateCodigoServiceCallBack{
		public void onSucess(String json);
		public void onError(String message);
	}
	
	public static void createCodigo(final CreateCodigoServiceCallBack callback, final String token, final String code, final int codeType, final int storeId){
		AsyncTask< Void, Void,  Void>aTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... p) {
				Http http = new Http(APPLICATION_ID, SERVICE_ID);
				try {
					String params ="";
					params +="code="+code;
					
					// -1 means omit. With codeType -1 and storeId -1 only "code=..." is sent,
					// while codeType 2 and storeId 15 give "code=...&codeType=2&storeId=15".
					if (codeType!=-1){
						params += "&codeType="+codeType;
					}
					if (storeId!=-1){
						params += "&storeId="+storeId;  						
					}
					
					final String json = http.doPost(API_URL + "/exchange/code", params, Http.CHARSET, token);
					
					RunOnUIThread.run(new TaskToRun() {

						@Override
						public void task() {
							callback.onSucess(json);
						}
					});
				} catch (IOException e) {
					// Only an IOException is caught here; the callback then gets a fixed message
					// rather than the exception text.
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
