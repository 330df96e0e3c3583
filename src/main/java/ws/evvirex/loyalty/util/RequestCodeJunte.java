/*
 * Maps each screen-to-screen request code used with activity results to a named constant.
 * findRequestCodeById turns a returned integer back into its constant.
 */
package ws.evvirex.loyalty.util;

public enum RequestCodeJunte {
	ACT_TAB_CONTR_TO_FILTER(1),
	POINTS_BT_PONTUAR_TO_LOGIN(3),
	ACT_TAB_CONTR_BUTTON_LOGIN(4),
	ACT_TAB_CONTROL_STORE_LIST_ADAPT_TO_CAMPAIGNS_ACT(5),
	VALUE_PT_PONTUAR_TO_LOGIN(6),
	POINTS_BT_PONTUAR_TO_ENCODE(7),
	VALUE_ADAPT_TROCAR_TO_TROCAR_QTD_ACT(8),
	ACT_TAB_CONTR_TO_LOGIN(9),
	POINTS_BT_TROCAR_TO_CAMPAIGN_POINTS_ACT(10),
	VALUE_PT_PONTUAR_TO_ENCODE(11),
	POINTS_ADAPT_TROCAR_TO_TROCAR_QTD_ACT(12),
	POINTS_ADAPT_TROCAR_TO_ENCODE(13),
	VALUE_ADAPT_TROCAR_TO_ENCODE(14), 
	ACT_TAB_CONTRL_NOTIFICATIONS(15);
	
	/**
	 * Each constant starts with a distinct value, and 2 is not among them. setCode can change a
	 * value at runtime, and the lookup follows the current values.
	 */
	private int code;
	
	private RequestCodeJunte(int code) {
		this.code = code;
	}

	 public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}
	
	/**
	 * Scans the constants in declaration order and returns the first whose code matches. An
	 * unknown id, such as 2, returns null, so callers must handle null.
	 */
	public static RequestCodeJunte findRequestCodeById(int id){
		for(RequestCodeJunte r : RequestCodeJunte.values())
			if(r.getCode() == id)
				return r;
		
		return null;
	}
}
