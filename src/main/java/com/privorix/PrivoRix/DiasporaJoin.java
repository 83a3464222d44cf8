/*
 * Lets the session user ask to join the diaspora wait list by sending a background GET request
 * that carries the session token and user ID. The reply is parsed into an ApiResponse: a status of
 * 1 switches the screen to its confirmation state, and anything else, including a failed request
 * or an unreadable reply, shows an alert. The sent flag links the click handler and the reply
 * handler, so after a successful request the same button closes the screen instead of sending
 * again.
 */
package com.privorix.PrivoRix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.SpUser;

public class DiasporaJoin extends AppCompatActivity {
    private MaterialButton submit;
    /**
     * Set only by a successful reply; SubmitClick reads it to choose between sending and closing.
     */
    private boolean sent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diaspora_join);

        Mixpanel.LogToMixpanel(this,"Diaspora Join");

        final SpUser user = SessionVariables.Get.User(this);

        /* Without a session user there is nothing to submit */
        if (user == null) {
            Utility.FinishActivity(this);
        } else {
            final TextInputEditText emailInput = (TextInputEditText) this.findViewById(R.id.DiasporaEmailInput);
            if (emailInput != null) {
                emailInput.setText(user.email);
                // Only displays the account email; the request identifies the user by ID, not by
                // anything typed here.
                emailInput.setEnabled(false);
            }

            submit = (MaterialButton) this.findViewById(R.id.DiasporaSubmit);
            if (submit != null) {
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SubmitClick();
                    }
                });
            }
        }
    }

    /**
     * Inner class, so onPostExecute can call the activity's JoinResponse and getString on the UI
     * thread.
     */
    private class JoinWaitList extends AsyncTask<String, Integer, String> {
        private Context context;

        JoinWaitList(Context c) {
            context = c;
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                return Utility.WebService.GetRequest(context.getString(R.string.ApiUrl) + context.getString(R.string.Api_DiasporaWait),
                        SessionVariables.getInstance().GetToken(),
                        SessionVariables.Get.User(context).userID);
            } catch (Exception e) {
                // The empty result still reaches onPostExecute, whose catch reports the generic
                // error if parsing it or reading its fields throws.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                final ApiResponse apiResponse = ApiResponse.DeserializeFromJson(result);
                // The server's message is shown either way, as confirmation text on status 1 or in
                // the alert otherwise.
                JoinResponse(apiResponse.message, apiResponse.status == 1);
            } catch (Exception ex) {
                JoinResponse(getString(R.string.Message_SomethingWentWrong), false);
            }
        }
    }

    private void SubmitClick() {
        if (sent) {
            Utility.FinishActivity(this);
        } else {
            new JoinWaitList(this).execute();

            // Showing the dialog after execute is still in time, because onPostExecute runs on
            // this same UI thread and cannot run until this method returns.
            Utility.ProgressDialogShow(this, this.getString(R.string.Message_SubmittingRequest));
        }
    }

    private void JoinResponse(final String response, final boolean success) {
        if (success) {
            sent = true;

            /* Update submit button */
            submit.setText(this.getString(R.string.Gen_Close));

            /* Hide old stuff */
            this.findViewById(R.id.DiasporaJoinWrapper0).setVisibility(View.GONE);

            /* Show the new stuff */
            this.findViewById(R.id.DiasporaJoinWrapper1).setVisibility(View.VISIBLE);
            ((MaterialTextView) this.findViewById(R.id.DiasporaJoinSub1)).setText(response);

            Utility.Page.SetImageBlue(this, (ImageView) this.findViewById(R.id.DiasporaJoinImage));

            // On failure Utility.Alert hides the progress dialog.
            Utility.ProgressDialogHide();
        } else {
            Utility.Alert(this, response);
        }
    }
}
