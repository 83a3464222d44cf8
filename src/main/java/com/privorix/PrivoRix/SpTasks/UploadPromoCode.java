/*
 * Posts a promo code to the user endpoint on a background thread and applies the reply the same
 * way as the profile update. An empty or unparsable reply, or one with a non-empty message, sets
 * the public errorMessage. Otherwise any returned user replaces the one held in the session.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;

public class UploadPromoCode extends AsyncTask<String, Integer, String> {
    private Context context;
    private int userID;
    public String promoCode;
    public String errorMessage;

    public UploadPromoCode(Context context, String promoCode, int userID) {
        this.errorMessage = "";

        this.context = context;
        this.promoCode = promoCode;
        this.userID = userID;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            HashMap<String, String> postDataParams = new HashMap<>();

            // Only the promo code goes into the body. The endpoint is the user one also used by
            // the profile update, but this task sends a POST rather than a PUT.
            postDataParams.put("promoCode",this.promoCode);

            return Utility.WebService.PostRequest(
                    this.context.getString(R.string.ApiUrl) +
                       this.context.getString(R.string.Api_User),
                    postDataParams,
                    this.context);
        } catch (Exception ex) {
            // An exception returns an empty string, which onPostExecute reports as the generic
            // error.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (!Utility.IsNullOrEmpty(result)) {
            ApiResponse apiResponse = ApiResponse.DeserializeFromJson(result);

            // errorMessage stays empty only when the reply parsed and carried no message. Callers
            // read the field directly.
            if (apiResponse == null)
                this.errorMessage = this.context.getString(R.string.Message_SomethingWentWrong);
            else if (!Utility.IsNullOrEmpty(apiResponse.message))
                this.errorMessage = apiResponse.message;
            else {
                if (apiResponse.user != null)
                    SessionVariables.Set.User(this.context, apiResponse.user);
            }
        }
        else
            this.errorMessage = this.context.getString(R.string.Message_SomethingWentWrong);
    }
}
