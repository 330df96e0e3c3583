/*
 * Sends gifts to other users in three variants, each a two-stage chain: upload a picture through
 * ImageUploadService, then post a gift or redeem request that carries the uploaded image's URL.
 * Each public method parses the upload reply, then runs the second request inside an AsyncTask so
 * the blocking POST stays off the main thread. The private helpers build a form body and post it
 * to the gift API, returning the parsed JSON or null. Results reach the caller's
 * SocialGiftCallback, and background-stage results are posted back through RunOnUIThread.
 */
package ws.evvirex.loyalty.service;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.model.Prize;
import ws.evvirex.core.service.GenericServices;
import ws.evvirex.core.service.ImageUploadService;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.Http;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.core.utils.RunOnUIThread;

public class SocialGiftService extends GenericServices{

	/**
	 * Uploads the picture, then posts one gift for each prize in arrayPrizes to a single Facebook
	 * friend. The callback gets exactly one onSuccess or onError for each outcome the code
	 * reaches.
	 */
	public static void sendImageAndGiftsToServer(File imageToSend, final String token, 
			final String facebookFriendUid, final String facebookToken, final ArrayList<Prize> arrayPrizes,
			final SocialGiftCallback callback){

		// The second request starts only from this upload callback, because it needs the imageURL
		// returned by the upload.
		ImageUploadService.sendPictureToServer(token, imageToSend, new ImageUploadService.ImageUploadCallback() {

			@Override
			public void onSucess(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					// The upload reply is expected to look like
					// {"result":{"status":0,"imageURL":"..."}}. When "result" is absent,
					// resultObject is null and the default values below apply.
					final JSONObject resultObject = JsonUtils.getJsonObjForName(obj, "result", null);

					if(obj != null){
						// A -1 default means a missing or unreadable status is treated as a
						// failure.
						final int status = JsonUtils.getIntForName(resultObject, "status", -1);

						// For the upload step, 0 means success. The later gift step uses 1
						// instead.
						if(status == 0){
							// doPost blocks on the network, so the gift request runs on the
							// AsyncTask worker thread rather than on the thread running this
							// callback.
							AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... params) {

									try{
									String imageUrl = JsonUtils.getStringForName(resultObject, "imageURL", null);

									if(imageUrl != null){
										// Returns null when the POST fails with an I/O error or
										// the reply is not valid JSON. That case falls to the else
										// branch below.
										JSONObject returnObject = sendGiftsToServer(token, facebookFriendUid, facebookToken,
												arrayPrizes, imageUrl);

										if(returnObject != null){
											// The gift reply is unwrapped the same way as the
											// upload reply, through its "result" object.
											returnObject = JsonUtils.getJsonObjForName(returnObject, "result", null);

											if(returnObject != null){
												final int statusRequest = JsonUtils.getIntForName(returnObject, "status", -1);

												// Only status 1 counts as a sent gift. Any other
												// value, including the -1 default, is passed to
												// onError so the caller can show it.
												if(statusRequest == 1){
													// Every callback from the worker thread is wrapped
													// in RunOnUIThread, so UI code in the callback runs
													// on the UI thread.
													RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

														@Override
														public void task() {
															callback.onSuccess("Sucesso, presente enviado!");

														}
													});
												} else{
													RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

														@Override
														public void task() {
															callback.onError("Erro ao enviar presente, status: " + statusRequest);

														}
													});
												}
											} else{
												RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

													@Override
													public void task() {
														callback.onError("Erro ao enviar presente.");
													}
												});
											}

										} else{
											RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

												@Override
												public void task() {
													callback.onError("Erro pegando a url da imagem enviada ao servidor.");
													
												}
											});
										}
									}	else{
										RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

											@Override
											public void task() {
												callback.onError("Erro pegando a url da imagem enviada ao servidor.");

											}
										});
									}
								}catch(final Exception e){
					         		// Catches any unexpected failure in the background stage. The
					         		// exception is declared final so the anonymous task can log it
					         		// after reporting the error.
					         		RunOnUIThread.run(new RunOnUIThread.TaskToRun() {
					         			
					         			@Override
					         			public void task() {
					         				callback.onError("Erro pegando a url da imagem enviada ao servidor.");
					         				Debug.logException("Exception", e);	
					         			}
					         		});
					         	}
									return null;
								}
							};
							// execute() returns at once. The callback fires later, from the worker
							// stage.
							aTask.execute();
						} else{
							// Errors from the upload stage are passed straight to the callback on
							// the current thread, without RunOnUIThread.
							callback.onError("Erro ao enviar a imagem ao servidor, status: " + status);
						}
					}
				} catch (Exception e) {
					// Catches a response that is not valid JSON, plus any other failure while
					// reading the upload reply.
					callback.onError("Erro ao enviar a imagem ao servidor");
				}

			}

			@Override
			public void onError() {
				// The upload layer reports failure without details, so a fixed message is passed
				// on.
				callback.onError("Erro enviando a imagem para o servidor.");

			}
		});


	}

	/**
	 * Works like sendImageAndGiftsToServer, but redeems the gift identified by giftId for several
	 * recipients, given as e-mail addresses and Facebook UIDs.
	 */
	public static void sendImageAndRedeemToServer(File imageToSend, final int giftId, final String token, 
			final ArrayList<String> emailList, final ArrayList<String> facebookFriendUidList, final String facebookToken,
			final SocialGiftCallback callback){

		ImageUploadService.sendPictureToServer(token, imageToSend, new ImageUploadService.ImageUploadCallback() {

			@Override
			public void onSucess(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					final JSONObject resultObject = JsonUtils.getJsonObjForName(obj, "result", null);

					if(obj != null){
						final int status = JsonUtils.getIntForName(resultObject, "status", -1);

						if(status == 0){
							AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... params) {

									try{
									String imageUrl = JsonUtils.getStringForName(resultObject, "imageURL", null);

									if(imageUrl != null){
										// Posts to /gift/redeem with every recipient from both
										// lists. A null list adds no recipients of that kind.
										JSONObject returnObject = redeem(giftId, token, emailList, facebookFriendUidList,
												facebookToken, imageUrl);

										if(returnObject != null){
											returnObject = JsonUtils.getJsonObjForName(returnObject, "result", null);

											if(returnObject != null){
												final int statusRequest = JsonUtils.getIntForName(returnObject, "status", -1);

												// As in the other methods, status 1 is the only
												// success value.
												if(statusRequest == 1){
													RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

														@Override
														public void task() {
															callback.onSuccess("Sucesso, presente enviado!");

														}
													});
												} else{
													RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

														@Override
														public void task() {
															callback.onError("Erro ao enviar presente, status: " + statusRequest);

														}
													});
												}
											} else{
												RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

													@Override
													public void task() {
														callback.onError("Erro ao enviar presente.");
													}
												});
											}

										} else{
											RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

												@Override
												public void task() {
													callback.onError("Erro pegando a url da imagem enviada ao servidor.");

												}
											});
										}
									}	else{
										RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

											@Override
											public void task() {
												callback.onError("Erro pegando a url da imagem enviada ao servidor.");

											}
										});
									}
								}catch(final Exception e){
					         		RunOnUIThread.run(new RunOnUIThread.TaskToRun() {
					         			
					         			@Override
					         			public void task() {
					         				callback.onError("Erro pegando a url da imagem enviada ao servidor.");
					         				Debug.logException("Exception", e);	
					         			}
					         		});
					         	}
									return null;
								}
							};
							// Starts the redeem request on the worker thread, and the callback
							// fires later.
							aTask.execute();
						} else{
							callback.onError("Erro ao enviar a imagem ao servidor, status: " + status);
						}
					}
				} catch (Exception e) {
					callback.onError("Erro ao enviar a imagem ao servidor");
				}

			}

			@Override
			public void onError() {
				callback.onError("Erro enviando a imagem para o servidor.");
			}
		});


	}

	/**
	 * Works like sendImageAndGiftsToServer, but sends the prizes to one recipient reached by
	 * e-mail and/or mobile number instead of Facebook.
	 */
	public static void sendImageAndRedeemEmailSms(File imageToSend, final List<Prize> prizes, final String token, 
			final String email, final String phone,
			final SocialGiftCallback callback){

		ImageUploadService.sendPictureToServer(token, imageToSend, new ImageUploadService.ImageUploadCallback() {

			@Override
			public void onSucess(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					final JSONObject resultObject = JsonUtils.getJsonObjForName(obj, "result", null);

					if(obj != null){
						final int status = JsonUtils.getIntForName(resultObject, "status", -1);

						if(status == 0){
							AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... params) {

									try{
									String imageUrl = JsonUtils.getStringForName(resultObject, "imageURL", null);

									if(imageUrl != null){
										// Uses the List<Prize> overload of redeem, which posts to
										// /gift/send rather than /gift/redeem.
										JSONObject returnObject = redeem(prizes, token, email, phone, imageUrl);

										if(returnObject != null){
											returnObject = JsonUtils.getJsonObjForName(returnObject, "result", null);

											if(returnObject != null){
												final int statusRequest = JsonUtils.getIntForName(returnObject, "status", -1);

												if(statusRequest == 1){
													RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

														@Override
														public void task() {
															callback.onSuccess("Sucesso, presente enviado!");

														}
													});
												} else{
													RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

														@Override
														public void task() {
															callback.onError("Erro ao enviar presente, status: " + statusRequest);

														}
													});
												}
											} else{
												RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

													@Override
													public void task() {
														callback.onError("Erro ao enviar presente.");
													}
												});
											}

										} else{
											RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

												@Override
												public void task() {
													callback.onError("Erro pegando a url da imagem enviada ao servidor.");

												}
											});
										}
									}	else{
										RunOnUIThread.run(new RunOnUIThread.TaskToRun() {

											@Override
											public void task() {
												callback.onError("Erro pegando a url da imagem enviada ao servidor.");

											}
										});
									}
								}catch(final Exception e){
					         		RunOnUIThread.run(new RunOnUIThread.TaskToRun() {
					         			
					         			@Override
					         			public void task() {
					         				callback.onError("Erro pegando a url da imagem enviada ao servidor.");
					         				Debug.logException("Exception", e);	
					         			}
					         		});
					         	}
									return null;
								}
							};
							// Runs the send request in the background, in the same way as the
							// other two methods.
							aTask.execute();
						} else{
							callback.onError("Erro ao enviar a imagem ao servidor, status: " + status);
						}
					}
				} catch (Exception e) {
					callback.onError("Erro ao enviar a imagem ao servidor");
				}

			}

			@Override
			public void onError() {
				callback.onError("Erro enviando a imagem para o servidor.");
			}
		});


	}


	/**
	 * Builds a form body with giftId, facebookToken and imageURL, adds one repeated key for each
	 * recipient, and posts it to /gift/redeem. Returns null on I/O or JSON errors.
	 */
	private static JSONObject redeem(int giftId, String token, ArrayList<String> emailList, 
			ArrayList<String> facebookFriendUidList, String facebookToken,
			String imageURL){
		// APPLICATION_ID, SERVICE_ID and API_URL are not declared here, so they come from
		// GenericServices.
		Http http = new Http(APPLICATION_ID, SERVICE_ID);

		try{
			Map<String, String> formParams = new HashMap<String, String>();
			formParams.put("giftId", "" + giftId);
			formParams.put("facebookToken", facebookToken);
			formParams.put("imageURL", imageURL);

			// The map encodes the keys that have a single value. Repeated keys cannot go in a Map,
			// so they are appended to the string afterwards.
			String paramsFull = Http.getQueryString(formParams);

			// Each address adds its own email pair. For example, two addresses give
			// "&email=a&email=b", with each value URL-encoded in Http.CHARSET.
			if(emailList != null){
				for(String e: emailList){
					paramsFull += "&email=" + URLEncoder.encode(e, Http.CHARSET);
				}
			}
			// Facebook UIDs are appended the same way, as repeated facebookUID pairs.
			if(facebookFriendUidList != null){
				for(String f: facebookFriendUidList){
					paramsFull += "&facebookUID=" + URLEncoder.encode(f, Http.CHARSET);
				}
			}

			// The user token goes with the POST as a separate argument, not inside the form body.
			String json = http.doPost(API_URL + "/gift/redeem", paramsFull, Http.CHARSET, token);
			JSONObject object = new JSONObject(json);
			Debug.logString("redeem " + json);
			return object;
		}catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after one of the caught exceptions, so a null return means the request or
		// the parsing failed.
		return null;
	}

	/**
	 * Posts a gift to /gift/send for an e-mail and/or mobile recipient. Null email, phone or
	 * imageURL values leave their fields out.
	 */
	private static JSONObject redeem(List<Prize> arrayPrizes, String token, String email, String phone,
			String imageURL){
		Http http = new Http(APPLICATION_ID, SERVICE_ID);

		try{
			Map<String, String> formParams = new HashMap<String, String>();

			
			// imageURL is added only when it is present. The public caller always passes a
			// non-null URL here.
			if(imageURL != null)
				formParams.put("imageURL", imageURL);

			String paramsFull = Http.getQueryString(formParams);

			// The phone number is sent under the key "mobile", not "phone".
			if(email != null)
				paramsFull += "&email=" + URLEncoder.encode(email, Http.CHARSET);
			
			if(phone != null)
				paramsFull += "&mobile=" + URLEncoder.encode(phone, Http.CHARSET);
			
			// The prize list is iterated without a null check, so it must not be null. An empty
			// list adds no prizeId. Ids are appended as they are, without URL encoding. For
			// example, ids 5 and 9 give "&prizeId=5&prizeId=9".
			for(Prize p: arrayPrizes){
				paramsFull += "&prizeId=" + p.getId();
			}

			// Uses the same endpoint as sendGiftsToServer. The two differ only in how the
			// recipient is identified.
			String json = http.doPost(API_URL + "/gift/send", paramsFull, Http.CHARSET, token);
			JSONObject object = new JSONObject(json);
			Debug.logString("redeem " + json);
			return object;
		}catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Posts a gift to /gift/send for one Facebook friend, with one prizeId pair for each prize.
	 * Returns the parsed reply, or null after an I/O or JSON error.
	 */
	private static JSONObject sendGiftsToServer(String token, String facebookFriendUid, 
			String facebookToken, ArrayList<Prize> arrayPrizes, String imageUrl){
		Http http = new Http(APPLICATION_ID, SERVICE_ID);

		Map<String, String> params = new HashMap<String, String>();

		try{
			params.put("facebookToken", facebookToken);
			params.put("facebookUID", facebookFriendUid);
			params.put("imageURL", imageUrl);
			
			// facebookToken, facebookUID and imageURL are encoded once each, and then the prizes
			// are appended as repeated keys.
			String paramsFull = Http.getQueryString(params);
			
			// arrayPrizes must be non-null. Each prize adds "&prizeId=" plus its id.
			for(Prize p: arrayPrizes){
				paramsFull += "&prizeId=" + p.getId();
			}
			// The reply is logged before it is returned, so it can be inspected even when its
			// status is not 1.
			String json = http.doPost(API_URL + "/gift/send", paramsFull, Http.CHARSET, token);
			JSONObject object = new JSONObject(json);
			Debug.logString("buyHash " + json);
			return object;
		}catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The receiver of the result of the whole upload-then-send chain. The message strings are
	 * user-facing text in Portuguese.
	 */
	public static interface SocialGiftCallback{
		/**
		 * Called only after the gift step returns status 1. The message is a fixed confirmation
		 * text.
		 */
		public void onSuccess(String message);
		/**
		 * The message says which stage failed and, when there is one, includes the server status
		 * code.
		 */
		public void onError(String errorMessage);
	}


}
