/*
 * Shows a sign-in dialog that fills in the stored email (and the password, if saved), checks the
 * fields and starts a background request through TaskManager when a button is pressed. The request
 * reports back through onStart, onComplete and onError, which drive the shared spinner and error
 * label through setErrorMessage. A key 256 result for an Elite or Pro account stores the login,
 * marks the user connected and closes the dialog. A key 304 result either shows a message or opens
 * SubscriptionActivity. showLoginDialog must run before any callback, because it creates the views
 * and the dialog.
 */
package com.draritia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.draritia.android.interfaces.ILogonDialogResponse;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppSettings;
import com.draritia.android.utils.StringUtils;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskEliteAuth;
import com.draritia.android.web.RequestTaskGuestInit;

public class LogonDialogFrame implements IRequestCallbackSimple {
    public static final String NEW_ACCOUNT_NAME = "NEW_ACCOUNT_NAME";
    /**
     * Request code passed to startActivityForResult when warnAndRedirect opens
     * SubscriptionActivity.
     */
    public static final int REQ_SUBSCRIBE_CODE = 22136;
    private Activity activity;
    private EditText emailView;
    private EditText passView;
    private TextView loginError;
    private CheckBox cbSavePass;
    private AlertDialog dialog;
    private ProgressDialog progressBar;
    private ILogonDialogResponse logonResponse;
    private AppSettings appSettings;
    /**
     * Set only by a successful key 256 result, and reported to logonResponse by doDismiss; false
     * means the dialog closed without a sign-in.
     */
    private boolean userConnected;
    private TextView forgotPassword;

    public LogonDialogFrame(Activity activity, ILogonDialogResponse logonResponse) {
        this.activity = activity;
        this.logonResponse = logonResponse;
        appSettings = new AppSettings(activity);
        userConnected = false;
        appSettings.printPurchaseData();
        // One spinner is created here and shared by every request; setErrorMessage shows or hides
        // it, and cancelling or doDismiss dismisses it.
        progressBar = new ProgressDialog(activity);
        progressBar.setCancelable(true);
        progressBar.setMessage("Connecting...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Returns false and marks the field with an error and focus when its text is empty, so checks
     * chained with && stop at the first empty field; for example, an empty email leaves the
     * password unchecked.
     */
    private boolean accertNotEmpty(EditText editText) {
        if (StringUtils.isEmpty(editText.getText().toString())) {
            editText.setError("Can not be empty");
            editText.requestFocus();
            return false;
        }
        return true;
    }

    public void showLoginDialog() {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Views are inflated anew on each call and stored in fields that the callbacks and
        // warnAndRedirect read later.
        View v = inflater.inflate(R.layout.activity_logon, null);
        loginError = (TextView) v.findViewById(R.id.loginError);
        forgotPassword = (TextView)v.findViewById(R.id.logonResetPwdId);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "http://www.flightportal.example/reset_password.php";
                WebFrameDialog.linkRequest(activity, url);
            }
        });
        emailView = (EditText) v.findViewById(R.id.logonEmail);
        passView = (EditText) v.findViewById(R.id.logonPass);
        cbSavePass = (CheckBox) v.findViewById(R.id.logonSave);
        emailView.setText(appSettings.getLoginEmail());

