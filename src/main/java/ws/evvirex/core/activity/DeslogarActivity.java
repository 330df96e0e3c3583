/*
 * Shows a logout confirmation screen with two image buttons and hands the user's choice back to
 * the caller through the activity result, where only the logout button sets a result.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ws.evvirex.core.R;

public class DeslogarActivity extends Activity {
	
	private ImageView btCancelar;
	private ImageView btDeslogar;
	
	public final static int REQUEST_CODE_DESLOGAR = 678;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deslogar);
		
		this.btCancelar = (ImageView) this.findViewById(R.id.activity_deslogar_bt_cancelar);
		this.btDeslogar = (ImageView) this.findViewById(R.id.activity_deslogar_bt_deslogar);
		
		this.btCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without calling setResult means the caller receives RESULT_CANCELED.
				DeslogarActivity.this.finish();
			}
		});
		
		this.btDeslogar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_OK with no data intent is the only signal this screen gives for a
				// confirmed logout.
				DeslogarActivity.this.setResult(RESULT_OK);
				DeslogarActivity.this.finish();
			}
		});
	}
	
}
