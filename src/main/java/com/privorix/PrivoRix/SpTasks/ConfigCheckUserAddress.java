/*
 * Fetches the user-address field configuration with a GET on a background thread, parses it into a
 * list and stores it in the session. isOK, read through GetIsOK, becomes true only after
 * onPostExecute receives a non-empty reply that parses to a non-null list.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ConfigUserAddress;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class ConfigCheckUserAddress extends AsyncTask<String, Integer, String> {
    private Context context;
    private boolean isOK = false;

    public ConfigCheckUserAddress(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return Utility.WebService.GetRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_ConfigUserAddress));
        }
        catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        if (!Utility.IsNullOrEmpty(s)) {
            ArrayList<ConfigUserAddress> configUserAddress = ConfigUserAddress.DeserializeFromJson(s);
            // Stored before the null check, so a failed parse still hands null to the session
            // setter.
            SessionVariables.Set.ConfigUserAddress(this.context, configUserAddress);
            this.isOK = (configUserAddress != null);
        }
    }

    public boolean GetIsOK() {
        return this.isOK;
    }
}
