package ws.evvirex.loyalty.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The receiver of a social gift: a Facebook friend (id = Graph user id) or a device contact,
 * whose uriImage is its photo URI. phones and emails are ArrayLists, as the end screen puts them
 * in a Bundle; either may be null.
 */
public class Friend implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private boolean facebook;
	private String uriImage;
	private ArrayList<String> phones;
	private ArrayList<String> emails;

	public Friend(String id, boolean facebook, String uriImage, ArrayList<String> phones, ArrayList<String> emails) {
		this.id = id;
		this.facebook = facebook;
		this.uriImage = uriImage;
		this.phones = phones;
		this.emails = emails;
	}

	public String getId() {
		return id;
	}

	public boolean getFacebook() {
		return facebook;
	}

	public String getUriImage() {
		return uriImage;
	}

	public List<String> getPhones() {
		return phones;
	}

	public List<String> getEmails() {
		return emails;
	}
}
