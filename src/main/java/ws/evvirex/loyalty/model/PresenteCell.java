/*
 * Builds and caches the row view for one prize in an EscolherPresenteActivity list. Campaign type
 * 1 shows or hides the counter depending on whether the client's free purchase points cover the
 * prize. Types 2 to 4 always show the counter, and any other type gets an empty row. The plus and
 * minus buttons change the on-screen count and qtdResgate. They also call back into the activity
 * to update the campaign's running value, the prize-quantity map and the selected-prize list.
 */
package ws.evvirex.loyalty.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ws.evvirex.core.model.Prize;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.activity.EscolherPresenteActivity;

/**
 *	Classe que representa uma celula de prêmio
 */
public class PresenteCell {
	private View thisCell = null;
	private Prize thisPrize;
	private CampaignClube campaign;
	private int campaignType;
	private LayoutInflater inflater;
	private ViewGroup parent;
	private EvvirexCommons evvirex;
	/**
	 * Count of picks made in this cell, moved by the buttons. It is reset to 0 only in the type 2
	 * to 4 branch.
	 */
	private int qtdResgate;
	private EscolherPresenteActivity callerActivity;
	
	public PresenteCell(CampaignClube c, Prize p, LayoutInflater i, ViewGroup par, EvvirexCommons h, EscolherPresenteActivity act){
		this.campaign = c;
		this.thisPrize = p;
		// Read once here, so the campaign passed in must not be null.
		this.campaignType = campaign.getTypeId();
		this.inflater = i;
		this.parent = par;
		this.evvirex = h;
		this.callerActivity = act;
	}
	
	public View getView(){
		View v = thisCell;
		// The view is built only on the first call, so listeners are attached once and later calls
		// return the same row.
		if(v == null){
			if(this.campaignType == 1){
				v = inflater.inflate(R.layout.row_escolher_presentes, parent, false);
				v.setOnClickListener(null);
				
				TextView lbTitle = (TextView) v.findViewById(R.id.rowPresenteTxtTitle);
				final TextView txtCount = (TextView) v.findViewById(R.id.rowPresenteTxtCount);
				ImageView btMenos = (ImageView) v.findViewById(R.id.rowPresenteBtMenos);
				ImageView btMais = (ImageView) v.findViewById(R.id.rowPresenteBtMais);

				evvirex.setBoldFont(lbTitle, txtCount);
				
				lbTitle.setText(thisPrize.getName());
				
				// A positive value means the prize costs more than the client's free purchase
				// points. A 120-point prize against 100 free points gives 20 and hides the
				// controls, while an 80-point prize gives -20 and shows them.
				double diff = thisPrize.getPoints() - campaign.getClientFreePurchasePoints();
				
				// Rules 1 and 2 set visibility the same way. Any other rule id leaves the controls
				// as the layout declares them.
				if(this.campaign.getPurchaseRuleId() == 1){
					if(diff > 0){
						btMenos.setVisibility(View.GONE);
						btMais.setVisibility(View.GONE);
						txtCount.setVisibility(View.GONE);
					}
					else{
						btMenos.setVisibility(View.VISIBLE);
						btMais.setVisibility(View.VISIBLE);
						txtCount.setVisibility(View.VISIBLE);
						txtCount.setText("0");
					}
				}
				else if (this.campaign.getPurchaseRuleId() == 2){
					if(diff > 0){
						btMenos.setVisibility(View.GONE);
						btMais.setVisibility(View.GONE);
						txtCount.setVisibility(View.GONE);
					}
					else{
						btMenos.setVisibility(View.VISIBLE);
						btMais.setVisibility(View.VISIBLE);
						txtCount.setVisibility(View.VISIBLE);
						txtCount.setText("0");
					}
				}
				
				
				btMenos.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The count is parsed back from the label, so the label text holds the
						// current count for this cell.
						int currentValue = Integer.parseInt(txtCount.getText().toString());
						
						double currentGlobalValue = callerActivity.getCurrentGlobalValueForCampaign(campaign.getId(), thisPrize.getPoints());
						
						Debug.logString("currentGlobalValue junte: " + currentGlobalValue);
						// Decrements only above zero, so the count never goes negative.
						if(currentValue > 0){
							currentValue--;
							
							txtCount.setText(""+currentValue);
							qtdResgate--;
							// The stored value is (1 + fetched value) × prize points. A fetched 2
							// with a 30-point prize stores 90.
							callerActivity.setCurrentGlobalValueForCampaign(campaign.getId(), (1.0 + currentGlobalValue) * thisPrize.getPoints());
							
							callerActivity.putToMapPrizeQtd(thisPrize.getId(), currentValue);
							
							// The selection holds the prize once per pick, so each pick taken
							// back takes one of them out.
							callerActivity.removePrizeArraySelected(thisPrize);
						}
						
						Debug.logString("currentGlobalValue " + currentGlobalValue);
					}
				});
				
