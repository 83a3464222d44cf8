/*
 * Fetches the logged-in user's saved cards with a token-authenticated GET and caches them in the
 * session as payment methods. PostExecute holds the parsing, so it can also be called directly
 * with a reply. Nothing is returned to the caller, and the result is read from the session cache.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

public class PaymentMethodsList extends AsyncTask<String, Integer, String> {
    private Context context;

    public PaymentMethodsList(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            SpUser loggedInUser = SessionVariables.Get.User(this.context);
            // The user ID comes from the session user, and if that user is missing the call throws
            // and the task yields an empty string.
            return Utility.WebService.GetRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_Cards), SessionVariables.getInstance().GetToken(), loggedInUser.userID.intValue());
        }
        catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(final String s) {
        PostExecute(s);
    }

    public void PostExecute(final String s) {
        if (!Utility.IsNullOrEmpty(s)) {
            // Any exception while parsing or storing is swallowed, which leaves the cached payment
            // methods unchanged.
            try {
                ApiResponse response = ApiResponse.DeserializeFromJson(s);
                if (response.cards != null) {
                    SessionVariables.Set.PaymentMethods(this.context, response.cards);
                }
            }
            catch (Exception ex) {
            }
        }
    }
}
