/*
 * Builds a loyalty campaign from a JSON object, reading each field through a JsonUtils getter with
 * a fallback value. It turns the prizes entry into a list of Prize objects and derives the
 * campaign kind from the purchase rule id. getBiggestPrize and getPrizeByPoints then search that
 * list, and the setters let callers overwrite any parsed value afterwards.
 */
package ws.evvirex.core.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

public class Campaign implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The constructor does not read this from JSON, so it stays null until setClientIdHex is
     * called.
     */
    private String clientIdHex;
    private int status;
    private double clientFreePurchasePoints;
    private double clientUsedPurchasePoints;
    private String description;
    private Date endDate;
    private int id;
    private String name;
    private String imageURL;
    private ArrayList<Prize> prizes;
    private int purchaseExpirationDays;
    private int purchaseRuleId;
    private Date startDate;
    private CampaignType campaignType;

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * Missing keys take the fallbacks passed here: 0 for numbers, an empty string for text and
     * null for dates.
     */
    public Campaign(JSONObject instance) {
        this.status = JsonUtils.getIntForName(instance, "status", 0);
        this.clientFreePurchasePoints = JsonUtils.getDoubleForName(instance, "clientFreePurchasePoints", 0d);
        this.clientUsedPurchasePoints = JsonUtils.getDoubleForName(instance, "clientUsedPurchasePoints", 0d);
        this.description = JsonUtils.getStringForName(instance, "description", "");
        this.endDate = JsonUtils.getDateForName(instance, "endDate", null);
        this.id = JsonUtils.getIntForName(instance, "id", 0);
        this.name = JsonUtils.getStringForName(instance, "name", "");
        this.imageURL = JsonUtils.getStringForName(instance, "imageURL", "");

        // The list is created before parsing, so it is empty rather than null when the JSON has no
        // usable prizes.
        this.prizes = new ArrayList<>();

        // "prizes" pode vir como objeto único ou como array
        JSONObject prizeSingle = JsonUtils.getJsonObjForName(instance, "prizes", null);
        // The single-object form is tried first, and the key is read as an array only when that
        // yields nothing.
        if (prizeSingle != null) {
            Prize p = new Prize(prizeSingle);
            prizes.add(p);
        } else {
            JSONArray arrayPrizes = JsonUtils.getJsonArrForName(instance, "prizes", null);
            if (arrayPrizes != null) {

                int len = arrayPrizes.length();
                for (int i = 0; i < len; i ++) {
                    // An array entry that is not an object is logged and skipped, and the
                    // remaining prizes are still added.
                    try {
                        JSONObject o = arrayPrizes.getJSONObject(i);
                        Prize p = new Prize(o);
                        this.prizes.add(p);
                    } catch (JSONException e) {
                        Log.d("campaign", "error parsing prize");
                    }
                }
            }
        }

        this.purchaseExpirationDays = JsonUtils.getIntForName(instance, "purchaseExpirationDays", 0);
        this.purchaseRuleId = JsonUtils.getIntForName(instance, "purchaseRuleId", 0);
        this.startDate = JsonUtils.getDateForName(instance, "startDate", null);
        // This must run after purchaseRuleId is set: 1 gives POINTS, 2 gives VALUE and any other
        // id leaves campaignType null.
        this.campaignType = CampaignType.getByType(purchaseRuleId);
    }

    /**
     * Scans linearly for the highest points value, and ties keep the earliest prize. It needs at
     * least one prize, because get(0) throws on an empty list. Example: prizes with 50, 200 and
     * 200 points return the first 200-point prize.
     */
    public Prize getBiggestPrize() {
        Prize pBig = prizes.get(0);
        for (Prize p : prizes) {
            if (pBig.getPoints() < p.getPoints())
                pBig = p;
        }
        return pBig;
    }

    /**
     * Returns the first prize whose points, truncated to int, equal the argument, or null when
     * none match. Example: a prize with 99.9 points matches 99, not 100.
     */
    public Prize getPrizeByPoints(int points) {
        Prize prize = null;
        for (Prize p : prizes) {
            int atual = (int) p.getPoints();
            if (atual == points) {
                prize = p;
                break;
            }
        }
        return prize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getClientFreePurchasePoints() {
        return clientFreePurchasePoints;
    }

    public void setClientFreePurchasePoints(double clientFreePurchasePoints) {
        this.clientFreePurchasePoints = clientFreePurchasePoints;
    }

    public double getClientUsedPurchasePoints() {
        return clientUsedPurchasePoints;
    }

    public void setClientUsedPurchasePoints(double clientUsedPurchasePoints) {
        this.clientUsedPurchasePoints = clientUsedPurchasePoints;
    }

    public String getDescription() {
        return description;
    }

    public String getClientIdHex() {
        return clientIdHex;
    }

    public void setClientIdHex(String clientIdHex) {
        this.clientIdHex = clientIdHex;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    /**
     * Replaces the list reference, and both search methods then use the new list; passing null
     * here makes them throw.
     */
    public void setPrizes(ArrayList<Prize> prizes) {
        this.prizes = prizes;
    }

    public int getPurchaseExpirationDays() {
        return purchaseExpirationDays;
    }

    public void setPurchaseExpirationDays(int purchaseExpirationDays) {
        this.purchaseExpirationDays = purchaseExpirationDays;
    }

    public int getPurchaseRuleId() {
        return purchaseRuleId;
    }

    public void setPurchaseRuleId(int purchaseRuleId) {
        this.purchaseRuleId = purchaseRuleId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public CampaignType getCampaignType() {
        return campaignType;
    }

    public void setCampaignType(CampaignType campaignType) {
        this.campaignType = campaignType;
    }
}
