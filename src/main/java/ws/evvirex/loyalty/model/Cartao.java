/*
 * Describes a payment card: brand id, expiry month and year, a card suffix and a name field.
 * Equality and hashing use the authorizer id, month, year, name and number fields together. The
 * brand text and masked number are derived on each call. The display name is kept in shared
 * preferences keyed by the suffix, not in the object.
 */
package ws.evvirex.loyalty.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class Cartao implements Serializable {
	

	private static final long serialVersionUID = 1L;
	
	private int cardId;
	private String cardSuffix;
	private int bandeira;
	private String bandeiraTag;
	private int month;
	private String name;
	/**
	 * Uses the same five fields as equals, so equal cards hash alike. cardId, cardSuffix and the
	 * bandeira fields play no part.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + authorizerId;
		result = prime * result + month;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((number == null) ? 0 : number.hashCode());
		result = prime * result + year;
		return result;
	}
	private String number;
	private int year;
	private int authorizerId;
	public int getCardId() {
		return cardId;
	}
	public void setCardId(int cardId) {
		this.cardId = cardId;
	}
	public String getCardSuffix() {
		return cardSuffix;
	}
	public void setCardSuffix(String cardSuffix) {
		this.cardSuffix = cardSuffix;
	}
	/**
	 * Derived from authorizerId, not from the bandeiraTag field. Unknown ids give an empty string:
	 * 41 gives elo and 4 gives "".
	 */
	public String getBandeiraTag() {
		String returnString = "";
		switch (this.authorizerId) {
		case 1:
			returnString = "visa";
			break;
		case 2:
			returnString = "mastercard";
			break;
		case 3:
			returnString = "american express";
			break;
		case 5:
			returnString = "hipercard";
			break;
		case 6:
			returnString = "aura";
			break;
		case 33:
			returnString = "dinners";
			break;
		case 41:
			returnString = "elo";
			break;
		case 43:
			returnString = "jcb";
			break;
		case 44:
			returnString = "discover";
			break;
		default:
			break;
		}
		return returnString;
	}
	public void setBandeiraTag(String bandeiraTag) {
		this.bandeiraTag = bandeiraTag;
	}
	/**
	 * Returns authorizerId; the bandeira field that setBandeira writes is not read here.
	 */
	public int getBandeira() {
		return authorizerId;
	}
	public void setBandeira(int bandeira) {
		this.bandeira = bandeira;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Cartao other = (Cartao) obj;
		if (authorizerId != other.authorizerId)
			return false;
		if (month != other.month)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (number == null) {
			if (other.number != null)
				return false;
		} else if (!number.equals(other.number))
			return false;
		if (year != other.year)
			return false;
		return true;
	}
	public int getMonth() {
		return month;
	}
	public void setMonth(int month) {
		this.month = month;
	}
	public int getYear() {
		return year;
	}
	public void setYear(int year) {
		this.year = year;
	}
	public int getAuthorizerId() {
		return authorizerId;
	}
	public void setAuthorizerId(int authorizerId) {
		this.authorizerId = authorizerId;
	}
	/**
	 * Looked up under cardSuffix in the card_name preferences, defaulting to "". Cards with the
	 * same suffix share a name, and the name field is not consulted.
	 */
	public String getName(Context context) {
		
	    SharedPreferences userDetails = context.getSharedPreferences("card_name", Context.MODE_PRIVATE);
	    String card_name = userDetails.getString(this.cardSuffix, "");
	    
	    return card_name;
	}
	public void setName(String name, Context context) {
		
		 SharedPreferences userDetails = context.getSharedPreferences("card_name", Context.MODE_PRIVATE);
		 SharedPreferences.Editor edit = userDetails.edit();
		 edit.putString(this.cardSuffix, name);
		 // commit writes synchronously before returning.
		 edit.commit();
	}
	public String getNumber() {
		// Built from cardSuffix, not from the number field: suffix 1234 gives twelve asterisks
		// followed by 1234.
		return ("************" + this.cardSuffix);
	}
	public void setNumber(String number) {
		this.number = number;
	}

}
