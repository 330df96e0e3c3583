/*
 * Stand-in for simplecropimage's crop screen (eu.janmuller.android.simplecropimage.CropImage):
 * it shows no screen but crops at once the image file at the "image-path" extra to its largest
 * centred part of the asked aspect ("aspectX":"aspectY"; the whole image if none is asked), writes
 * the crop to a new file in the app's cache and returns RESULT_OK with that file's path in
 * "image-path". The crop keeps its size, so "scale" changes nothing. An image it cannot read or
 * write ends with RESULT_CANCELED.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	public static final String SCALE = "scale";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		String path = getIntent().getStringExtra(IMAGE_PATH);
		Bitmap image = path != null ? BitmapFactory.decodeFile(path) : null;
		if (image != null) {
			int aspectX = getIntent().getIntExtra(ASPECT_X, 0);
			int aspectY = getIntent().getIntExtra(ASPECT_Y, 0);
			int width = image.getWidth();
			int height = image.getHeight();
			if (aspectX > 0 && aspectY > 0) {
				if (width * aspectY > height * aspectX) width = height * aspectX / aspectY;
				else height = width * aspectY / aspectX;
			}
			Bitmap crop = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
			String name = new File(path).getName();
			File cropped = new File(getCacheDir(), "crop-" + name);
			try (FileOutputStream out = new FileOutputStream(cropped)) {
				crop.compress(name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
				setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, cropped.getPath()));
			} catch (IOException e) {
			}
		}
		finish();
	}
}
