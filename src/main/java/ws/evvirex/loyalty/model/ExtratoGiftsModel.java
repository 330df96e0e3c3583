/*
 * Builds one gift record from JSON. The dates are kept as raw strings and the integer fields fall
 * back to -500 when absent. The sender and recipient are built as ExtratoClientModel objects
 * tagged FROM_CLIENT and TO_CLIENT. prizes accepts either a single object or an array, and it
 * stays null unless at least one prize is parsed.
 */
package ws.evvirex.loyalty.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.JsonUtils;

public class ExtratoGiftsModel implements Serializable {

	private String createdDate;
	private String usedDate;
	private int id;
	private int status;
	private int toClientId;
	private int userIdentifierType;
	private ExtratoClientModel fromClient;
	private ExtratoClientModel toClient;
	private ArrayList<ExtratoPrizeModel> prizes;
	
	
	public ExtratoGiftsModel(JSONObject json){
		// Sets the null start state on purpose. Callers of getPrizes must handle null when there
		// is no prizes key, the array is empty, or no element could be read.
		setPrizes(null);
		this.createdDate = JsonUtils.getStringForName(json, "createdDate", null);
		this.usedDate = JsonUtils.getStringForName(json, "usedDate", null);
		// All four integers share -500 as the fallback for a missing key.
		this.id = JsonUtils.getIntForName(json, "id", -500);
		this.status = JsonUtils.getIntForName(json, "status", -500);
		this.toClientId = JsonUtils.getIntForName(json, "toClientId", -500);
		this.userIdentifierType = JsonUtils.getIntForName(json, "userIdentifierType", -500);
		// Both client models are always constructed. When the key is missing they receive a null
		// JSON object.
		this.fromClient = new ExtratoClientModel(JsonUtils.getJsonObjForName(json, "fromClient", null), ExtratoClientModel.ClientType.FROM_CLIENT);
		this.toClient = new ExtratoClientModel(JsonUtils.getJsonObjForName(json, "toClient", null), ExtratoClientModel.ClientType.TO_CLIENT);
		// Fetched as a plain Object so the code can branch on whether the server sent one prize
		// object or an array.
		Object obj = JsonUtils.getJavaObjectForName(json, "prizes", null);
		
		if(obj != null){
			if(obj instanceof JSONObject){
				setPrizes(new ArrayList<ExtratoPrizeModel>());
				getPrizes().add(new ExtratoPrizeModel((JSONObject)obj));
			}
			else if(obj instanceof JSONArray){
				JSONArray arr = (JSONArray) obj;
				
					for(int i = 0; i < arr.length(); i ++){
						try{
							JSONObject jsonObject = arr.getJSONObject(i);
							
							// The list is created lazily on the first readable element, so an
							// empty array leaves prizes null rather than empty.
							if(getPrizes() == null){
								setPrizes(new ArrayList<ExtratoPrizeModel>());
							}
							
							getPrizes().add(new ExtratoPrizeModel(jsonObject));
						}
						catch(Exception e){
							// A failing element is logged and skipped, and the remaining prizes
							// are still added.
							Debug.logException("Error getting prize from array", e);
						}
					}
			}
		}
		
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getUsedDate() {
		return usedDate;
	}

	public void setUsedDate(String usedDate) {
		this.usedDate = usedDate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getToClientId() {
		return toClientId;
	}

	public void setToClientId(int toClientId) {
		this.toClientId = toClientId;
	}

	public int getUserIdentifierType() {
		return userIdentifierType;
	}

	public void setUserIdentifierType(int userIdentifierType) {
		this.userIdentifierType = userIdentifierType;
	}

	public ExtratoClientModel getFromClient() {
		return fromClient;
	}

	public void setFromClient(ExtratoClientModel fromClient) {
		this.fromClient = fromClient;
	}

	public ExtratoClientModel getToClient() {
		return toClient;
	}

	public void setToClient(ExtratoClientModel toClient) {
		this.toClient = toClient;
	}

	public ArrayList<ExtratoPrizeModel> getPrizes() {
		return prizes;
	}

	public void setPrizes(ArrayList<ExtratoPrizeModel> prizes) {
		this.prizes = prizes;
	}

}
