/*
 * Turns one purchase JSON object into amount, status, receipt, transaction fields and a list of
 * inner Package objects. The packages key is read as an array first, and as a single object if
 * that fails. Package text, expiration text and the package total all walk that same list in
 * order. equals and hashCode look only at amount and transactionDate. Each Package keeps a
 * reference to the Compras that built it and formats its expiry with the formatter they share.
 */
package ws.evvirex.loyalty.model;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

/**
 *	Classe que representa o objeto de compra
 */

public class Compras {
	private double amount;
	private int status;
	private boolean canBeCanceled;
	private List<Package> packages;
	private String customerReceipt;
	private Date transactionDate;
	private String transactionStatus;
	
	/**
	 * Not read from JSON, so it starts false and changes only through setSelected.
	 */
	private boolean isSelected;
	
	/**
	 * Static, so every Package of every purchase formats with this one instance, giving two-digit
	 * day, month and year.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy",Locale.US);
	
	
	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(amount);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime
				* result
				+ ((transactionDate == null) ? 0 : transactionDate.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Compras other = (Compras) obj;
		// Comparing bit patterns means NaN equals NaN while 0.0 and -0.0 differ. Two purchases
		// with the same amount and date are equal even if their packages or status differ.
		if (Double.doubleToLongBits(amount) != Double
				.doubleToLongBits(other.amount))
			return false;
		if (transactionDate == null) {
			if (other.transactionDate != null)
				return false;
		} else if (!transactionDate.equals(other.transactionDate))
			return false;
		return true;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	//{"amount": 0, "status": 0, "canBeCanceled": true, "customerReceipt":""
	//,"transactionDate": "", "transactionStatus": ""
	//, "packages": [{...},{...}] }
	public Compras(JSONObject obj){
		this.amount = JsonUtils.getDoubleForName(obj, "amount", 0);
		// The fallback given to JsonUtils here is -1, unlike the 0 used for amount.
		this.status = JsonUtils.getIntForName(obj, "status", -1);
		this.canBeCanceled = JsonUtils.getBooleanForName(obj, "canBeCanceled", false);
		this.customerReceipt = JsonUtils.getStringForName(obj, "customerReceipt", "");
		// May stay null, and equals and hashCode both allow for that.
		this.transactionDate = JsonUtils.getDateEpochForName(obj, "transactionDate", null);
		this.transactionStatus = JsonUtils.getStringForName(obj, "transactionStatus", "");
		
		// Created before any parsing, so the text and total methods can iterate even when packages
		// is absent or malformed.
		this.packages = new ArrayList<>();
		
		// If packages is not an array, this returns the null fallback and the single-object branch
		// below is tried.
		JSONArray arr = JsonUtils.getJsonArrForName(obj, "packages", null);
		if(arr != null){
			for (int i=0; i<arr.length(); i++){
				JSONObject e;
				try {
					// An element that cannot be read as an object is logged and skipped, and the
					// rest of the array is still parsed.
					e = arr.getJSONObject(i);
					Package pkg = new Package(e);
					if(pkg!=null){
						this.packages.add(pkg);
					}
				} catch (JSONException ex) {
					Log.e("Compras", "erro ao parsear package da compra");
				}
			}
		} else {
			JSONObject singlePackageJson = JsonUtils.getJsonObjForName(obj, "packages", null);
			if(singlePackageJson != null){
				Package pkg = new Package(singlePackageJson);
				if(pkg!=null){
					this.packages.add(pkg);
				}
			}
		}
		
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public boolean isCanBeCanceled() {
		return canBeCanceled;
	}
	public void setCanBeCanceled(boolean canBeCanceled) {
		this.canBeCanceled = canBeCanceled;
	}
	public List<Package> getPackages() {
		return packages;
	}
	public void setPackages(List<Package> packages) {
		this.packages = packages;
	}
	public String getCustomerReceipt() {
		return customerReceipt;
	}
	public void setCustomerReceipt(String customerReceipt) {
		this.customerReceipt = customerReceipt;
	}
	public Date getTransactionDate() {
		return transactionDate;
	}
	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}
	public String getTransactionStatus() {
		return transactionStatus;
	}
	public void setTransactionStatus(String transactionStatus) {
		this.transactionStatus = transactionStatus;
	}
	
	public String getPackagesText(){
		// Each package becomes one line ending in a newline. Two packages give "_2x A\n_1x B\n",
		// and an empty list gives "".
		String ret = "";
		for(Package c: this.packages){
			ret+= c.getPackageString() + "\n";
		}
		return ret;
	}
	
	/**
	 * Computed from the packages, not from the parsed amount field. Amounts 10.0×3 and 5.0×1 sum
	 * to 35.0, and a missing quantity of 0 adds nothing.
	 */
	public double getTotalAmount(){
		double soma = 0;
		for(Package c: this.packages){
			soma+= (c.getAmount() * c.getQuanitty());
		}
		return soma;
	}
	
	/**
	 * Walks the list in the same order as getPackagesText, so line n of each text refers to the
	 * same package. A package without a date still adds an empty line.
	 */
	public String getExpirationsText(){
		String ret = "";
		for(Package c: this.packages){
			ret+= c.getExpirationString() + "\n";
		}
		return ret;
	}
	
	//{ "packageId": 0, "name": "", "points": 0, "amount": 0, "quanitty": 0,
	//	  "expirationDate": "", "hasBeenUsed": false}
	public class Package{
		/**
		 * Captures the enclosing purchase at construction, so a Package can only be created
		 * through a Compras instance.
		 */
		private Compras parent = Compras.this;
		private int packageId;
		private String name;
		private double points;
		private double amount;
		private int quanitty;
		private Date expirationDate;
		private boolean hasBeenUsed;

		
		public String getPackageString(){
			// With quantity 2 and name Gift this gives "_2x Gift".
			return "_" + quanitty + "x " + name;
		}
		
		public String getExpirationString(){
			// Uses the shared static dd/MM/yy formatter. expirationDate is null when the JSON
			// lacked it, and then the line is empty.
			return expirationDate == null ? "" : sdf.format(expirationDate);
		}
		
		public double getAmount() {
			return amount;
		}
		
		public Compras getParent(){
			return parent;
		}
		
		public int getQuanitty(){
			return quanitty;
		}
		
		public Package(JSONObject obj){
			this.amount = JsonUtils.getDoubleForName(obj, "amount", 0);
			this.expirationDate = JsonUtils.getDateEpochForName(obj, "expirationDate", null);
			this.hasBeenUsed = JsonUtils.getBooleanForName(obj, "hasBeenUsed", false);
			this.name = JsonUtils.getStringForName(obj, "name", "");
			// Keeps at most the first 32 characters. Math.min keeps shorter names whole without an
			// index error.
			this.name = name.substring(0, Math.min(name.length(), 32));
			this.packageId = JsonUtils.getIntForName(obj, "packageId", 0);
			this.points = JsonUtils.getDoubleForName(obj, "points", 0);
			this.quanitty = JsonUtils.getIntForName(obj, "quanitty", 0);
		}

	}
	
	
}
