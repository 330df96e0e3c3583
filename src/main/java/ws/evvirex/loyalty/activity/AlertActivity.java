/*
 * Shows a header and body passed as intent extras, and closes when the OK image is tapped. It
 * returns a caller-chosen result code when one was given.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ws.evvirex.loyalty.R;

public class AlertActivity extends Activity 
{
	private TextView txtViewHeader;
	private TextView txtViewContent;
	private ImageView btnOk;
	/**
	 * -10 marks that no code was passed; in that case OK finishes without setResult and the caller
	 * gets the default result. BrandToUserEndActivity passes 234, so OK returns 234.
	 */
	private int resultCodeReturn = -10;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_alert);
		final Intent callerIntent = getIntent();
		
		String header = callerIntent.getStringExtra("ALERT_HEADER");
		String content = callerIntent.getStringExtra("ALERT_CONTENT");
		resultCodeReturn = callerIntent.getIntExtra("ALERT_RESULT_CODE_FINISH", -10);
		
		txtViewHeader = (TextView) findViewById(R.id.textViewAlertHeader);
		txtViewContent = (TextView) findViewById(R.id.textViewAlertContent);
		btnOk = (ImageView) findViewById(R.id.btnOkAlert);
		
		txtViewHeader.setText(header);
		txtViewContent.setText(content);
		
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				if(resultCodeReturn != -10)
					setResult(resultCodeReturn);
				
				finish();
				
			}
		});
		
	}
}
