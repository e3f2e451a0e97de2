/*
 * A preference whose dialog either links an account, by sending the typed email and password in a
 * RequestTaskGuestInit request, or unlinks it by dropping the stored password. The global
 * USER_ACCOUNT_TYPE is read when the view is built, and it decides which mode the dialog is in and
 * whether the fields can be edited. showDialog swaps in its own positive-button handler, so the
 * dialog stays open while a request runs. The request answers through onStart, onComplete and
 * onError. buttonPress records how the dialog ended, and onDialogClosed flips the persisted
 * boolean only after a positive outcome.
 */
package android.support.v4.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draritia.android.R;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppConstants.AccountTypeEnum;
import com.draritia.android.utils.AppSettings;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskGuestInit;

public class LoginDialogPreference extends DialogPreference implements IRequestCallbackSimple {

	private boolean accountLinked;
	private EditText email;
	private EditText password;
	private Button btnLink;
	private TextView loginError;
	private Context context;
	private AppSettings appSettings;
    /**
     * Records which button ended the dialog. showDialog resets it to BUTTON_NEGATIVE, and a link,
     * an unlink or a completed request sets it to BUTTON_POSITIVE.
     */
    private int buttonPress;
	
	public LoginDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context=context;
		
		setPersistent(true);
		setDialogLayoutResource(R.layout.login_dialog);
		appSettings = new AppSettings(context);
	}

	@Override
	protected View onCreateDialogView(){
		View v = super.onCreateDialogView();
		
		// Any account type other than AT_NOT_LINKED counts as linked, which puts the dialog in
		// unlink mode.
		accountLinked=!AppConstants.USER_ACCOUNT_TYPE.equals(AccountTypeEnum.AT_NOT_LINKED);
        Log.d("LOG", "accountLinked=" + accountLinked);
		
		loginError =(TextView)v.findViewById(R.id.loginErrorId);
		loginError.setVisibility(View.GONE);
		
		email=(EditText)v.findViewById(R.id.loginEmailId);
		password=(EditText)v.findViewById(R.id.loginPasswordId);
		
		email.setEnabled(!accountLinked);
		password.setEnabled(!accountLinked);
		
		if(accountLinked) {
			// Removing the key listeners stops text from being typed in, on top of disabling the
			// fields.
			email.setKeyListener(null);
			password.setKeyListener(null);
		}
		
		email.setText(appSettings.getLoginEmail());
		password.setText(appSettings.getLoginPassword());
		
		return v;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult){
		super.onDialogClosed(positiveResult);
        if (buttonPress == Dialog.BUTTON_POSITIVE)
        {
            // The stored value defaults to true when none exists, so the first positive close
            // stores false and each later one flips it again.
            boolean value = this.getPersistedBoolean(true);
            this.persistBoolean(!value);

        }
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
		// DialogPreference builds the content view before calling this, so accountLinked is
		// already set when the label is chosen. The null listener is replaced in showDialog.
		builder.setPositiveButton(accountLinked ? R.string.unlink : R.string.link, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                buttonPress = which;
                getDialog().dismiss();
            }
        });
		super.onPrepareDialogBuilder(builder);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		// A new dialog starts with no button pressed, so back or an outside touch toggles nothing.
		buttonPress = Dialog.BUTTON_NEGATIVE;
		super.showDialog(state);
		
		// The button exists only once the dialog is shown, so this must follow super.showDialog.
		// Its new listener also replaces the default dismiss-on-click.
		btnLink = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
	    btnLink.setOnClickListener(new View.OnClickListener() 
        {
	        @Override
	        public void onClick(View v) 
	        {
	        	buttonPress = Dialog.BUTTON_POSITIVE;
	            if(accountLinked)
	            {
	            	// Unlinking keeps the email, stores a null password and closes at once.
	            	// buttonPress is already positive, so the persisted flag flips.
	            	appSettings.setLoginDetails(email.getText().toString(),null);
	            	AppConstants.USER_ACCOUNT_TYPE = AccountTypeEnum.AT_NOT_LINKED;
	            	getDialog().dismiss();
	            }
	            else
	            {
		    		// Disabled so that a second tap cannot start another request. onError turns it
		    		// back on, and onComplete closes the dialog.
		    		btnLink.setEnabled(false);
			        TaskManager.execute(new RequestTaskGuestInit(LoginDialogPreference.this, email.getText().toString(), password.getText().toString()));
	            }
	        }
	    });
	}

	/**
	 * Posts to the UI thread through the constructor's context, which must be an Activity, so
	 * request callbacks may call this from another thread.
	 */
	private void showError(final boolean show, final String errorText){
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(show){
					loginError.setText(errorText);
					loginError.setVisibility(View.VISIBLE);
				}else{
					loginError.setVisibility(View.GONE);
				}
			}
		});
	}

	/*
	 * IRequestCallbackSimple
	 */
	@Override
	public void onStart(int rid) {
		showError(false, null);
	}
	
	@Override
	public void onComplete(int rid, String result) {
		// Credentials are saved only if the account type no longer reads AT_NOT_LINKED when the
		// reply arrives.
		if(!AppConstants.USER_ACCOUNT_TYPE.equals(AccountTypeEnum.AT_NOT_LINKED))
			appSettings.setLoginDetails(email.getText().toString(), password.getText().toString());
        buttonPress = Dialog.BUTTON_POSITIVE;
		// The user may have closed the dialog while the request ran.
		if (getDialog() != null)
			getDialog().dismiss();
	}

	@Override
	public void onError(int rid, String errorMessage) {
		showError(true, errorMessage);
		// Lets the user correct the fields and try again.
		btnLink.setEnabled(true);
	}
}
