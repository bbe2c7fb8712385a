/*
 * Collects a full name, email and password, checks them, and registers the user in a background
 * task. onCreate binds the views and fills the fields from stored settings. confirm validates the
 * input and starts UserRegistrationTask. The task registers through ApplicationRegistrationHelper
 * and then asks every stored box for a connection. onPostExecute turns the outcome into one of
 * four dialogs: close on success or pending, retry the same UserData on a generic error, or offer
 * recoverPassword when authorization fails.
 */
package com.dornevia.whitebox;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.components.Utils;
import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.UserData;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.whitebox.ApplicationRegistrationHelper;
import com.dornevia.whitebox.core.whitebox.MQTTRegistrationHelper;
import com.dornevia.whitebox.core.whitebox.WebServiceHelper;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

public class UserRegistrationActivity extends BaseActivity {

    @Bind(R.id.email)
    MaterialEditText email;
    @Bind(R.id.password)
    MaterialEditText password;
    @Bind(R.id.fullName)
    MaterialEditText fullName;
    @Bind(R.id.userRegistrationSummary)
    TextView userRegistrationSummary;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);

        // Binding must follow setContentView, because the views are looked up in that layout;
        // before it, the fields used below are null.
        ButterKnife.bind(this);

        Utils.replaceOEMString(this, userRegistrationSummary);

        initUi();
        resetActionBar(true);

        // The three fields start with whatever DbSettings returns for these keys, so the user can
        // resend stored values unchanged.
        DbSettings settings = new DbSettings(this.getApplicationContext());
        this.fullName.setText(settings.getString("wb_user_full_name"));
        this.email.setText(settings.getString("wb_user_email"));
        this.password.setText(settings.getString("wb_user_password"));
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @OnClick(R.id.cancel)
    void cancel() {
        finish();
    }

    @OnClick(R.id.confirm)
    void confirm() {
        // The values are trimmed, so the password length below is measured without leading or
        // trailing spaces, and the trimmed text is what gets sent.
        String userEmail = email.getEditableText().toString().trim();
        String userPassword = password.getEditableText().toString().trim();
        String userFullName = fullName.getEditableText().toString().trim();

        // The email is checked first, then the password must be 5 to 10 characters inclusive:
        // "abcd" (4) or an 11-character password shows the dialog, while "abcde" passes. The full
        // name is not checked, so an empty name is sent as is.
        if (!isValidEmail(userEmail)) {
            showInvalidFields();
        } else if (userPassword.length() < 5 || userPassword.length() > 10) {
            showInvalidFields();
        } else {
            // A new task is created on each confirm because an AsyncTask instance can be executed
            // only once.
            new UserRegistrationTask().execute(new UserData(userFullName, userEmail, userPassword));
        }
    }

    /**
     * Returns false for null or empty input; otherwise the whole string must match the platform
     * email pattern, not just part of it.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @OnClick(R.id.recoverPassword)
    void recoverPassword() {
        // The non-cancelable dialog appears only when the trimmed email fails Utils.isValidEmail;
        // a valid email shows nothing here.
        if (!Utils.isValidEmail(email.getEditableText().toString().trim())) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.user_registration_bad_mail)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .show();
        }
    }

    /**
     * Unlike the other dialogs, this one is left cancelable, so back or an outside tap also closes
     * it.
     */
    private void showInvalidFields() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.user_registration_bad_fields)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
     * so the UI work stays in the first two.
     */
    private class UserRegistrationTask extends AsyncTask<UserData, Void, UserRegistrationTaskResult> {

        /**
         * Kept so that the retry button in onPostExecute can resend the same data.
         */
        private UserData userData;
        private MQTTRegistrationHelper mqttRegistrationHelper;
        private ApplicationRegistrationHelper applicationRegistrationHelper;

        @Override
        protected void onPreExecute() {
            applicationRegistrationHelper = new ApplicationRegistrationHelper(getApplicationContext());
            showProgressDialog(getString(R.string.user_registration_registering));
        }

        @Override
        protected UserRegistrationTaskResult doInBackground(UserData... userData) {
            // Only the first argument is used; confirm always passes exactly one UserData.
            this.userData = userData[0];

            // A failed helper result never reaches the boxes; only OK goes on to contact them.
            switch (applicationRegistrationHelper.registerUser(this.userData)) {
                case OK:
                    // The boxes are asked in order and the loop stops at the first non-OK answer.
                    // For example, with three boxes where the second returns PENDING, the third is
                    // never called and the result is PENDING. An empty list gives OK.
                    final ArrayList<WhiteBox> all = WhiteBoxSystem.getInstance(getActivityThis()).getAll();
                    for (WhiteBox whiteBox : all) {
                        mqttRegistrationHelper = new MQTTRegistrationHelper(whiteBox);
                        switch (mqttRegistrationHelper.callReqConn()) {
                            case OK:
                                break;
                            case PENDING:
                                return UserRegistrationTaskResult.PENDING;
                            default:
                                return UserRegistrationTaskResult.GENERIC_ERROR;
                        }
                    }
                    return UserRegistrationTaskResult.OK;
                // These three helper outcomes all lead to the same already-registered dialog.
                case BAD_AUTHORIZATION:
                case DEVICE_ALREADY_ASSOCIATED:
                case BAD_PASSWORD:
                    return UserRegistrationTaskResult.BAD_AUTHORIZATION;
                default:
                    return UserRegistrationTaskResult.GENERIC_ERROR;

            }
        }

        @Override
        protected void onPostExecute(UserRegistrationTaskResult result) {
            // The progress dialog shown in onPreExecute is closed before any result dialog opens.
            dismissProgressDialog();

            switch (result) {
                case OK:
                    // On success the activity closes only when the user presses OK, since the
                    // dialog cannot be cancelled.
                    new AlertDialog.Builder(UserRegistrationActivity.this)
                            .setMessage(R.string.user_registration_confirmation)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).show();
                    break;
                case GENERIC_ERROR:
                    new AlertDialog.Builder(UserRegistrationActivity.this)
                            .setMessage(R.string.dialog_command_error_retry)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The retry runs the whole registration again, including the
                                    // application registration step, with the stored userData.
                                    new UserRegistrationTask().execute(userData);
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, null)
                            .show();
                    break;
                case BAD_AUTHORIZATION:
                    // The message shows the application id so the user can tell which installation
                    // is already registered.
                    String message = getString(R.string.user_registration_device_already_registered) +
                            " (App id: " +
                            WebServiceHelper.getApplicationId(getApplicationContext()) +
                            ")";

                    new AlertDialog.Builder(UserRegistrationActivity.this)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_cancel, null)
                            .setNeutralButton(R.string.send_password, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // recoverPassword reads the email field as it is now on
                                    // screen, which can differ from the email that was sent.
                                    recoverPassword();
                                }
                            })
                            .show();

                    break;
                case PENDING:
                    new AlertDialog.Builder(UserRegistrationActivity.this)
                            .setMessage(R.string.user_registration_completed_and_pending)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).show();
                    break;
            }
        }
    }

    /**
     * Outcomes of UserRegistrationTask; onPostExecute has a dialog for each of the four.
     */
    private enum UserRegistrationTaskResult {
        GENERIC_ERROR,
        BAD_AUTHORIZATION,
        PENDING,
        OK
    }
}
