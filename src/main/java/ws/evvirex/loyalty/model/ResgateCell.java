/*
 * Builds and caches one redeem row for a prize within a campaign, with minus and plus buttons that
 * change how many of that prize the user redeems. The owning ResgateActivity keeps the campaign's
 * remaining balance and a prize-id to quantity map. Each tap reads that balance, moves one prize's
 * cost into or out of it, and stores the row's new count, so every row of the same campaign draws
 * on one shared balance. Campaign type 1 uses a points layout that can hide the buttons when the
 * prize costs more than the client has, while types 2 to 4 use a simpler row.
 */
package ws.evvirex.loyalty.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ws.evvirex.core.model.Prize;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.activity.ResgateActivity;

public class ResgateCell {

	private CampaignClube campaign;
	private Prize thisPrize;
	private int campaignType;
	private LayoutInflater inflater;
	private ViewGroup parent;
	private EvvirexCommons evvirex;
	private View thisCell = null;
	private ResgateActivity callerActivity;
	
	/**
	 * Net taps on this row: plus adds one and minus removes one, and types 2 to 4 reset it to zero
	 * when the row is built.
	 */
	private int qtdResgate;
	
	public ResgateCell(CampaignClube c, Prize p, LayoutInflater i, ViewGroup par, EvvirexCommons h, ResgateActivity act){
		campaign = c;
		thisPrize = p;
		campaignType= campaign.getTypeId();
		inflater = i;
		parent = par;
		evvirex = h;
		callerActivity = act;
	}
	
