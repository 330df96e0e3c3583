/*
 * Shows a prize's name and description, taken from the launching intent's "name" and "description"
 * extras, on a screen that slides in from below. Closing it by the button or the back key plays
 * the downward exit animations.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ws.evvirex.loyalty.R;

public class PremioDescriptionActivity extends Activity {
	
	private ImageView btFechar;
	
	private TextView txtName;
	private TextView txtDescription;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_premio_description);
		
		// Set right after the layout so the opening transition uses the downward animations.
		overridePendingTransition(R.anim.anim_activity_enter_down, R.anim.anim_activity_stay_down);
		
		btFechar = (ImageView) findViewById(R.id.premioDescBtFechar);
		
		txtName = (TextView) findViewById(R.id.premioDescTxtName);
		txtDescription = (TextView) findViewById(R.id.premioDescTxtDesc);

		// The launching intent must carry extras, because the bundle is read without a null check.
		Bundle bundle = getIntent().getExtras();
		
		txtName.setText(bundle.getString("name"));
		txtDescription.setText(bundle.getString("description"));
		
		btFechar.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				finish();
				
				overridePendingTransition(R.anim.anim_activity_replace_down, R.anim.anim_activity_exit_down);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		finish();
		
		overridePendingTransition(R.anim.anim_activity_replace_down, R.anim.anim_activity_exit_down);
	}
}
