/*
 * Lists every question of a finished survey with its one-based number and text. Unless isPesquisa
 * is set, each row also shows a right or wrong icon taken from the selected answer's value.
 * Tapping a row opens SurveyReviewActivity with the survey from activity.getSurvey(), the same
 * isPesquisa flag and the row position as currentQuestion, so the review starts at that question.
 */
package ws.evvirex.core.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ws.evvirex.core.R;
import ws.evvirex.core.activity.SurveyFinishActivity;
import ws.evvirex.core.activity.SurveyReviewActivity;
import ws.evvirex.core.model.Survey;
import ws.evvirex.core.utils.EvvirexCommons;

public class RespostasFinishAdapter extends BaseAdapter {
	
	private static final String TAG = RespostasFinishAdapter.class.getSimpleName();
	
	private SurveyFinishActivity activity;
	private ArrayList<Survey.Question> listQuestions;
	
	private LayoutInflater inflater;
	
	private boolean isPesquisa;
	
	private EvvirexCommons evvirex;

	public RespostasFinishAdapter(SurveyFinishActivity activity, ArrayList<Survey.Question> listQuestions, boolean isPesquisa) {
		super();
		this.activity = activity;
		this.listQuestions = listQuestions;
		this.isPesquisa = isPesquisa;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		evvirex = new EvvirexCommons(activity);
	}

	@Override
	public int getCount() {
		return listQuestions.size();
	}

	@Override
	public Object getItem(int position) {
		return listQuestions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Survey.Question q = (Survey.Question) getItem(position);
		
		// Inflates a new row on every call and ignores convertView, so each row gets its own
		// listener bound to its position.
		View rowView = inflater.inflate(R.layout.row_answer_survey_finish, null);
		TextView txtNumber = (TextView) rowView.findViewById(R.id.rowSurveyFinishTxtNumber);
		TextView txtText = (TextView) rowView.findViewById(R.id.rowSurveyFinishTxtText);
		ImageView imgStatus = (ImageView) rowView.findViewById(R.id.rowSurveyFinishImgStatus);
		
		evvirex.setBoldFont(txtNumber, txtText);
		
		txtNumber.setText( (position + 1) + "" );
		txtText.setText( q.getText() );
		Log.i(TAG, "isPesquisa: "+isPesquisa);
		// In survey mode answers are not graded, so the status icon is hidden and no selected
		// answer is read.
		if( isPesquisa ){
			imgStatus.setVisibility(View.GONE);
		}else{
			Log.i(TAG, "question: "+q.getText());
			// Requires a selected answer on every question in quiz mode; a value of 1 shows the
			// right icon, while 0 or any negative value shows the wrong one.
			if( q.getSelectedAnswer().getValue() > 0){
				Log.i(TAG, "q.getSelectedAnswer().getValue() > 0");
				imgStatus.setBackgroundResource(R.drawable.resultadorespostacerta);
			}else{
				Log.i(TAG, "q.getSelectedAnswer().getValue() <= 0");
				imgStatus.setBackgroundResource(R.drawable.resultadorespostaerrada);
			}
		}
		
		rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SurveyReviewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("survey", activity.getSurvey());
				bundle.putBoolean("isPesquisa", isPesquisa);
				// The review indexes survey.getQuestionsList(), so this position matches only if
				// listQuestions has the same order.
				bundle.putInt("currentQuestion", position);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		});
		
		return rowView;
	}

}
