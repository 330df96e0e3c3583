/*
 * Lists a question's answers as tappable rows and records the tapped one in selectedAnswer, which
 * callers read through getSelectedAnswer. Each getView inflates a new row and stores it in
 * mapAnswers under its answer. A tap resets every stored row to the unselected look before
 * highlighting the tapped one. Skip answers get a fixed "Pular questão" label and their own
 * drawables and colours. setListAnswers only swaps the reference, so the caller has to call
 * notifyDataSetChanged.
 */
package ws.evvirex.core.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ws.evvirex.core.R;
import ws.evvirex.core.model.Survey;

public class RespostasAdapter extends BaseAdapter {
	
	private Activity activity;
	private LayoutInflater inflater;
	private ArrayList<Survey.Answer> listAnswers;
	private Survey.Answer selectedAnswer;
	
	/**
	 * Maps each answer to the last row inflated for it, so a tap can restyle every displayed row;
	 * lookups rely on Survey.Answer's equals and hashCode.
	 */
	private HashMap<Survey.Answer, View> mapAnswers;

	public RespostasAdapter(Activity activity, ArrayList<Survey.Answer> listAnswers) {
		this.activity = activity;
		this.listAnswers = listAnswers;
		this.mapAnswers = new HashMap<Survey.Answer, View>();
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public Survey.Answer getSelectedAnswer() {
		return selectedAnswer;
	}
	public void setSelectedAnswer(Survey.Answer selectedAnswer) {
		this.selectedAnswer = selectedAnswer;
	}

	public ArrayList<Survey.Answer> getListAnswers() {
		return listAnswers;
	}

	public void setListAnswers(ArrayList<Survey.Answer> listAnswers) {
		this.listAnswers = listAnswers;
	}

	@Override
	public int getCount() {
		return listAnswers.size();
	}

	@Override
	public Object getItem(int position) {
		return listAnswers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Survey.Answer item = (Survey.Answer) getItem(position);
		
		// convertView is ignored, so every call builds a new row whose listener captures this item
		// and these views.
		View rowView = inflater.inflate(R.layout.row_answer_survey, null);
		
		View rowRoot = rowView.findViewById(R.id.rowSurveyRoot);
		TextView lblQuestion = (TextView) rowView.findViewById(R.id.rowSurveyTxtAnswer);
		ImageView checkbox = (ImageView) rowView.findViewById(R.id.rowSurveyImgSelect);
		
		// Drops any earlier row for this answer, so the map keeps only the newest view for each
		// answer.
		mapAnswers.remove(item);
		mapAnswers.put(item, rowView);
		
		// getView never consults selectedAnswer, so a newly drawn row always starts in the
		// unselected look.
		if( item.isSkip() ){
			lblQuestion.setText("Pular questão");
			checkbox.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.pular));
			rowRoot.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corner_normal_answer_survey_pular));
			lblQuestion.setTextColor(activity.getResources().getColor(R.color.h_frag_survey_answertext_pular_normal));
		}else{
			lblQuestion.setText(item.getText());
		}
		

		rowRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reset every displayed row to its unselected look
				for( Survey.Answer answer : mapAnswers.keySet() ){
					View rowView = mapAnswers.get(answer);
					View rowRoot = rowView.findViewById(R.id.rowSurveyRoot);
					ImageView checkbox = (ImageView) rowView.findViewById(R.id.rowSurveyImgSelect);
					TextView lblQuestion = (TextView) rowView.findViewById(R.id.rowSurveyTxtAnswer);
					checkbox.setSelected( false );
					
					if( answer.isSkip() ){
						rowRoot.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corner_normal_answer_survey_pular));
						lblQuestion.setTextColor(activity.getResources().getColor(R.color.h_frag_survey_answertext_pular_normal));
					}else{
						rowRoot.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corner));
						lblQuestion.setTextColor(activity.getResources().getColor(R.color.h_frag_survey_answertext_normal));
					}
				}
				// Highlights only the tapped row once the reset has run, using the skip or normal
				// selected styling.
				checkbox.setSelected( true );
				if( item.isSkip() ){
					rowRoot.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corner_selected_answer_survey_pular));
					lblQuestion.setTextColor(activity.getResources().getColor(R.color.h_frag_survey_answertext_pular_selected));
				}else{
					rowRoot.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corner_selected_answer_survey));
					lblQuestion.setTextColor(activity.getResources().getColor(R.color.h_frag_survey_answertext_selected));
				}
		
				// The selection changes only through a tap.
				selectedAnswer = item;	
			}
		});

		return rowView;
	}
}
