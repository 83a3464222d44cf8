/*
 * Runs a two-stage password reset: the user first asks for a reset code by email, then enters that
 * code with a new password. A valid email lights the code button, and clicking it starts
 * PasswordResetRequest, which PUTs the email. On success that task stores the API message in
 * responseCode and calls CodeRequestResult, which reveals the second half of the form. Watchers on
 * the code, password and verify fields set flags that SetSecondButton turns into the submit tint.
 * Submit validates the fields and starts PasswordResetSubmit, which POSTs them with the stored
 * responseCode; success finishes the activity.
 */
package com.privorix.PrivoRix;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.privorix.PrivoRix.SpObjects.ApiResponse;

import java.util.HashMap;

public class ForgotPassword extends AppCompatActivity
{
    private TextInputEditText inputEmail = null;
    private TextInputEditText inputCode = null;
    private TextInputEditText inputPass = null;
    private TextInputEditText inputVerify = null;
    private LinearLayout layoutSecond = null;
    private Button buttonOne = null;
    private Button buttonTwo = null;
    private ImageView imageEye = null;

    /**
     * These flags mirror the current button tint, so the click handlers can tell whether the
     * button is active. A grey button's click does nothing, or shows an alert.
     */
    private boolean buttonOneOn = false;
    private boolean buttonTwoOn = false;
    /**
     * Each watcher sets one of these three flags on every keystroke, and SetSecondButton combines
     * them.
     */
    private boolean codeEntered = false;
    private boolean passEntered = false;
    private boolean verifyEntered = false;
    /**
     * Starts false, so the first tap on the eye passes true to PasswordEyeOnOff for both password
     * fields.
     */
    private boolean passwordHidden = false;

    /**
     * Holds the message from a successful code request and is sent back with the new password. It
     * stays empty until PasswordResetRequest succeeds.
     */
    private String responseCode = "";


    @Override
    protected void onCreate(Bundle onSavedInstanceState)
    {
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.forgot_password);

        this.inputEmail = findViewById(R.id.ForgotEmailInput);
        this.inputCode = findViewById(R.id.ForgotCodeInput);
        this.inputPass = findViewById(R.id.ForgotNewPassInput);
        this.inputVerify = findViewById(R.id.ForgotVeriPassInput);
        this.layoutSecond = findViewById(R.id.ForgotLayoutSecond);
        this.buttonOne = findViewById(R.id.ForgotPassBtnCode);
        this.buttonTwo = findViewById(R.id.ForgotPassBtnSubmit);

        // Gives the email field focus, since it is the only field in use until the code has been
        // requested.
        this.inputEmail.requestFocus();

        this.imageEye = findViewById(R.id.ForgotImageEye);
        this.imageEye.setColorFilter(ContextCompat.getColor(this, R.color.White));

