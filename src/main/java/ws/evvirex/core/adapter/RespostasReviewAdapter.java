/*
 * Draws a question's answers for read-only review. Each row is styled by whether it is the
 * selected answer, by its value and by isPesquisa. SurveyReviewActivity sets the selected answer
 * and the list before notifying, and no row handles a tap.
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

import ws.evvirex.core.R;
import ws.evvirex.core.model.Survey;

public class RespostasReviewAdapter extends BaseAdapter {
	
	private Activity activity;
	private LayoutInflater inflater;
	private ArrayList<Survey.Answer> listAnswers;
	private Survey.Answer selectedAnswer;
	
	
	/**
	 * When true, values are not treated as right or wrong, and a selected answer gets the neutral
	 * selected style.
	 */
	private boolean isPesquisa;

	public RespostasReviewAdapter(Activity activity, ArrayList<Survey.Answer> listAnswers, Survey.Answer selectedAnswer, boolean isPesquisa) {
		this.selectedAnswer = selectedAnswer;
		this.isPesquisa = isPesquisa;
		this.activity = activity;
		this.listAnswers = listAnswers;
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
		final Survey.Answer answer = (Survey.Answer) getItem(position);
		View rowView = inflater.inflate(R.layout.row_answer_survey, null);
		TextView lblQuestion = (TextView) rowView.findViewById(R.id.rowSurveyTxtAnswer);
		ImageView checkbox = (ImageView) rowView.findViewById(R.id.rowSurveyImgSelect);
		
		if( answer.isSkip() ){
			lblQuestion.setText("Pular questão");
		}else{
			lblQuestion.setText(answer.getText());
		}
		
		// Review rows are read-only
		rowView.setOnClickListener(null);
		checkbox.setOnClickListener(null);
		
		// Dereferences selectedAnswer, so it must be non-null whenever the list has rows; a match
		// is decided by answer id.
		if(selectedAnswer.getAnswerId() == answer.getAnswerId()){
		
		
				// In quiz mode a selected answer with a value above 0 gets the selected style and
				// the right icon, and one with a value of 0 gets the wrong background and icon.
				if(answer.getValue() > 0 && !isPesquisa ){
					rowView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corner_selected_answer_survey));
					lblQuestion.setTextColor(activity.getResources().getColor(R.color.h_frag_survey_answertext_selected));
					checkbox.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.perguntasmilecerto));
				}else if(answer.getValue() == 0 && !isPesquisa){
					rowView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.celularespostaerrada));
					checkbox.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.perguntasmileerrado));
				}else{
					rowView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corner_selected_answer_survey));
					lblQuestion.setTextColor(activity.getResources().getColor(R.color.h_frag_survey_answertext_selected));
					checkbox.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.checkboxbrc));
				}
		}else{
			// In quiz mode an unselected answer with a positive value is still highlighted, so a
			// wrong pick is shown next to the right answer.
			if( answer.getValue() > 0 && !isPesquisa ){
				rowView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corner_selected_answer_survey));
				checkbox.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.checkboxbrc));
				lblQuestion.setTextColor(activity.getResources().getColor(R.color.h_frag_survey_answertext_selected));
			}else{
	
				// Every other unselected answer keeps the layout's default background and only
				// shows the empty checkbox.
				checkbox.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.checkboxoff));
			}
		}
		
		return rowView;
	}
}
