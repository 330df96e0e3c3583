/*
 * Runs one survey or quiz, one question at a time, against a remote service. onCreate reads the
 * intent extras. A Notification gives the survey id through its JSON action, and that survey is
 * fetched with SurveyService.getQuiz; otherwise the extras carry a Survey directly.
 * getSurveyInformation activates the survey in the background and passes the reply to
 * processJsonReturnAndUpdateScreen, which either shows the next question or opens
 * SurveyFinishActivity. Each confirmed answer goes through actionResponder and answerQuestion, and
 * that reply comes back into the same update. A countdown drives a SeekBar and its label, and its
 * remaining seconds are stored as EvvirexCommons properties so that leaving and coming back
 * resumes it.
 */
package ws.evvirex.core.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.R;
import ws.evvirex.core.adapter.RespostasAdapter;
import ws.evvirex.core.model.Notification;
import ws.evvirex.core.model.Survey;
import ws.evvirex.core.service.SurveyService;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;

public class SurveyActivity extends Activity {

    final static boolean DEBUG = false;

    private View rootView;
    private EvvirexCommons evvirex;
    private Survey survey;
    private Notification notification;

    //do CRONOMETRO (Quiz)
    private Timer timer;
    /**
     * Both are set by startTimer. A null timer means no countdown has started yet, and
     * saveCronometro and the exit paths check for that before they touch it.
     */
    private TimerTask timerTask;

    //do layout
    private ImageView imgBg;
    private TextView txtNumberAtual, txtNumberTotal, txtNumberDivisor;
    private TextView txtPergunta;
    private ListView listRespostas;
    private ImageView imgConfirmar;
    private SeekBar seekbar;
    private TextView txtTempo;
    private View viewTempo;

