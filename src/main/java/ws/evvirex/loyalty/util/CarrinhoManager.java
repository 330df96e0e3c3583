/*
 * Keeps one process-wide, in-memory cart of Package objects. The first call to getSharedInstance
 * reads the cart from the file. After that, add, remove and clear change memory only, and nothing
 * reaches the file until saveCarrinhoToFile is called. Each mutator and the quantity map go
 * through getCartList, so a cart that loaded as null turns into an empty list on first use.
 */
package ws.evvirex.loyalty.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.model.Package;

/**
 * Process-wide cart of packages, kept in memory and persisted to carrinho.dat through
 * EvvirexCommons.
 */
public class CarrinhoManager {
	private static CarrinhoManager sharedInstance = null;
	/**
	 * May be null after loading or after setCartList(null), so code should read it through
	 * getCartList rather than directly.
	 */
	private List<Package> carrinho;
	private EvvirexCommons evvirex;
	
	private static final String FILENAME = "carrinho.dat";
	
	private CarrinhoManager(Context context) {
		this.evvirex = new EvvirexCommons(context);
		loadCarrinhoFromFile();
	}
	
	public static CarrinhoManager getSharedInstance(Context context) {
		if (sharedInstance == null) {
			sharedInstance = new CarrinhoManager(context);
		} else {
			// Later calls keep the same cart but rebuild EvvirexCommons from the newest context; the
			// list in memory is not reloaded.
			sharedInstance.evvirex = new EvvirexCommons(context);
		}
		return sharedInstance;
	}
	
	@SuppressWarnings("unchecked")
	public void loadCarrinhoFromFile() {
		// Whatever object the file holds is cast without checking its element type. If the read
		// yields null, the cart stays null until getCartList replaces it.
		this.carrinho = (List<Package>)evvirex.readObjectFromFile(FILENAME);
	}
	
	public void saveCarrinhoToFile() {
		// Writes the current list reference, which can still be null if the cart was never touched
		// since loading.
		evvirex.writeObjectToFile(this.carrinho, FILENAME);
	}
	
	public void addToCart(Package p){
		getCartList().add(p);
	}
	
	public void removeFromCart(Package p){
		// Uses Package equality and removes only the first matching entry, so one of several
		// copies of the same package is dropped.
		getCartList().remove(p);
	}
	
	public void removeAllFromCart(){
		getCartList().clear();
	}
	
	public List<Package> getCartList() {
		if(carrinho == null){
			carrinho = new ArrayList<Package>();
		}
		return carrinho;
	}
	
	/**
	 * Counts cart entries per package id. For a cart holding ids 7, 7 and 9, the loop gives {7=2,
	 * 9=1}, and an empty cart gives an empty map.
	 */
	public Map<Integer,Integer> getPackagesQtdMap() {
		Map<Integer,Integer> ret = new HashMap<Integer, Integer>();
		for (Package p : getCartList()) {
			Integer id = p.getId();
			Integer qtd = ret.get(id);
			if (qtd == null) {
				ret.put(id, 1);
			} else {
				ret.put(id, qtd+1);
			}
		}
		return ret;
	}

	public void setCartList(List<Package> list) {
		// Keeps the caller's list itself, so later edits through the manager also change that
		// list. Null is accepted and is replaced by an empty list on the next getCartList.
		this.carrinho = list; 
	}

}
