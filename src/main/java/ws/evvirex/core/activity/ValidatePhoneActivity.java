/*
 * Collects a phone number and hands it back to the calling activity as the "phone" extra with
 * RESULT_OK. Pressing back in phone mode returns RESULT_CANCELED. insertToken and insertPhone
 * switch between phone entry and token entry by toggling button visibility, and mValidatingToken
 * records which mode is active. onBackPressed reads that flag, so back from token mode returns to
 * phone entry instead of closing.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ws.evvirex.core.R;
import ws.evvirex.core.ui.EditTextEvvirex;
import ws.evvirex.core.ui.TextViewEvvirex;

public class ValidatePhoneActivity extends Activity implements View.OnClickListener {

	private LinearLayout mLinearLayout;
	private RelativeLayout mActivityForgotPasswordRootView;
	private TextViewEvvirex mTxtInfo;
	private EditTextEvvirex mTxtPhone;
	private EditTextEvvirex mTxtToken;
	private ImageButton mBtnOk;
	private ImageButton mBtnValidar;
	private ImageButton mBtnResendToken;

	/**
	 * Starts false, so the first back press cancels unless insertToken has run.
	 */
	private boolean mValidatingToken = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validate_phone);
		mTxtPhone = (EditTextEvvirex) findViewById(R.id.txtPhone);
		mBtnOk = (ImageButton) findViewById(R.id.btnOk);
		mBtnOk.setOnClickListener(this);
	}

	public void insertToken() {
		mValidatingToken = true;
		mBtnOk.setVisibility(View.GONE);
		mBtnValidar.setVisibility(View.VISIBLE);
		mBtnResendToken.setVisibility(View.VISIBLE);
	}
	
	public void insertPhone() {
		mValidatingToken = false;
		mBtnOk.setVisibility(View.VISIBLE);
		mBtnValidar.setVisibility(View.GONE);
		mBtnResendToken.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// The phone goes back to the signup form, which asks the server to text its code.
		setResult(RESULT_OK, new Intent().putExtra("phone", mTxtPhone.getText().toString()));
		finish();
	}

	@Override
	public void onBackPressed() {
		
		// In token mode, back only restores the phone-entry buttons and keeps the activity open.
		if(mValidatingToken) 
			insertPhone();
		else{	
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
