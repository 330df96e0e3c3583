package ws.evvirex.loyalty.model;

import java.io.Serializable;

import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

/**
 * A package sold by a Clube campaign; currencyValue is its price in R$. Each cart line is its
 * own clone, so equals stays the identity: lines of the same package are counted, not merged.
 */
public class Package implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private double currencyValue;

	public Package(JSONObject instance) {
		this.id = JsonUtils.getIntForName(instance, "id", 0);
		this.name = JsonUtils.getStringForName(instance, "name", "");
		this.currencyValue = JsonUtils.getDoubleForName(instance, "currencyValue", 0d);
	}

	@Override
	public Package clone() {
		try {
			return (Package) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getCurrencyValue() {
		return currencyValue;
	}
}
