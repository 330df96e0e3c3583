package ws.evvirex.core.model;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

/**
 * An inbox message. status: 1 unread, 2 read, 0 deleted. Equality and hash use only id, so a
 * fresh copy from the server replaces the stored one.
 */
public class Notification implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum NotificationType {
        TEXT_ONLY, STORES, CAMPAIGN, CAMPAIGN_CLUBE, CAMPAIGN_JUNTE, BRAND_TO_USER, SOCIAL_GIFT, SURVEY
    }

    private int id;
    private int status;
    private Date timestamp;
    private NotificationType notificationType;
    private Content content;

    /**
     * "type" holds a NotificationType name in any case; a missing or unknown one gives TEXT_ONLY.
     * A missing "timestamp" (epoch ms) gives the epoch, and a missing "content" an empty one, so
     * neither is ever null.
     */
    public Notification(JSONObject instance, Context context) {
        this.id = JsonUtils.getIntForName(instance, "id", 0);
        this.status = JsonUtils.getIntForName(instance, "status", 1);
        this.timestamp = JsonUtils.getDateEpochForName(instance, "timestamp", new Date(0));
        try {
            this.notificationType = NotificationType.valueOf(JsonUtils.getStringForName(instance, "type", "").toUpperCase());
        } catch (IllegalArgumentException ex) {
            this.notificationType = NotificationType.TEXT_ONLY;
        }
        this.content = new Content(JsonUtils.getJsonObjForName(instance, "content", new JSONObject()));
    }

    /**
     * True when the action names a survey: {"survey": id}.
     */
    public boolean isSurvey() {
        try {
            return new JSONObject(content.getJsonAction()).has("survey");
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return this.id == ((Notification) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public Content getContent() {
        return content;
    }

    /**
     * jsonImages and jsonAction are JSON texts: a one-URL array such as ["http://..."] and an
     * object ("{}" when absent). A null expirationDate (ISO UTC) never expires.
     */
    public static class Content implements Serializable {

        private static final long serialVersionUID = 1L;

        private String title;
        private String pushMessage;
        private String text;
        private String jsonImages;
        private String jsonAction;
        private Date expirationDate;

        public Content(JSONObject instance) {
            this.title = JsonUtils.getStringForName(instance, "title", "");
            this.pushMessage = JsonUtils.getStringForName(instance, "pushMessage", "");
            this.text = JsonUtils.getStringForName(instance, "text", "");
            this.jsonImages = JsonUtils.getStringForName(instance, "jsonImages", "");
            this.jsonAction = JsonUtils.getStringForName(instance, "jsonAction", "{}");
            this.expirationDate = JsonUtils.getDateForName(instance, "expirationDate", null);
        }

        public String getTitle() {
            return title;
        }

        public String getPushMessage() {
            return pushMessage;
        }

        public String getText() {
            return text;
        }

        public String getJsonImages() {
            return jsonImages;
        }

        public String getJsonAction() {
            return jsonAction;
        }

        public Date getExpirationDate() {
            return expirationDate;
        }
    }
}
