/*
 * Holds one campaign read from a JSON object, with its packages, prizes, optional store, and a
 * campaign type looked up from the purchase rule id. The constructor reads each key through
 * JsonUtils with a default and accepts packages and prizes as either a single object or an array.
 * The other methods query the prize list or get and set fields. Clones are shallow and share the
 * lists.
 */
package ws.evvirex.loyalty.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.model.CampaignType;
import ws.evvirex.core.model.Prize;
import ws.evvirex.core.model.Store;
import ws.evvirex.core.utils.JsonUtils;

public class CampaignClube implements Serializable, Cloneable{
	
	private static final long serialVersionUID = 1L;

	private int id;
	private Date startDate;
	private int purchaseExpirationDays;
	/**
	 * This field is package-private, unlike the others, so code in this package can reach it
	 * directly.
	 */
	ArrayList<Package> packages;
	private int purchaseRuleId;
	private int status;
	private double clientFreePurchasePoints;
	private String description;
	private String name;
	private ArrayList<Prize> prizes;
	private Date endDate;
	private int typeId;
	private String imageURL;
	/**
	 * The constructor does not read this from JSON; only setClientIdHex sets it.
	 */
	private String clientIdHex;
	private CampaignType campaignType;
	/**
	 * Stays null when the JSON has no stores object.
	 */
	private Store stores;
	
	
	public Store getStores() {
		return stores;
	}
	public void setStores(Store stores) {
		this.stores = stores;
	}
	@Override
	public String toString() {
		return this.id + ": " + this.name;
	}

	/** A shallow copy: setting its packages leaves this campaign's list as it is. */
	@Override
	public CampaignClube clone() {
		try {
			return (CampaignClube) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Missing keys fall back to defaults: 0 for numbers, empty text for strings and null for
	 * dates.
	 */
	public CampaignClube(JSONObject instance) {
		this.id = JsonUtils.getIntForName(instance, "id", 0);
		this.startDate = JsonUtils.getDateForName(instance, "startDate", null);
		this.purchaseExpirationDays = JsonUtils.getIntForName(instance, "purchaseExpirationDays", 0);
		
		//PACKAGES: a single object or an array
		this.packages = new ArrayList<Package>();
		// The object lookup is tried first, and the array lookup only when it returns null, so a
		// lone package object becomes a one-item list. With neither key form the list stays empty
		// rather than null.
		JSONObject packageSingle = JsonUtils.getJsonObjForName(instance, "packages", null);
		if (packageSingle != null) {
			Package pk = new Package(packageSingle);
			this.packages.add(pk);
		} else {
			JSONArray arrayPackages = JsonUtils.getJsonArrForName(instance, "packages", null);
			if (arrayPackages != null) {
				for (int i=0, len=arrayPackages.length();i<len;i++){ 
					try {
						JSONObject o = arrayPackages.getJSONObject(i);
						Package pk = new Package(o);
						this.packages.add(pk);
					} catch (JSONException e) {
						Log.e("campaignClube", "error parsing package");
					}
				}
			}
		}
		
		
		this.purchaseRuleId = JsonUtils.getIntForName(instance, "purchaseRuleId", 0);
		this.status = JsonUtils.getIntForName(instance, "status", 0);
		this.clientFreePurchasePoints = JsonUtils.getDoubleForName(instance, "clientFreePurchasePoints", 0.0);
		this.description = JsonUtils.getStringForName(instance, "description", "");
		this.name = JsonUtils.getStringForName(instance, "name", "");
		
		//PRIZES: a single object or an array
		this.prizes = new ArrayList<Prize>();
		// Prizes get the same single-object-or-array handling as packages.
		JSONObject prizeSingle = JsonUtils.getJsonObjForName(instance, "prizes", null);
		if (prizeSingle != null) {
			Prize p = new Prize(prizeSingle);
			this.prizes.add(p);
		} else {
			JSONArray arrayPrizes = JsonUtils.getJsonArrForName(instance, "prizes", null);
			if (arrayPrizes != null) {
				for (int i=0, len=arrayPrizes.length();i<len;i++){ 
					try {
						JSONObject o = arrayPrizes.getJSONObject(i);
						Prize p = new Prize(o);
						this.prizes.add(p);
					} catch (JSONException e) {
						Log.e("campaignClube", "error parsing prize");
					}
				}
			}
		}
		
		this.endDate = JsonUtils.getDateForName(instance, "endDate", null);
		this.typeId = JsonUtils.getIntForName(instance, "typeId", 0);
		this.imageURL = JsonUtils.getStringForName(instance, "imageURL", "");
		// The type comes from purchaseRuleId, not typeId, so this must run after purchaseRuleId is
		// set above.
		this.campaignType = CampaignType.getByType(this.purchaseRuleId);
		
		JSONObject storesJson = JsonUtils.getJsonObjForName(instance, "stores", null);
		if (storesJson != null) {
			this.stores = new Store(storesJson);
		}
	}
	
	/**
	 * Needs at least one prize, since get(0) throws on an empty list. The strict less-than keeps
	 * the earliest prize on ties: for points 100, 300, 300 it returns the second one.
	 */
	public Prize getBiggestPrize(){
		Prize pBig = this.prizes.get(0);
		for (Prize p : this.prizes) {
			if (pBig.getPoints() < p.getPoints())
				pBig = p;
		}
		return pBig;
	}
	
	public String getClientIdHex() {
		return clientIdHex;
	}
	public void setClientIdHex(String clientIdHex) {
		this.clientIdHex = clientIdHex;
	}
	public double getClientFreePurchasePoints() {
		return clientFreePurchasePoints;
	}
	public void setClientFreePurchasePoints(double clientFreePurchasePoints) {
		this.clientFreePurchasePoints = clientFreePurchasePoints;
	}
	/**
	 * Points are cut to an int before comparing, so a prize worth 150.7 matches 150. Returns the
	 * first match in list order, or null when none matches.
	 */
	public Prize getPrizeByPoints(int points) {
		Iterator<Prize> iterator = this.prizes.iterator();
		while (iterator.hasNext()) {
			Prize p = iterator.next();
			int atual = (int)p.getPoints();
			if(atual == points) {
				return p;
			}
		}
		return null;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public int getPurchaseExpirationDays() {
		return purchaseExpirationDays;
	}
	public void setPurchaseExpirationDays(int purchaseExpirationDays) {
		this.purchaseExpirationDays = purchaseExpirationDays;
	}
	public ArrayList<Package> getPackages() {
		return packages;
	}
	public void setPackages(ArrayList<Package> packages) {
		this.packages = packages;
	}
	public int getPurchaseRuleId() {
		return purchaseRuleId;
	}
	public void setPurchaseRuleId(int purchaseRuleId) {
		this.purchaseRuleId = purchaseRuleId;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ArrayList<Prize> getPrizes() {
		return prizes;
	}
	public void setPrizes(ArrayList<Prize> prizes) {
		this.prizes = prizes;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public int getTypeId() {
		return typeId;
	}
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}
	public String getImageURL() {
		return imageURL;
	}
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	public CampaignType getCampaignType() {
		return this.campaignType;
	}
	public void setCampaignType(CampaignType campaignType) {
		this.campaignType = campaignType;
	}
	
	
}
