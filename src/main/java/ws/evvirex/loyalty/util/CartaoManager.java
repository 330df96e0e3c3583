/*
 * Holds one process-wide, in-memory list of saved cards, with no file behind it, so the list lasts
 * only as long as the process. Removing a card also starts a background request that deletes it on
 * the server with the stored session token. The card is dropped locally at once, without waiting
 * for that request.
 */
package ws.evvirex.loyalty.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.model.Cartao;
import ws.evvirex.loyalty.service.ClubeService;

public class CartaoManager {
	private static CartaoManager sharedInstance = null;
	/**
	 * Created lazily by getCartList, and null again only if setCartList(null) is called.
	 */
	private List<Cartao> cartoesList;
	private EvvirexCommons evvirex;
	
	private CartaoManager(Context context) {
		this.evvirex = new EvvirexCommons(context);
	}
	
	/**
	 * Unlike the cart manager, later calls keep the EvvirexCommons built from the first context
	 * passed in.
	 */
	public static CartaoManager getSharedInstance(Context context) {
		if (sharedInstance == null) {
			sharedInstance = new CartaoManager(context);
		} 
		return sharedInstance;
	}
	
	public void addToCart(Cartao p){
		getCartList().add(p);
	}
	
	public void removeFromCart(Cartao p){
		// The server delete runs asynchronously, so the card leaves the local list whatever the
		// server answers.
		deleteCardFromServer(p);
		getCartList().remove(p);
	}
	
	public void removeAllFromCart(){
		getCartList().clear();
	}
	
	public List<Cartao> getCartList() {
		if(cartoesList == null){
			cartoesList = new ArrayList<Cartao>();
		}
		return cartoesList;
	}
	
	public void setCartList(List<Cartao> list) {
		this.cartoesList = list; 
	}
	
	public void deleteCardFromServer(final Cartao cartao) {
		AsyncTask<Void, Void, String> at = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// The card id becomes a string by concatenation. The token is read from stored
				// properties when the background task runs, not when it is created.
				String ret = ClubeService.deleteCreditCard(cartao.getCardId()+"", 
						evvirex.getProperty("token"));
				return ret;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// The server reply is only logged, and a failed delete changes nothing in the app.
				Log.d("cartao", result);
			}
		};
		// AsyncTask requires execute to be called from the main thread, so removeFromCart must be
		// called from there too.
		at.execute();
	}

}
