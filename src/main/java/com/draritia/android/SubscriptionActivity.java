/*
 * Shows a subscription dialog whose purchase buttons start disabled while a Google account picker
 * opens. When a pick succeeds, the chosen name is returned to the caller and the helper is asked
 * to query inventory. The helper's queryStatus and returnStatus callbacks then enable the buttons
 * only if there is no error and no existing subscription. A purchase leads to
 * registerEliteAccount, which saves the token and SKU and sends them with the account credentials
 * through RequestTaskEliteAuth. That request reports back through onStart, onComplete and onError.
 */
package com.draritia.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draritia.android.interfaces.IInAppQueryCompleted;
import com.draritia.android.utils.AppSettings;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.SubscriptionHelper;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskEliteAuth;
import com.google.android.gms.common.AccountPicker;

/**
 * Subscription dialog for in-app purchases and also Elite app options.
 */
public class SubscriptionActivity extends Activity implements
		IInAppQueryCompleted,
		IRequestCallbackSimple  {
	
	private Button btnMonthly;
	private Button btnYearly;
	private TextView subStatus; // TextView for status messages
	private SubscriptionHelper helper;
	private boolean loaded=false;
	private String accountName, accountPassword;
	private AppSettings appSettings;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_dialog);
		
		helper = new SubscriptionHelper(this, this);
		appSettings = new AppSettings(this);
		
		subStatus = (TextView)findViewById(R.id.subTextId);
		btnMonthly = (Button)findViewById(R.id.inappBuyMonthlyId);
		btnYearly = (Button)findViewById(R.id.inappBuyYearlyId);
		
		// The buttons stay disabled until queryStatus or returnStatus enables them.
		if (!loaded) {
			subStatus.setText("Connecting to GooglePlay...");
			btnMonthly.setEnabled(false);
			btnYearly.setEnabled(false);
        }
	
		btnMonthly.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				helper.tryPurchase("inapp_subscription1_elite");
			}
		});
		btnYearly.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				helper.tryPurchase("inapp_subscription6_elite");
			}
		});

		Bundle b = getIntent().getExtras();
		// The starting intent must carry extras, since getExtras is used without a null check; the
		// password is used only by the Elite registration request.
		accountName = b.getString("email");
		accountPassword = b.getString("pass");
		
		requestPrimaryGoogleAccount();
	}
	
	/**
	 * Start Google account activity for further purchase validation.
	 */
	private void requestPrimaryGoogleAccount() {
		try {
			// Offers only accounts of type com.google; request code 9030 is matched again in
			// onActivityResult.
			Intent intent = AccountPicker.newChooseAccountIntent(
					null,
			    	null, 
			    	new String[]{"com.google"}, 
			    	false, 
			    	null,
			    	null, 
			    	null, 
			    	null);
			startActivityForResult(intent, 9030); 
		} catch (Exception e) {
			// If the picker cannot start, the inventory query in onActivityResult never runs and
			// the buttons stay disabled.
			Logger.debug("IAP", "requestPrimaryGoogleAccount error " + e.getMessage());
		}
	}
	
	@Override
	protected void onStop() {
		helper.dispose();
		super.onStop();
	}
	
// ----------------------------------------------------------------------------	
//		IInAppQueryCompleted implementation
	
	@Override
	public void queryStatus(boolean statusOK) {
		
		if (!statusOK) {
			subStatus.setText("Error trying to query in-app billing. Check internet connection.");
		}	
		else {
			// The buttons are enabled only when the query succeeded and no subscription is already
			// set.
			subStatus.setText(helper.isSubscriptionSet() ? 
					"You already have subscription, thank you!" : "Select subscription suitable for you");		
		}		
		
		btnMonthly.setEnabled(statusOK && !helper.isSubscriptionSet());
		btnYearly.setEnabled(statusOK && !helper.isSubscriptionSet());
		loaded = true;
	}
	
	@Override
	public void returnStatus(boolean error, String status) {
		subStatus.setText(status);
		btnMonthly.setEnabled(!error && !helper.isSubscriptionSet());
		btnYearly.setEnabled(!error && !helper.isSubscriptionSet());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
		switch (requestCode) {
	    case 9029: 
	    	// Results for request code 9029 are passed to the helper unchanged.
	    	if (helper != null) helper.handleInAppActivityResult(requestCode, resultCode, data);
	    	break;
	    case 9030:
	    	if (resultCode == RESULT_OK) {
	    		// Replaces the email taken from the intent extras, so registerEliteAccount later
	    		// sends the picked account name.
	    		accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
       			Logger.debug("IAP", "Primary account is " + accountName);
	            
	            // Return the chosen account name to the caller.
       			Intent resultIntent = new Intent();
				resultIntent.putExtra("NEW_ACCOUNT_NAME", accountName);
				// The caller gets the picked name under NEW_ACCOUNT_NAME even if no purchase
				// follows.
				setResult(RESULT_OK, resultIntent);
       			
       			// Now we can take query
	            helper.queryInventoty();
	    	}
	    	else {
	    		// Cancelling the picker closes the dialog, because the inventory query starts only
	    		// after a successful pick.
	    		finish();
	    	}
	    	break;
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ----------------------------------------------------------------------------	
	//			IRequestCallbackSimple implementation
	
	@Override
	public void registerEliteAccount(String token, String sku) {
		
		// Token and SKU are saved before the request, so they stay in AppSettings even if the
		// server call fails. For token abc and SKU inapp_subscription1_elite, the body is
		// receipt=abc&provider=android&product_id=inapp_subscription1_elite.
		appSettings.setPurchaseData(token, sku);
		
		// Current subscription purchase
		String reqParams = 
			"receipt=" + token + 
			"&provider=android" +
			"&product_id=" + sku;
		
		SubscriptionActivity activity = SubscriptionActivity.this;
		RequestTaskEliteAuth req = 
				new RequestTaskEliteAuth(activity, accountName, accountPassword, reqParams);
		// The outcome comes back through onStart, onComplete and onError on this activity.
		TaskManager.execute(req);		
	}
	
	@Override
	public void onStart( int id ) {
		Logger.debug("IAP", "Begin sending token to server");
	}
	
	@Override
	public void onComplete(int id, String result) {
		Logger.debug("IAP", "Token sent to server OK: " + result);
		
	}
	
	@Override
	public void onError(int id, String errorMessage) {
		Logger.debug("IAP", "Error sending token to server " + errorMessage);
		// Only failures reach the screen; a successful send is just logged.
		returnStatus(true, "Error trying to setup Elite account. Please contact developer.");
	}
}
