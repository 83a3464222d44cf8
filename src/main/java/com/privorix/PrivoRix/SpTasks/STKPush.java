/*
 * Posts a transaction reference and a mobile number to an API endpoint on a background thread,
 * then records the outcome for the caller. doInBackground builds the post body and returns the raw
 * reply, or an empty string on any exception. onPostExecute runs on the UI thread and sets message
 * and success from that reply. Callers read them through the getters only after the task has
 * finished.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;

public class STKPush extends AsyncTask<String, Integer, String> {
    private Context context;
    private boolean success;
    private String message;
    private String transRef;
    private String mobile;

    /**
     * Leaves mobile empty, so doInBackground sends the logged-in user's number instead.
     */
    public STKPush(Context context, String transRef) {
        this.success = false;

        this.context = context;
        this.mobile = "";
        this.transRef = transRef;
    }
    public STKPush(Context context, String transRef, String mobile) {
        this.success = false;

        this.context = context;
        this.transRef = transRef;
        this.mobile = mobile;
    }

    public String GetMessage() { return this.message; }
    public boolean GetSuccess() { return this.success; }

    @Override
    protected String doInBackground(String... strings) {
        try {
            HashMap<String, String> postDataParams = new HashMap<>();
            SpUser loggedInUser = SessionVariables.Get.User(this.context);

            postDataParams.put("transRef",this.transRef);
            // A null or empty mobile falls back to the session user's number. If that lookup gives
            // null, the NullPointerException is caught below and the task returns an empty reply.
            postDataParams.put("mobile",Utility.IsNullOrEmpty(this.mobile) ? loggedInUser.mobile : this.mobile);

            return Utility.WebService.PostRequest(
                    this.context.getString(R.string.ApiUrl) +
                    this.context.getString(R.string.Api_STKPush),
                    postDataParams,
                    this.context);

        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Starts from the generic error text. An empty reply, one that does not parse, or one
        // without a message keeps this text, and success stays false.
        this.message = this.context.getString(R.string.Message_SomethingWentWrong);

        if (!Utility.IsNullOrEmpty(result)) {
            ApiResponse apiResponse = ApiResponse.DeserializeFromJson(result);

            if (apiResponse != null)
                if (!Utility.IsNullOrEmpty(apiResponse.message)) {
                    this.message = apiResponse.message;
                    // Success changes only when the reply carries a message. A status of 1 sets it
                    // true; any other status leaves it false.
                    this.success = apiResponse.status == 1;
                }
        }
    }
}
