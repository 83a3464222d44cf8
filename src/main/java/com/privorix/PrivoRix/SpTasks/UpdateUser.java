/*
 * Sends the user's editable profile fields to the user endpoint as a PUT on a background thread,
 * then applies the reply. doInBackground copies fields from the SpUser given to the constructor,
 * plus the optional mobile country code. onPostExecute either sets errorMessage or stores the
 * returned user in the session. Callers check GetErrorMessage after the task finishes; an empty
 * value means no error was reported.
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

public class UpdateUser extends AsyncTask<String, Integer, String> {
    private Context context;
    private SpUser user;
    private String mobileCountryCode;
    public String errorMessage;

    /**
     * Sends an empty mobileCountryCode.
     */
    public UpdateUser(Context context, SpUser user) {
        this.errorMessage = "";
        this.mobileCountryCode = "";

        this.context = context;
        this.user = user;
    }
    /**
     * The empty default set first is overwritten below, so the field ends up holding whatever
     * value was passed, including null.
     */
    public UpdateUser(Context context, SpUser user, String mobileCountryCode) {
        this.errorMessage = "";
        this.mobileCountryCode = "";

        this.context = context;
        this.user = user;
        this.mobileCountryCode = mobileCountryCode;
    }

    public String GetErrorMessage() { return this.errorMessage; }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            HashMap<String, String> postDataParams = new HashMap<>();

            // A null user makes this line throw. The catch turns that into an empty reply, which
            // is then reported as the generic error.
            postDataParams.put("email",this.user.email);
            postDataParams.put("mobile",this.user.mobile);
            postDataParams.put("postCode",this.user.postCode);
            postDataParams.put("address1",this.user.address1);
            postDataParams.put("address2",this.user.address2);
            postDataParams.put("city",this.user.city);
            postDataParams.put("state",this.user.state);
            postDataParams.put("nationalityCountryCode",this.user.nationalityCountryCode);
            postDataParams.put("dateOfBirth",this.user.dateOfBirth);
            postDataParams.put("mobileCountryCode",this.mobileCountryCode);

            // Uses the same endpoint as the User fetch task, but as a PUT that carries the form
            // fields together with the context.
            return Utility.WebService.PutRequest(
                    this.context.getString(R.string.ApiUrl) +
                       this.context.getString(R.string.Api_User),
                    postDataParams,
                    this.context);
        } catch (Exception ex) {
            // An empty result is reported as an error in onPostExecute.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (!Utility.IsNullOrEmpty(result)) {
            ApiResponse apiResponse = ApiResponse.DeserializeFromJson(result);

            // A non-empty message is treated as an error, and in that case the user is not updated
            // even if one was returned. A reply that parses to nothing is an error too.
            if (apiResponse == null)
                this.errorMessage = this.context.getString(R.string.Message_SomethingWentWrong);
            else if (!Utility.IsNullOrEmpty(apiResponse.message))
                this.errorMessage = apiResponse.message;
            else {
                // A reply with no message and no user leaves errorMessage empty and the session
                // unchanged, so the caller sees it as a success.
                if (apiResponse.user != null) {
                    SessionVariables.Set.User(this.context, apiResponse.user);
                }
            }
        }
        else
            this.errorMessage = this.context.getString(R.string.Message_SomethingWentWrong);
    }
}
