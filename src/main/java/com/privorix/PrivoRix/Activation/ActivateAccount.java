/*
 * Runs account activation for the user held in the session. The subheader shows that user's mobile
 * number, and a dialog collects a five-digit code that the SendCode task submits. SendCodeResult
 * reads the reply: a response whose user has a positive userID is stored in the session,
 * post-login data is loaded, and Base is opened. The resend button sends a GET request with the
 * session token and user ID. The callback button opens CustomerCallBack for a result, and a
 * RESULT_OK reply under the Activation request code closes this screen as well.
 */
package com.privorix.PrivoRix.Activation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.privorix.PrivoRix.Base;
import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

public class ActivateAccount extends AppCompatActivity {

    //overrides

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        
        // return values from CustomerCallBack
        if (requestCode == Utility.FunctionalityOnReturnCodes.Activation && resultCode == RESULT_OK) {
            
            // Only a successful return under the Activation request code ends this screen;
            // cancelling the callback form leaves the user here to enter a code.
            Utility.FinishActivity(this);
            
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_activation);

        // The session user's mobile fills the placeholder of the Activation_SubHeader format
        // string.
        SpUser user = SessionVariables.Get.User(this);

        TextView display = (TextView)findViewById(R.id.ActivationSubHeader);
        display.setText(String.format(getString(R.string.Activation_SubHeader),user.mobile));

        Mixpanel.LogToMixpanel(this,"Activate A/C");
    }

    //Page Functions

    public void ActivationActivate_click(View v) {

        // The code field is built in code and handed to the dialog as its view; it is final so the
        // OK listener and the TextWatcher below can both reach it.
        final EditText inputText = new EditText(this);

        // Numeric class plus 12-key raw input asks the keyboard for a digit pad.
        inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputText.setRawInputType(Configuration.KEYBOARD_12KEY);

        final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        final AlertDialog alert = new MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.Message_Activate))
                .setView(inputText)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.Gen_OK), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // By the time OK can be pressed, the watcher below has checked that the
                        // field holds exactly five characters.
                        ActivateAccountCode(inputText.getText().toString());

                        // Hide the keyboard
                        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                    }
                })
                .create();

        // The dialog must be shown before getButton is called, because AlertDialog creates its
        // buttons only on show and returns null before that.
        alert.show();

        Button alertBtOK = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts disabled, so an empty field can never be submitted.
        alertBtOK.setEnabled(false);

        inputText.requestFocus();
        // SHOW_FORCED opens the soft keyboard at once, without waiting for a tap on the field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        inputText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Only an exact length of 5 enables OK: "1234" stays disabled, "12345" enables it,
                // and typing a sixth digit disables it again.
                if (s.toString().length()==5) {
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

    }

    private void ActivateAccountCode(String activationCode) {

        // The progress dialog is shown before the task starts; the task's result comes back on the
        // UI thread through SendCode.onPostExecute.
        Utility.ProgressDialogShow(this,this,getString(R.string.Message_SubmittingRequest));
        new SendCode(this,activationCode).execute();

    }

    /**
     * Subclasses the shared activation task only to send its result string back into this
     * activity; it is an inner class so it can call SendCodeResult.
     */
    public class SendCode extends com.privorix.PrivoRix.SpTasks.ActivateAccount {

        SendCode(Context context, String code) {
            super(context,code);
        }

        protected void onPostExecute(String result) {
            SendCodeResult(result);
        }

    }

    private void SendCodeResult(String result) {

        // An empty result is treated as a failure and gets the generic error dialog.
        if(Utility.IsNullOrEmpty(result)) {
            Utility.Alert(this,getString(R.string.Message_SomethingWentWrong));
        } else {

            ApiResponse response = ApiResponse.DeserializeFromJson(result);
            // A non-empty server message always means failure here, even if a user object came
            // back with it.
            if(!Utility.IsNullOrEmpty(response.message))	{

                // failure response from server
                Utility.Alert(this,response.message);

            } else {

                if (response.user != null) {

                    // A user whose userID is zero or less produces no dialog and no navigation.
                    if(response.user.userID>0) {
                        // activation worked and user account valid
                        SessionVariables.Set.User(this,response.user);
                        // The user is saved to the session first, then PostLoginGets receives the
                        // same user.
                        SessionVariables.PostLoginGets(this,response.user);

                        //go to base
                        startActivity(new Intent(this, Base.class));
                        // Finishing here keeps Back from Base from returning to activation.
                        Utility.FinishActivity(this);

                    }

                } else {
                    Utility.Alert(this,getString(R.string.Message_SomethingWentWrong));
                }

            }

        }

    }

    public void ActivationResend_click(View v) {

        Utility.ProgressDialogShow(this,this,getString(R.string.Message_SubmittingRequest));
        new Resend(this).execute();

    }

    /**
     * Resend reads the session user in the background and sends a GET request to ApiUrl plus
     * Api_UserActivate with the session token and userID. Any exception becomes "", which
     * ResendResult treats as failure.
     */
    public class Resend extends AsyncTask<String, Integer, String> {
        private Context context;

        Resend(Context c) {
            context = c;
        }

        protected String doInBackground(String... args) {
            try {

                SpUser user = SessionVariables.Get.User(context);

                return Utility.WebService.GetRequest(context.getString(R.string.ApiUrl) + context.getString(R.string.Api_UserActivate), SessionVariables.getInstance().GetToken(),user.userID);


            } catch (Exception ex) {
                return "";
            }

        }

        protected void onPostExecute(String result) {
            ResendResult(result);
        }
    }

    /**
     * A reply that carries a message counts as a sent code: the server text is shown and the
     * resend is logged. A reply with no message gets the generic error.
     */
    private void ResendResult(String result) {

        if(Utility.IsNullOrEmpty(result)) {
            Utility.Alert(this,getString(R.string.Message_SomethingWentWrong));
        } else {

            ApiResponse response = ApiResponse.DeserializeFromJson(result);
            if(!Utility.IsNullOrEmpty(response.message))	{
                // response message from server

                Utility.Alert(this,response.message);
                Mixpanel.LogToMixpanel(this,"Activate A/C>> Re-send activation code");

            } else {

                Utility.Alert(this,getString(R.string.Message_SomethingWentWrong));

            }

        }

    }

    public void ActivationCallBack_click(View v) {

        Intent callBackIntent = new Intent(this, CustomerCallBack.class);
        // The Activation request code ties this launch to the check in onActivityResult.
        startActivityForResult(callBackIntent, Utility.FunctionalityOnReturnCodes.Activation);

    }

}
