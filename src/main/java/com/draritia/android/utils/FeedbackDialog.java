/*
 * Shows a modal form for name, email and comment, then sends them with the app's version name as
 * feedback and thanks the user when the request completes. The submit listener is attached in
 * onShow, so a failed check leaves the dialog open. The fields are checked in order and only the
 * first empty one is flagged. A valid submit dismisses the dialog at once; the request callbacks
 * later notify the closed callback through dismissDialog.
 */
package com.draritia.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draritia.android.R;
import com.draritia.android.interfaces.IOnDialogClosed;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestSendFeedback;

public class FeedbackDialog implements IRequestCallbackSimple {

    private Activity activity;
    private AlertDialog dialog;
    private IOnDialogClosed dialogCallback;
    private String appVersion;

    public FeedbackDialog(Activity activity, IOnDialogClosed dialogCallback) {
        this.activity = activity;
        this.dialogCallback = dialogCallback;
        try {
            // Read once at construction; if the package cannot be found, the version falls back to
            // an empty string so the request always gets a non-null value.
            this.appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.appVersion = "";
        }
    }

    public void showDialog() {
        // Initiate Views
        View view = activity.getLayoutInflater().inflate(R.layout.feedback_dialog, null);
        final EditText nameView = (EditText) view.findViewById(R.id.feedbackNameId);
        final EditText emailView = (EditText) view.findViewById(R.id.feedbackEmailId);
        final EditText commentView = (EditText) view.findViewById(R.id.feedbackCommentId);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view)
                .setTitle("Leave feedback ")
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
                Button btnSubmit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = nameView.getText().toString();
                        String email = emailView.getText().toString();
                        String comment = commentView.getText().toString();
                        // Checks stop at the first empty field, so with name and comment both
                        // blank only the name shows an error.
                        if (TextUtils.isEmpty(name)) {
                            nameView.setError(view.getResources().getString(R.string.name_empty));
                        } else if (TextUtils.isEmpty(email)) {
                            emailView.setError(view.getResources().getString(R.string.email_empty));
                        } else if (TextUtils.isEmpty(comment)) {
                            commentView.setError(view.getResources().getString(R.string.comment_empty));
                        } else {
                            TaskManager.execute(new RequestSendFeedback(FeedbackDialog.this, name, email, comment, appVersion));
                            // Closes the dialog without notifying dialogCallback; that happens
                            // only when the request reaches onComplete or onError.
                            dialog.dismiss();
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
        // Notifies the owner before dismissing; on the submit path the dialog was already
        // dismissed, so only the notification has an effect.
        dialogCallback.onDialogClosed();
        dialog.dismiss();
    }

    @Override
    public void onComplete(int key, String result) {
        Logger.debug("LOG", "Feedback result - " + result);
        // The thank-you toast appears for any completed request, whatever the result body says.
        Toast.makeText(activity, R.string.thank_feedback, Toast.LENGTH_SHORT).show();
        dismissDialog();
    }

    @Override
    public void onError(int key, String errorMessage) {
        Logger.debug("LOG", "Feedback error - " + errorMessage);
        dismissDialog();
    }
}
