/*
 * Hello screen opened by the application when beacons are ranged. It greets the stored user name,
 * shows a stored body message and closes on its button.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.R;

public class BeaconActivity extends Activity 
{
	
	private ImageView btnFechar;
	private TextView txtTitle;
	private TextView txtBody;
	private EvvirexCommons evvirex;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beacon);
		
		evvirex = new EvvirexCommons(getApplicationContext());
		
		txtTitle = (TextView)findViewById(R.id.activity_beacon_txt_title);
		txtBody = (TextView)findViewById(R.id.activity_beacon_txt_body);
		
		btnFechar = (ImageView)findViewById(R.id.activity_beacon_btn);
		btnFechar.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		String name = evvirex.getProperty("name");
		
		// With no stored name or body, the layout's default text stays in place.
		if(name != null && !name.isEmpty())
		{
			// The *nome* placeholder in the resource is replaced by the name in capitals; a stored
			// name "abc" appears as "ABC".
			String helloMsg = getResources().getString(R.string.beacon_hello_name).replace("*nome*", name.toUpperCase());
			txtTitle.setText(helloMsg);
		}
		
		String bodyMessage = evvirex.getProperty("beacon_body_message");
		
		if(bodyMessage != null && !bodyMessage.isEmpty())
			txtBody.setText(bodyMessage);
		
	}
}