				btMais.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int currentLocalValue = Integer.parseInt(txtCount.getText().toString());
						
						// The cast truncates toward zero, so a fetched 0.9 becomes 0 and the pick
						// is refused.
						int maxValues = (int) callerActivity.getCurrentGlobalValueForCampaign(campaign.getId(), thisPrize.getPoints());
						
						Debug.logString("maxValues junte: " + maxValues);
						
						if(maxValues > 0){
							currentLocalValue++;
							
							txtCount.setText(""+currentLocalValue);
							qtdResgate++;
							// Stores the exact balance left (the balance over 1 is the balance):
							// with 80 and 30 points, this stores 50.
							callerActivity.setCurrentGlobalValueForCampaign(campaign.getId(), callerActivity.getCurrentGlobalValueForCampaign(campaign.getId(), 1) - thisPrize.getPoints());
							
							callerActivity.putToMapPrizeQtd(thisPrize.getId(), currentLocalValue);
							callerActivity.putPrizeToArraySelecteds(thisPrize);
						}
						else{
							// When the check fails, only a toast is shown. The count, map and
							// selection stay unchanged.
							evvirex.showToast("Número máximo de itens atingido");
						}
						
						Debug.logString("maxValues " + maxValues);
					}
				});
			}
			else{
				if((this.campaignType == 2)||
						(this.campaignType == 3)||
						(this.campaignType == 4)){
						
					v = inflater.inflate(R.layout.row_escolher_presentes, parent, false);
					v.setOnClickListener(null);
					
					final TextView txtCount = (TextView) v.findViewById(R.id.rowPresenteTxtCount);
					ImageView btMenos = (ImageView) v.findViewById(R.id.rowPresenteBtMenos);
					ImageView btMais = (ImageView) v.findViewById(R.id.rowPresenteBtMais);
					TextView txtDesc = (TextView) v.findViewById(R.id.rowPresenteTxtTitle);
					
					evvirex.setBoldFont(txtDesc, txtCount);
					
					// The counter always starts at zero for these types, whatever the client's
					// points are.
					this.qtdResgate = 0;
					txtCount.setText("0");
					txtDesc.setText(thisPrize.getName());
					
					btMenos.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int currentValue = Integer.parseInt(txtCount.getText().toString());
							
							double currentGlobalValue = callerActivity.getCurrentGlobalValueForCampaign(campaign.getId(), thisPrize.getPoints());
							if(currentValue > 0){
								currentValue--;
								
								txtCount.setText(""+currentValue);
								qtdResgate--;
								// Same update as in the type 1 minus button: (1 + fetched value) ×
								// prize points is stored for the campaign.
								callerActivity.setCurrentGlobalValueForCampaign(campaign.getId(), (1.0 + currentGlobalValue) * thisPrize.getPoints());
								
								callerActivity.putToMapPrizeQtd(thisPrize.getId(), currentValue);
							}
							
							Debug.logString("currentGlobalValue " + currentGlobalValue);
						}
					});
					
					
					
					btMais.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int currentLocalValue = Integer.parseInt(txtCount.getText().toString());
							
							// Kept as a double without truncation; a remainder worth less than one
							// prize, such as 0.5, allows no increment.
							double maxValues = callerActivity.getCurrentGlobalValueForCampaign(campaign.getId(), thisPrize.getPoints());
							
							if(maxValues >= 1){
								currentLocalValue++;
								
								txtCount.setText(""+currentLocalValue);
								qtdResgate++;
								// Stores points × (maxValues − 1). With maxValues 3 and a 30-point
								// prize this stores 60.
								callerActivity.setCurrentGlobalValueForCampaign(campaign.getId(),  thisPrize.getPoints() * (maxValues-1));
								
								callerActivity.putToMapPrizeQtd(thisPrize.getId(), currentLocalValue);
								callerActivity.putPrizeToArraySelecteds(thisPrize);
							}
							else{
								evvirex.showToast("Número máximo de itens atingido");
							}
							
							Debug.logString("maxValues " + maxValues);
						}
					});
				}
				else{
					// Campaign types other than 1 to 4 get an empty row with no controls or
					// listeners.
					v = inflater.inflate(R.layout.row_vazio, parent, false);
					v.setOnClickListener(null);
				}
			}
			
			// Caching here is what makes later getView calls skip all of the inflation and
			// listener setup above.
			this.thisCell = v;
		}
		return v;
	}
}
