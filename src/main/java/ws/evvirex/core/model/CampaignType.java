/*
 * Maps numeric rule ids to campaign kinds; getByType scans values() in order and returns null for
 * any id other than 1 or 2.
 */
package ws.evvirex.core.model;

public enum CampaignType {
    POINTS(1),
    VALUE(2);

    private int type;

    CampaignType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static CampaignType getByType(int type) {
        CampaignType cType = null;
        for (CampaignType c : CampaignType.values()) {
            if (c.getType() == type) {
                cType = c;
                break;
            }
        }
        return cType;
    }
}
