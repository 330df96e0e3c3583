/*
 * Lets the user compose a gift card picture and forwards it to the screen that sends the gift. A
 * horizontal strip offers bundled thumbnails plus camera and photo-library items. A thumbnail
 * shows its full-size image at once, while camera shots and library picks go through a square crop
 * before being shown. The advance button snapshots the card layout to a stored image and passes
 * its path, together with the gift parameters received in the intent, to BrandToUserEndActivity or
 * SocialGiftEndActivity depending on isBrandToUser. Those screens' "gift sent" result codes are
 * passed back to this screen's caller.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import ws.evvirex.core.model.Notification;
import ws.evvirex.core.model.Prize;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.model.Amigo;
import ws.evvirex.loyalty.model.Friend;
import ws.evvirex.loyalty.model.HListViewItem;
import ws.evvirex.loyalty.view.HorizontalListView;

public class GiftCardBuilderActivity extends Activity{


	/**
	 * These three request codes are distinct, and onActivityResult tells the picker, camera and
	 * crop results apart by them.
	 */
	private final int RESULT_CROP = 555;
	private final int PICKER_REQUEST = 554;
	private final int CAMERA_REQUEST = 553;
	private static final String IMAGE_DIRECTORY_NAME = "EvvirexCardCamera";

	private HListViewAdapter adapter = null;
	private HorizontalListView hListView = null;
	private ImageView imgViewSelectedCard = null;
	private ImageView btVoltarCardBuilder = null;
	private RelativeLayout relativeLayoutCardPicture = null;
	private ImageButton btAvancarCardBuilder = null;
	private ImageView imgViewCaixaTextView = null;

	private Uri pictureFromCameraTempUri = null;
	
	/**
	 * Static fields that are rebuilt on every onCreate. The strip adapter's getCount reads
	 * imageResIds, so it must be filled before the adapter is attached.
	 */
	public static int[] imageResIds;
	public static HashMap<Integer, Integer> hashMapBigImage;
	
	private String thisClientIdHex = null;
	private String[] prizes = null;
	private String[] qtd = null;
	private String graph_user_uid = null;
	private ArrayList<Prize> arrayPrizesSelected = null;
	private int giftId = -1;
	private Prize prizeToGive = null;
	Friend friend;
	private ArrayList<Amigo> listaAmigos = null;
	private Boolean isBrandToUser = false;
	private Notification callerNatification = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_builder);
		overridePendingTransition(R.anim.anim_activity_in_left, R.anim.anim_activity_exit_right);

		// get the view
		hListView = (HorizontalListView) findViewById(R.id.horizontalListView);
		imgViewSelectedCard = (ImageView) findViewById(R.id.imgViewSelectedCard);
		btVoltarCardBuilder = (ImageView) findViewById(R.id.btVoltarCardBuilder);
		relativeLayoutCardPicture = (RelativeLayout) findViewById(R.id.rlCardBuilder);
		btAvancarCardBuilder = (ImageButton) findViewById(R.id.btAvancarCardBuilder);
		imgViewCaixaTextView = (ImageView) findViewById(R.id.imgViewCaixaTextView);
		btVoltarCardBuilder = (ImageView) findViewById(R.id.btVoltarCardBuilder);
		
		
		// map each thumbnail resource to its full-size card image
		TypedArray keys = getResources().obtainTypedArray(R.array.imageResIds);
		// Parallel resource arrays: entry i of imageMaps is the full-size image for thumbnail i of
		// imageResIds. The loop length comes from the keys array.
		TypedArray values = getResources().obtainTypedArray(R.array.imageMaps);
		hashMapBigImage = new HashMap<Integer, Integer>();
		int total = keys.length();
		imageResIds = new int[total];
		for(int i = 0 ; i < total ; i++)
		{
			// getResourceId yields 0 when an entry is not a resource reference.
			int key = keys.getResourceId(i,0);
			imageResIds[i] = key;
			int value = values.getResourceId(i,0);
			hashMapBigImage.put(key, value);
		}
		
		//Recebendo os parametros da venda
		Intent i = getIntent();
		this.thisClientIdHex = i.getStringExtra("clientIdHex");
		this.qtd = i.getStringArrayExtra("quantity");
		this.prizes = i.getStringArrayExtra("prizeId");
		this.graph_user_uid = i.getStringExtra("graph_user_uid");
		this.arrayPrizesSelected = (ArrayList<Prize>) i.getSerializableExtra("array_prizes");
		this.callerNatification = (Notification) i.getSerializableExtra("callerNotification");
		this.friend = (Friend) i.getExtras().getSerializable("gift.friend");
		this.listaAmigos = (ArrayList<Amigo>) i.getSerializableExtra("users");
		this.isBrandToUser = i.getBooleanExtra("isBrandToUser", false);
		// Stays -1 when the caller passes no gift id.
		this.giftId = i.getIntExtra("giftId", -1);
		// Put back when the screen was recreated while the camera ran.
		if(savedInstanceState != null)
			pictureFromCameraTempUri = savedInstanceState.getParcelable("pictureFromCameraTempUri");
		
		// Resource 0 is never inflated, because getView is overridden.
		adapter = new HListViewAdapter(getApplicationContext(), 0);
		hListView.setAdapter(adapter);
		hListView.setOnItemClickListener(hListViewItemClickListener);
		btAvancarCardBuilder.setOnClickListener(btAvancarClickListener);
		btVoltarCardBuilder.setOnClickListener(btVoltarCardBuilderClickListener);
		evvirex = new EvvirexCommons(this.getApplicationContext());
	}
	
	@Override
	public void finish(){
		super.finish();
		// Runs after every finish, including those from result handling, so each exit plays the
		// same animation.
		overridePendingTransition(R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target URI so onActivityResult can still find the shot after the
		// activity is recreated.
		outState.putParcelable("pictureFromCameraTempUri", pictureFromCameraTempUri);
	}
	
	private View.OnClickListener btVoltarCardBuilderClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private AdapterView.OnItemClickListener hListViewItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Debug.logString("clicked item");
			// Reads the item that getView created and stored for this row.
			HListViewItem item = adapter.getItem(position);
			switch(item.getType())
			{
			case HListViewItem.ITEM_TYPE_BUNDLED_PICTURE:
			{
				Debug.logString("bundled picture " + item.getCurrentResId());
				
				// Maps the tapped thumbnail's resource id to its full-size image.
				int resIdBigPicture = hashMapBigImage.get(item.getCurrentResId());
				setBundledImage(resIdBigPicture);
				break;
			}
			case HListViewItem.ITEM_TYPE_OPEN_CAMERA:
				Debug.logString("Camera");
				cameraPicker();
				break;
			case HListViewItem.ITEM_TYPE_CAMERA_ROLL:
				Debug.logString("Camera roll");
				photoPicker();
				break;
			default:
				break;
			}
		}
	};
	
	private View.OnClickListener btAvancarClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
            // The text box is hidden and the background is made fully transparent only while the
            // snapshot is taken, then both are restored, so the screen looks unchanged. The bitmap
            // is copied from the drawing cache before the cache is turned off.
            imgViewCaixaTextView.setVisibility(View.GONE);
			// get a bitmap of this layout and pass it on
            relativeLayoutCardPicture.setBackgroundColor(Color.parseColor("#00000000"));
            relativeLayoutCardPicture.setDrawingCacheEnabled(true);
            relativeLayoutCardPicture.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            Bitmap bitmap = Bitmap.createBitmap(relativeLayoutCardPicture.getDrawingCache());
            relativeLayoutCardPicture.setDrawingCacheEnabled(false);
            relativeLayoutCardPicture.setBackgroundResource(R.drawable.box_img_presente);
            imgViewCaixaTextView.setVisibility(View.VISIBLE);
            String pathImage = evvirex.storeImageAndGetPath(bitmap, "card_temp.png");
            Debug.logString(pathImage);
            // Brand-to-user gifts forward the friend list, gift id and caller notification. Other
            // gifts forward the sale parameters and the selected prizes.
            if(isBrandToUser)
        	{
        		Intent i = new Intent(GiftCardBuilderActivity.this, BrandToUserEndActivity.class);
        		Bundle b = new Bundle();
        		b.putBoolean("isBrandToUser", true);
        		b.putSerializable("listaAmigos", listaAmigos);
        		b.putInt("giftId", giftId);
				b.putSerializable("callerNotification", callerNatification);
        		b.putString("path_card_bitmap",pathImage);
        		i.putExtras(b);
        		// Both branches use request code 234. onActivityResult reacts to their result
        		// codes, not to this request code.
        		startActivityForResult(i, 234);
        	}else
        	{
    			Intent i = new Intent(GiftCardBuilderActivity.this, SocialGiftEndActivity.class);
    			Bundle b = new Bundle();
    			b.putString("clientIdHex", thisClientIdHex);
    			b.putStringArray("prizeId", prizes);
    			b.putStringArray("quantity", qtd);
    			b.putString("graph_user_uid", graph_user_uid);
    			b.putSerializable("gift.friend",GiftCardBuilderActivity.this.friend);
    			b.putString("path_card_bitmap",pathImage);
    			b.putSerializable("prizesList", arrayPrizesSelected);
    			i.putExtras(b);
    			startActivityForResult(i, 234);
        	}
		}
	};

	private void setBundledImage(int resourceId) {
		imgViewSelectedCard.setImageResource(resourceId);
	}

	/**
	 * Decodes the cropped file into the preview. When the file is missing, the exception is
	 * swallowed and the current image stays.
	 */
	private void setImageFromCameraOrRoll(String imageName) {
		File file = null;
		file = new File(imageName);
		if(file != null)
		{
			FileInputStream fis;
			Bitmap bm;
			try {
				fis = new FileInputStream(file);
				bm = BitmapFactory.decodeStream(fis);
				imgViewSelectedCard.setImageBitmap(bm);
			} catch (FileNotFoundException e) {}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The chosen image's URI comes back in onActivityResult under PICKER_REQUEST and goes to crop.
	 */
	private void photoPicker() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, PICKER_REQUEST);
	}

	private void cameraPicker() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to this URI, and onActivityResult reads it back from the field rather
		// than from the returned intent. With no file to write to, the camera is not opened.
		pictureFromCameraTempUri = getOutputMediaFileUri();
		if(pictureFromCameraTempUri == null)
		{
			evvirex.showToast("Não foi possível salvar a foto.");
			return;
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureFromCameraTempUri);
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	/**
	 * For content URIs, returns the file path from the DATA column of the first row the resolver
	 * returns. Other schemes and empty results give "unknown".
	 */
	public static String getFileNameByUri(Context context, Uri uri)
	{
		String fileName="unknown";//default fileName
		Uri filePathUri = uri;
		if (uri.getScheme().toString().compareTo("content")==0)
		{      
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor.moveToFirst())
			{
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				filePathUri = Uri.parse(cursor.getString(column_index));
				fileName = filePathUri.toString();
			}
		}
		return fileName;
	}

	private void crop(Uri photoUri)
	{
		Intent intent = new Intent(GiftCardBuilderActivity.this, CropImage.class);
		String filePath;
		String uriString = photoUri.toString();
		if(uriString.contains("content"))
		{
			uriString = getFileNameByUri(getApplicationContext(), photoUri);
			filePath = uriString;
		}
		else
		{
			int indexOfFileSeparator = uriString.toString().indexOf("://");
			filePath = 
					uriString.substring(indexOfFileSeparator+3, uriString.length());
		}
		Debug.logString(filePath);
		intent.putExtra("image-path", filePath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		
		startActivityForResult(intent, RESULT_CROP);
	}
	
	/**
	 * Successful results go through a chain of steps: picker and camera results are sent to crop,
	 * and the crop result is shown. The camera branch uses the stored URI because the camera was
	 * given EXTRA_OUTPUT. When a crop result carries no intent, the resulting exception is caught
	 * and ignored. A "gift sent" code from either end screen is passed on and this screen closes.
	 * Any other code marks the result as cancelled but leaves the screen open.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) { 
			if (requestCode == PICKER_REQUEST) { 
				// Get the Image from data 
				Uri photoUri = intent.getData();
				if (photoUri != null) {
					crop(photoUri);
				}
			}
			else if (requestCode == CAMERA_REQUEST) {
				crop(pictureFromCameraTempUri);
			}
			else if (requestCode == RESULT_CROP) {
				String originalImagePath;
				try{
					originalImagePath = intent.getStringExtra("image-path");
					
					if(originalImagePath == null) return;
				}
				catch(Exception e)
				{
					return;
				}
				setImageFromCameraOrRoll(originalImagePath);
			}
		} 
		else if(resultCode == BrandToUserEndActivity.RESULT_DID_SEND_GIFT)
		{
			setResult(BrandToUserEndActivity.RESULT_DID_SEND_GIFT);
			finish();
		}
		else if(resultCode == SocialGiftEndActivity.RESULT_DID_SEND_GIFT)
		{
			setResult(SocialGiftEndActivity.RESULT_DID_SEND_GIFT);
			finish();
		}
		else
		{
			setResult(Activity.RESULT_CANCELED);
		}
	} 

	
	/**
	 * The count always equals the number of thumbnails. Items are created lazily: when itens has
	 * no entry at a position, get throws, and the catch builds an HListViewItem for that position
	 * and appends it.
	 */
	private class HListViewAdapter extends ArrayAdapter<HListViewItem>{

		private ArrayList<HListViewItem> itens = new ArrayList<HListViewItem>();
		private Context thisAppContext;

		public HListViewAdapter(Context context, int resource) {
			super(context, resource);
			this.thisAppContext = context;
		}

		@Override
		public int getCount() {
			return imageResIds.length;
		}

		@Override
		public HListViewItem getItem(int position) {
			return itens.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try{
				if(itens.get(position) != null) v = itens.get(position).getView(parent);
			}catch(Exception e) {
				HListViewItem item = new HListViewItem(position, this.thisAppContext);
				v = item.getView(parent);
				itens.add(item);
			}
			return v;
		}


	}

	/**
	 * Names the file IMG_ followed by a yyyyMMdd_HHmmss timestamp and .jpg under the public
	 * pictures folder. Two shots in the same second get the same name. It returns null only when
	 * the folder is missing and cannot be created.
	 */
	private static File getOutputMediaFile() {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				IMAGE_DIRECTORY_NAME);

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
						+ IMAGE_DIRECTORY_NAME + " directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		File mediaFile;
		mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_"+ timeStamp + ".jpg");
		return mediaFile;
	}


	/**
	 * Null when the pictures folder cannot be created.
	 */
	public Uri getOutputMediaFileUri(){
		File file = getOutputMediaFile();
		return file == null ? null : Uri.fromFile(file);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();	
	}

	/**
	 * Set at the end of onCreate and used to store the card snapshot and to show toasts.
	 */
	private EvvirexCommons evvirex;

}
