package ws.evvirex.core.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helpers shared by the screens: the user's properties (SharedPreferences "User", the file the
 * login and profile screens write), toasts, the progress dialog, fonts, images kept in the app's
 * files and the GCM registration id.
 */
public class EvvirexCommons {

	/** GCM sender id, set from R.string.googleId before registering. */
	public static String SENDER_ID;

	private static final String PREFS_NAME = "User";
	private static final String GCM_PREFS_NAME = "GCM";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROFILE_IMAGE_FILE = "profile_picture.png";
	private static final String BROADCAST_DID_MODIFY_IMAGE = "BROADCAST_DID_MODIFY_IMAGE";

	private static Typeface defaultFont;
	private static Typeface condensedFont;

	private final Context context;

	public EvvirexCommons(Context context) {
		this.context = context;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The stored value, or "" when the key is missing. */
	public String getProperty(String key) {
		return getPreferences().getString(key, "");
	}

	public String getProperty(String key, String defaultValue) {
		return getPreferences().getString(key, defaultValue);
	}

	public void setProperty(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public int getPropertyInt(String key, int defaultValue) {
		return getPreferences().getInt(key, defaultValue);
	}

	public void setPropertyInt(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public void removeProperty(String key) {
		getPreferences().edit().remove(key).commit();
	}

	public void clearProperties() {
		getPreferences().edit().clear().commit();
	}

	/** A user is logged in while a non-empty "token" is stored. No side effects. */
	public boolean checkLogged() {
		return !getProperty("token").isEmpty();
	}

	public boolean isLogged() {
		return checkLogged();
	}

	/** Shows the toast from the main thread, whatever thread calls it. */
	public void showToast(final String message) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			show.run();
		else
			new Handler(Looper.getMainLooper()).post(show);
	}

	/**
	 * The progress dialog, not shown yet. It needs an Activity context. Only kind 0 exists.
	 */
	public Dialog getDialog(int kind) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("Aguarde...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	public Dialog showDialog() {
		return showDialog(0);
	}

	/**
	 * Shows the progress dialog; with timeoutMillis > 0 it closes itself after that time.
	 */
	public Dialog showDialog(long timeoutMillis) {
		final Dialog dialog = getDialog(0);
		dialog.show();
		if (timeoutMillis > 0) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dialog.isShowing())
						dialog.dismiss();
				}
			}, timeoutMillis);
		}
		return dialog;
	}

	public void setDefaultFont(TextView... views) {
		if (defaultFont == null)
			defaultFont = Typeface.createFromAsset(context.getAssets(), "fonts/DINNextLTPro-Regular.otf");
		for (TextView view : views)
			view.setTypeface(defaultFont);
	}

	/** The regular font drawn bold: there is no bold font file. */
	public void setBoldFont(TextView... views) {
		setDefaultFont(views);
		for (TextView view : views)
			view.setTypeface(defaultFont, Typeface.BOLD);
	}

	public void setCondensedFont(TextView... views) {
		if (condensedFont == null)
			condensedFont = Typeface.createFromAsset(context.getAssets(), "fonts/DINNextLTPro-Condensed.otf");
		for (TextView view : views)
			view.setTypeface(condensedFont);
	}

	public void hideKeyboards(EditText... editTexts) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		for (EditText editText : editTexts)
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/** Enables the button at full opacity, or disables it at 30%. */
	public void setEnable(ImageButton button, boolean enable) {
		button.setEnabled(enable);
		float alpha = enable ? 1f : 0.3f;
		AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
		animation.setDuration(0);
		animation.setFillAfter(true);
		button.startAnimation(animation);
	}

	public int dipsToPixels(int dips) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dips * scale + 0.5f);
	}

	/** A circle cut from the middle of the bitmap, transparent outside; null for null. */
	public Bitmap getCircularBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	/** A blurred copy (two box-blur passes each way, which approach a gaussian blur). */
	public Bitmap fastblur(Bitmap sentBitmap, int radius) {
		if (sentBitmap == null || radius < 1)
			return sentBitmap;
		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 2; pass++) {
			boxBlur(pix, w, h, radius, true);
			boxBlur(pix, w, h, radius, false);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	private static void boxBlur(int[] pix, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int[] line = new int[len];
		int n = 2 * r + 1;
		for (int l = 0; l < lines; l++) {
			int first = horizontal ? l * w : l;
			for (int i = 0; i < len; i++)
				line[i] = pix[first + i * step];
			long[] sum = new long[4];
			for (int k = -r; k <= r; k++)
				add(sum, line[Math.max(0, Math.min(len - 1, k))], 1);
			for (int i = 0; i < len; i++) {
				pix[first + i * step] = (int) (sum[0] / n) << 24 | (int) (sum[1] / n) << 16
						| (int) (sum[2] / n) << 8 | (int) (sum[3] / n);
				add(sum, line[Math.max(0, i - r)], -1);
				add(sum, line[Math.min(len - 1, i + r + 1)], 1);
			}
		}
	}

	private static void add(long[] sum, int color, int sign) {
		sum[0] += sign * (color >>> 24);
		sum[1] += sign * ((color >> 16) & 0xFF);
		sum[2] += sign * ((color >> 8) & 0xFF);
		sum[3] += sign * (color & 0xFF);
	}

	/**
	 * Keeps the avatar in the app's files and tells the screens (BROADCAST_DID_MODIFY_IMAGE).
	 */
	public void setProfilePictureBitmap(Bitmap bitmap) {
		storeImageAndGetPath(bitmap, PROFILE_IMAGE_FILE);
		context.sendBroadcast(new Intent(BROADCAST_DID_MODIFY_IMAGE));
	}

	/** The stored avatar, or null. */
	public Bitmap getProfilePictureBitmap() {
		File file = new File(context.getFilesDir(), PROFILE_IMAGE_FILE);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public void deleteProfileImage() {
		if (new File(context.getFilesDir(), PROFILE_IMAGE_FILE).delete())
			context.sendBroadcast(new Intent(BROADCAST_DID_MODIFY_IMAGE));
	}

	/** Writes the bitmap as PNG under that name in the app's files; its path, or null on failure. */
	public String storeImageAndGetPath(Bitmap bitmap, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Debug.logException("storeImageAndGetPath", e);
			return null;
		}
	}

	/** Serialises the object to the app's private file of that name. */
	public void writeObjectToFile(Object object, String fileName) {
		try {
			ReadAndWriteObjectToFile.writeObjectToFile(new File(context.getFilesDir(), fileName), object);
		} catch (IOException e) {
			Debug.logException("writeObjectToFile", e);
		}
	}

	/** The object kept in the app's private file of that name, or null. */
	public Object readObjectFromFile(String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		return file.exists() ? ReadAndWriteObjectToFile.readObjectFromFile(file) : null;
	}

	/**
	 * Registers with GCM for SENDER_ID (blocking: call it off the main thread). On failure the
	 * stored id, or "".
	 */
	public String getGCMRegistrationId() {
		try {
			return GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
		} catch (Exception e) {
			Debug.logException("getGCMRegistrationId", e);
			return getRegistrationId(context);
		}
	}

	/** The stored GCM registration id, or "". */
	public String getRegistrationId(Context context) {
		return context.getSharedPreferences(GCM_PREFS_NAME, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	public void storeRegistrationId(Context context, String regId) {
		context.getSharedPreferences(GCM_PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId)
				.commit();
	}
}