    //de controle da classe
    private RespostasAdapter adapterRespostas;
    private Dialog dialog;
    /**
     * This is the question on screen. It is replaced by each server reply that carries a next
     * question, and it is appended to questionsList when answered.
     */
    private Survey.Question currentQuestion;
    /**
     * These are the submitted questions in order. They are handed to the survey so that
     * SurveyFinishActivity can score and list them.
     */
    private ArrayList<Survey.Question> questionsList;
    /**
     * This is recomputed while parsing answers. When no rangeMessage is returned, it picks the
     * quiz title rather than the survey title as the default.
     */
    boolean isQuiz = false;

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title string doubles as the item identity, because onOptionsItemSelected matches on
        // it, so both literals must change together.
        menu.add("Desistir").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The remaining seconds are saved before the timer is cancelled, so a later run of the
        // same survey or question resumes instead of restarting.
        if (item.getTitle().toString().equalsIgnoreCase("Desistir")) {
            this.saveCronometro();
            if (timer != null) {
                timer.cancel();
            }
            finish();
        }
        return true;
    }

    /**
     * Stores the remaining seconds shown in txtTempo so a later run can resume the countdown. A
     * positive expiration means one survey-wide countdown keyed "survey_<id>". Zero with a timed
     * question means a per-question countdown keyed "question_<questionId>". Otherwise, or before
     * any countdown has started, nothing is stored.
     */
    private void saveCronometro() {
        if (timer == null) {
            return;
        }
        if (survey.getUserContextExpirationMinutes() > 0) {
            // txtTempo holds max minus progress, as written by the SeekBar listener, so what is
            // parsed and stored is the seconds left.
            evvirex.setPropertyInt("survey_" + survey.getId(),
                    Integer.valueOf(txtTempo.getText().toString()));
        } else if (survey.getUserContextExpirationMinutes() == 0 && currentQuestion.getTime() > 0) {
            evvirex.setPropertyInt("question_" + currentQuestion.getQuestionId(),
                    Integer.valueOf(txtTempo.getText().toString()));
        }
    }

    /**
     * This clears the stored remaining time, using the same key choice as saveCronometro, so the
     * next countdown for that survey or question starts from its full length. answerQuestion calls
     * it before sending each answer.
     */
    private void resetCronometro() {
        if (survey.getUserContextExpirationMinutes() > 0) {
            evvirex.removeProperty("survey_" + survey.getId());
        } else if (survey.getUserContextExpirationMinutes() == 0 && currentQuestion.getTime() > 0) {
            evvirex.removeProperty("question_" + currentQuestion.getQuestionId());
        }
    }

    @Override
    protected void onResume() {
        // Being offline only produces a warning here, and the screen stays open.
        if (!InternetChecker.isOnline(this))
            evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
        super.onResume();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        // Extras must be present. A notification takes precedence, and in that case survey stays
        // null until the background task builds it from the server response.
        Bundle b = getIntent().getExtras();
        this.notification = (Notification) b.getSerializable("notification");
        if (this.notification == null) {
            this.survey = (Survey) b.getSerializable("survey");
        }
        evvirex = new EvvirexCommons(this);
        questionsList = new ArrayList<Survey.Question>();

        rootView = findViewById(R.id.surveyRootView);

        imgBg = (ImageView) findViewById(R.id.activity_survey_img_bg);
        txtNumberAtual = ((TextView) this.findViewById(R.id.fragSurveyTxtNumberAtual));
        txtNumberTotal = ((TextView) this.findViewById(R.id.fragSurveyTxtNumberTotal));
        txtNumberDivisor = ((TextView) this.findViewById(R.id.fragSurveyTxtNumberDivisor));
        txtPergunta = ((TextView) this.findViewById(R.id.fragSurveyTxtPergunta));
        listRespostas = ((ListView) this.findViewById(R.id.fragSurveyListRespostas));
        imgConfirmar = ((ImageView) this.findViewById(R.id.fragSurveyImgConfirmar));
        seekbar = ((SeekBar) this.findViewById(R.id.fragSurveySeekbar));
        txtTempo = ((TextView) this.findViewById(R.id.fragSurveyTxtTempo));
        viewTempo = this.findViewById(R.id.fragSurveyLayoutTempo);

        // Both countdown views stay hidden until startTimer shows them.
        seekbar.setVisibility(View.GONE);
        viewTempo.setVisibility(View.GONE);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress counts elapsed seconds upward, so max minus progress is the seconds
                // left. For example, max 60 at progress 15 shows 45.
                int value = seekBar.getMax() - seekBar.getProgress();
                String valueString = value + "";
                txtTempo.setText(valueString);
            }
        });


        evvirex.setBoldFont(txtPergunta, txtNumberAtual, txtNumberTotal, txtNumberDivisor);

        adapterRespostas = new RespostasAdapter(this, new ArrayList<Survey.Answer>());
        listRespostas.setAdapter(adapterRespostas);


        imgConfirmar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getSelectedAnswer may return null when nothing is chosen, and actionResponder
                // answers that case with a toast.
                Survey.Answer selected = adapterRespostas.getSelectedAnswer();
                actionResponder(selected);
            }
        });

        if (InternetChecker.isOnline(this)) {
            // The loading dialog is kept in a field because processJsonReturnAndUpdateScreen
            // dismisses it on every outcome.
            dialog = evvirex.showDialog(0L);
            final Dialog d = dialog;
            // This is a watchdog. If the dialog captured in d is still showing after 20 seconds,
            // the load is treated as stuck and the screen closes. It checks the local copy, so a
            // later dialog stored in the field is unaffected.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (d != null && d.isShowing()) {
                        evvirex.showToast("Tempo de espera excedido. Tente novamente mais tarde!");
                        d.dismiss();
                        finish();
                    }

                }
            }, 20000);

            // On the offline branch nothing is loaded, and the question views stay empty.
            this.getSurveyInformation().execute();
        } else {
            evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
        }

    }

    /**
     * Submits the chosen answer. In per-question mode (expiration 0) the countdown stops here
     * because every timed question starts its own timer. A survey-wide countdown keeps running
     * across questions.
     */
    private void actionResponder(Survey.Answer selected) {
        if (timer != null) {
            if (survey.getUserContextExpirationMinutes() == 0) {
                timer.cancel();
            }
        }
        if (InternetChecker.isOnline(this)) {
            if (selected != null) {
                dialog = evvirex.showDialog();

                // Cleared so that feedback from an earlier reply is not reused if the next reply
                // lacks one.
                survey.setFeedbackMessage(null);
                currentQuestion.setSelectedAnswer(selected);
                // The question is recorded before the server replies, so questionsList holds every
                // submitted answer, including skip answers sent by the timer.
                questionsList.add(currentQuestion);
                survey.setQuestionsList(questionsList);

                // The selection is cleared so that the next question starts with nothing chosen.
                adapterRespostas.setSelectedAnswer(null);

                this.answerQuestion(currentQuestion.getQuestionId(), selected.getAnswerId()).execute();
            } else {
                evvirex.showToast("Selecione uma resposta antes de continuar.");
            }
        } else {
            evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
        }
    }

    /**
     * Returns a task that resolves the survey and activates it for the stored token. Any failed
     * step leaves null, and onPostExecute passes the result on as the first question.
     */
    public AsyncTask<Void, Void, JSONObject> getSurveyInformation() {
        return new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... arg0) {
                JSONObject objSurvey;
                int surveyId;
                JSONObject objRet = null;
                String token = evvirex.getProperty("token");
                if (InternetChecker.isOnline(SurveyActivity.this)) {
                    try {
                        objSurvey = null;
                        // On the notification path, the survey id comes from the "survey" key of
                        // the notification's JSON action. The nested result, status and quiz
                        // levels must each be present; otherwise null is returned, and the screen
                        // shows an error and closes.
                        if (SurveyActivity.this.notification != null) {
                            JSONObject json = new JSONObject(SurveyActivity.this.notification.getContent().getJsonAction());
                            surveyId = JsonUtils.getIntForName(json, "survey", -1);
                            if (surveyId == -1) {
                                return objRet;
                            }
                            objSurvey = SurveyService.getQuiz(surveyId);
                            if (objSurvey == null) {
                                return objRet;
                            }
                            JSONObject objSurveyResult = JsonUtils.getJsonObjForName(objSurvey, "result", null);
                            if (objSurveyResult == null) {
                                return objRet;
                            }
                            int status = JsonUtils.getIntForName(objSurveyResult, "status", -1);
                            if (status == -1) {
                                return objRet;
                            }
                            JSONObject objSurveyQuiz = JsonUtils.getJsonObjForName(objSurveyResult, "quiz", null);
                            if (objSurveyQuiz == null) {
                                return objRet;
                            }
                            SurveyActivity.this.survey = new Survey(objSurveyQuiz);
                            if (SurveyActivity.this.survey == null) {
                                return objRet;
                            }
                        }
                        surveyId = SurveyActivity.this.survey.getId();
                        String imageUrlStr = SurveyActivity.this.survey.getImageUrl();

                        // The background image loads asynchronously. When it arrives it is blurred
                        // with radius 20, and the result is posted to the UI thread before it
                        // touches the view.
                        ImageLoader.getInstance().displayImage(imageUrlStr, imgBg, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, final View view, Bitmap image) {
                                final Bitmap blur = SurveyActivity.this.evvirex.fastblur(image, 20);
                                SurveyActivity.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        ((ImageView) view).setImageBitmap(blur);
                                    }
                                });
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                        // The activateQuiz reply carries the first question, and it is parsed the
                        // same way as the replies to answers.
                        objRet = SurveyService.activateQuiz(surveyId, token);
                    } catch (JSONException e) {

                    }
                } else {
                    evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
                }
                return objRet;
            }

            @Override
            protected void onPostExecute(JSONObject objRet) {
                SurveyActivity.this.processJsonReturnAndUpdateScreen(objRet, true);
            }

        };
    }

    /**
     * Interprets a server reply. Error statuses close the screen with a toast, action status 3
     * ends the run, and anything else shows the next question. Returns true only when the finish
     * screen opened or a question was shown. firstQuestion suppresses feedback toasts and gates
     * the survey-wide countdown.
     */
    @SuppressLint("NewApi")
    private boolean processJsonReturnAndUpdateScreen(JSONObject objRet, boolean firstQuestion) {
        boolean ret = false;

        Log.i("CORE", String.valueOf(objRet));
        if (objRet == null) {
            evvirex.showToast("Problemas no quiz.");
            dialog.dismiss();
            finish();
            return ret;
        }

        JSONObject objResult = null;
        objResult = JsonUtils.getJsonObjForName(objRet, "result", null);
        if (objResult == null) {
            evvirex.showToast("Problemas no quiz.");
            dialog.dismiss();
            finish();
            return ret;
        }
        int status = JsonUtils.getIntForName(objResult, "status", -1);
        if (status == -1) {
            evvirex.showToast("Problemas no quiz.");
            dialog.dismiss();
            finish();
            return ret;
        }
        // Statuses -4 and -6 each close the screen with their own message instead of the generic
        // one.
        if (status == -4) {
            evvirex.showToast("Você já respondeu esse quiz! Obrigado.");
            dialog.dismiss();
            finish();
            return ret;
        }
        if (status == -6) {
            evvirex.showToast("Esse quiz já  terminou! Obrigado.");
            dialog.dismiss();
            finish();
            return ret;
        }

        JSONObject action = null;
        action = JsonUtils.getJsonObjForName(objResult, "action", null);

        if (action == null) {
            evvirex.showToast("Problemas no quiz.");
            dialog.dismiss();
            finish();
            return ret;
        }

        // A missing feedback message becomes an empty string, which the isEmpty check below relies
        // on.
        survey.setFeedbackMessage(JsonUtils.getStringForName(action, "feedbackMessage", ""));
        int statusAction = JsonUtils.getIntForName(action, "status", -1);
        survey.setTotalScore(JsonUtils.getIntForName(action, "totalScore", -1));

        // Feedback is shown only after an answer, so never on the first load, and never when the
        // run is finishing.
        if (statusAction != 3) {
            if (!firstQuestion) {
                if (!survey.getFeedbackMessage().isEmpty()) {
                    evvirex.showToast(survey.getFeedbackMessage());
                }
            }
        }

        // Status 3 ends the run, and the survey goes to SurveyFinishActivity with its
        // questionsList and totalScore. Without a rangeMessage in the reply, the title defaults
        // according to isQuiz, and SurveyFinishActivity compares it with the survey title string
        // to choose its layout.
        if (statusAction == 3) {
            String rangeMessage = JsonUtils.getStringForName(action, "rangeMessage", (isQuiz ? getResources().getString(R.string.frag_survey_title_quiz) : getResources().getString(R.string.frag_survey_title_pesquisa)));
            Intent i = new Intent(this, SurveyFinishActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("survey", survey);
            b.putString("rangeMessage", rangeMessage);
            i.putExtras(b);
            dialog.dismiss();
            startActivity(i);
            finish();
            ret = true;
            return ret;
        }

        // A new Question replaces the previous one. Its answers are then filled from the separate
        // "answers" array below.
        currentQuestion = survey.new Question(JsonUtils.getJsonObjForName(action, "question", null));
        survey.setTotalInteractions(JsonUtils.getIntForName(action, "totalInteractions", -1));
        survey.setUserInteractions(JsonUtils.getIntForName(action, "userInteractions", -1));

        JSONObject a = null;
        Survey.Answer answer;
        // This is the value of the first answer, used as the baseline for deciding whether the
        // answers carry differing scores.
        int point = 0;
        JSONArray answers = JsonUtils.getJsonArrForName(action, "answers", null);
        for (int i = 0; i < answers.length(); i++) {
            try {
                a = answers.getJSONObject(i);
                answer = survey.new Answer(a);
                if (i == 0) {
                    point = answer.getValue();
                }
                // An answer flagged as time is not listed. Instead it sets the question's
                // countdown length and becomes the answer submitted automatically when that
                // countdown runs out.
                if (answer.isTime()) {
                    currentQuestion.setTime(answer.getTimeSeconds());
                    currentQuestion.setSkipAnswer(answer);
                } else {
                    currentQuestion.getListAnswer().add(answer);
                }
                // This is overwritten on every iteration, so only the last answer's comparison
                // counts. For example, values 0, 1, 0 give false.
                isQuiz = answer.getValue() != point;
            } catch (JSONException e) {

            }
        }
        //inicia o cronometro (baseado no quiz ou na pesquisa)
        if (survey.getUserContextExpirationMinutes() > 0 && firstQuestion) {
            // The survey-wide countdown starts only with the first question and then keeps running
            // across answers. It resumes from the stored seconds, defaulting to minutes times 60.
            // A stored 0 restarts it at full length.
            int time = evvirex.getPropertyInt("survey_" + survey.getId(), (survey.getUserContextExpirationMinutes() * 60));
            if (time > 0) {
                this.startTimer(time);
            } else {
                this.startTimer((survey.getUserContextExpirationMinutes() * 60));
            }
        } else if (survey.getUserContextExpirationMinutes() == 0 && currentQuestion.getTime() > 0) {
            // A per-question countdown starts for each timed question and resumes any seconds
            // saved under that question id.
            int time = evvirex.getPropertyInt("question_" + currentQuestion.getQuestionId(), (currentQuestion.getTime()));
            this.startTimer(time);
        } else if (survey.getUserContextExpirationMinutes() == 0) {
            // An untimed question in per-question mode hides any countdown left over from an
            // earlier timed question.
            seekbar.setVisibility(View.GONE);
            viewTempo.setVisibility(View.GONE);
        }

        // userInteractions counts the questions already answered, so adding 1 gives the current
        // position. For example, 2 answered shows 3.
        txtNumberAtual.setText((survey.getUserInteractions() + 1) + "");
        txtNumberTotal.setText(survey.getTotalInteractions() + "");
        txtPergunta.setText(currentQuestion.getText());

        adapterRespostas.setListAnswers(currentQuestion.getListAnswer());
        adapterRespostas.notifyDataSetChanged();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        ret = true;
        return ret;
    }

    /**
     * Shows the countdown and advances the SeekBar one step per second from a Timer thread, and
     * the label follows through the SeekBar listener. At max, the timer cancels itself and posts
     * the expiry handling to a Handler created on the calling thread.
     */
    @SuppressLint("NewApi")
    private void startTimer(int seconds) {
        final Handler handler = new Handler();
        seekbar.setVisibility(View.VISIBLE);
        viewTempo.setVisibility(View.VISIBLE);
        seekbar.setMax(seconds);
        seekbar.setProgress(0);
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (seekbar.getProgress() < seekbar.getMax()) {
                    seekbar.setProgress(seekbar.getProgress() + 1);
                } else {
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            // In per-question mode the skip answer is submitted. In survey-wide
                            // mode the stored time is set to 0 and the screen closes.
                            if (survey.getUserContextExpirationMinutes() == 0) {
                                evvirex.showToast("Tempo expirado. Pulando questão...");
                                Survey.Answer skip = currentQuestion.getSkipAnswer();
                                currentQuestion.setSelectedAnswer(skip);
                                actionResponder(skip);
                            } else {
                                evvirex.showToast("Tempo expirado. Encerrando...");
                                // A stored 0 makes the next run start the survey-wide countdown at
                                // its full length again.
                                evvirex.setPropertyInt("survey_" + survey.getId(), 0);
                                finish();
                            }
                        }
                    });
                }
            }
        };
        // The first tick comes after one second. A 30-second countdown reaches max after 30 ticks
        // and expires on the 31st.
        timer.schedule(timerTask, 1000, 1000);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int widthTempo = evvirex.dipsToPixels(25);
        // The marker slides across the screen width, minus 25dp, over the countdown length in
        // milliseconds. For example, 60 seconds animates over 60000 ms.
        viewTempo.animate().setDuration(seekbar.getMax() * 1000).translationX(width - widthTempo);
    }

    @Override
    public void onBackPressed() {
       // Like the Desistir menu item, this stores the remaining time before stopping the countdown
       // and leaving.
       this.saveCronometro();
        if (timer != null) {
            timer.cancel();
        }
        super.onBackPressed();
    }

    /**
     * Sends one answer in the background. If the device is offline at that moment the task returns
     * null, which the post step treats as an error and closes the screen.
     */
    public AsyncTask<Void, Void, JSONObject> answerQuestion(final int questionId, final int answerId) {
        return new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... arg0) {
                JSONObject objRet = null;
                String token = evvirex.getProperty("token");
                if (InternetChecker.isOnline(SurveyActivity.this)) {
                    // The stored time is cleared before sending, so an answered question, or a
                    // survey in progress, does not later resume from a stale value.
                    resetCronometro();
                    objRet = SurveyService.answer(survey.getId(), token, questionId, answerId);
                }
                return objRet;
            }

            @Override
            protected void onPostExecute(JSONObject objRet) {
                SurveyActivity.this.processJsonReturnAndUpdateScreen(objRet, false);
            }

        };
    }
}
