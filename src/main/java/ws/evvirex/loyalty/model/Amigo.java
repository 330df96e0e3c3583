package ws.evvirex.loyalty.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A friend to give to: a Facebook friend (id = Graph user id, birthday as Facebook gives it) or a
 * device contact (id = e-mail).
 */
public class Amigo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String email;
	private String birthday;
	private boolean facebook;

	/**
	 * Parses "MM/dd/yyyy", or "MM/dd" when Facebook hides the year (the year is then 1970).
	 * Returns null without a birthday, so only friends with one may be listed by birthday.
	 */
	public Date getBirthdayDate() {
		if (birthday == null) {
			return null;
		}
		String pattern = birthday.length() > 5 ? "MM/dd/yyyy" : "MM/dd";
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(birthday);
		} catch (ParseException e) {
			return null;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public boolean isFacebook() {
		return facebook;
	}

	public void setFacebook(boolean facebook) {
		this.facebook = facebook;
	}
}
