/*
 * Fetches the logged-in user's recipients with a token-authenticated GET, caches them in the
 * session and broadcasts RecipientListLoaded. The static isLoading flag is raised when any task is
 * constructed and lowered when PostExecute finishes, whatever the outcome, so all instances share
 * it.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

public class RecipientList extends AsyncTask<String, Integer, String> {
    private Context context;
    /**
     * Action string of the broadcast intent sent after the recipients are cached.
     */
    public static final String RecipientListLoaded = "RECIPIENTLISTLOADED";
    public static boolean isLoading = false;
    public String errorMessage = "";

    public RecipientList(Context context) {
        this.context = context;
        this.isLoading = true;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String apiUrl = this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_Recipient);
            SpUser loggedInUser = SessionVariables.Get.User(this.context);
            return Utility.WebService.GetRequest(apiUrl, SessionVariables.getInstance().GetToken(), loggedInUser.userID.intValue());
        } catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        PostExecute(s);
    }

    public void PostExecute(final String s) {
        if (!Utility.IsNullOrEmpty(s)) {
            ApiResponse response = ApiResponse.DeserializeFromJson(s);
            // errorMessage is replaced with the reply's message, or with null when the reply did
            // not parse.
            this.errorMessage = response != null ? response.message : null;

            // The broadcast is sent only when a recipient list was stored.
            if (response != null && response.recipients != null) {
                SessionVariables.Set.Recipients(this.context, response.recipients);
                Intent intent = new Intent(RecipientListLoaded);
                this.context.sendBroadcast(intent);
            }
        }
        this.isLoading = false;
    }
}
