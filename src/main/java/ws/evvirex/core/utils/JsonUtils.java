package ws.evvirex.core.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class JsonUtils.
 */
public class JsonUtils {

	/**
	 * Gets the string for name.
	 *
	 * @param obj the obj
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the string for name
	 */
	public static String getStringForName(JSONObject obj, String name,
			String defaultValue) {
		// A missing key gives defaultValue; a number or boolean comes back in its string form,
		// e.g. 5 as "5".
		try {
			return obj.getString(name);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	
	
	/**
	 * Gets the json object for name.
	 *
	 * @param obj the obj
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the json object for name
	 */
	public static JSONObject getJsonObjForName(JSONObject obj, String name,
			JSONObject defaultValue) {
		// Accepts either a string holding JSON text or a nested object; anything else, or a
		// missing key, gives defaultValue.
		try {
			String temp = obj.getString(name);
			return new JSONObject(temp);
		} catch (JSONException e) {
			try {
				return obj.getJSONObject(name);
			} catch (JSONException e1) {
			}
		}
		return defaultValue;
	}

	
	/**
	 * Gets the java object for name.
	 *
	 * @param obj the obj
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the java object for name
	 */
	public static Object getJavaObjectForName(JSONObject obj, String name,
			Object defaultValue) {
		try {
			return obj.get(name);
		} catch (JSONException e) {
		}
		return defaultValue;
	}

	
	
	/**
	 * Gets the int arr for name.
	 *
	 * @param obj the obj
	 * @param name the name
	 * @param defValue the def value
	 * @return the int arr for name
	 */
	public static ArrayList<Integer> getIntArrForName(JSONObject obj,
			String name, ArrayList<Integer> defValue) {
		// Items that are not ints are skipped, so [1,"x",3] yields [1,3]; a missing array gives
		// defValue, an empty one an empty list.
		ArrayList<Integer> ret = new ArrayList<Integer>();
		JSONArray arr = getJsonArrForName(obj, name, null);
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				try {
					ret.add(arr.getInt(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return ret;
		}
		return defValue;
	}
	
	

	/**
	 * Gets the json arr for name.
	 *
	 * @param obj the obj
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the json arr for name
	 */
	public static JSONArray getJsonArrForName(JSONObject obj, String name,
			JSONArray defaultValue) {
		// Same string-or-nested lookup as getJsonObjForName, for arrays.
		try {
			String temp = obj.getString(name);
			return new JSONArray(temp);
		} catch (JSONException e) {
			try {
				return obj.getJSONArray(name);
			} catch (JSONException e1) {

			}
		}
		return defaultValue;
	}

	
	
	
	/**
	 * Gets the int for name.
	 *
	 * @param obj the obj
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the int for name
	 */
	public static int getIntForName(JSONObject obj, String name, int defaultValue) {
		try {
			return obj.getInt(name);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	/**
	 * Gets the date for name.
	 *
	 * @param obj the obj
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the date for name
	 */
	@SuppressLint("SimpleDateFormat")
	public static Date getDateForName(JSONObject obj, String name,
			Date defaultValue) {
		try {
			String input = obj.getString(name);
			// The formatter reads the fields as UTC rather than device-local time.
			TimeZone utc = TimeZone.getTimeZone("UTC");
			SimpleDateFormat f;
			// Only the form yyyy-MM-ddTHH:mm:ssZ with a literal Z parses; fractional seconds or
			// offsets like +01:00 give defaultValue. A new formatter per call, as SimpleDateFormat
			// is not thread-safe.
			f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			f.setTimeZone(utc);
			GregorianCalendar cal = new GregorianCalendar(utc);
			cal.setTime(f.parse(input));
			return cal.getTime();
		} catch (JSONException e) {
			return defaultValue;
		} catch (ParseException e) {
			return defaultValue;
		}
	}

	/**
	 * Gets the date for name.
	 *
	 * @param input the input
	 * @param defaultValue the default value
	 * @return the date for name
	 */
	public static Date getDateForName(String input, Date defaultValue) {
		// Same UTC format rule as the JSON overload, applied to a raw string.
		try {
			TimeZone utc = TimeZone.getTimeZone("UTC");
			SimpleDateFormat f;
			f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			f.setTimeZone(utc);
			GregorianCalendar cal = new GregorianCalendar(utc);
			cal.setTime(f.parse(input));
			return cal.getTime();
		} catch (ParseException e) {
			return defaultValue;
		}
	}

	
	/**
	 * Gets the date epoch for name.
	 *
	 * @param obj the obj
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the date epoch for name
	 */
	public static Date getDateEpochForName(JSONObject obj, String name,
			Date defaultValue) {
		try {
			// The value is read as milliseconds since the epoch, e.g. 1000 is one second after it.
			return new Date(obj.getLong(name));
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	/**
	 * Gets the double for name.
	 *
	 * @param obj the obj
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the double for name
	 */
	public static double getDoubleForName(JSONObject obj, String name,
			double defaultValue) {
		try {
			return obj.getDouble(name);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	
	
	/**
	 * Gets the boolean for name.
	 *
	 * @param obj the obj
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the boolean for name
	 */
	public static boolean getBooleanForName(JSONObject obj, String name, boolean defaultValue) {
		try {
			// Accepts JSON booleans and the strings "true" or "false" in any case; other values
			// give defaultValue.
			return obj.getBoolean(name);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

}