        this.inputEmail.addTextChangedListener(new TextWatcher()
        {
            // The whole field is re-read and re-validated on every change, not just the changed
            // span, so pasting or deleting text is handled the same way as typing.
            @Override
            public void onTextChanged(CharSequence inputString, int start, int before, int count)
            {
                // get email input
                String emailInput = Utility.Page.GetTextInputEditTextValue(inputEmail);

                // turn button on and off depending on validity of input value
                if (Utility.Validations.EmailIsValid(emailInput))
                {
                    Utility.Formatting.SetButtonTintDarkBlue(getBaseContext(), buttonOne);
                    buttonOneOn = true;
                }
                else
                {
                    Utility.Formatting.SetButtonTintGrey(getBaseContext(), buttonOne);
                    buttonOneOn = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        this.inputCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence inputString, int start, int before, int count)
            {
                // check if input is null
                String codeInput = Utility.Page.GetTextInputEditTextValue(inputCode);
                // This checks only that the field is non-empty. The minimum length of 5 is
                // enforced later, in ForgotPassBtnSubmit_click.
                codeEntered = !(Utility.IsNullOrEmpty(codeInput));

                SetSecondButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        this.inputPass.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence inputString, int start, int before, int count)
            {
                // check if input is null
                String passInput = Utility.Page.GetTextInputEditTextValue(inputPass);
                passEntered = !(Utility.IsNullOrEmpty(passInput));

                SetSecondButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        this.inputVerify.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence inputString, int start, int before, int count)
            {
                // check if input is null
                String verifyInput = Utility.Page.GetTextInputEditTextValue(inputVerify);
                verifyEntered = !(Utility.IsNullOrEmpty(verifyInput));

                SetSecondButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // prefill text box if recently used
        String lastEmail = SessionVariables.Get.LastEmail(this);
        // The watchers are registered before this point, so setText fires the email watcher and a
        // valid stored email lights the code button straight away. The cursor is then moved past
        // the prefilled text.
        if (!Utility.IsNullOrEmpty(lastEmail)) {
            this.inputEmail.setText(lastEmail);
            Utility.Page.SetEditTextPointerToEnd(this.inputEmail);
        }
    }


    /**
     * Called from each of the three watchers and from EnableSubmitHalf. For example, with the code
     * and password typed but verify still empty, the submit button stays grey and buttonTwoOn
     * stays false.
     */
    private void SetSecondButton()
    {
        // enable submit button if all valid elements are entered
        if (codeEntered && passEntered && verifyEntered)
        {
            Utility.Formatting.SetButtonTintDarkBlue(this, buttonTwo);
            buttonTwoOn = true;
        }
        else
        {
            Utility.Formatting.SetButtonTintGrey(this, buttonTwo);
            buttonTwoOn = false;
        }
    }

    // first button clicked
    public void ForgotPassBtnCode_click(View view)
    {
        // Both the flag and InputIsValid must pass. The trimmed email goes to
        // PasswordResetRequest, whose constructor shows the progress dialog before execute runs.
        if (buttonOneOn && Utility.Validations.InputIsValid(this, this.inputEmail, false))
            // clean whitespace either side of email
            new PasswordResetRequest(this, this, Utility.Page.GetTextInputEditTextValue(this.inputEmail).trim()).execute();
        else
            // some or all fields are invalid
            Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_InvalidFieldsDetail));
    }


    /**
     * Acts only while the layout is GONE, so a second successful code request neither replays the
     * animation nor re-enables the fields.
     */
    private void EnableSubmitHalf()
    {
        // display second half of page fields
        if (this.layoutSecond.getVisibility() == View.GONE)
        {
            this.inputCode.setEnabled(true);
            this.inputPass.setEnabled(true);
            this.inputVerify.setEnabled(true);

            // slide new section into view
            TranslateAnimation slideDownAnimation = new TranslateAnimation(0, 0, 0, this.layoutSecond.getHeight());
            slideDownAnimation.setDuration(1500);
            slideDownAnimation.setFillAfter(true);
            this.layoutSecond.startAnimation(slideDownAnimation);
            this.layoutSecond.setVisibility(View.VISIBLE);

            // depending on completion check if button should be on
            SetSecondButton();

            FocusOnView();
        }
    }

    public void ShowPassword_click(View view)
    {
        // turn on or off password visibility
        this.passwordHidden = !(this.passwordHidden);
        // The same flag is applied to both password fields, so they always switch visibility
        // together.
        Utility.Page.PasswordEyeOnOff(this, this.passwordHidden, this.imageEye, this.inputPass);
        Utility.Page.PasswordEyeOnOff(this, this.passwordHidden, this.imageEye, this.inputVerify);
    }

    public void ForgotPassBtnSubmit_click(View view)
    {
        // submit new password
        if (this.buttonTwoOn)
        {
            // validate all inputs
            boolean codeIsValid = Utility.Validations.InputIsValidMinimumLength(this, this.inputCode, 5, false);
            boolean passIsValid = Utility.Validations.InputIsValid(this, this.inputPass, false);
            boolean verifyIsValid = Utility.Validations.InputIsValid(this, this.inputVerify, false);

            if (codeIsValid & passIsValid & verifyIsValid)
            {
                // validate password inputs
                boolean passValidation = Utility.Validations.PasswordIsValid(this, this.inputPass);
                boolean verifyValidation = Utility.Validations.PasswordIsValid(this, this.inputVerify);

                if (passValidation & verifyValidation)
                {
                    // clean whitespace either side of all inputs
                    String password = Utility.Page.GetTextInputEditTextValue(this.inputPass).trim();
                    String verifyPassword = Utility.Page.GetTextInputEditTextValue(this.inputVerify).trim();
                    String code = Utility.Page.GetTextInputEditTextValue(this.inputCode).trim();
                    String email = Utility.Page.GetTextInputEditTextValue(this.inputEmail).trim();

                    // Compares trimmed values, so "abc " and "abc" count as a match.
                    if (password.equals(verifyPassword))
                    {
                        // The dialog is shown here because the PasswordResetSubmit constructor
                        // does not show one; its PostExecute hides it.
                        Utility.ProgressDialogShow(this, this, getString(R.string.Message_SubmittingRequest));
                        new PasswordResetSubmit(this, code, password, email).execute();
                    }
                    else
                        // password and verify inputs don't match
                        Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_InvalidPasswordNoMatch));
                }
                else
                    // password input is invalid
                    Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_InvalidPassword));
            }
            else
                // some or all fields are invalid
                Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_InvalidFieldsDetail));
        }
    }

    // back button clicked
    public void ForgotPassBtnBack_click(View view)
    {
        // return to login page
        Utility.FinishActivity(this);
    }

    /**
     * Reached only from PasswordResetRequest.PostExecute after a non-zero status.
     */
    public void CodeRequestResult()
    {
        Utility.Alert(this, getString(R.string.Message_ForgotPasswordCodeResponse));

        // once the email has been sent, complete the second half of the page
        EnableSubmitHalf();
    }

    public void PasswordSubmitResult()
    {
        Utility.FinishActivity(this);
    }

    private final void FocusOnView()
    {
        // this is to ensure that new focused view is fully visible on screen

        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                final ScrollView scrollView = findViewById(R.id.ForgotScrollView);
                scrollView.smoothScrollTo(0, inputVerify.getBottom());
            }
        });
    }


    /**
     * An inner, non-static class, so it can write the activity's responseCode and call
     * CodeRequestResult when it succeeds.
     */
    public class PasswordResetRequest extends AsyncTask<String, Integer, String>
    {
        private Context context;
        private String email = "";

        PasswordResetRequest(Context localContext, Activity localActivity, String localEmail)
        {
            this.context = localContext;
            this.email = localEmail;

            Utility.ProgressDialogShow(context, localActivity, context.getString(R.string.Message_SubmittingRequest));
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            // Any exception becomes an empty string instead of propagating, leaving PostExecute to
            // decide between success and failure.
            try
            {
                HashMap<String, String> dataToSend = new HashMap<>();
                dataToSend.put("email", email);

                String url = context.getString(R.string.ApiUrl) + context.getString(R.string.Api_PasswordReset);
                // Sends only the email, as a PUT, using the stored API public key.
                return Utility.WebService.PutRequest(url, dataToSend, SessionVariables.Get.ApiPublicKey(this.context));
            }
            catch (Exception e)
            {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            PostExecute(result);
        }

        /**
         * The dialog is hidden first on every path. A non-null response with a non-zero status
         * counts as success, and its message is saved before the second half is revealed.
         */
        public void PostExecute(String result)
        {
            Utility.ProgressDialogHide();
            ApiResponse response = ApiResponse.DeserializeFromJson(result);

            if (response != null && response.status != 0)
            {
                responseCode = response.message;                                 // set response code from api
                CodeRequestResult();
            }
            else
                Utility.Alert(this.context, this.context.getString(R.string.Message_UnableToLoadHeader), this.context.getString(R.string.Message_SomethingWentWrong));
        }
    }

    /**
     * Carries the code, password and email it is given. It reads responseCode from the activity at
     * run time instead of copying it.
     */
    public class PasswordResetSubmit extends AsyncTask<String, Integer, String>
    {
        private Context context;
        private String resetCode;
        private String password;
        private String email;

        PasswordResetSubmit(Context localContext, String localResetCode, String localPassword, String localEmail)
        {
            this.context = localContext;
            this.resetCode = localResetCode;
            this.password = localPassword;
            this.email = localEmail;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            try
            {
                HashMap<String, String> dataToSend = new HashMap<>();
                dataToSend.put("resetCode", resetCode);
                dataToSend.put("password", password);
                dataToSend.put("email", email);
                // Read when the background work runs, so it holds whatever the last successful
                // code request stored.
                dataToSend.put("responseCode", responseCode);

                String url = this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_PasswordReset);
                // Targets the same endpoint path as the code request, but as a POST instead of a
                // PUT.
                return Utility.WebService.PostRequest(url, dataToSend, SessionVariables.Get.ApiPublicKey(context));
            }
            catch (Exception e)
            {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            PostExecute(result);
        }

        /**
         * On success an optional toast shows the server message and the activity closes. On
         * failure an alert is shown and the form stays, so the user can retry.
         */
        public void PostExecute(String result)
        {
            Utility.ProgressDialogHide();
            ApiResponse response = ApiResponse.DeserializeFromJson(result);

            if (response != null && response.status != 0)
            {
                if (!Utility.IsNullOrEmpty(response.message))
                    Utility.ToastMessage(this.context, response.message);

                PasswordSubmitResult();                                                 // return to login page
            }
            else
                Utility.Alert(this.context, this.context.getString(R.string.Message_UnableToLoadHeader), this.context.getString(R.string.Message_SomethingWentWrong));
        }
    }
}
