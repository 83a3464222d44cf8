/*
 * Collects a contact message from a form and posts it to the messaging endpoint. onCreate prefills
 * the subject from an intent extra and the name and email from the session user. The send handler
 * validates the fields, shows a progress dialog, and runs the inner SendMessage task, whose
 * onPostExecute hands the reply to SendMessageResult on the UI thread. That method finishes the
 * activity when the status is 1 and otherwise shows the server's message or a generic error. A
 * second button opens the call screen.
 */
package com.privorix.PrivoRix.SupportActivities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;

public class ContactUs extends AppCompatActivity {
    /**
     * Extra key for the subject to prefill. Callers put a string under this key when they start
     * the activity.
     */
    public static final String DefaultSubject = "CONTACTSUBJECT";

    private TextInputEditText inputName = null;
    private TextInputEditText inputEmail = null;
    private EditText inputBody = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us);

        this.inputName = findViewById(R.id.ContactNameInput);
        this.inputEmail = findViewById(R.id.ContactEmailInput);
        this.inputBody = findViewById(R.id.ContactBodyInput);

        Bundle parameters = getIntent().getExtras();

        if (parameters != null) {
            // A missing key gives an empty subject.
            String defaultSubject = parameters.getString(DefaultSubject, "");
            TextInputEditText inputSubject = findViewById(R.id.ContactSubjectInput);

            inputSubject.setText(defaultSubject);
        }

        SpUser loggedInUser = SessionVariables.Get.User(this);

        if (loggedInUser != null) {
            // Joins first and last name with one space, so first name A and last name B give "A
            // B". A null part appears as the text "null".
            this.inputName.setText(String.format("%1$s %2$s", loggedInUser.firstName, loggedInUser.lastName));
            this.inputEmail.setText(loggedInUser.email);
        }
    }

    public void ContactCall_click(View view) { startActivity(new Intent(this, CallPrivoRix.class)); }

    public void ContactSend_click(View view) {
        // Uses the non-short-circuit & so all three checks run, even after one has failed.
        boolean inputValid = Utility.Validations.InputIsValid(ContactUs.this, this.inputEmail)
            & Utility.Validations.InputIsValid(ContactUs.this, this.inputName)
                & Utility.Validations.InputIsValid(ContactUs.this, this.inputBody);

        if (inputValid) {
            Utility.ProgressDialogShow(this, ContactUs.this, getString(R.string.Message_ContactUsSubmitting));
            String name = getString(R.string.Contact_Name) + " - " + Utility.Page.GetTextInputEditTextValue(this.inputName);
            String email = getString(R.string.Contact_Email) + " - " + Utility.Page.GetTextInputEditTextValue(this.inputEmail);

            // Field 1 carries the name line, field 2 the email line, and field 4 the body. Field 3
            // is sent empty.
            String subject = Utility.Page.GetTextInputEditTextValue((TextInputEditText) findViewById(R.id.ContactSubjectInput));
            // The task keeps this activity as its context and calls back into it when it finishes.
            new SendMessage(ContactUs.this, subject, name, email, "", this.inputBody.getText().toString()).execute();

            return;
        }

        Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_InvalidFieldsDetail));
    }

    private void SendMessageResult(String result) {
        // Utility.Alert hides the progress dialog before the alert is shown.
        if (Utility.IsNullOrEmpty(result)) {
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
            return;
        }

        // The dialog is hidden before parsing, so every path below, including the toast and
        // finish, runs with no dialog open.
        Utility.ProgressDialogHide();

        ApiResponse apiResponse = ApiResponse.DeserializeFromJson(result);

        if (apiResponse != null) {
            if (apiResponse.status == 1) {
                Utility.ToastMessage(this, getString(R.string.Message_ContactUsSubmitted));
                // Success requires status exactly 1. Any other status shows the server's message
                // if there is one, or otherwise the generic error.
                Utility.FinishActivity(this);
            }
            else {
                if (!Utility.IsNullOrEmpty(apiResponse.message))
                    Utility.Alert(this, apiResponse.message);
                else
                    Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
            }
        }
        else
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
    }

    /**
     * Not static, so onPostExecute can call SendMessageResult on the enclosing activity.
     */
    private class SendMessage extends AsyncTask<String, Integer, String> {
        private Context context;
        private String field1;
        private String field2;
        private String field3;
        private String field4;
        private String subject;

        SendMessage(Context context, String subject, String field1, String field2, String field3, String field4) {
            this.context = context;
            this.subject = subject;
            this.field1 = field1;
            this.field2 = field2;
            this.field3 = field3;
            this.field4 = field4;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The sender address comes from the session user. If no user is stored, the
                // NullPointerException on mess_from is caught, and the empty reply leads to the
                // generic error alert.
                SpUser loggedInUser = SessionVariables.Get.User(this.context);

                HashMap<String, String> postDataParams = new HashMap<>();

                postDataParams.put("mess_subject", this.subject);
                postDataParams.put("mess_field1_value", this.field1);
                postDataParams.put("mess_field2_value", this.field2);
                postDataParams.put("mess_field3_value", this.field3);
                postDataParams.put("mess_field4_value", this.field4);
                postDataParams.put("mess_from", loggedInUser.email);
                postDataParams.put("mess_message_type", this.context.getString(R.string.Contact_TypeContact));
                postDataParams.put("mess_to", Utility.GetPrivoRixEmail(this.context));

                // The whole parameter map, message body included, is logged before the request is
                // sent. Logging therefore happens even when the post later fails.
                Mixpanel.LogToMixpanel(this.context, "Contact Us", postDataParams);

                // Any exception here or above returns an empty string, which SendMessageResult
                // turns into the generic error alert.
                return Utility.WebService.PostRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_MessageRate), postDataParams, this.context);

            } catch (Exception ex) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            SendMessageResult(result);
        }
    }
}
