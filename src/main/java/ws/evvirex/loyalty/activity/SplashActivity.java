/*
 * Runs the app's main screen. It copies service endpoints from string resources into static
 * service fields, hosts a purchase fragment and a points fragment in one container, and switches
 * between them with hide/show transactions. It also drives a side menu that opens by sliding and
 * shrinking the top layout. Screens launched from here report back through onActivityResult, which
 * mostly just sets flags such as shouldRefreshJunte or shouldHandleNotOnResume; onResumeFragments
 * runs after it, reads those flags and does the refresh or notification routing. Each
 * onResumeFragments also starts refreshFromServer, whose result updates the notification button
 * and unread counter.
 */
package ws.evvirex.loyalty.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.activity.CadastroDinamicoActivity;
import ws.evvirex.core.activity.DeslogarActivity;
import ws.evvirex.core.activity.LoginActivity;
import ws.evvirex.core.activity.NotificationsActivity;
import ws.evvirex.core.activity.PerfilDadosDinamicoActivity;
import ws.evvirex.core.activity.SurveyActivity;
import ws.evvirex.core.anim.Flip3dAnimation;
import ws.evvirex.core.model.Notification;
import ws.evvirex.core.service.GenericServices;
import ws.evvirex.core.service.ImageDownloader;
import ws.evvirex.core.service.LoginCadastroService;
import ws.evvirex.core.service.NotificationService;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.core.utils.NotificationManager;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.fragment.CampaignPointsFragment;
import ws.evvirex.loyalty.fragment.CampaignsFragmentJunte;
import ws.evvirex.loyalty.fragment.ComprarFragment;
import ws.evvirex.loyalty.fragment.PontuarFragment;
import ws.evvirex.loyalty.util.CarrinhoManager;
import ws.evvirex.loyalty.util.RequestCodeJunte;

public class SplashActivity extends FragmentActivity {
	
	private static final int NOTIF_CONSTANT_NO_FILTER = -555;
	/**
	 * Values of the action's "type" field in handleNotificationSelection: 1 routes to the points
	 * fragment and 2 to the purchase fragment; the -555 default is what getIntForName gives back
	 * when "type" is missing.
	 */
	private static final int NOTIF_TIPO_JUNTE = 1;
	private static final int NOTIF_TIPO_CLUBE = 2;
	
	private static ViewGroup.LayoutParams originalParams = null;
	
	/**
	 * Parsed from string resources in onCreate. onlyJunte is tested first, so if both are "true"
	 * the app starts in points mode and the mixed-mode selector listeners are never set.
	 */
	private boolean onlyJunte = false;
	private boolean onlyClube = false;
	/**
	 * True while the side menu is open. The selectors, notification and cart buttons act only when
	 * it is false, and the menu items (profile, statement, stores, logout, gift, delivery) act
	 * only when it is true, so one tap never does both.
	 */
	private boolean animouMenu = false;
	/**
	 * Becomes true only inside swapFragmentToJunteTroque, after junteFragment has been assigned,
	 * so code that checks this flag can call junteFragment without a null check.
	 */
	private boolean isShowingJunteTroqueFragment = false;
	/**
	 * Raised from outside through setShouldBackStack. The swap methods, onBackPressed and
	 * handleNotificationSelection each pop one back-stack entry when it is set and then clear it,
	 * so a pending entry is removed at most once.
	 */
	private boolean shouldPopBackStack = false;
	/**
	 * Paired with notificationToHandle: onActivityResult sets both when a notification is picked,
	 * and onResumeFragments routes it and clears both, because the routing swaps fragments and so
	 * waits until fragments have resumed.
	 */
	private boolean shouldHandleNotOnResume = false;
	/**
	 * While true, the back key refreshes the visible fragment instead of leaving the screen; that
	 * back press clears it.
	 */
	private boolean isShowingNotification = false;
	private boolean isShowingPacotes = false;
	/**
	 * Set from outside through setSingleStore. When true, results that change points pop the back
	 * stack before refreshing, and back from the points fragment finishes the activity.
	 */
	private boolean isSingleStore;
	
	/**
	 * Raised by results that can change the user's points (redeem, a dismissed prize screen, the
	 * encode screens, login before scoring) and lowered when that login is cancelled.
	 */
	private boolean shouldBroadcastToFragment = false;
	
	public boolean isSingleStore() {
		return isSingleStore;
	}

	public void setSingleStore(boolean isSingleStore) {
		this.isSingleStore = isSingleStore;
	}

	private ImageButton btCompartilhar;
	private ImageView btnMenuPrincipal, imgViewFotoUser, btnNotificacoesPrincipal, btnJunteTroqueSelector, btnClubeComprasSelector, btnResgateProdutos; 
	private TextView textViewHeaderClubeNumItensCarrinho, txtViewLoginbutton, txtViewPresentearButton, txtNotificationCounter;
	private RelativeLayout rLBot, relativeLayoutExtratoSelector, relativeLayoutPerfilSelector, relativeLayoutLojasSelector, relativeLayoutDeslogarSelector, relativeLayoutDeliverySelector, 
		relativeLayoutClubeCartBtn, relativeLayoutPresentearSelector, rLNotificacoesCounter;
	private LinearLayout rLTop, relativeLayoutAppSelector;
	private FrameLayout fragment_container;
	
	/**
	 * Notification picked in the notifications screen, held until onResumeFragments routes it.
	 */
	private Notification notificationToHandle;
	private RelativeLayout bt_carrinho;

	// CarrinhoManager e classe de JSON do carrinho de compras
	CarrinhoManager carrinhoManager;
	
	Dialog dialog;
	
	// Classes responsaveis por mostrarem os fragments
	private ComprarFragment clubeFragment;
	private PontuarFragment junteFragment;
	
	/**
	 * Commons helper rebuilt in every onCreate with this activity. It is used for the login check,
	 * for stored properties such as "token", for the profile picture and for toasts.
	 */
	private static EvvirexCommons evvirex;
	
	/**
	 * Recreated in onResume, and updated and saved to file after each server refresh and after
	 * logout.
	 */
	private NotificationManager notificationManager; 
	
	/**
	 * Starts true in onCreate, so the first resume with the points fragment visible refreshes its
	 * list. onActivityResult raises it again after results that change points.
	 */
	private boolean shouldRefreshJunte;
	
	/**
	 * Screen size in dp and the menu offset, all set in setupAnimations. sizeMenu is 70% of the
	 * width, so a screen 1080 pixels wide at density 3 gives width 360 and sizeMenu 252.
	 */
	private int sizeMenu;
	private int width;
	private int height;
	
	// Incializa a interacao das telas e seta os IDs da tela	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// Service endpoints and ids live in static fields, so they are set before any service
		// call, including the beacon request started below. onResume sets them again, except
		// CONTENTS_URL.
		GenericServices.API_URL = getString(R.string.service_url);
    	GenericServices.PUSH_URL = getString(R.string.push_url);
    	GenericServices.SURVEY_URL = getString(R.string.survey_url);
    	GenericServices.CONTENTS_URL = getString(R.string.contents_url);
    	GenericServices.APPLICATION_ID = getString(R.string.appId);
    	GenericServices.SERVICE_ID = getString(R.string.serviceId);
    	EvvirexCommons.SENDER_ID = getString(R.string.googleId);
    	
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other resource
		// text means false.
		onlyJunte = Boolean.parseBoolean(getString(R.string.onlyJunte));
		onlyClube = Boolean.parseBoolean(getString(R.string.onlyClube));
		// Created before refresHBeaconMessageIfNeeded, whose callback stores the message through
		// this helper.
		evvirex = new EvvirexCommons(this);
		notificationManager = new NotificationManager(this);
		
