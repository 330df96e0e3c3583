/*
 * Lets the user take a profile picture from the gallery or the camera, crops it square, and
 * returns the cropped file path. Either choice leads to onActivityResult, which calls crop, and
 * crop starts CropImage. When the crop result arrives, the screen finishes with the path in
 * KEY_PROFILE_PICTURE_PATH_TO_SEND. The camera writes to a new file under the public Pictures
 * directory. That file's Uri is kept in a field and saved in the instance state, so the crop step
 * can find it after the camera returns. A non-OK result from any of the three steps ends the
 * screen with RESULT_CANCELED.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ws.evvirex.core.R;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;

public class ProfilePictureActivity extends Activity {

	/**
	 * Extra key on the result Intent; its value is the cropped image's path as a plain string.
	 */
	public static final String KEY_PROFILE_PICTURE_PATH_TO_SEND = "KEY_PROFILE_PICTURE_PATH_TO_SEND";

	private static final String IMAGE_DIRECTORY_NAME = "EvvirexCamera";

	private RelativeLayout btnEscolherGaleria;
	private RelativeLayout btnEscolherCamera;
	private RelativeLayout btnCancelarEscolha;

	EvvirexCommons evvirex;

	/**
	 * Set by cameraPicker and read when CAMERA_REQUEST returns. The camera result Intent is not
	 * used for this.
	 */
	private Uri pictureFromCameraTempUri;

	/**
	 * Each request code tells onActivityResult which of the three steps returned.
	 */
	private final int RESULT_CROP = 555;

	private final int CAMERA_REQUEST = 553;
	private final int PICKER_REQUEST = 554;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_picture_select);

		evvirex = new EvvirexCommons(this);
		// Restores the camera output Uri if the activity was recreated while the camera was open.
		if (savedInstanceState != null) {
			pictureFromCameraTempUri = savedInstanceState.getParcelable("pictureFromCameraTempUri");
		}

		btnEscolherGaleria = (RelativeLayout) findViewById(R.id.btnEscolherGaleria);
		btnEscolherCamera = (RelativeLayout) findViewById(R.id.btnEscolherCamera);
		btnCancelarEscolha = (RelativeLayout) findViewById(R.id.btnCancelarEscolha);

		btnEscolherGaleria.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoPicker();
			}
		});

		btnEscolherCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraPicker();
			}
		});

		btnCancelarEscolha.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera may outlive this screen: the Uri it writes to is needed again for the crop.
		outState.putParcelable("pictureFromCameraTempUri", pictureFromCameraTempUri);
	}

	private void photoPicker() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, PICKER_REQUEST);
	}

	private void cameraPicker() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		pictureFromCameraTempUri = getOutputMediaFileUri();
		// Null means the storage directory could not be created; the user gets a toast and the
		// camera is not started.
		if (pictureFromCameraTempUri == null) {
			evvirex.showToast("Não foi possível salvar a foto.");
			return;
		}
		// EXTRA_OUTPUT makes the camera write the full image to this file, so the result Intent is
		// not read on return.
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, pictureFromCameraTempUri);
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	@SuppressWarnings("deprecation")
	public static String getFileNameByUri(Context context, Uri uri) {
		String fileName = "unknown";
		String scheme = uri.getScheme().toString();

		if (scheme.compareTo("content") == 0) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// Parsing the path and calling toString returns the DATA value as a string.
				Uri filePathUri = Uri.parse(cursor.getString(column_index));
				fileName = filePathUri.toString();
			}
		}
		return fileName;
	}

	@SuppressWarnings("deprecation")
	private void crop(Uri photoUri) {
		Intent intent = new Intent(this, CropImage.class);

		String imagePath = photoUri.toString();
		if (imagePath.contains("content")) {
			imagePath = getFileNameByUri(getApplicationContext(), photoUri);
		} else {
			int index = imagePath.toString().indexOf("://");
			imagePath = imagePath.substring(index + 3, imagePath.length());
		}

		Debug.logString(imagePath);

		intent.putExtra(CropImage.IMAGE_PATH, imagePath);
		// SCALE plus a 1:1 aspect ratio asks CropImage for a square crop.
		intent.putExtra(CropImage.SCALE, true);

		intent.putExtra(CropImage.ASPECT_X, 1);
		intent.putExtra(CropImage.ASPECT_Y, 1);
		startActivityForResult(intent, RESULT_CROP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// A cancel from the picker, the camera or the crop closes this whole screen rather than
		// returning to the choice buttons.
		if (resultCode == RESULT_OK) {
			if (requestCode == PICKER_REQUEST) {
				Uri photoUri = imageReturnedIntent.getData();
				// A picker result with no data is ignored, and the screen stays open.
				if (photoUri != null) {
					crop(photoUri);
				}
			} else if (requestCode == CAMERA_REQUEST) {
				crop(pictureFromCameraTempUri);
			} else if (requestCode == RESULT_CROP) {
				String originalImagePath = null;

				try {
					// A null path returns without setting a result or finishing.
					originalImagePath = imageReturnedIntent.getStringExtra(CropImage.IMAGE_PATH);
					if (originalImagePath == null) {
						return;
					}
				} catch (Exception e) {
				}
				Intent returnButtonIntent = new Intent();
				returnButtonIntent.putExtra(KEY_PROFILE_PICTURE_PATH_TO_SEND, originalImagePath);
				setResult(RESULT_OK, returnButtonIntent);
				finish();
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Returning the Uri from file created, or null when there is no file
	 */
	public Uri getOutputMediaFileUri() {
		File file = getOutputMediaFile();
		return file == null ? null : Uri.fromFile(file);
	}

	/**
	 * Returning the File object for putting in EXTRA_OUTPUT for intent
	 * 
	 * @return File
	 */
	private static File getOutputMediaFile() {
		// in order to make this work on all devices, make sure the sentence below has the WRITE_EXTERNAL_STORAGE permission
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);

		// This location works best if you want the created images to be shared between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// If the directory cannot be created, the failure is logged with the directory name as
			// the tag and null is returned.
			if (!mediaStorageDir.mkdirs()) {
				Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create " + IMAGE_DIRECTORY_NAME + " directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		File mediaFile;
		// The name uses local time to the second, as IMG_ plus yyyyMMdd_HHmmss plus .jpg, so two
		// captures in the same second map to the same file.
		mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

		return mediaFile;
	}

}
