/*
 * Retrieves the user-details field configuration by GET off the UI thread, then parses the reply
 * into a list kept in the session. GetIsOK stays false unless onPostExecute handles a non-empty
 * reply whose parsed list is non-null.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ConfigUserDetails;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class ConfigCheckUserDetails extends AsyncTask<String, Integer, String> {
    private Context context;
    private boolean isOK = false;

    public ConfigCheckUserDetails(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return Utility.WebService.GetRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_ConfigUserDetails));
        }
        catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        // A failed request returns an empty string from doInBackground, so this guard leaves the
        // session and isOK untouched in that case.
        if (!Utility.IsNullOrEmpty(s)) {
            ArrayList<ConfigUserDetails> configUserDetails = ConfigUserDetails.DeserializeFromJson(s);
            SessionVariables.Set.ConfigUserDetails(this.context, configUserDetails);
            this.isOK = (configUserDetails != null);
        }
    }

    public boolean GetIsOK() {
        return this.isOK;
    }
}