		refresHBeaconMessageIfNeeded();
		
		rLBot = (RelativeLayout) findViewById(R.id.relativeLayoutBottom);
		rLTop = (LinearLayout) findViewById(R.id.linearLayoutTop);
		btnMenuPrincipal = (ImageView) findViewById(R.id.btnMenuPrincipal);
		
		rootView = findViewById(R.id.rootView);
		
		imgViewFotoUser = (ImageView) findViewById(R.id.imgViewFotoUser);
		btnNotificacoesPrincipal = (ImageView) findViewById(R.id.btnNotificacoesPrincipal);
		btnClubeComprasSelector = (ImageView) findViewById(R.id.btnClubeComprasSelector);
		btnJunteTroqueSelector = (ImageView) findViewById(R.id.btnJunteTroqueSelector);
		
		btCompartilhar = (ImageButton) findViewById(R.id.btCompartilhar);
		btnResgateProdutos = (ImageView) findViewById(R.id.btnResgateProdutos);
		
		relativeLayoutExtratoSelector = (RelativeLayout) findViewById(R.id.relativeLayoutExtratoSelector);
		relativeLayoutPerfilSelector = (RelativeLayout) findViewById(R.id.relativeLayoutPerfilSelector);
		relativeLayoutLojasSelector = (RelativeLayout) findViewById(R.id.relativeLayoutLojasSelector);
		relativeLayoutDeslogarSelector = (RelativeLayout) findViewById(R.id.relativeLayoutDeslogarSelector);
		relativeLayoutPresentearSelector = (RelativeLayout) findViewById(R.id.relativeLayoutPresentearSelector);
		relativeLayoutDeliverySelector = (RelativeLayout) findViewById(R.id.relativeLayoutDeliverySelector);
		relativeLayoutAppSelector = (LinearLayout) findViewById(R.id.relativeLayoutAppSelector);
	
		bt_carrinho = (RelativeLayout) findViewById(R.id.bt_carrinho);
		textViewHeaderClubeNumItensCarrinho = (TextView) findViewById(R.id.textViewHeaderClubeNumItensCarrinho);
		
		relativeLayoutClubeCartBtn = (RelativeLayout) findViewById(R.id.relativeLayoutClubeCartBtn);
		
		txtViewLoginbutton = (TextView) findViewById(R.id.txtViewLoginbutton);
		txtViewPresentearButton = (TextView) findViewById(R.id.txtViewPresentearButton);
		
		//Contatdor de notificacoes nao lidas
		rLNotificacoesCounter = (RelativeLayout) findViewById(R.id.rLNotificacoesCounter);
		txtNotificationCounter = (TextView) findViewById(R.id.txtNotificationCounter);
		
		// Seta o listener do carrinho de compras
		bt_carrinho.setOnClickListener(btCarrinhoOnClickListener);
		btCompartilhar.setOnClickListener(btCompartilharOnClickListener);
		
		// Inicia o layout no Clube
		btnClubeComprasSelector.setSelected(true);
		btnJunteTroqueSelector.setSelected(false);
		
		// A partir daqui eh a logica dos menus laterais e do topo da tela.
		
		// Menu Principal
		
		// Quantidade de Notificacoes eh igual a zero. Esconde o botao de notificacoes.
		btnMenuPrincipal.setOnClickListener(btnMenuClickListener);
		// The button shows only when at least one notification is not deleted. The counter is
		// hidden when nothing is unread and is made visible again only by refreshFromServer's
		// onPostExecute.
		if (notificationManager.getNotificationsNotDeleted().size() > 0) {
			btnNotificacoesPrincipal.setVisibility(View.VISIBLE);
		} else {
			btnNotificacoesPrincipal.setVisibility(View.GONE);
		}
		int unread = notificationManager.getUnreadCount();
		if (unread > 0) {
			txtNotificationCounter.setText("" + unread);
		} else {
			rLNotificacoesCounter.setVisibility(View.GONE);
		}
		btnNotificacoesPrincipal.setOnClickListener(btNotificacoesOnClickListener);
		btnResgateProdutos.setOnClickListener(btnResgateProdutosClickListener);
		relativeLayoutExtratoSelector.setOnClickListener(relativeLayoutExtratoClickListener);
		relativeLayoutPerfilSelector.setOnClickListener(relativeLayoutPerfilClickListener);
		relativeLayoutLojasSelector.setOnClickListener(relativeLayoutLojasClickListener);

		// Boolean.valueOf(String) follows the same rule as parseBoolean; each of these flags hides
		// its menu entry or button unless the resource is "true".
		if(Boolean.valueOf(getString(R.string.showStoresMenu))){
			relativeLayoutLojasSelector.setVisibility(View.VISIBLE);
			relativeLayoutLojasSelector.setOnClickListener(relativeLayoutLojasClickListener);
		}else{
			relativeLayoutLojasSelector.setVisibility(View.GONE);
		}
		
		if(Boolean.valueOf(getString(R.string.showDeliveryButton))){
			relativeLayoutDeliverySelector.setVisibility(View.VISIBLE);
			relativeLayoutDeliverySelector.setOnClickListener(relativeLayoutDeliveryClickListener);
		}else{
			relativeLayoutDeliverySelector.setVisibility(View.GONE);
		}
		
