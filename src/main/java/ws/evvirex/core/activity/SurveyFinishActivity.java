/*
 * Shows the end-of-run summary for the survey and rangeMessage passed in the intent extras. The
 * title is the range message in upper case. When it equals the survey title string, the pesquisa
 * texts are used; otherwise the description reports the points earned from the answered questions.
 * The share button sends the survey name and image URL as plain text, and the list shows the
 * answered questions through RespostasFinishAdapter with the same flag.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import ws.evvirex.core.R;
import ws.evvirex.core.adapter.RespostasFinishAdapter;
import ws.evvirex.core.model.Survey;
import ws.evvirex.core.utils.EvvirexCommons;

public class SurveyFinishActivity extends Activity {

    private TextView txtTitle;
    private TextView txtDescription;
    private TextView txtShare;
    private ImageView imgShare;
    private ListView listView;

    private Survey survey;
    private boolean isPesquisa;
    private RespostasFinishAdapter adapterRespostasFinish;
    private Dialog dialog;
    private EvvirexCommons evvirex;
    private String rangeMessage;

    public Survey getSurvey() {
        return survey;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    public boolean isPesquisa() {
        return isPesquisa;
    }

    public void setPesquisa(boolean isPesquisa) {
        this.isPesquisa = isPesquisa;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivty_survey_finish);

        Bundle b = getIntent().getExtras();
        this.survey = (Survey) b.getSerializable("survey");
        this.rangeMessage = b.getString("rangeMessage");

        evvirex = new EvvirexCommons(this);

        txtTitle = (TextView) findViewById(R.id.fragSurveyFinishTxtTitle);
        txtDescription = (TextView) findViewById(R.id.fragSurveyFinishTxtDescription);
        txtShare = (TextView) findViewById(R.id.fragSurveyFinishTxtShare);
        imgShare = (ImageView) findViewById(R.id.fragSurveyFinishImgShare);
        listView = (ListView) findViewById(R.id.fragSurveyFinishList);

        evvirex.setBoldFont(txtTitle, txtDescription);

        // The mode is decided by equality with the resource string. A server-supplied rangeMessage
        // that differs from it leads to the scored layout.
        if (rangeMessage.equals(getResources().getString(R.string.frag_survey_title_pesquisa))) {
            this.isPesquisa = true;
        }
        txtTitle.setText(rangeMessage.toUpperCase(Locale.US));

        if (isPesquisa) {
            txtDescription.setText(getResources().getString(R.string.frag_survey_pesquisa_desc));
            txtShare.setText(getResources().getString(R.string.frag_survey_share_pesquisa));
        } else {
            // The first number is the sum of the selected answers' values. For example, values 1,
            // 0, 1 over three questions read as 2 of 3.
            txtDescription.setText(String.format("Você acertou %d das %d questões!",
                    getPoints(), survey.getQuestionsList().size()));
            txtShare.setText(getResources().getString(R.string.frag_survey_share_resultado));
        }

        imgShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareString = "Participe você também dessa pesquisa: " + survey.getName();
                shareString += "\n" + survey.getImageUrl();
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
            }
        });

        adapterRespostasFinish = new RespostasFinishAdapter(this, survey.getQuestionsList(),
                isPesquisa);
        listView.setAdapter(adapterRespostasFinish);
    }

    /**
     * Sums the value of each selected answer and skips questions without one. An empty list gives
     * 0.
     */
    private int getPoints() {
        int ret = 0;
        for (Survey.Question q : survey.getQuestionsList()) {
            if (q.getSelectedAnswer() != null) {
                ret += q.getSelectedAnswer().getValue();
            }
        }
        return ret;
    }
}