	/**
	 * Inflates the row only on the first call and returns the same view on later calls. For a
	 * campaign type outside 1 to 4 nothing is cached, so a fresh empty row is inflated on every
	 * call.
	 */
	public View getView(){
		if (thisCell!=null){
			return thisCell;
		}
		View v = null;
		
		if (campaignType == 1){
			v = inflater.inflate(R.layout.junte_row_campaign_points, parent, false);
			v.setOnClickListener(null);
			
			TextView lbTitle = (TextView) v.findViewById(R.id.CampaignPointsRowTxtTitle); 
			TextView lbTotal = (TextView) v.findViewById(R.id.CampaignPointsRowTxtTotal); 

			final LinearLayout painelFaltam = (LinearLayout) v.findViewById(R.id.CampaignPointsRowPainelDireita); 
			final TextView lbFaltam = (TextView) v.findViewById(R.id.CampaignPointsRowTextFaltam); 
			
			final TextView txtCount = (TextView) v.findViewById(R.id.junteRowResgatarTxtCount); 
			final ImageView btMenos = (ImageView) v.findViewById(R.id.junteRowResgatarBtMenos); 			
			final ImageView btMais = (ImageView) v.findViewById(R.id.junteRowResgatarBtMais);
			
			lbTitle.setText(thisPrize.getName());
			// How many of this prize the client's free points cover, truncated: 250 points and a
			// prize of 100 show [2].
			int total = (int) (campaign.getClientFreePurchasePoints()/thisPrize.getPoints());
			lbTotal.setText("["+ total +"]");
			
			// Positive when the client is short. A prize of 100 against 250 points gives -150, so
			// the counter is shown; against 60 points it gives 40, and the row shows what is
			// missing.
			double diff = thisPrize.getPoints()-campaign.getClientFreePurchasePoints();
			
			if (campaign.getPurchaseRuleId()==1){
				if (diff>0){
					// Under rule 1 the shortfall is shown as whole points; under rule 2 it is
					// shown as a currency amount with grouping and two decimals.
					lbFaltam.setText(String.format("%.0f pontos", diff));
					btMenos.setVisibility(View.GONE);
					btMais.setVisibility(View.GONE);
					txtCount.setVisibility(View.GONE);
					
				} else {
					painelFaltam.setVisibility(View.GONE);
					btMenos.setVisibility(View.VISIBLE);
					btMais.setVisibility(View.VISIBLE);
					txtCount.setVisibility(View.VISIBLE);
					txtCount.setText("0");
				}	
			} else if (campaign.getPurchaseRuleId()==2){
				if (diff>0){
					lbFaltam.setText(String.format("R$ %1$,.2f", diff));
					btMenos.setVisibility(View.GONE);
					btMais.setVisibility(View.GONE);
					txtCount.setVisibility(View.GONE);
				} else {
					painelFaltam.setVisibility(View.GONE);
					btMenos.setVisibility(View.VISIBLE);
					btMais.setVisibility(View.VISIBLE);
					txtCount.setVisibility(View.VISIBLE);
					txtCount.setText("0");
				}					
			} 
			// Minus acts only while the row's count is above zero. It gives one prize's cost back
			// to the shared balance and stores the lowered count for this prize id.
			btMenos.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					int currentValue = Integer.parseInt(txtCount.getText().toString());
					
					double currentGlobalValue = callerActivity.getCurrentGlobalValueForCampaign(campaign.getId());
					if(currentValue>0){
						--currentValue;
						txtCount.setText(""+currentValue);
						--qtdResgate;
						callerActivity.setCurrentGlobalValueForCampaign(campaign.getId(), currentGlobalValue+thisPrize.getPoints());
						callerActivity.putToMapPrizeQtd(thisPrize.getId(), currentValue);
					}
				}
			});
			btMais.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int currentLocalValue = Integer.parseInt(txtCount.getText().toString());
					// The shared balance is truncated to int before dividing. With 250 left and a
					// prize of 100, maxValues is 2, the count rises by one and 150 is stored back;
					// with 60 left, maxValues is 0 and a toast is shown instead.
					int freePoints = (int) callerActivity.getCurrentGlobalValueForCampaign(campaign.getId());
					int maxValues = freePoints/(int)thisPrize.getPoints();
					if(maxValues>0){
						++currentLocalValue;
						txtCount.setText(""+currentLocalValue);
						++qtdResgate;
						callerActivity.setCurrentGlobalValueForCampaign(campaign.getId(), freePoints-thisPrize.getPoints());
						callerActivity.putToMapPrizeQtd(thisPrize.getId(), currentLocalValue);
					}
					else{
						evvirex.showToast("Número máximo de itens atingido");
					}
				
				}
			});
						
		} else if (campaignType == 2 || campaignType == 3 || campaignType == 4){
			v = inflater.inflate(R.layout.row_resgatar, parent, false);
			v.setOnClickListener(null);
			
			if (thisPrize.getId()==185){
				System.out.println("achei");
			}
			
			final TextView txtDesc  = (TextView) v.findViewById(R.id.rowResgatarTxtDesc);
			final TextView txtTotal = (TextView) v.findViewById(R.id.rowResgatarTxtTotal);
			final TextView txtCount = (TextView) v.findViewById(R.id.rowResgatarTxtCount); 
			final ImageView btMenos = (ImageView) v.findViewById(R.id.rowResgatarBtMenos);
			final ImageView btMais  = (ImageView) v.findViewById(R.id.rowResgatarBtMais);
			
			//Zeramos o resgate das células
			qtdResgate = 0;
			txtCount.setText("0");
			
			txtDesc.setText(thisPrize.getName());
			// Unlike type 1, the buttons stay visible even when total is 0, so the balance check
			// in the plus handler is what stops the redeem.
			int total = (int)(campaign.getClientFreePurchasePoints()/thisPrize.getPoints());
			
			txtTotal.setText("["+ total +"]");
			
			btMenos.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					int currentValue = Integer.parseInt(txtCount.getText().toString());
					
					double currentFreePoints = callerActivity.getCurrentGlobalValueForCampaign(campaign.getId());
					
					if(currentValue>0){
						--currentValue;
						txtCount.setText(""+currentValue);
						--qtdResgate;
						callerActivity.setCurrentGlobalValueForCampaign(campaign.getId(), currentFreePoints+thisPrize.getPoints());
						callerActivity.putToMapPrizeQtd(thisPrize.getId(), currentValue);
					}
					
				}
			});
			btMais.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int currentLocalValue = Integer.parseInt(txtCount.getText().toString());
					double freePoints = callerActivity.getCurrentGlobalValueForCampaign(campaign.getId());
					
					// freePoints stays a double here, so only the division is truncated, and the
					// full balance minus the prize cost is stored back.
					int maxValues = (int)freePoints/(int)thisPrize.getPoints();
					if(maxValues>0){
						++currentLocalValue;
						txtCount.setText(""+currentLocalValue);
						++qtdResgate;
						callerActivity.setCurrentGlobalValueForCampaign(campaign.getId(), freePoints-thisPrize.getPoints());
						callerActivity.putToMapPrizeQtd(thisPrize.getId(), currentLocalValue);
					}
					else{
						evvirex.showToast("Número máximo de itens atingido");
					}	
		
				}
			});			
		}
		
		thisCell = v;
		
		if(v==null){
			v = inflater.inflate(R.layout.row_vazio, parent, false);
			v.setOnClickListener(null);
		}
		
		return v;
	}
	
}
