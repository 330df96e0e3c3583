/*
 * Builds a store from a JSON object, copying address, contact, location and image fields with
 * fallbacks. It builds a StoreGroup from the nested object and collects categories from either an
 * array or a single object. getFormattedAddress and getFormattedDistance turn the stored fields
 * into display text, and StoreComparatorDistance sorts stores by the distance read here.
 */
package ws.evvirex.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

public class Store implements Serializable {

    private static final long serialVersionUID = 1L;

    private int status;
    private String addrComplement;
    private String addrCountry;
    private String addrNeighborhood;
    private String addrNumber;
    private String addrState;
    private String addrStreet;
    private String addrZip;
    private double distance;
    private int id;
    private double latitude, longitude;
    private String name;
    private String phone;
    private StoreGroup storeGroup;
    private String website;
    private String logoImageURL;
    private List<Categoria> categorias;
    private String description;
    private int userTotalPurchases;

    public int getUserTotalPurchases() {
        return userTotalPurchases;
    }

    public void setUserTotalPurchases(int userTotalPurchases) {
        this.userTotalPurchases = userTotalPurchases;
    }

    public Store(JSONObject instance) {
        // The null check covers the whole body, so for a null object none of the fallbacks apply:
        // strings stay null, numbers stay zero and the category list stays null.
        if (instance != null) {
            this.status = JsonUtils.getIntForName(instance, "status", 0);
            this.addrComplement = JsonUtils.getStringForName(instance, "addrComplement", "");
            this.addrCountry = JsonUtils.getStringForName(instance, "addrCountry", "");
            this.addrNeighborhood = JsonUtils.getStringForName(instance, "addrNeighborhood", "");
            this.addrNumber = JsonUtils.getStringForName(instance, "addrNumber", "");
            this.addrState = JsonUtils.getStringForName(instance, "addrState", "");
            this.addrStreet = JsonUtils.getStringForName(instance, "addrStreet", "");
            this.addrZip = JsonUtils.getStringForName(instance, "addrZip", "");
            // The value is stored as given; getFormattedDistance reads it as metres.
            this.distance = JsonUtils.getDoubleForName(instance, "distance", 0d);
            this.id = JsonUtils.getIntForName(instance, "id", 0);
            this.latitude = JsonUtils.getDoubleForName(instance, "latitude", 0d);
            this.longitude = JsonUtils.getDoubleForName(instance, "longitude", 0d);
            this.name = JsonUtils.getStringForName(instance, "name", "");
            this.phone = JsonUtils.getStringForName(instance, "phone", "");
            // A StoreGroup is constructed even when the key is missing and the argument is null,
            // so getStoreGroup does not return null for a parsed store.
            this.storeGroup = new StoreGroup(JsonUtils.getJsonObjForName(instance, "storeGroup", null));
            this.website = JsonUtils.getStringForName(instance, "website", "");
            this.logoImageURL = JsonUtils.getStringForName(instance, "logoImageURL", "");
            this.description = JsonUtils.getStringForName(instance, "description", "");

            // "categories" pode vir como array ou como objeto único
            JSONArray objArray = JsonUtils.getJsonArrForName(instance, "categories", null);

            // The list is built even when no categories are present, so a parsed store gets an
            // empty list rather than null.
            List<Categoria> list = new ArrayList<>();
            // The array form is tried first, and the single-object form is read only when no array
            // is found.
            if (objArray != null) {

                for (int i = 0; i < objArray.length(); i++) {
                    // An entry that is not an object is skipped silently, and parsing continues
                    // with the next index.
                    try {
                        Categoria cat = new Categoria();
                        JSONObject objChild = objArray.getJSONObject(i);
                        cat.setId(JsonUtils.getIntForName(objChild, "id", 0));
                        cat.setName(JsonUtils.getStringForName(objChild, "name", ""));
                        // Category status falls back to 1, whereas the store's own status falls
                        // back to 0.
                        cat.setStatus(JsonUtils.getIntForName(objChild, "status", 1));
                        list.add(cat);
                    } catch (JSONException e) {
                    }
                }
            } else {
                JSONObject objChild = JsonUtils.getJsonObjForName(instance, "categories", null);
                if (objChild != null) {
                    // This uses the same field mapping as the array branch, so a change to one
                    // branch must be copied to the other.
                    Categoria cat = new Categoria();
                    cat.setId(JsonUtils.getIntForName(objChild, "id", 0));
                    cat.setName(JsonUtils.getStringForName(objChild, "name", ""));
                    cat.setStatus(JsonUtils.getIntForName(objChild, "status", 1));
                    list.add(cat);
                }
            }

            setCategorias(list);

            this.userTotalPurchases = JsonUtils.getIntForName(instance, "userTotalPurchases", 0);
        }
    }

    /**
     * Joins street and number with a space and appends " - " plus the state only when the state is
     * non-empty; complement, neighbourhood and zip are left out. Example: street "Rua A", number
     * "10" and state "SP" give "Rua A 10 - SP".
     */
    public String getFormattedAddress() {
        String addr = addrStreet + " " + addrNumber;
        if (!addrState.isEmpty()) {
            addr += " - " + addrState;
        }
        return addr;
    }

    /**
     * Below 1000 it prints whole metres, and otherwise kilometres with one decimal, always with a
     * dot because of Locale.US. Example: 850.4 gives "850 m" and 1234 gives "1.2 km", while 999.6
     * prints as "1000 m" because it is still under the threshold.
     */
    public String getFormattedDistance() {
        if (distance < 1000) {
            return String.format(Locale.US, "%.0f m", distance);
        } else {
            return String.format(Locale.US, "%.1f km", distance / 1000d);
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAddrComplement() {
        return addrComplement;
    }

    public void setAddrComplement(String addrComplement) {
        this.addrComplement = addrComplement;
    }

    public String getAddrCountry() {
        return addrCountry;
    }

    public void setAddrCountry(String addrCountry) {
        this.addrCountry = addrCountry;
    }

    public String getAddrNeighborhood() {
        return addrNeighborhood;
    }

    public void setAddrNeighborhood(String addrNeighborhood) {
        this.addrNeighborhood = addrNeighborhood;
    }

    public String getAddrNumber() {
        return addrNumber;
    }

    public void setAddrNumber(String addrNumber) {
        this.addrNumber = addrNumber;
    }

    public String getAddrState() {
        return addrState;
    }

    public void setAddrState(String addrState) {
        this.addrState = addrState;
    }

    public String getAddrStreet() {
        return addrStreet;
    }

    public void setAddrStreet(String addrStreet) {
        this.addrStreet = addrStreet;
    }

    public String getAddrZip() {
        return addrZip;
    }

    public void setAddrZip(String addrZip) {
        this.addrZip = addrZip;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public StoreGroup getStoreGroup() {

        return storeGroup;
    }

    public void setStoreGroup(StoreGroup storeGroup) {
        this.storeGroup = storeGroup;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getLogoImageURL() {
        return logoImageURL;
    }

    public void setLogoImageURL(String logoImageURL) {
        this.logoImageURL = logoImageURL;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this store's categories.
     */
    public List<Categoria> getCategorias() {
        return categorias;
    }

    public void setCategorias(List<Categoria> categorias) {
        this.categorias = categorias;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
