/*
 * Changes the user's password from the current and new values typed on screen. Save checks both
 * fields and the new password's rules, hides both passwords and starts an UpdatePassword
 * background task that sends a PUT with the old and new password. UpdatePasswordResults then reads
 * the server reply: an empty reply or a message means failure shown in an alert, and no message
 * means success, which closes the screen. Eye icons toggle each field between shown and hidden
 * text.
 */
package com.privorix.PrivoRix.MyProfileActivities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;
import java.util.Map;

public class ChangePassword extends AppCompatActivity {

    private TextInputEditText currentInput = null;
    private TextInputEditText newInput = null;
    private ImageView currentEye = null;
    private ImageView newEye = null;

    /**
     * Visibility state of each field, flipped by its eye icon.
     */
    private boolean currentShown = false;
    private boolean newShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        Mixpanel.LogToMixpanel(this, "My Profile>> Change password");

        currentInput = findViewById(R.id.ChangePasswordCurrent);
        newInput = findViewById(R.id.ChangePasswordNew);
        currentEye = findViewById(R.id.ChangePasswordCurrentImageEye);
        newEye = findViewById(R.id.ChangePasswordNewImageEye);

        currentEye.setColorFilter(ContextCompat.getColor(this, R.color.DarkBlue));
        newEye.setColorFilter(ContextCompat.getColor(this, R.color.DarkBlue));

        currentEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowCurrentPasswordClick();
            }
        });

        newEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowNewPasswordClick();
            }
        });

        findViewById(R.id.ChangePasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Save();
            }
        });


    }

    /**
     * Every failed check clears both fields, so the user has to type both passwords again.
     */
    public void Save() {
        String current = Utility.Page.GetTextInputEditTextValue(currentInput);
        String newPass = Utility.Page.GetTextInputEditTextValue(newInput);

        if(Utility.IsNullOrEmpty(current) | Utility.IsNullOrEmpty(newPass)) {
            ClearInputs();
            Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_InvalidFieldsDetail));
        } else if(!Utility.Validations.PasswordIsValid(this, newInput)) {
            ClearInputs();
            Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_InvalidPassword));
        } else {
            // Both passwords are hidden before the request is sent.
            Utility.Page.PasswordEyeOnOff(this, false, currentEye, currentInput, R.color.DarkBlue);
            Utility.Page.PasswordEyeOnOff(this, false, newEye, newInput, R.color.DarkBlue);

            Utility.ProgressDialogShow(this, this, getString(R.string.Message_UpdatingPassword));

            new UpdatePassword(this, current, newPass).execute();
        }
    }

    public void ShowCurrentPasswordClick() {
        currentShown = !currentShown;
        Utility.Page.PasswordEyeOnOff(this, currentShown, currentEye, currentInput, R.color.DarkBlue);
    }

    public void ShowNewPasswordClick() {
        newShown = !newShown;
        Utility.Page.PasswordEyeOnOff(this, newShown, newEye, newInput, R.color.DarkBlue);
    }

    private void ClearInputs() {
        currentInput.setText("");
        newInput.setText("");
    }

    /**
     * Runs the request off the main thread; onPostExecute hands the raw reply to the activity on
     * the main thread.
     */
    private class UpdatePassword extends AsyncTask<String, Integer, String> {

        private Context context = null;
        private String oldPassword = "";
        private String newPassword = "";

        UpdatePassword(Context context, String oldPassword, String newPassword) {
            this.context = context;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";

            try {
                // getString reads the enclosing activity's resources; the URL is the API base plus
                // the user endpoint.
                String urlString = getString(R.string.ApiUrl) + getString(R.string.Api_User);

                HashMap<String, String> details = new HashMap<String, String>();
                details.put("passwordNew", newPassword);
                details.put("passwordOld", oldPassword);

                // The reply is returned as raw text and parsed only in UpdatePasswordResults.
                response = Utility.WebService.PutRequest(urlString, details, context);

            } catch (Exception ex) {
                // Any failure is reported as an empty response
                response = "";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            UpdatePasswordResults(result);
        }
    }

    /**
     * The submission is logged whatever the outcome, and both fields are cleared on every path.
     */
    private void UpdatePasswordResults(String response) {
        Mixpanel.LogToMixpanel(this, "My Profile>> Change password: Submitted");

        if (Utility.IsNullOrEmpty(response)) {
            ClearInputs();
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
        } else {
            ApiResponse apiResponse = ApiResponse.DeserializeFromJson(response);
            ClearInputs();

            // A non-empty message in the reply is treated as the failure text; only an empty
            // message counts as success and finishes the activity.
            if (!Utility.IsNullOrEmpty(apiResponse.message)) {
                Utility.Alert(this, apiResponse.message);
            } else {
                Utility.ToastMessage(this, getString(R.string.Message_UpdatePasswordSuccess));
                Utility.FinishActivity(this);
            }
        }
    }
}
