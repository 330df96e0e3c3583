/*
 * Labels a history record as an exchange (1) or an accumulation (2); getByType scans the constants
 * and returns null for any other number.
 */
package ws.evvirex.core.model;

public enum HistoryType {
    EXCHANGE(1),
    GET(2);

    private int type;

    HistoryType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static HistoryType getByType(int type) {
        HistoryType cType = null;
        for (HistoryType c : HistoryType.values()) {
            if (c.getType() == type) {
                cType = c;
                break;
            }
        }
        return cType;
    }
}
