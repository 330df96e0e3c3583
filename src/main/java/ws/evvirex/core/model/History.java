/*
 * Turns one JSON history record into display data. The constructor classifies the record as an
 * exchange or an accumulation, stores its amounts and names, and relabels survey records.
 * getPointsDesc3, getHistoryDesc and getFullDesc then format those values as Portuguese text,
 * reading whatever the constructor parsed before any exception stopped it.
 */
package ws.evvirex.core.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import ws.evvirex.core.utils.JsonUtils;

public class History {
    private HistoryType historyType;
    private Date timestamp;
    private double points;
    private String campaignName;
    private String storeName;
    private String actionDescription;
    private String termDescription;
    private boolean gift;
    private int total;
    private String prizeName;
    private CampaignType campaignType;
    private int tipoApp;
    private int surveyRuleId;

    /**
     * Each instance gets its own formatter in the device's default locale, printing day/month/year
     * followed by 24-hour time.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    public History(JSONObject instance) {
        // Each missing key keeps its default, so a missing "timestamp" is shown as "".
        try {
            // A missing or unknown rule id leaves campaignType null, which sends getPointsDesc3 to its
            // fallback branches.
            campaignType = CampaignType.getByType(JsonUtils.getIntForName(instance, "campaignPurchaseRuleId", 0));
            // Any prizeId other than the -1 fallback, including 0, marks the record as an
            // exchange; without the key it counts as an accumulation (GET).
            int prizeId = JsonUtils.getIntForName(instance, "prizeId", -1);
            if (prizeId != -1) { // resgate de uma campanha
                this.historyType = HistoryType.EXCHANGE;
            } else {
                this.historyType = HistoryType.GET;
            }

            this.gift = JsonUtils.getBooleanForName(instance, "gift", false);
            this.timestamp = JsonUtils.getDateEpochForName(instance, "timestamp", null);
            this.points = JsonUtils.getDoubleForName(instance, "points", 0d);
            this.campaignName = JsonUtils.getStringForName(instance, "campaignName", "");
            this.actionDescription = JsonUtils.getStringForName(instance, "actionDescription", "");
            this.termDescription = JsonUtils.getStringForName(instance, "termDescription", "");
            this.storeName = JsonUtils.getStringForName(instance, "storeName", "");
            this.total = JsonUtils.getIntForName(instance, "total", 0);
            // Unlike the other strings this falls back to null, so callers of getPrizeName must
            // handle a missing prize name.
            this.prizeName = JsonUtils.getStringForName(instance, "prizeName", null);
            // This reads the JSON campaignType key as a plain int defaulting to 1. It is separate
            // from the campaignType enum field, which comes from campaignPurchaseRuleId.
            this.tipoApp = JsonUtils.getIntForName(instance, "campaignType", 1);

            this.surveyRuleId = JsonUtils.getIntForName(instance, "surveyRuleId", 0);
            // Any positive surveyRuleId overwrites the store name, so getFullDesc shows "Quiz - "
            // followed by the campaign name for survey records.
            if (surveyRuleId > 0)
                this.storeName = "Quiz";

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSurvey() {
        return this.surveyRuleId > 0;
    }

    public String getActionDescription() {
        return actionDescription;
    }

    public void setActionDescription(String actionDescription) {
        this.actionDescription = actionDescription;
    }

    public String getTermDescription() {
        return termDescription;
    }

    public void setTermDescription(String termDescription) {
        this.termDescription = termDescription;
    }

    public boolean isGift() {
        return gift;
    }

    public void setGift(boolean gift) {
        this.gift = gift;
    }

    public int getTotal() {
        return total;
    }

    public String getPrizeName() {
        return prizeName;
    }

    public void setPrizeName(String prize) {
        this.prizeName = prize;
    }

    public int getTipoApp() {
        return tipoApp;
    }

    public void setTipoApp(int tipoApp) {
        this.tipoApp = tipoApp;
    }

    /**
     * Chooses the text by actionDescription first, then by campaign kind. Example: Acúmulo with
     * POINTS and 12.4 points gives "12 pontos". Acúmulo with VALUE and 12.5 gives "R$ 12.50" or
     * "R$ 12,50", depending on the device locale. Resgate counts total rather than points, and
     * Pesquisa always shows points.
     */
    public String getPointsDesc3() {
        String d;
        if (actionDescription.equals("Acúmulo") && CampaignType.POINTS.equals(campaignType))
            d = String.format(Locale.getDefault(), "%.0f pontos", this.points);
        else if (actionDescription.equals("Acúmulo") && CampaignType.VALUE.equals(campaignType))
            d = String.format(Locale.getDefault(), "R$ %.2f", this.points);
        else if (actionDescription.equals("Resgate"))
            d = getItens(this.total);
        else if (actionDescription.equals("Pesquisa"))
            d = String.format(Locale.getDefault(), "%.0f pontos", this.points);
        else
            d = getItens(points);

        return d;
    }

    /**
     * Compares exactly against 0 and 1; any other value prints rounded with no decimals, so 2.6
     * gives "3 itens" and 0.4 gives "0 itens".
     */
    private String getItens(double itens) {
        String retorno;
        if (itens == 0)
            retorno = "Nenhum item.";
        else if (itens == 1)
            retorno = "1 item";
        else
            retorno = String.format(Locale.US, "%.0f itens", itens);
        return retorno;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Returns null only when historyType was never set, which happens if the constructor's try
     * block stopped before classifying the record.
     */
    public String getHistoryDesc() {
        if (historyType.equals(HistoryType.EXCHANGE)) {
            return "troca";
        } else if (historyType.equals(HistoryType.GET)) {
            return "acúmulo";
        }
        return null;
    }

    public String getTimestampDesc() {
        return timestamp == null ? "" : dateFormatter.format(timestamp);
    }

    public String getFullDesc() {
        return storeName + " - " + campaignName;
    }

    public CampaignType getCampaignType() {
        return campaignType;
    }

    public void setCampaignType(CampaignType campaignType) {
        this.campaignType = campaignType;
    }

    public HistoryType getHistoryType() {
        return historyType;
    }

    public void setHistoryType(HistoryType historyType) {
        this.historyType = historyType;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public double getPoints() {
        return points;
    }

    public void setPoints(double points) {
        this.points = points;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

}
