/*
 * Instant-gift screen with a header image, a description text, a prize image and a footer image,
 * whose look is switched by refreshForType. The setters and refreshForType use views found in
 * onCreateView, so callers must wait until the view exists.
 */
package ws.evvirex.loyalty.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.view.TextViewEvvirexInstantGift;

//usado na tela de gift instantâneo
public class Fragment3InstantGift extends Fragment {

	private ImageView imgV;
	private ImageView imgViewAcesseAplicativo = null;
	private TextViewEvvirexInstantGift txtView = null;
	private ImageView imgGiftParabens;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_gift_3, container, false);
		//icone de parabéns
		imgGiftParabens = (ImageView)v.findViewById(R.id.imgGiftParabens);
		txtView = (TextViewEvvirexInstantGift)v.findViewById(R.id.txtViewDescricaoGift);
		//image referente ao que o usuário ganhou
		imgV = (ImageView)v.findViewById(R.id.imgViewGiftImage);
		//image de acesse aplicativo
		imgViewAcesseAplicativo = (ImageView)v.findViewById(R.id.imgViewAcesseAplicativo);
		
		return v;
	}
	
	public void setTextViewText(String text) {
		txtView.setText(text);
	}
	
	public void setImageViewImage(int resId) {
		imgV.setImageResource(resId);
	}
	
	public void setImageViewImage(Bitmap bm) {
		imgV.setImageBitmap(bm);
	}
	
	public ImageView getImageView() {
		return imgV;
	}
	
	/**
	 * Type 3 shows the prize image without text, with the plain congratulations header and footer.
	 * Type 5 shows both text and image, with the points versions. Any other type leaves the views
	 * as they were.
	 */
	public void refreshForType(int type) {
		if (type == 3) {
			imgGiftParabens.setImageDrawable(getResources().getDrawable(R.drawable.parabens));
			// INVISIBLE rather than GONE keeps the text's space, so the layout does not move
			// between types.
			txtView.setVisibility(View.INVISIBLE);
			imgV.setVisibility(View.VISIBLE);
			imgViewAcesseAplicativo.setImageDrawable(getResources().getDrawable(R.drawable.texto_acesse));
		} else if (type == 5) {
			imgGiftParabens.setImageDrawable(getResources().getDrawable(R.drawable.parabens_pontos));
			txtView.setVisibility(View.VISIBLE);
			imgV.setVisibility(View.VISIBLE);
			imgViewAcesseAplicativo.setImageDrawable(getResources().getDrawable(R.drawable.texto_acesse_pontos));
		}
	}
	
}
