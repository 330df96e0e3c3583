/*
 * Model of a survey: the constructor reads only id, name, imageURL and
 * userContextExpirationMinutes, and the feedback, score, interaction counts and questions are
 * filled later through setters. Question and Answer are inner, non-static classes, so each needs
 * an enclosing Survey to be created (survey.new Question(json)), and serializing one also
 * serializes that Survey. Missing keys fall back to 0, an empty string or false.
 */
package ws.evvirex.core.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

/**
 * A survey or quiz ("quiz" of the server). The activity fills feedbackMessage, the score, the
 * interaction counts and the answered questions from each reply.
 */
public class Survey implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String imageUrl;
    private int userContextExpirationMinutes;
    private String feedbackMessage;
    private int totalScore;
    private int totalInteractions;
    private int userInteractions;
    /**
     * Starts as an empty list, so getQuestionsList is not null until setQuestionsList replaces it.
     */
    private ArrayList<Question> questionsList = new ArrayList<Question>();

    /**
     * userContextExpirationMinutes above 0 gives one countdown for the whole survey; 0 leaves the
     * time to each question.
     */
    public Survey(JSONObject instance) {
        this.id = JsonUtils.getIntForName(instance, "id", 0);
        this.name = JsonUtils.getStringForName(instance, "name", "");
        // The JSON key is "imageURL", with a different case from the field.
        this.imageUrl = JsonUtils.getStringForName(instance, "imageURL", "");
        // A missing key gives 0, meaning each question has its own time.
        this.userContextExpirationMinutes = JsonUtils.getIntForName(instance, "userContextExpirationMinutes", 0);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getUserContextExpirationMinutes() {
        return userContextExpirationMinutes;
    }

    public String getFeedbackMessage() {
        return feedbackMessage;
    }

    public void setFeedbackMessage(String feedbackMessage) {
        this.feedbackMessage = feedbackMessage;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public int getTotalInteractions() {
        return totalInteractions;
    }

    public void setTotalInteractions(int totalInteractions) {
        this.totalInteractions = totalInteractions;
    }

    public int getUserInteractions() {
        return userInteractions;
    }

    public void setUserInteractions(int userInteractions) {
        this.userInteractions = userInteractions;
    }

    public ArrayList<Question> getQuestionsList() {
        return questionsList;
    }

    public void setQuestionsList(ArrayList<Question> questionsList) {
        this.questionsList = questionsList;
    }

    /**
     * A question; a null instance gives id 0 and empty text. time (seconds, 0 = untimed) and the
     * skip answer come from the time answer, which the activity keeps out of listAnswer.
     */
    public class Question implements Serializable {

        private static final long serialVersionUID = 1L;

        private int questionId;
        /**
         * Starts as "" so a Question built from a null instance still has non-null text.
         */
        private String text = "";
        /**
         * Not read from JSON here; it stays 0 (untimed) until setTime.
         */
        private int time;
        private ArrayList<Answer> listAnswer = new ArrayList<Answer>();
        /**
         * Null until the user picks an answer.
         */
        private Answer selectedAnswer;
        private Answer skipAnswer;

        public Question(JSONObject instance) {
            // Only Question guards against a null instance; Answer's constructor passes it
            // straight to JsonUtils.
            if (instance != null) {
                this.questionId = JsonUtils.getIntForName(instance, "questionId", 0);
                this.text = JsonUtils.getStringForName(instance, "text", "");
            }
        }

        public int getQuestionId() {
            return questionId;
        }

        public String getText() {
            return text;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public ArrayList<Answer> getListAnswer() {
            return listAnswer;
        }

        public Answer getSelectedAnswer() {
            return selectedAnswer;
        }

        public void setSelectedAnswer(Answer selectedAnswer) {
            this.selectedAnswer = selectedAnswer;
        }

        public Answer getSkipAnswer() {
            return skipAnswer;
        }

        public void setSkipAnswer(Answer skipAnswer) {
            this.skipAnswer = skipAnswer;
        }
    }

    /**
     * An answer; value is the points it gives. "isTime" marks the hidden answer sent when the
     * question's "timeSeconds" run out, "isSkip" the one shown as skipping the question.
     */
    public class Answer implements Serializable {

        private static final long serialVersionUID = 1L;

        private int answerId;
        private String text;
        private int value;
        private boolean time;
        private int timeSeconds;
        private boolean skip;

        public Answer(JSONObject instance) {
            // Missing keys give 0, "" or false, so an answer without "value" scores nothing.
            this.answerId = JsonUtils.getIntForName(instance, "answerId", 0);
            this.text = JsonUtils.getStringForName(instance, "text", "");
            this.value = JsonUtils.getIntForName(instance, "value", 0);
            this.time = JsonUtils.getBooleanForName(instance, "isTime", false);
            // Read from every answer but set by the server only on the time answer; 0 when absent.
            this.timeSeconds = JsonUtils.getIntForName(instance, "timeSeconds", 0);
            this.skip = JsonUtils.getBooleanForName(instance, "isSkip", false);
        }

        public int getAnswerId() {
            return answerId;
        }

        public String getText() {
            return text;
        }

        public int getValue() {
            return value;
        }

        public boolean isTime() {
            return time;
        }

        public int getTimeSeconds() {
            return timeSeconds;
        }

        public boolean isSkip() {
            return skip;
        }
    }
}
