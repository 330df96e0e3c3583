/*
 * Shows a campaign name in bold and its description in the default font, both read from the
 * launching intent's extras, and closes when the root view is tapped.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ws.evvirex.core.R;
import ws.evvirex.core.utils.EvvirexCommons;

public class TermosActivity extends Activity {
	
	private TextView txtCampanha;
	private TextView txtDescription;

	private View rootView;

	private EvvirexCommons evvirex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_termos);
		
		// Assumes the intent carries extras; getExtras returns null otherwise.
		Bundle b = getIntent().getExtras();
		String campanha = b.getString("campanha");
		String description = b.getString("description");
		
		evvirex = new EvvirexCommons(this);
		
		txtCampanha = (TextView) findViewById(R.id.termosTxtCampanha);
		txtDescription = (TextView) findViewById(R.id.termosTxtDescription);
		
		rootView = findViewById(R.id.termosRootView);
		
		evvirex.setDefaultFont(txtDescription);
		evvirex.setBoldFont(txtCampanha);
		
		txtDescription.setText(description);
		txtCampanha.setText(campanha);
		
		// Tapping anywhere on the root layout dismisses the screen, so it needs no close button.
		rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
