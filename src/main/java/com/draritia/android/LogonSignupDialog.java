/*
 * Shows either a login dialog or a create-account dialog, chosen by the constructor flag, and
 * starts a TaskManager request with typed or social credentials. Results come back through
 * onStart, onComplete and onError, which drive the shared spinner and error label through
 * setErrorMessage on the UI thread. Several calls cast the activity to MainActivity, so the host
 * must be one. In login mode, Sign up replaces this dialog with a new sign-up instance that is
 * registered through MainActivity.setDialog.
 */
package com.draritia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draritia.android.interfaces.IOnDialogClosed;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppSettings;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskGuestInit;
import com.draritia.android.web.RequestTaskSignup;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.SignInButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LogonSignupDialog implements IRequestCallbackSimple, View.OnClickListener
    {
		private EditText emailView;
		private EditText passwordView;
		private TextView loginError;
		private Activity mActivity;
		private AlertDialog dialog;
		private IOnDialogClosed dialogCallback;
		private ProgressDialog progressBar;
		private AppSettings appSettings;
		private boolean isSignUpDialog;
		private SignInButton mSignInGoogle;
		/**
		 * Reset to false each time the dialog is shown, and set to true when GoogleLogin or
		 * FacebookLogin starts a request.
		 */
		private boolean isSocial;

	    public LogonSignupDialog(Activity activity, IOnDialogClosed dialogCallback)
	    {
	    	// The two-argument form always opens in login mode.
	    	this(activity, dialogCallback, false);
			mActivity = activity;
	    }

	    public LogonSignupDialog(Activity activity, IOnDialogClosed dialogCallback, boolean isSignUpDialog)
	    {
			mActivity = activity;
	    	this.dialogCallback = dialogCallback;
	    	this.isSignUpDialog = isSignUpDialog;
			appSettings = new AppSettings(activity);

			progressBar = new ProgressDialog(activity);
			progressBar.setCancelable(true);
		    progressBar.setMessage("Connecting...");
		    progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    }

	    public void showLoginDialog() {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			View view = inflater.inflate(R.layout.login_dialog, null);


			emailView      = (EditText) view.findViewById(R.id.loginEmailId);
			passwordView   = (EditText) view.findViewById(R.id.loginPasswordId);
			final EditText passwordConfirmView = (EditText) view.findViewById(R.id.loginPasswordConfirmId);
			loginError = (TextView) view.findViewById(R.id.loginErrorId);
			mSignInGoogle = (SignInButton) view.findViewById(R.id.sign_in_button);
			mSignInGoogle.setOnClickListener(this);

			// INVISIBLE, unlike GONE, keeps the label's space in the layout, so showing an error
			// does not resize the dialog.
			loginError.setVisibility(View.INVISIBLE);

			emailView.setText(appSettings.getLoginEmail());
			isSocial = false;

			String title = "RadarBox24 Login";
			String message = null;

			List<String> permissions = new ArrayList<>();
			permissions.add("public_profile");
			permissions.add("email");

			LoginButton facebookButton = (LoginButton)view.findViewById(R.id.authButton);
			facebookButton.setReadPermissions(permissions);

			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) mActivity).onClickLogin();
				}
			});

			// Sign-up mode logs out of Facebook and Google through MainActivity and shows both
			// social buttons; login mode hides them and the password confirmation field.
			if (isSignUpDialog) {
				title = "RadarBox24 Create Account";

				((MainActivity) mActivity).callFacebookLogout(mActivity);
				((MainActivity) mActivity).callGoogleLogout();
				mSignInGoogle.setVisibility(View.VISIBLE);
				facebookButton.setVisibility(View.VISIBLE);
			} else {
				mSignInGoogle.setVisibility(View.GONE);
				facebookButton.setVisibility(View.GONE);
				passwordConfirmView.setVisibility(View.GONE);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

			// Cancel is the only button with a builder listener; it goes through dismissDialog, so
			// onDialogClosed fires.
			builder.setView(view)
					.setTitle(title)
					.setIcon(null)
					.setMessage(message)
					.setCancelable(false)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog();
						}
					});
			if (isSignUpDialog)
				builder.setPositiveButton(R.string.create,  null);
			else
				builder.setPositiveButton(R.string.login,   null)
						.setNeutralButton(R.string.signup,  null);
			// The positive and neutral handlers are attached in onShow, because the buttons exist
			// only after show and a click then does not close the dialog.
			dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					Button btnLogon = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

					btnLogon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String email = emailView.getText().toString();
							String password = passwordView.getText().toString();

							// In sign-up mode the passwords must match exactly: abc and abc sends
							// RequestTaskSignup, while abc and abd shows an error and sends
							// nothing. Login mode sends without checks.
							if (isSignUpDialog) {
								String passwordConfirm = passwordConfirmView.getText().toString();
								if (!password.equals(passwordConfirm))
									setErrorMessage("Password not match", false);
								else
									TaskManager.execute(new RequestTaskSignup(
											LogonSignupDialog.this,
											email,
											password));
							}
							else {
								TaskManager.execute(new RequestTaskGuestInit(
										LogonSignupDialog.this,
										email,
										password));
							}
						}
					});
					if (!isSignUpDialog) {
						Button btnSignUp = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

						btnSignUp.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The new dialog shares dialogCallback and is registered before
								// this one closes; plain dismiss skips dismissDialog, so
								// onDialogClosed does not fire for the switch.
								LogonSignupDialog dial = new LogonSignupDialog(mActivity, dialogCallback, true);
								((MainActivity)mActivity).setDialog(dial);
								dial.showLoginDialog();
								dialog.dismiss();
							}
						});
					}
				}
			});

			dialog.show();
	    }

		@Override
		public void onStart(int key) {
			setErrorMessage(null, true);
		}

		/**
		 * Besides the spinner and label, any non-empty error also logs out of both social
		 * providers and shows the Google button again.
		 */
		private void setErrorMessage(final String errorMessage, final boolean waitDialogShow){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (waitDialogShow)
						progressBar.show();
					else {
						if (progressBar.isShowing())
							progressBar.hide();
					}
					if ((errorMessage != null) && errorMessage.length() > 0) {
						loginError.setText(errorMessage);
						loginError.setVisibility(View.VISIBLE);
						((MainActivity) mActivity).callFacebookLogout(mActivity);
						((MainActivity) mActivity).callGoogleLogout();
						mSignInGoogle.setVisibility(View.VISIBLE);
					} else {
						loginError.setVisibility(View.INVISIBLE);
					}
				}
			});
		}

		/**
		 * Dismisses the spinner, then calls onDialogClosed, then closes the dialog; it runs on
		 * cancel and on success.
		 */
		public void dismissDialog(){
			if (progressBar != null)
				progressBar.dismiss();
			dialogCallback.onDialogClosed();
			dialog.dismiss();
		}

		@Override
		public void onComplete(int key, String result)
		{
			// A JSON result with an error field is sent to onError; anything that fails this
			// parse, because it is not JSON or has no error field, counts as success.
			try {
				JSONObject jDecode = new JSONObject(result);
				String errStr = jDecode.getString("error");
				onError(key, errStr);
			} catch (JSONException e) {
				// Credentials are stored unless the shared account type is AT_NOT_LINKED; the
				// dialog closes either way.
				if (!AppConstants.USER_ACCOUNT_TYPE.equals(AppConstants.AccountTypeEnum.AT_NOT_LINKED))
					appSettings.setLoginDetails(emailView.getText().toString(),passwordView.getText().toString());
				dismissDialog();
			}
			Logger.debug("LOG", "Logon result - " + result);
		}

		@Override
		public void onError(int key, String errorMessage)
		{
			Logger.debug("LOG", "Logon error - " + errorMessage);
			setErrorMessage(errorMessage, false);
		}

		/**
		 * Clicks on the Google button are forwarded to MainActivity.onClick.
		 */
		@Override
		public void onClick (View v) {
			((MainActivity) mActivity).onClick(v);
		}

		public void hideButton() {
			mSignInGoogle.setVisibility(View.GONE);
		}

		/**
		 * Sends the social email with a fixed string instead of a typed password, as a sign-up or
		 * a login according to the dialog mode; results come back through the same callbacks.
		 */
		public void GoogleLogin(String email) {
			Log.d("GoogleLogin", email);
			isSocial = true;
			if (isSignUpDialog)
				TaskManager.execute(new RequestTaskSignup(LogonSignupDialog.this, email, "socialLogin"));
			else
				TaskManager.execute(new RequestTaskGuestInit(LogonSignupDialog.this, email, "socialLogin" ));
		}

		/**
		 * Follows the same path as GoogleLogin, for a Facebook email.
		 */
		public void FacebookLogin(String email) {
			Log.d("FacebookLogin", email);
			isSocial = true;
			if (isSignUpDialog)
				TaskManager.execute(new RequestTaskSignup(LogonSignupDialog.this, email, "socialLogin"));
			else
				TaskManager.execute(new RequestTaskGuestInit(LogonSignupDialog.this, email, "socialLogin" ));
		}
    }
