/*
 * Refreshes the local saved-card list from the server. The shared CartaoManager is emptied at once
 * on the calling thread. A background task then calls ClubeService.getCreditCards, turns each card
 * in the response into a Cartao and adds it to the same manager. The callback is invoked inside
 * doInBackground, so it runs on the task's worker thread, and success is reported once "result" is
 * read, even if single cards failed to parse.
 */
package ws.evvirex.loyalty.service;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.model.Cartao;
import ws.evvirex.loyalty.util.CartaoManager;

public class GetCreditCardsService {
	
	public interface OnFinishedGettingCardsCallback{
		public void onSucess();
		public void onError(String message);
	}
	
	public static void getSavedCardsFromWebServer(final String token, final Context context, final OnFinishedGettingCardsCallback callback){
		
		CartaoManager cardMan = CartaoManager.getSharedInstance(context);
		// Clearing before the fetch means the list stays empty if the request fails, and callers
		// reading it before the callback see no cards.
		cardMan.removeAllFromCart();
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				JSONObject json = ClubeService.getCreditCards(token);
				
				// Null here means the request or parsing failed. A response without "result" is an
				// error too.
				if (json!=null){
					json = JsonUtils.getJsonObjForName(json, "result", null);
					
					CartaoManager cardMan = CartaoManager.getSharedInstance(context);

					if (json!=null){
						// The server may send "creditCards" as a single object or as an array. The
						// array is read only when no object is found under that name.
						JSONObject creditCard              = JsonUtils.getJsonObjForName(json, "creditCards", null);
						Debug.logString(creditCard+"");
						if (creditCard!=null){
							try{
								// Missing fields fall back to authorizer 1, an empty suffix and id
								// 0. A missing cardExpiration leaves month 0 and year 2000.
								int authorizerId = JsonUtils.getIntForName(creditCard, "authorizerId", 1);
								String cardExpiration = JsonUtils.getStringForName(creditCard, "cardExpiration", null);
								int expMonth = 0;
								int expYear = 0;
								if (cardExpiration!=null){
									// cardExpiration is read as MMYY, so "0729" gives month 7 and year
									// 29, stored as 2029. A shorter or non-numeric value throws here,
									// and the card is logged and skipped as in the array form.
									String month = cardExpiration.substring(0, 2);
									String year = cardExpiration.substring(2,4);
									expMonth = Integer.parseInt(month)	;
									expYear = Integer.parseInt(year);
								}
								String cardSuffix = JsonUtils.getStringForName(creditCard, "cardSuffix", "");
								int cardId = JsonUtils.getIntForName(creditCard, "id", 0);
								Cartao card = new Cartao();
								card.setAuthorizerId(authorizerId);
								card.setMonth(expMonth);
								card.setYear(expYear+2000);
								card.setCardSuffix(cardSuffix);
								card.setCardId(cardId);
								Debug.logString("authorizerId: "+authorizerId+" expMonth: "+expMonth+" expYear: "+expYear+" cardSuffix: "+cardSuffix+" cardId: "+cardId);
								
								cardMan.addToCart(card);
							}catch (Exception e) {
								Debug.logException("erro parseando o cartao do json", e);
							}
							
						}else {
							JSONArray creditCards = JsonUtils.getJsonArrForName(json, "creditCards", null);
							Debug.logString(creditCards+"");
							if (creditCards!=null){
								Debug.logString(creditCards.length()+"");
								// Each card has its own try, so one bad entry is logged and
								// skipped without stopping the rest.
								for (int i=0;i<creditCards.length();i++){
									try{
										JSONObject cCard = creditCards.getJSONObject(i);
										
										int authorizerId = JsonUtils.getIntForName(cCard, "authorizerId", 1);
										String cardExpiration = JsonUtils.getStringForName(cCard, "cardExpiration", null);
										int expMonth = 0;
										int expYear = 0;
										
										if (cardExpiration!=null){
											String month = cardExpiration.substring(0, 2);
											String year = cardExpiration.substring(2,4);
											expMonth = Integer.parseInt(month)	;
											expYear = Integer.parseInt(year);
										}
										
										String cardSuffix = JsonUtils.getStringForName(cCard, "cardSuffix", "");
										int cardId = JsonUtils.getIntForName(cCard, "id", 0);
										
										Cartao card = new Cartao();
										card.setAuthorizerId(authorizerId);
										card.setMonth(expMonth);
										card.setYear(expYear+2000);
										card.setCardSuffix(cardSuffix);
										card.setCardId(cardId);
										
										cardMan.addToCart(card);
										
									}catch (Exception e) {
										Debug.logException("erro parseando o cartao do json", e);
									}
									
								}
							}
							
						}
						// Reached whenever "result" exists, even when "creditCards" is missing and
						// no card was added.
						callback.onSucess();
					}else{
						callback.onError("result = null");
					}
					
				}else{
					callback.onError("Json = null");
				}
				
				return null;
			}
		};
		task.execute();
	}
}
