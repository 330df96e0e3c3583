/*
 * Shows a completed survey again, one question at a time, starting at the question index passed in
 * the launching intent. The confirm image only moves forward, and after the last question the
 * activity closes. The survey, the isPesquisa flag and the start index come from intent extras.
 * The background image is fetched through ImageLoader and swapped for a blurred copy once it
 * loads. updateScreen reads currentQuestion and refills one shared RespostasReviewAdapter with
 * that question's text, selected answer and answer list, while the countdown views from the shared
 * layout stay hidden.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import ws.evvirex.core.R;
import ws.evvirex.core.adapter.RespostasReviewAdapter;
import ws.evvirex.core.model.Survey;
import ws.evvirex.core.utils.EvvirexCommons;

public class SurveyReviewActivity extends Activity {
	
	private View rootView;
	private TextView txtNumberAtual;
	private TextView txtNumberTotal;
	private TextView txtNumberDivisor;
	private TextView txtPergunta;
	private ListView listRespostas;
	private RespostasReviewAdapter adapterRespostas;
	private ImageView imgConfirmar;
	private ImageView imgBg;
	
	private SeekBar seekbar;
	private View viewTempo;
	
	private int currentQuestion;
	
	private Dialog dialog;
	
	private Survey survey;
	
	private EvvirexCommons evvirex;
	
	private boolean isPesquisa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey);
		
		Bundle b = getIntent().getExtras();
		survey = (Survey) b.getSerializable("survey");
		isPesquisa = b.getBoolean("isPesquisa");
		// Zero-based index into survey.getQuestionsList(), so 0 shows the first question,
		// displayed as "1"; a missing extra also yields 0.
		currentQuestion = b.getInt("currentQuestion");
		
		evvirex = new EvvirexCommons(SurveyReviewActivity.this);
		
		rootView = findViewById(R.id.surveyRootView);
		
		imgBg = (ImageView) findViewById(R.id.activity_survey_img_bg);
		
		txtNumberAtual = (TextView) findViewById(R.id.fragSurveyTxtNumberAtual);
		txtNumberTotal = (TextView) findViewById(R.id.fragSurveyTxtNumberTotal);
		txtNumberDivisor = (TextView) findViewById(R.id.fragSurveyTxtNumberDivisor);
		txtPergunta = (TextView) findViewById(R.id.fragSurveyTxtPergunta);
		listRespostas = (ListView) findViewById(R.id.fragSurveyListRespostas);
		imgConfirmar = (ImageView) findViewById(R.id.fragSurveyImgConfirmar);
		seekbar = (SeekBar) findViewById(R.id.fragSurveySeekbar);
		viewTempo = findViewById(R.id.fragSurveyLayoutTempo);
		
		// Review mode: no countdown timer
		seekbar.setVisibility(View.GONE);
		viewTempo.setVisibility(View.GONE);
		
		imgConfirmar.setBackgroundDrawable(getResources().getDrawable( R.drawable.btproximaquestao));
		
		
		String imageUrlStr = survey.getImageUrl();
		ImageLoader.getInstance().displayImage(imageUrlStr, imgBg, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// Replaces the freshly loaded image in the same view with a copy blurred at radius
				// 20; the other callbacks are empty, so a failed load leaves imgBg unchanged.
				final Bitmap blur = evvirex.fastblur(loadedImage, 20);
				ImageView imgView = (ImageView) view;
				imgView.setImageBitmap(blur);

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
		
		
		evvirex.setBoldFont(txtPergunta, txtNumberAtual, txtNumberTotal, txtNumberDivisor);
		
		txtNumberTotal.setText(survey.getQuestionsList().size() + "");
		
		// Starts with an empty list and a null selected answer, which works only because no row is
		// drawn before updateScreen supplies both.
		adapterRespostas = new RespostasReviewAdapter(SurveyReviewActivity.this, new ArrayList<Survey.Answer>(), null, isPesquisa);
		listRespostas.setAdapter(adapterRespostas);
		
		// Fills in the starting question before any click can advance the index.
		updateScreen();
		imgConfirmar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Increments first and then compares with the size, so with 5 questions a click on
				// index 4 makes it 5, which shows the toast and finishes instead of calling
				// get(5).
				currentQuestion++;
				if( currentQuestion == survey.getQuestionsList().size() ){
					evvirex.showToast("Fim das questões.");
					finish(); 
				}else{
					updateScreen();
				}
			}
		});
		
	}
	
	@SuppressWarnings("deprecation")
	private void updateScreen(){
		
		// Converts the zero-based index to the one-based number shown beside the total.
		txtNumberAtual.setText( (currentQuestion+1) + "" );
		
		Survey.Question curr = survey.getQuestionsList().get(currentQuestion);
		
		txtPergunta.setText( curr.getText() );
		// The selected answer and the list are both set before notifyDataSetChanged, because the
		// adapter's getView compares every answer against the selected one.
		adapterRespostas.setSelectedAnswer(curr.getSelectedAnswer());
		
		adapterRespostas.setListAnswers(curr.getListAnswer());
		
		adapterRespostas.notifyDataSetChanged();
	}
}