        if (appSettings.isSavePassword()) {
            passView.setText(appSettings.getLoginPassword());
            cbSavePass.setChecked(true);
        }
        setErrorMessage(null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The buttons get null listeners here and their real handlers are attached after show, so
        // a click does not close the dialog by default.
        builder.setView(v)
                .setTitle("RadarBox24 Elite")
                .setIcon(null)
                .setMessage(null)
                .setCancelable(false)
                .setNegativeButton(null, null)
                .setPositiveButton(R.string.signin, null)
                .setNeutralButton(R.string.subscribe,  null);
        dialog = builder.create();
        // This overrides the builder's setCancelable(false), so Back cancels the dialog, which
        // dismisses the spinner and finishes the whole activity.
        dialog.setCancelable(true);
        dialog.getWindow().setSoftInputMode(WindowManager.
                LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressBar.dismiss();
                activity.finish();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // getButton returns the buttons only once the dialog is shown, which is why the
                // handlers are attached in onShow.
                Button btnLogon = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                btnLogon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (accertNotEmpty(emailView) && accertNotEmpty(passView))
                            TaskManager.execute(new RequestTaskGuestInit(
                                    LogonDialogFrame.this,
                                    emailView.getText().toString(),
                                    passView.getText().toString()
                            ));
                    }
                });
                Button btnSignUp = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

                btnSignUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the password is checked here; the email is sent as typed, even if
                        // it is empty.
                        if (accertNotEmpty(passView))
                            TaskManager.execute(new RequestTaskEliteAuth(
                                    LogonDialogFrame.this,
                                    emailView.getText().toString(),
                                    passView.getText().toString()
                            ));
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Hands the typed credentials to SubscriptionActivity in the extras under the keys email and
     * pass.
     */
    private void warnAndRedirect() {

        Intent myIntent = new Intent(activity, SubscriptionActivity.class);
        Bundle b = new Bundle();

        b.putString("email", emailView.getText().toString());
        b.putString("pass", passView.getText().toString());
        myIntent.putExtras(b);
        activity.startActivityForResult(myIntent, REQ_SUBSCRIBE_CODE);

    }

    /**
     * Runs on the UI thread because request callbacks may arrive on another thread. true shows the
     * spinner and false hides it if it is showing; a null or empty message hides the label.
     */
    private void setErrorMessage(final String errorMessage, final boolean waitDialogShow) {
        activity.runOnUiThread(new Runnable() {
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
                } else {
                    loginError.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onStart(int key) {
        setErrorMessage(null, true);
    }

    @Override
    public void onComplete(int key, String result) {
        switch (key) {
            case 256:
                // The outcome comes from the shared AppConstants.USER_ACCOUNT_TYPE, not from
                // result, so that value must already be updated when this runs.
                if ((AppConstants.USER_ACCOUNT_TYPE.equals(AppConstants.AccountTypeEnum.AT_ELITE))
                        || AppConstants.USER_ACCOUNT_TYPE.equals(AppConstants.AccountTypeEnum.AT_PRO)) {
                    appSettings.setLoginDetails(
                            emailView.getText().toString(),
                            passView.getText().toString(),
                            cbSavePass.isChecked());
                    setErrorMessage(null, false);
                    userConnected = true;
                    doDismiss();
                } else {
                    // Other account types show the server result, except a free account, which
                    // gets a fixed message.
                    String errMsg = result;
                    if (AppConstants.USER_ACCOUNT_TYPE.equals(AppConstants.AccountTypeEnum.AT_FREE))
                        errMsg = "Your account is not Elite";
                    setErrorMessage(errMsg, false);
                }
                break;
            case 304:
                // Exactly ELITE shows a thank-you, text containing DATABASE_ERROR is shown with a
                // prefix, and anything else clears the error and opens the subscription screen.
                if (result.equals("ELITE")) {
                    setErrorMessage("You already have Elite subscription, thank you!", false);
                } else if (result.contains("DATABASE_ERROR")) {
                    setErrorMessage("Contact developer: " + result, false);
                }
                else {
                    setErrorMessage(null, false);
                    warnAndRedirect();
                }
                break;
        }
    }

    @Override
    public void onError(int key, String errorMessage) {
        setErrorMessage(errorMessage, false);
    }

    /**
     * Dismisses the spinner, then reports userConnected, then closes the dialog; unlike
     * cancelling, it does not finish the activity.
     */
    public void doDismiss() {
        if (progressBar != null)
            progressBar.dismiss();
        logonResponse.dialogClosed(userConnected);
        dialog.dismiss();
    }

    /**
     * Needs showLoginDialog to have run first, because emailView is created there.
     */
    public void setNewAccountName(String newName) {
        emailView.setText(newName);
    }
}
