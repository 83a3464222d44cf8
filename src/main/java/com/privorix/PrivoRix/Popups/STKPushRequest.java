/*
 * Runs a popup that collects a mobile number and asks the server, through the STKPush task, to
 * start an STK push for the transaction reference passed in. Typing updates lengthGood, and a
 * successful request clears timerGood and starts a 60-second countdown. The send button acts only
 * when both flags are true, and its tint mirrors them. When the countdown finishes, it recomputes
 * the tint from whatever is in the input at that moment. The activity finishes at once when no
 * reference arrives.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SpTasks.STKPush;
import com.privorix.PrivoRix.Utility;

public class STKPushRequest extends AppCompatActivity {

    /**
     * Extra key the opener must fill with the transaction reference; an absent or empty value
     * makes onCreate close the popup without building the page.
     */
    public static final String TransactionRef    = "STKTRANSREF";

    private String                  transRef        = "";
    private TextInputEditText       mobileInput     = null;
    private MaterialButton          sendButton      = null;
    /**
     * Whole seconds left on the resend countdown, refreshed on each tick; it is 0 until the first
     * tick arrives.
     */
    private long                    timeRemaining   = 0;
    /**
     * timerGood goes false for the 60-second countdown after a successful push, and lengthGood is
     * true once the input holds more than five characters; sending needs both.
     */
    private boolean                 timerGood       = true, lengthGood = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stk_push_request);
        //
        Bundle extras = getIntent().getExtras();
        transRef = extras == null ? "" : extras.getString(TransactionRef);
        if (Utility.IsNullOrEmpty(transRef)) Utility.FinishActivity(this);
        else {
            //Set page style
            Utility.Page.MakePagePopupStyle(this);
            //Send button
            sendButton = this.findViewById(R.id.PopupSTK_SendButton);
            // The button starts grey because lengthGood is still false when the page opens.
            if (sendButton != null) {
                //Set send button to be disabled
                Utility.Formatting.SetButtonTintGrey(this, sendButton);
                //Set send button on click
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while the number is too short; during the countdown
                        // they toast the remaining seconds instead of sending.
                        if (lengthGood) {
                            if (timerGood) SendRequest();
                            else ToastTimer();
                        }
                    }
                });
            }
            //Mobile input
            mobileInput = this.findViewById(R.id.PopupSTK_MobileInput);
            if (mobileInput != null) {
                mobileInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Only the text length matters here, re-evaluated on every edit, so the
                        // button tint follows the input as it is typed or deleted.
                        TextChange(editable.toString().length());

                    }
                });
            }
        }
    }


    //Show toast for timer message
    private void ToastTimer() {
        // Fills the Trans_STKTimer format string with the seconds left, as last set by onTick.
        Utility.ToastMessage(this,
                String.format(STKPushRequest.this.getString(R.string.Trans_STKTimer),
                        String.valueOf(timeRemaining)));
    }

    //Change-event for text input
    private void TextChange(int length) {
        // For example, six characters enables sending and five does not; an enabled length still
        // shows grey while the countdown runs.
        lengthGood = length > 5;
        if (lengthGood && timerGood) {
            Utility.Formatting.SetButtonTintDarkBlue(STKPushRequest.this,
                    sendButton);
        } else {
            Utility.Formatting.SetButtonTintGrey(STKPushRequest.this,
                    sendButton, true);
        }
    }

    //Send request to server to initiate stk push
    private void SendRequest() {
        //Show progress dialog
        Utility.ProgressDialogShow(this,
                getString(R.string.Message_STKPush));
        //Send request
        new RequestSTKPush(this, transRef,
                Utility.Page.GetTextInputEditTextValue(mobileInput))
                .execute();
    }

    //Set timer
    private void SetTimer() {
        //Set send button to be disabled
        Utility.Formatting.SetButtonTintDarkGrey(this, sendButton, true);
        //Set timer
        new CountDownTimer(60000, 1000) {

            // The countdown runs 60000 ms and ticks every 1000 ms; integer division turns 45300 ms
            // left into 45 seconds.
            public void onTick(long millisUntilFinished) {
                timeRemaining = millisUntilFinished / 1000;
            }

            public void onFinish() {
                // Re-reads the current input length so that a number typed during the countdown
                // turns the button dark blue as soon as the countdown ends.
                timerGood = true;//Set text change method
                TextChange(Utility.Page.GetTextInputEditTextValue(mobileInput)
                        .length());
            }

        }.start();
    }

    /** AsyncTask classes */

    //Request to initiate stk push
    private class RequestSTKPush extends STKPush {

        /**
         * Binds the STKPush task to this activity so its completion can update this popup's toast,
         * timer and flags.
         */
        RequestSTKPush(Context context, String activationReference,
                       String activationMobileNumber) {
            super(context, activationReference, activationMobileNumber);
        }

        @Override
        protected void onPostExecute(String result) {
            // super runs first so GetMessage and GetSuccess hold this request's outcome. The
            // message is toasted whether or not the push succeeded, and only success starts the
            // countdown and blocks resending.
            super.onPostExecute(result);
            //Return result for stk push
            RequestSTKPushResult(super.GetMessage());
            //If activation ref is successfully initiated
            if (super.GetSuccess()) {
                //Initialise timer
                SetTimer();
                //Disable send button
                timerGood = false;
            }
        }
    }


    /** Return results of async tasks */

    private void RequestSTKPushResult(String message) {
        //Toast message
        Utility.ToastMessage(this, message);
    }
}
