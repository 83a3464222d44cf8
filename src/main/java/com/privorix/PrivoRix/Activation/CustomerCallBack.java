/*
 * Sends a customer-care callback request during activation. The phone field is prefilled from the
 * session user's mobile, and phone and subject are required while the details are optional. The
 * SendRequest task posts subject, message and phone to Api_ActivateCallback. A status-1 reply with
 * a message shows a toast, sets RESULT_OK and closes the form, and ActivateAccount uses that
 * result to close itself too.
 */
package com.privorix.PrivoRix.Activation;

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

public class CustomerCallBack extends AppCompatActivity {

    /**
     * The three input fields are bound in onCreate and stay null until then.
     */
    private TextInputEditText inputPhone = null;
    private TextInputEditText inputSubject = null;
    private EditText inputDetails = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callback);

        inputPhone = (TextInputEditText)findViewById(R.id.CallbackInputPhone);
        inputSubject = (TextInputEditText)findViewById(R.id.CallbackInputSubject);
        inputDetails = (EditText)findViewById(R.id.CallbackInputDetails);

        Mixpanel.LogToMixpanel(this,"Activate A/C>> Customer Care");

        SpUser user = SessionVariables.Get.User(this);

        inputPhone.setText(user.mobile);

    }

    public void CallbackBtnSend_click(View v) {

        String phone = Utility.Page.GetTextInputEditTextValue(inputPhone);
        String subject = Utility.Page.GetTextInputEditTextValue(inputSubject);

        // Only phone and subject are checked; the details field may be empty.
        if(Utility.IsNullOrEmpty(phone) || Utility.IsNullOrEmpty(subject)) {
            Utility.Alert(this,getString(R.string.Message_InvalidFieldsHeader),getString(R.string.Message_InvalidFieldsDetail));
        } else {

            Utility.ProgressDialogShow(this,this,getString(R.string.Message_SubmittingRequest));
            // The details text is read directly from the EditText, not through the
            // TextInputEditText helper used for phone and subject.
            new SendRequest(this,
                    subject,
                    inputDetails.getText().toString(),
                    phone).execute();

        }

    }

    /**
     * Posts the form as a string map under the keys subject, message and phone; any exception
     * becomes "", which SendRequestResult reports as the generic error.
     */
    public class SendRequest extends AsyncTask<String, Integer, String> {
        private Context context;
        private String subject;
        private String body;
        private String phone;

        /**
         * The msisdn argument is stored as phone and sent under the "phone" key.
         */
        SendRequest(Context c, String subj, String body, String msisdn) {

            context = c;
            subject = subj;
            this.body = body;
            phone = msisdn;

        }

        protected String doInBackground(String... args) {
            try {

                // send request
                HashMap<String, String> postData = new HashMap<>();
                postData.put("subject", subject);
                postData.put("message", body);
                postData.put("phone", phone);

                return Utility.WebService.PostRequest(context.getString(R.string.ApiUrl) + context.getString(R.string.Api_ActivateCallback), postData,context);

            } catch (Exception ex) {
                return "";
            }

        }

        protected void onPostExecute(String result) {
            SendRequestResult(result);
        }
    }

    private void SendRequestResult(String result) {

        // Four outcomes: an empty result, a null parse or an empty message give the generic error,
        // status 1 gives success, and any other status shows the server's message.
        if(Utility.IsNullOrEmpty(result)) {

            Utility.Alert(this,getString(R.string.Message_SomethingWentWrong));

        } else {

            ApiResponse response = ApiResponse.DeserializeFromJson(result);
            if (response != null) {
                // A reply with no message is reported as the generic error even when its status is
                // 1.
                if(Utility.IsNullOrEmpty(response.message))	{
                    // no message from server
                    Utility.Alert(this,getString(R.string.Message_SomethingWentWrong));
                } else {

                    if (response.status == 1) { //that's good

                        Utility.ToastMessage(this,response.message);

                        Intent intent = new Intent();
                        // ActivateAccount checks only the result code, so the empty intent carries
                        // no data.
                        setResult(RESULT_OK, intent);

                        Utility.FinishActivity(this);


                    } else {

                        // failure response from server
                        Utility.Alert(this,response.message);

                    }

                }
            } else {
                Utility.Alert(this,getString(R.string.Message_SomethingWentWrong));
            }


        }

    }

}
