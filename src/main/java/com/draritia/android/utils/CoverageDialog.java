/*
 * Shows a modal form that collects a name, city, state and country and sends them, together with
 * the stored login email, as a coverage request. It then reports the server's JSON answer in a
 * toast. showDialog builds the dialog and attaches the submit handler only once the dialog is
 * shown, so a failed name check leaves the dialog open. The request calls back into this object
 * through onComplete or onError, and both end in dismissDialog. That means dismissDialog may only
 * run after showDialog has created the dialog.
 */
package com.draritia.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draritia.android.R;
import com.draritia.android.interfaces.IOnDialogClosed;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestSendCoverage;

import org.json.JSONException;
import org.json.JSONObject;

public class CoverageDialog implements IRequestCallbackSimple {

	private AppSettings appSettings;
	private Activity activity;
	private AlertDialog dialog;
	private IOnDialogClosed dialogCallback;

	private static final String VALUE_ERROR = "error";
	private static final String VALUE_SUCCESS = "success";

	public CoverageDialog(Activity activity, IOnDialogClosed dialogCallback) {
		this.activity = activity;
		this.dialogCallback = dialogCallback;
		appSettings = new AppSettings(activity);
	}

	public void showDialog() {
		// Initiate Views
		View view = activity.getLayoutInflater().inflate(
				R.layout.coverage_dialog, null);

		final EditText nameView = (EditText) view
				.findViewById(R.id.coverageNameId);
		final EditText cityView = (EditText) view
				.findViewById(R.id.coverageCityId);
		final EditText stateView = (EditText) view
				.findViewById(R.id.coverageStateId);
		final EditText countryView = (EditText) view
				.findViewById(R.id.coverageCountryId);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view)
				.setTitle("Add Coverage")
				.setIcon(activity.getApplicationInfo().icon)
				.setCancelable(false)
				.setPositiveButton(R.string.submit, null)
				.setNegativeButton(R.string.cancel,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dismissDialog();
							}
						});

		dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {

				// Set once the window exists, so the soft keyboard shrinks the dialog instead of
				// covering the fields.
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

				// getButton only returns the button after the dialog is shown, which is why this
				// wiring lives in the show listener.
				Button btnSubmit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				btnSubmit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String name = nameView.getText().toString();
						if (StringUtils.isEmpty(name)) {
							nameView.setError("Please enter your name");
						} else {
							nameView.setError(null);
							String email = appSettings.getLoginEmail();
							String city = cityView.getText().toString();
							String state = stateView.getText().toString();
							String country = countryView.getText().toString();
							// The dialog stays open while the request runs and is closed from
							// onComplete or onError; the last argument is passed as an empty
							// string.
							TaskManager.execute(new RequestSendCoverage(
									CoverageDialog.this, name, email, city,
									state, country, ""));
						}
					}
				});
			}
		});
		dialog.show();
	}

	@Override
	public void onStart(int key) {
	}

	private void dismissDialog() {
		dialogCallback.onDialogClosed();
		dialog.dismiss();
	}

	@Override
	public void onComplete(int key, String result) {
		Logger.debug("LOG", "Coverage result - " + result);
		try {
			JSONObject json = new JSONObject(result);
			// Success means the "success" key is present and not JSON null; its value is never
			// read. For example, {"success":true} shows the sent toast, {"error":"x"} shows "Error
			// sending request - x", and {} shows "Error sending request - unknown".
			if (!(json.isNull(VALUE_SUCCESS))) {
				Toast.makeText(activity, R.string.coverage_sent,
						Toast.LENGTH_SHORT).show();
			} else {
				StringBuilder errorMessage = new StringBuilder(
						"Error sending request - ");
				if (json.isNull(VALUE_ERROR)) {
					errorMessage.append("unknown");
				} else {
					errorMessage.append(json.getString(VALUE_ERROR));
				}
				Toast.makeText(activity, errorMessage.toString(),
						Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			// A body that is not a JSON object is only logged, with no toast, and the dialog still
			// closes below.
			Logger.debug("LOG",
					"Error parsing Coverage response: " + e.getMessage());
		}
		// Runs after every outcome of the parse, so the closed callback fires once per completed
		// request.
		dismissDialog();
	}

	@Override
	public void onError(int key, String errorMessage) {
		Logger.debug("LOG", "Coverage error - " + errorMessage);
		dismissDialog();
	}
}