		if(Boolean.valueOf(getString(R.string.showRedeemButton))){
			findViewById(R.id.btnResgateProdutosLayout).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.btnResgateProdutosLayout).setVisibility(View.GONE);
		}
		
		relativeLayoutDeslogarSelector.setOnClickListener(relativeLayoutDeslogarClickListener);
		relativeLayoutPresentearSelector.setOnClickListener(relativeLayoutPresentearClickListener);
		
		boolean showSocialGift = Boolean.parseBoolean(getResources().getString(R.string.showSocialGift));
		if(!showSocialGift){
			relativeLayoutPresentearSelector.setVisibility(View.GONE);
		}

		// Carrega animações que vão ser necessárias
		setupAnimations();

		shouldRefreshJunte = true;
		
		// Se o app eh somente Junte&Troque ja comeca em Junte
		if (onlyJunte) {
			
			// In the two single-mode branches the app selector is hidden and no selector click
			// listeners are set, so the user cannot switch fragments; only the mixed-mode branch
			// wires them.
			relativeLayoutAppSelector.setVisibility(View.GONE);
			btnClubeComprasSelector.setVisibility(View.GONE);
			btnJunteTroqueSelector.setSelected(true);
			
			swapFragmentToJunteTroque(null, null);
			
		} else if (onlyClube) {
			relativeLayoutAppSelector.setVisibility(View.GONE);
			
			swapFragmentToClubeCompras(true, null, null);

		} else {
		
			btnClubeComprasSelector.setOnClickListener(btnClubeComprasClickListener);
			btnJunteTroqueSelector.setOnClickListener(btnJunteTroqueClickListener);
			
			swapFragmentToClubeCompras(true, null, null);
		}
		
		// Fetched after the first fragment swap but before onResume, which reloads the cart from
		// file through it.
		carrinhoManager = CarrinhoManager.getSharedInstance(this);
		
		// Broadcast de troca de foto de perfil
		getApplicationContext().registerReceiver(pictureChangeReceiver, new IntentFilter("BROADCAST_DID_MODIFY_IMAGE"));
		// Both receivers are registered on the application context, so onDestroy unregisters them
		// from that same context. The action strings must match what the senders broadcast.
		getApplicationContext().registerReceiver(premioInstantaneoReceiver, new IntentFilter("BROADCAST_SHOW_PREMIO_INSTANTANEO"));
	}
	
	public boolean isShouldRefreshJunte() {
		return shouldRefreshJunte;
	}

	public void setShouldRefreshJunte(boolean shouldRefreshJunte) {
		this.shouldRefreshJunte = shouldRefreshJunte;
	}

	// Define o layout quando o app volta para o OnFocus.
	@Override
	protected void onResume() {
		super.onResume();

		// Set again on every resume, with the same values as in onCreate.
		GenericServices.API_URL = getString(R.string.service_url);
    	GenericServices.PUSH_URL = getString(R.string.push_url);
    	GenericServices.SURVEY_URL = getString(R.string.survey_url);
    	GenericServices.APPLICATION_ID = getString(R.string.appId);
    	GenericServices.SERVICE_ID = getString(R.string.serviceId);
    	EvvirexCommons.SENDER_ID = getString(R.string.googleId);
		
		// Recebe os produtos do carrinho do arquivo e atualiza a quantidade de itens no carrinho
		carrinhoManager.loadCarrinhoFromFile();
		// Cart badge text: an empty cart hides the button, one item gives "1 item" and three give
		// "3 itens". setTxtCartString also forces the button visible.
		int size = carrinhoManager.getCartList().size();
		if (size == 0){
			bt_carrinho.setVisibility(View.GONE);
		}else if (size == 1){
			bt_carrinho.setVisibility(View.VISIBLE);
			setTxtCartString(size + " item");
		}else{
			bt_carrinho.setVisibility(View.VISIBLE);
			setTxtCartString(size + " itens");
		}
		
		// The menu label reads "LOGIN" when logged out and "DESLOGAR" when logged in; the login
		// results and actionDeslogar set it the same way.
		if(!evvirex.checkLogged()){
			txtViewLoginbutton.setText("LOGIN");
		}else{
			txtViewLoginbutton.setText("DESLOGAR");
		}
		
		Bitmap profilePic = evvirex.getProfilePictureBitmap();

		if (profilePic != null) {
			imgViewFotoUser.setImageBitmap(profilePic);
		} else {
			imgViewFotoUser.setImageResource(R.drawable.avatar_placeholder);
		}

		// Quantidade de Notificacoes eh igual a zero. Esconde o botao de notificacoes.
		notificationManager = new NotificationManager(this);
		// Same visibility rules as in onCreate, applied to the manager just recreated.
		if (notificationManager.getNotificationsNotDeleted().size() > 0) {
			btnNotificacoesPrincipal.setVisibility(View.VISIBLE);
		} else {
			btnNotificacoesPrincipal.setVisibility(View.GONE);
		}
		int unread = notificationManager.getUnreadCount();
		if (unread > 0) {
			txtNotificationCounter.setText("" + unread);
		} else {
			rLNotificacoesCounter.setVisibility(View.GONE);
		}

		ImageDownloader.getSharedInstance(getApplicationContext()).getValidImageWithUrl("");
	}
	
	/**
	 * Opens InstantGifActivity for result with the broadcast's title, image URL and action id (0
	 * when absent). With a non-empty URL the image is first requested through ImageLoader, and the
	 * screen opens on completion or failure alike; a cancelled load opens nothing. Without a URL
	 * the screen opens at once.
	 */
	private final BroadcastReceiver premioInstantaneoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String title = intent.getStringExtra("STRING_INSTANT_GIFT");
			
			final String imgUrl = intent.getStringExtra("IMAGE_INSTANT_GIFT");
			final int actionId = intent.getIntExtra("ACTIONID_INSTANT_GIFT",0);
			
			if (imgUrl != null && !imgUrl.isEmpty()){
			
				// Make sure you use same ImageLoader instance to avoid repeating initialization in ImageLoader.init(...)
				final ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.loadImage(imgUrl, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

						Intent i = new Intent(SplashActivity.this, InstantGifActivity.class);
						i.putExtra("STRING_INSTANT_GIFT", title);
						i.putExtra("IMAGE_INSTANT_GIFT", imgUrl);
						i.putExtra("ACTIONID_INSTANT_GIFT", actionId);
						startActivityForResult(i, InstantGifActivity.INSTANT_GIFT_RESULT);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						
						Intent i = new Intent(SplashActivity.this, InstantGifActivity.class);
						i.putExtra("STRING_INSTANT_GIFT", title);
						i.putExtra("IMAGE_INSTANT_GIFT", imgUrl);
						i.putExtra("ACTIONID_INSTANT_GIFT", actionId);
						startActivityForResult(i, InstantGifActivity.INSTANT_GIFT_RESULT);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
				
			
			} else {
				
				Intent i = new Intent(SplashActivity.this, InstantGifActivity.class);
				i.putExtra("STRING_INSTANT_GIFT", title);
				i.putExtra("IMAGE_INSTANT_GIFT", imgUrl);
				i.putExtra("ACTIONID_INSTANT_GIFT", actionId);
				startActivityForResult(i, InstantGifActivity.INSTANT_GIFT_RESULT);
			}
	
		}
	};
	
	// Define o layout quando o app pausa/voltar um pedido de login com ou sem sucesso
	@Override
	protected void onResumeFragments() {
		// Runs after onActivityResult and after the fragments resume, so flags set by a result are
		// acted on here. The first three branches exclude each other: a pending notification comes
		// first, then a pending points refresh when that fragment is visible; otherwise the
		// purchase fragment is refreshed, which also happens when the points fragment is visible
		// but no refresh is pending.
		super.onResumeFragments();
		
		if (shouldHandleNotOnResume) {
			if (notificationToHandle != null) {
				handleNotificationSelection(notificationToHandle);
				shouldHandleNotOnResume = false;
				notificationToHandle = null;
			}
		} else if (isShowingJunteTroqueFragment && shouldRefreshJunte) {
					
			// Cleared before the refresh so a later resume does not refresh again unless some
			// result raises it.
			shouldRefreshJunte = false;
			
			if (junteFragment != null) {
				// In single-store mode the top back-stack entry is popped before the list is
				// refreshed.
				if (isSingleStore) {
					getSupportFragmentManager().popBackStack();
				}
				junteFragment.refreshList();
			}
			
		} else if (clubeFragment != null){
			clubeFragment.actionRefresh();
		}
		
		// The launch extras are read once and the intent is replaced with an empty one, so a later
		// resume does not reopen the notifications or beacon screens.
		Intent i = getIntent();
		boolean fromNotification = false;
		boolean fromBeacon = false;
		if (i != null) {
			Bundle b = i.getExtras();
			if (b != null) {
				fromNotification = b.getBoolean("fromNotification");
				fromBeacon = b.getBoolean("fromBeacon");
				
				Intent newIntent = new Intent();
				setIntent(newIntent);
			}
		}
		
		// A fresh task is built and run on every resume; when fromNotification is true its
		// onPostExecute opens the notifications screen.
		refreshFromServer(fromNotification).execute();
		
		if(fromBeacon){
			Intent intentBeacon = new Intent(SplashActivity.this, BeaconActivity.class);
			startActivity(intentBeacon);
		}
	}
	
	
	/**
	 * Acts only when the useBeacons resource is "true": it requests the beacon message and stores
	 * a non-empty one under "beacon_body_message". Errors and empty messages leave the stored
	 * value as it was. actionDeslogar calls it again right after clearProperties.
	 */
	private void refresHBeaconMessageIfNeeded(){
		
		boolean useBeacon = Boolean.parseBoolean(getResources().getString(R.string.useBeacons));
		
		if(useBeacon){
			LoginCadastroService.getBeaconMessage(new LoginCadastroService.BeaconServiceCallback() {
				
				@Override
				public void onSucess(String message) {
					if(message != null && !message.isEmpty()){
						evvirex.setProperty("beacon_body_message", message);
					}
				}
				
				@Override
				public void onError(String message) {
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().unregisterReceiver(pictureChangeReceiver);
		getApplicationContext().unregisterReceiver(premioInstantaneoReceiver);
	}
	
	/**
	 * Trata o retorno das activities abertas a partir desta tela.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		// The checks below are separate ifs, not an else chain, so one result can hit several. The
		// notifications request code reaches the first block with RESULT_OK and the later block
		// otherwise, and the ACTIVITY_RESULT_COMPRAR_MAIS check tests only the result code,
		// whatever screen returned it.
		Debug.logString("requestCode: " + requestCode + " resultCode: " + resultCode);
		super.onActivityResult(requestCode, resultCode, returnIntent);
		
		// A picked notification is only stored here; onResumeFragments routes it. The points
		// fragment gets setShouldUpdate(false), as the blocks below do for other returning
		// screens.
		if ((requestCode == NotificationsActivity.NOTIFICATION_ACTIVITY_REQUEST_CODE) && (resultCode == RESULT_OK)) {
			Notification n = (Notification) returnIntent.getSerializableExtra("notification");
			notificationToHandle = n;
			if (junteFragment != null) {
				junteFragment.setShouldUpdate(false);
			}
			shouldHandleNotOnResume = true;
			isShowingNotification = true;
		}
		
		// Retorno da activity de premio instantaneo
		if (requestCode == InstantGifActivity.INSTANT_GIFT_RESULT && resultCode != RESULT_OK){
			
			 // A non-OK return from the prize screen closes the menu if it is open and flags a
			 // points refresh. In single-store mode with points visible, the top back-stack entry
			 // is popped.
			 if(animouMenu){
			    hideMenu();
			    
			 }
			 
			 shouldBroadcastToFragment = true;
			 shouldRefreshJunte = true;
			 
			 if (isSingleStore){
				if (isShowingJunteTroqueFragment){
					getSupportFragmentManager().popBackStack();
				}
			 }
		}
		
		if (requestCode == NotificationsActivity.NOTIFICATION_ACTIVITY_REQUEST_CODE && resultCode != RESULT_OK){

			 // Closing notifications without a pick cancels any pending points refresh.
			 shouldRefreshJunte = false;
			 if (junteFragment != null) {
					junteFragment.setShouldUpdate(false);
			 }

		}
		
		// Returns from the prize info, statement, profile, dynamic profile and stores screens all
		// pass false to setShouldUpdate; the prize info return also cancels a pending refresh.
		if (requestCode == CampaignPointsFragment.REQUEST_PREMIO_INFO) {
			
			shouldRefreshJunte = false;
			if (junteFragment != null) {
				junteFragment.setShouldUpdate(false);
			}

		}
		
		if (requestCode == ExtratoActivity.REQUEST_EXTRATO) {
			
			if (junteFragment != null) {
				junteFragment.setShouldUpdate(false);
			}

		}

		if (requestCode == PerfilActivity.REQUEST_PERFIL) {
			
			if (junteFragment != null) {
				junteFragment.setShouldUpdate(false);
			}
		}

		if (requestCode == PerfilDadosDinamicoActivity.REQUEST_PERFIL_DADOS) {
			if (junteFragment != null) {
				junteFragment.setShouldUpdate(false);
			}
		}
		
		// Retorno do resgate
		if (requestCode == ResgateActivity.REQUEST_RESGATE) {
			// A return from redeem flags a refresh whatever its result code.
			shouldBroadcastToFragment = true;
			shouldRefreshJunte = true;
			
			 if (isSingleStore){
				if (isShowingJunteTroqueFragment){
					getSupportFragmentManager().popBackStack();
				}
			 }	
		}
		
		if (requestCode == LojasActivity.REQUEST_LOJAS) {
			
			if (junteFragment != null) {
				junteFragment.setShouldUpdate(false);
			}	
		}
		
		if (requestCode == 432) {
			
			if (resultCode == RESULT_OK){
				shouldBroadcastToFragment = true;
			}
		}
		
		// Both encode request codes from RequestCodeJunte share this path. In single-store mode
		// the back stack is popped; otherwise the result goes to every attached
		// CampaignsFragmentJunte. The support library's getFragments list can hold null slots,
		// which the instanceof test rejects.
		if (requestCode == RequestCodeJunte.POINTS_BT_PONTUAR_TO_ENCODE.getCode() || requestCode == RequestCodeJunte.VALUE_PT_PONTUAR_TO_ENCODE.getCode()){
			shouldBroadcastToFragment = true;
			shouldRefreshJunte = true;
			
			if (isSingleStore){
				getSupportFragmentManager().popBackStack();
			} else {
				// the store's campaigns started the encode screen through this activity
				for (Fragment f : getSupportFragmentManager().getFragments())
					if (f instanceof CampaignsFragmentJunte) f.onActivityResult(requestCode, resultCode, returnIntent);
			}
			
		}
		
		if ((resultCode == EscolherPresenteActivity.ACTIVITY_RESULT_COMPRAR_MAIS) && (animouMenu)) {
			// Matches on the result code alone, and closes the menu directly rather than through
			// hideMenu.
			rLBot.setOnClickListener(null);
			rLTop.startAnimation(hideAnimSet);
			animouMenu = false;
		}
		
		// Codigo de resposta do DeslogarActivity sem confirmacao
		if (requestCode == DeslogarActivity.REQUEST_CODE_DESLOGAR && resultCode != RESULT_OK && junteFragment != null){
			junteFragment.setShouldUpdate(false);
		}
		
		// Se o usuario confirmou o logout
		if ((requestCode == DeslogarActivity.REQUEST_CODE_DESLOGAR) && (resultCode == RESULT_OK)) {
			
			// On a confirmed logout in the single-store points view, the back stack is popped and
			// the list refreshed before actionDeslogar clears local data. junteFragment is
			// non-null here because the visible flag is set only after it is created.
			if(isSingleStore){
				if(isShowingJunteTroqueFragment){
					getSupportFragmentManager().popBackStack();
					junteFragment.refreshListFromMenu();
				}
			}
			actionDeslogar();
			
		}
		
		// Se o usuario clicou Login ou Cadastrar
		if ((requestCode == 455) && ((resultCode == CadastroDinamicoActivity.RESULT_CODE_CADASTRADO_SUCESSO) || (resultCode == RESULT_OK))) {
			
			// Every login launch in this class uses request code 455, so this block runs after a
			// login from any entry point; both RESULT_OK and the registration-success code count.
			shouldRefreshJunte = true;
			
			if(!evvirex.checkLogged()){
				txtViewLoginbutton.setText("LOGIN");
			}else{
				txtViewLoginbutton.setText("DESLOGAR");
			}
			
			if (isSingleStore){
				if (isShowingJunteTroqueFragment){
					getSupportFragmentManager().popBackStack();
					junteFragment.refreshListFromMenu();
				}
			}
			
			Bitmap profilePic = evvirex.getProfilePictureBitmap();

			if (profilePic != null) {
				imgViewFotoUser.setImageBitmap(profilePic);
			} else {
				imgViewFotoUser.setImageResource(R.drawable.avatar_placeholder);
			}
		}
		
		// Se o usuario estava na loja e clicou Login ou Cadastrar para entrar no apontar
		if (requestCode == RequestCodeJunte.POINTS_BT_PONTUAR_TO_LOGIN.getCode()) {
			// A cancelled login lowers both flags, so no refresh follows.
			if (resultCode == RESULT_OK){
			
				shouldBroadcastToFragment = true;
				shouldRefreshJunte = true;
				
				if (isSingleStore){
					getSupportFragmentManager().popBackStack();
				}
				
				if(!evvirex.checkLogged()){
					txtViewLoginbutton.setText("LOGIN");
				}else{
					txtViewLoginbutton.setText("DESLOGAR");
				}
				
				Bitmap profilePic = evvirex.getProfilePictureBitmap();
	
				if (profilePic != null) {
					imgViewFotoUser.setImageBitmap(profilePic);
				} else {
					imgViewFotoUser.setImageResource(R.drawable.avatar_placeholder);
				}
			
			} else {
				shouldBroadcastToFragment = false;
				shouldRefreshJunte = false;
			}
			
		}
	}

	/**
	 * Chama a função que deleta o usuário, tanto local como o da sessão do Facebook
	 * e modifica o nome do botão do menu lateral.
	 */
	private void actionDeslogar() {
		
		// Clear Properties
		evvirex.clearProperties();
		// Requested again right after clearProperties, so a beacon message is stored anew.
		refresHBeaconMessageIfNeeded();
		// Closing the Facebook session is wrapped so that any exception is only logged, and logout
		// still goes on to clear the cart and notifications.
		try {
			Session s = Session.getActiveSession();
			if (s != null){
				s.closeAndClearTokenInformation();
			}
		} catch (Exception e) {
			Log.e("facebook", e.getLocalizedMessage());
		}

		// Remove Items Carrinho
		carrinhoManager.removeAllFromCart();
		// Saved right after emptying, so the next onResume, which loads the cart from file, finds
		// it empty and hides the cart button.
		carrinhoManager.saveCarrinhoToFile();

		// Alterar informações do botão deslogar
		txtViewLoginbutton.setText("LOGIN");	
		evvirex.deleteProfileImage();
		// Notifications are removed and saved and the counter is hidden; the notification button
		// keeps its visibility until the next resume or server refresh.
		notificationManager.removeAll();
		notificationManager.saveToFile();
		rLNotificacoesCounter.setVisibility(View.GONE);
	}
	
	/**
	 * Reverses btnMenuClickListener: it drops the tap-to-close listener, re-enables the top
	 * layout's controls, plays the hide animation and clears the menu flag. rlBotOnClickListener
	 * runs the same steps.
	 */
	private void hideMenu(){
		rLBot.setOnClickListener(null);

		// Traz os botoes interativos de volta.
		disableEnableControls(true, rLTop);

		rLTop.startAnimation(hideAnimSet);
		animouMenu = false;
	}
	
	// Desabilita todos os botoes interativos da tela.
	private void disableEnableControls(boolean enable, ViewGroup vg){
	    // Recursive depth-first walk: every descendant of vg is enabled or disabled, while vg
	    // itself is left as it is.
	    for (int i = 0; i < vg.getChildCount(); i++){
	        View child = vg.getChildAt(i);
	        child.setEnabled(enable);
	        if (child instanceof ViewGroup){
	            disableEnableControls(enable, (ViewGroup)child);
	        }
	    }
	}
	
	public void setTxtCartString(String cartString) {
		// Forces the cart button visible whatever the text; onResume keeps it hidden for an empty
		// cart by not calling this.
		if (bt_carrinho.getVisibility() == View.GONE){
			bt_carrinho.setVisibility(View.VISIBLE);
		}
		textViewHeaderClubeNumItensCarrinho.setText(cartString);
	}
	
	/**
	 * Shows the points fragment, creating and adding it on first use, after popping any pending
	 * back-stack entry. A campaign filter takes precedence over a store filter. On first use the
	 * filter is handed over through the setFirstTimeFilter setters; on later calls filterList is
	 * applied, or refreshList when no filter is given.
	 */
	private void swapFragmentToJunteTroque(JSONArray campaignsFilter, ArrayList<Integer> storesFilter){
		
		if (shouldPopBackStack){
			setShouldBackStack(false);
			getSupportFragmentManager().popBackStack();
		}
		
		// Verificar se o fragment realmente nao foi criado
		if(junteFragment == null){
			
			// Cria uma instancia do PontuarFragment e Troque
			junteFragment = new PontuarFragment();

			
			// The cart button is hidden in points mode and shown again by
			// swapFragmentToClubeCompras.
			relativeLayoutClubeCartBtn.setVisibility(View.GONE);
					
			// Coloca para mostrar o fragment e o esconde o outro
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragment_container, junteFragment);
			transaction.setCustomAnimations(R.anim.anim_fragment_enter_down, R.anim.anim_fragment_stay, R.anim.anim_fragment_stay, R.anim.anim_fragment_exit_down);
			if(clubeFragment != null){
				transaction.hide(clubeFragment);
			}
			// commit runs asynchronously, so the fragment may not be attached yet when the filter
			// setters below run.
			transaction.commit();

			if(campaignsFilter != null){
				
				junteFragment.setFirstTimeFilterCampaign(true);
				junteFragment.setFirstTimeFilterCampaign(campaignsFilter);
				
			} else if (storesFilter != null) {
				junteFragment.setFirstTimeFilterStore(true);
				junteFragment.setFirstTimeFilterStores(storesFilter);
			}
			
			isShowingJunteTroqueFragment = true;
			
			// Fragment ja existe
		} else {
			
			relativeLayoutClubeCartBtn.setVisibility(View.GONE);
			
			
			// Mostra o Junte&Troque e esconde o Clube de Compras
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if(clubeFragment != null){
				transaction.hide(clubeFragment);
			}
			transaction.show(junteFragment);
			transaction.commit();

			
			if(campaignsFilter != null){
				
				junteFragment.filterList(campaignsFilter);
				
			} else if (storesFilter != null) {
				
				junteFragment.filterList(storesFilter);
				
			} else {
				junteFragment.refreshList();
			}
			
			isShowingJunteTroqueFragment = true;
		}
	}

	/**
	 * Shows the purchase fragment, creating it on first use, after queueing up to three back-stack
	 * pops: a pending one, one for single-store mode, and one when the points fragment shows map
	 * detail. For example, single-store mode with map detail open queues two pops. A campaign
	 * filter wins over a package filter.
	 */
	private void swapFragmentToClubeCompras(boolean isFirstTime, JSONArray campaignsFilter, ArrayList<Integer> packagesFilter){

		if (shouldPopBackStack){
			setShouldBackStack(false);
			getSupportFragmentManager().popBackStack();
		}
		
		if (isSingleStore){
			getSupportFragmentManager().popBackStack();
		}
		
		if (junteFragment != null){
			if(junteFragment.isShowingMapDetail()){
				getSupportFragmentManager().popBackStack();
				junteFragment.setShowingMapDetail(false);
			}
		}
		
		// Coloca para mostrar o fragment e esconde o outro
		if(clubeFragment == null){
			
			 // Cria uma instancia do Shop Fragment e Clube de Compras
			 clubeFragment = new ComprarFragment();
			 
			 relativeLayoutClubeCartBtn.setVisibility(View.VISIBLE);
			
			// Coloca para mostrar o fragment e o outro fragment é colocado
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragment_container, clubeFragment);
			transaction.commit();
			
			if(campaignsFilter != null){
				clubeFragment.filterList(campaignsFilter);
			} else if (packagesFilter != null){
				clubeFragment.filterList(packagesFilter);
			}
			isShowingJunteTroqueFragment = false;
			
			// Fragment já existe
		} else {
			relativeLayoutClubeCartBtn.setVisibility(View.VISIBLE);
			// Mostra o Clube de Compras e esconde o Junte&Troque
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if(junteFragment != null){
				transaction.hide(junteFragment);
			}	
			transaction.show(clubeFragment);
			transaction.setCustomAnimations(R.anim.anim_fragment_enter_down, R.anim.anim_fragment_stay, R.anim.anim_fragment_stay, R.anim.anim_fragment_exit_down);
			transaction.commit();

			if(campaignsFilter != null){
				clubeFragment.filterList(campaignsFilter);
			} else if (packagesFilter != null){
				clubeFragment.filterList(packagesFilter);
			}
			
			isShowingJunteTroqueFragment = false;
		}
	}

	/**
	 * Areas que definem os event listeners de cada componente.
	 */
	private OnClickListener btnClubeComprasClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Ignored while the menu is open or when this selector is already selected, so
			// repeated taps do not redo the swap.
			if ((!animouMenu) && (!btnClubeComprasSelector.isSelected())) {
				
				btnClubeComprasSelector.setSelected(true);
				btnJunteTroqueSelector.setSelected(false);
				
				// Seta o fragment corrente com clube de compras
				swapFragmentToClubeCompras(false, null, null);
				
			}
		}
	};

	/**
	 * Same pattern as the purchase selector, switching to the points fragment.
	 */
	private OnClickListener btnJunteTroqueClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
				// Se o menu esta fechado e o clube de compras esta selecionado
				if ((!animouMenu) && (!btnJunteTroqueSelector.isSelected())) {

					btnJunteTroqueSelector.setSelected(true);
					btnClubeComprasSelector.setSelected(false);

					// Seta o fragment corrente com junte e troque
					swapFragmentToJunteTroque(null, null);
				}	
		}
	};

	// Evento do botao notificacoes
	private OnClickListener btNotificacoesOnClickListener = new OnClickListener() {
	
		@Override
		public void onClick(View v) {
			// Logged-out users go to login with request code 455. Otherwise the notifications
			// screen opens with NotificationsActivity's request code, so its pick is handled in
			// onActivityResult.
			if (!animouMenu){
				if(!evvirex.checkLogged()){
					Intent i = new Intent(SplashActivity.this, LoginActivity.class);
					startActivityForResult(i, 455);
				} else {
					// Chama a activity de notificacoes
					Intent i = new Intent(SplashActivity.this, NotificationActivity.class);
					startActivityForResult(i, NotificationsActivity.NOTIFICATION_ACTIVITY_REQUEST_CODE);
					if (junteFragment != null) {
						junteFragment.setShouldUpdate(false);
					}
				}
			}
		}
	};
	
	// Evento do botao carrinho
	private OnClickListener btCarrinhoOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// An empty cart shows a toast even while the menu is open; otherwise the cart needs
			// the menu closed and the user logged in.
			if (carrinhoManager.getCartList().size() > 0){
				if (!animouMenu){
					if(!evvirex.checkLogged()){
						Intent i = new Intent(SplashActivity.this, LoginActivity.class);
						startActivityForResult(i, 455);
					} else {
						// Chama a activity de carrinho
						Intent i = new Intent(SplashActivity.this, CarrinhoActivity.class);
						startActivity(i);
					}
				}
			} else {
				evvirex.showToast("Seu carrinho está vazio!");
			}
		}
	};
	
	private OnClickListener btCompartilharOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

		    // Sends the share_string resource as plain text through ACTION_SEND; the system picks
		    // the receiving app.
		    Intent shareIntent = new Intent(
		            android.content.Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");

		    // Add data to the intent, the receiving app will decide
		    // what to do with it.
		    String shareString = getResources().getString(R.string.share_string);
		    
		    shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
		   
		    startActivity(shareIntent);
			
			
		}
	};

	// Evento do botao que desloga e manda para o login
	private OnClickListener relativeLayoutDeslogarClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Menu items act only while the menu is open. When logged out this item opens login;
			// when logged in it opens the logout confirmation, whose OK result triggers
			// actionDeslogar.
			if(animouMenu){
				if(!evvirex.checkLogged()){
					Intent i = new Intent(SplashActivity.this, LoginActivity.class);
					startActivityForResult(i, 455);
				} else {
					Intent i = new Intent(SplashActivity.this, DeslogarActivity.class);
					
					startActivityForResult(i, DeslogarActivity.REQUEST_CODE_DESLOGAR);
				}
			}
		}
	};
	
	// Evento do botao de presentear
	private OnClickListener relativeLayoutPresentearClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The gift screen opens with request code 335 and a slide transition; logged-out users
			// go to login first.
			if(animouMenu){
				if(!evvirex.checkLogged()){
					Intent i = new Intent(SplashActivity.this, LoginActivity.class);
					startActivityForResult(i, 455);
				} else {
					
					Intent i = new Intent(SplashActivity.this, SocialGiftStartActivity.class);
					startActivityForResult(i, 335);
					overridePendingTransition(R.anim.anim_activity_enter_left, R.anim.anim_activity_exit_right);
					
				}
			}
		}
	};
	
	private OnClickListener relativeLayoutLojasClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (animouMenu) {
				if (!evvirex.checkLogged()) {
					Intent i = new Intent(SplashActivity.this,
							LoginActivity.class);
					startActivityForResult(i, 455);
				} else {

					Intent i = new Intent(SplashActivity.this,
							LojasActivity.class);
					
					Bundle b = new Bundle();
					// The store screen receives isSingleStore through the extras bundle.
					b.putBoolean("isSingleStore", isSingleStore);
					i.putExtras(b);
					
					startActivityForResult(i,
							LojasActivity.REQUEST_LOJAS);

					overridePendingTransition(R.anim.anim_activity_enter_left, R.anim.anim_activity_exit_right);
				}
			}
		}
	};
	
	private OnClickListener relativeLayoutDeliveryClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the deliveryURL resource in a browser, with no login check.
			if(animouMenu){
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.deliveryURL)));
				startActivity(browserIntent);
			}
		}
	};
	
	private OnClickListener relativeLayoutPerfilClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (animouMenu) {
				if (!evvirex.checkLogged()){
					Intent i = new Intent(SplashActivity.this, LoginActivity.class);
					startActivityForResult(i, 455);
				} else {
					

					// onlyJunte picks the dynamic profile screen and otherwise PerfilActivity;
					// each uses its own request code in onActivityResult.
					if(!onlyJunte){
						Intent i = new Intent(SplashActivity.this, PerfilActivity.class);
						startActivityForResult(i, PerfilActivity.REQUEST_PERFIL);
						overridePendingTransition(R.anim.anim_activity_enter_left, R.anim.anim_activity_exit_right);
						
					} 	
					else {
						
						Intent i = new Intent(SplashActivity.this, PerfilDadosDinamicoActivity.class);
						startActivityForResult(i, PerfilDadosDinamicoActivity.REQUEST_PERFIL_DADOS);
						overridePendingTransition(R.anim.anim_activity_enter_left, R.anim.anim_activity_exit_right);
					
					}
						
				}
			}
		}
	};
	
	private OnClickListener relativeLayoutExtratoClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (animouMenu) {
				if (!evvirex.checkLogged()){
					Intent i = new Intent(SplashActivity.this, LoginActivity.class);
					startActivityForResult(i, 455);
				} else {
					Intent i = new Intent(SplashActivity.this, ExtratoActivity.class);
					startActivityForResult(i, ExtratoActivity.REQUEST_EXTRATO);
					overridePendingTransition(R.anim.anim_activity_enter_left, R.anim.anim_activity_exit_right);
				}
			}
		}
	};
	
	private OnClickListener btnResgateProdutosClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Unlike the menu items, the redeem button does not check animouMenu, so it works
			// whether the menu is open or closed.
			if (!evvirex.checkLogged()) {
				Intent i = new Intent(SplashActivity.this, LoginActivity.class);
				startActivityForResult(i, 455);
			} else {
				Intent i;
				i = new Intent(SplashActivity.this, ResgateActivity.class);
				startActivityForResult(i, ResgateActivity.REQUEST_RESGATE);
			}
			
		}
	};

	private OnClickListener btnMenuClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// On opening, rLBot gets the tap-to-close listener, the top layout slides and shrinks,
			// and its controls are disabled so taps on it do nothing while the menu is open.
			if (!animouMenu){
				rLBot.setOnClickListener(rlBotOnClickListener);
				rLTop.startAnimation(animSet);
	
				disableEnableControls(false, rLTop);
				animouMenu = true;
			}
		}
	};
	
	private OnClickListener rlBotOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (animouMenu){
				rLBot.setOnClickListener(null);
	
				disableEnableControls(true, rLTop);
	
				rLTop.startAnimation(hideAnimSet);
				animouMenu = false;
			}
		}
	};

	private View rootView;

	// Converte dips em pixels de acordo com a densidade da tela.
	public int dipsToPixels(int dips) {
		// Rounds to the nearest pixel: 253 dp at density 2.75 is 695.75, plus 0.5 gives 696.25,
		// truncated to 696.
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dips * scale + 0.5f);
	}
	
	private BroadcastReceiver pictureChangeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Reloads the avatar when the picture-change broadcast arrives, using the placeholder
			// when no stored picture exists.
			Bitmap profilePic = evvirex.getProfilePictureBitmap();

			if (profilePic != null) {
				imgViewFotoUser.setImageBitmap(profilePic);
			} else {
				imgViewFotoUser.setImageResource(R.drawable.avatar_placeholder);
			}
		}
	};

	// Animacoes de mostrar e esconder menu
	AnimationSet animSet;
	AnimationSet hideAnimSet;

	/**
	 * Seta todas as animacoes usadas/
	 */
	private void setupAnimations() {
		// Measures the display and derives width and height in dp by dividing pixels by density,
		// so 1080 pixels at density 3 gives 360; sizeMenu follows from width.
		Display display = getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = (int) (metrics.widthPixels / metrics.density);
		height = (int) (metrics.heightPixels / metrics.density);
		
		sizeMenu = (int) (width * 0.7);
		
		// Slides rLTop from X 0 to sizeMenu+1 dp. Halfway through, with sizeMenu 252 at density 3,
		// X is 759 * 0.5 = 379.5 px.
		Animation menuAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				
				rLTop.setX(dipsToPixels(sizeMenu + 0 + 1) * interpolatedTime);
				
			}
		};
		
		// Slides rLTop back from sizeMenu dp to X 0 over the run.
		Animation hideMenuAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				rLTop.setX(dipsToPixels(sizeMenu + 0) - dipsToPixels(sizeMenu) * interpolatedTime);

			}
		};

		// Grows the top layout from 80% to full scale; its Y term works out to 0 at every step.
		Animation deSchrinkAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				
				rLTop.setScaleY(0.8f + 0.2f * interpolatedTime);
				rLTop.setScaleX(0.8f + 0.2f * interpolatedTime);
				rLTop.setY(dipsToPixels(0) + dipsToPixels(0) * interpolatedTime);
				
			}
		}; 
		
		// Shrinks the top layout from full size to 80% and lifts it by up to 1 dp.
		Animation schrinkAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				
				rLTop.setScaleY(1 - 0.2f * interpolatedTime);
				rLTop.setScaleX(1 - 0.2f * interpolatedTime);
				rLTop.setY( -dipsToPixels(1) * interpolatedTime);
				
			}
		};
		
		
		new Flip3dAnimation(0,
				-30, width / 2, height / 2);
		new Flip3dAnimation(-30, 0, width / 2,
				height / 2);
		
		// The opening set plays shrink and slide together over 200 ms, with a linear interpolator
		// that AnimationSet(true) shares with both children; hideAnimSet plays grow and slide-back
		// the same way.
		animSet = new AnimationSet(true);
		animSet.setInterpolator(new LinearInterpolator());
		
		animSet.addAnimation(schrinkAnimation);
		animSet.addAnimation(menuAnimation);

		animSet.setFillAfter(true);
		animSet.setDuration(200);
		
		hideAnimSet = new AnimationSet(true);
		hideAnimSet.setInterpolator(new LinearInterpolator());
		
		hideAnimSet.addAnimation(deSchrinkAnimation);
		hideAnimSet.addAnimation(hideMenuAnimation);

		hideAnimSet.setFillAfter(true);
		hideAnimSet.setDuration(200);	
	}

	/**
	 * Indica se o menu lateral esta aberto.
	 */
	public boolean isMenuShowing() {
		return animouMenu;
	}

	// Fecha o menu, sai da notificacao ou finaliza a activity conforme o estado atual
	@Override
	public void onBackPressed() {
		// Back has a set priority. An open menu is closed first. After a routed notification, a
		// pending back-stack entry is popped and the visible fragment refreshed instead of
		// leaving. In the single-store points view the activity finishes without popping its back
		// stack. Anything else gets the default behaviour.
		if (animouMenu) {
			hideMenu();
		} else if (isShowingNotification) {
			if (isShowingJunteTroqueFragment) {
				if (shouldPopBackStack){
					getSupportFragmentManager().popBackStack();
					shouldPopBackStack = false;
				}
				junteFragment.refreshList();
				isShowingNotification = false;
			} else {
				clubeFragment.actionRefresh();
				isShowingNotification = false;
			}
		} else if (isShowingJunteTroqueFragment && isSingleStore) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	public boolean didDisplayMenu() {
		return animouMenu;
	}
	
	public void setShouldBackStack(boolean value){
		shouldPopBackStack = value;
	}
	
	public boolean isShowingPacotes(){
		return isShowingPacotes;
	}
	
	public void setIsShowingPacotes(boolean value){
		isShowingPacotes = value;
		// Clearing the flag calls showBottomLayout on the purchase fragment, so that fragment must
		// already exist.
		if(!value){
			clubeFragment.showBottomLayout();
		}
	}
	
	/**
	 * Parses the notification's JSON action. Type 2 goes to the purchase fragment and type 1 to
	 * the points fragment, switching fragments and selectors when needed. A missing type on a
	 * survey opens SurveyActivity, and other types fall through to the notification-type checks.
	 * Any exception is logged and the notification is dropped.
	 */
	public void handleNotificationSelection(Notification notif) {
		Debug.logString("notif" + notif.getContent().getJsonAction());
		try {
			JSONObject obj = new JSONObject(notif.getContent().getJsonAction());
			int tipo = JsonUtils.getIntForName(obj, "type", NOTIF_CONSTANT_NO_FILTER);
			JSONArray campaigns = JsonUtils.getJsonArrForName(obj, "campaigns", null);
			JSONArray stores = JsonUtils.getJsonArrForName(obj, "stores", null);
			JSONArray packages = JsonUtils.getJsonArrForName(obj, "packages", null);
			
			Debug.logString("tipo " + tipo + " campaign " + campaigns + " stores " + stores + " packages " + packages);
			
			if (tipo == NOTIF_TIPO_CLUBE) {
				
				if (isShowingJunteTroqueFragment) {
					
					if (!btnClubeComprasSelector.isSelected()){
						btnClubeComprasSelector.setSelected(true);
						btnJunteTroqueSelector.setSelected(false);
					}
					
					// Package ids are copied into an Integer list. A non-numeric entry makes
					// getInt throw, and the outer catch logs it before any swap happens.
					ArrayList<Integer> packageIds = null;
					if (packages != null) {
						packageIds = new ArrayList<Integer>();
						int total = packages.length();
						for (int i = 0; i < total; i++) {
							packageIds.add(packages.getInt(i));
						}
					}
					
					swapFragmentToClubeCompras(false, campaigns, packageIds);
				} else {
					ArrayList<Integer> packageIds = null;
					if (packages != null) {
						packageIds = new ArrayList<Integer>();
						int total = packages.length();
						for (int i = 0; i < total; i++) {
							packageIds.add(packages.getInt(i));
						}
					}
					
					// With the purchase fragment already visible the filter is applied directly:
					// campaigns win over packages, and with neither nothing changes.
					if (campaigns != null) {
						clubeFragment.filterList(campaigns);
					} else if (packageIds != null) {
						clubeFragment.filterList(packageIds);
					}
				}

			} else if (tipo == NOTIF_TIPO_JUNTE) {
				
				// Example: {"type":1,"stores":[4,7]} while the purchase fragment is visible flips
				// the selectors, builds store ids [4,7] and calls swapFragmentToJunteTroque(null,
				// [4,7]).
				if (!isShowingJunteTroqueFragment) {
					
					if (!btnJunteTroqueSelector.isSelected()){
						btnJunteTroqueSelector.setSelected(true);
						btnClubeComprasSelector.setSelected(false);
					}
					
					ArrayList<Integer> storeIds = null;
					if (stores != null) {
						storeIds = new ArrayList<Integer>();
						int total = stores.length();
						for (int i = 0; i < total; i++) {
							storeIds.add(stores.getInt(i));
						}
					}
					
					swapFragmentToJunteTroque(campaigns, storeIds);
				} else {
					
					// A pending back-stack entry is popped before the points fragment, already
					// visible, is filtered.
					if (shouldPopBackStack){
						getSupportFragmentManager().popBackStack();
						shouldPopBackStack = false;
					}
					
					ArrayList<Integer> storeIds = null;
					if (stores != null) {
						storeIds = new ArrayList<Integer>();
						int total = stores.length();
						for (int i = 0; i < total; i++) {
							storeIds.add(stores.getInt(i));
						}
					}
					
					if (campaigns != null) {
						junteFragment.filterList(campaigns);
					} else if (storeIds != null) {
						junteFragment.filterList(storeIds);
					}
				}
			} else if (tipo == NOTIF_CONSTANT_NO_FILTER && notif.isSurvey()) {
				
				// The survey, brand and gift screens open only when online; offline, the internet
				// toast is shown instead.
				if (InternetChecker.isOnline(getApplicationContext())){
			    	Intent i = new Intent(SplashActivity.this, SurveyActivity.class);
					
			    	Bundle b = new Bundle();
			    	b.putSerializable("notification", notif);
			    	i.putExtras(b);
			    	
			    	startActivity(i);
		    	}else{
		    		evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
		    	}
			} else if (notif.getNotificationType().equals(Notification.NotificationType.BRAND_TO_USER)) {
		    	
		    	if (InternetChecker.isOnline(getApplicationContext())){
			    	Intent i = new Intent(SplashActivity.this, BrandUserStartActivity.class);
					
			    	Bundle b = new Bundle();
			    	b.putSerializable("notification", notif);
			    	i.putExtras(b);
			    	
			    	startActivity(i);
		    	}else{
		    		evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
		    	}
			} else if (notif.getNotificationType().equals(Notification.NotificationType.SOCIAL_GIFT)) {
		    	
		    	if (InternetChecker.isOnline(getApplicationContext())){
			    	Intent i = new Intent (SplashActivity.this, ResgateActivity.class);
			    	startActivity(i);
		    	}else{
		    		evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
		    	}
			}
		} catch (Exception ex) {
			Debug.logException("SplashActivity: handleNotificationSelection", ex);
		}
	}
	
	/**
	 * Builds a new, unstarted task on each call, because an AsyncTask runs only once. Requests
	 * start from the manager's last timestamp. doInBackground returns null when there is no token
	 * or the reply is missing, lacks "result" or has a status of 0 or below, and then the stored
	 * notifications stay unchanged. A missing "status" defaults to 999 and counts as success.
	 */
	public AsyncTask<Void, Void, ArrayList<Notification>> refreshFromServer(final boolean fromNotification) {
		return new AsyncTask<Void, Void, ArrayList<Notification>>() {
			
			@Override
			protected ArrayList<Notification> doInBackground(Void... params) {
				String token = evvirex.getProperty("token");
				if (token != null && !token.isEmpty()) {
					long from = notificationManager.getLastTimestamp();
					JSONObject ret = NotificationService.getNotifications(token, from, 500);
					ArrayList<Notification> list = new ArrayList<Notification>();
					if (ret != null) {
						JSONObject result = JsonUtils.getJsonObjForName(ret, "result", null);
						if (result != null) {
							int status = JsonUtils.getIntForName(result, "status", 999);
							if (status > 0) {
								// When "notifications" yields null as a string, an empty list is
								// returned, not null. Otherwise it is tried as an array first and
								// then as a single object.
								String notifStr = JsonUtils.getStringForName(result, "notifications", null);
								if (notifStr == null) {
									return list;
								}
								JSONArray notifArray = JsonUtils.getJsonArrForName(result, "notifications", null);
								if (notifArray != null) {
									for (int i = 0; i < notifArray.length(); i++) {
										// A bad item is logged and skipped, and the rest of the
										// array is kept.
										try {
											JSONObject obj = notifArray.getJSONObject(i);
											Notification atual = new Notification(obj, SplashActivity.this);
											list.add(atual);
										} catch (JSONException ex) {
											Log.e("notifications", "erro processando item " + i + " do retorno.");
										}
									}
									return list;
								}
								
								JSONObject obj = JsonUtils.getJsonObjForName(result, "notifications", null);
								if (obj != null) {
									Notification atual = new Notification(obj, SplashActivity.this);
									list.add(atual);
									return list;
								}
							}
						}
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(ArrayList<Notification> ret) {
				// Runs on the UI thread. It merges and saves the new list, then shows the button
				// and counter when any notification remains, and hides the counter again when none
				// is unread.
				super.onPostExecute(ret);
				if (ret != null) {
					notificationManager.addOrUpdate(ret);
					notificationManager.saveToFile();
					if (notificationManager.getNotificationsNotDeleted().size() > 0) {
						btnNotificacoesPrincipal.setVisibility(View.VISIBLE);
						rLNotificacoesCounter.setVisibility(View.VISIBLE);
					} else {
						btnNotificacoesPrincipal.setVisibility(View.GONE);
						rLNotificacoesCounter.setVisibility(View.GONE);
					}
					int unread = notificationManager.getUnreadCount();
					if (unread > 0) {
						txtNotificationCounter.setText("" + unread);
					} else {
						rLNotificacoesCounter.setVisibility(View.GONE);
					}
				}
				
				// The notifications screen is opened by clicking its button even when the refresh
				// failed. The click goes through that button's listener, so the menu and login
				// checks still apply.
				if (fromNotification){
					btnNotificacoesPrincipal.performClick();
				}
			}
		}; 
	}
}
