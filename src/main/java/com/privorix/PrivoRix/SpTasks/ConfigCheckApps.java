/*
 * Downloads the apps configuration with a GET on a background thread, then parses it and stores it
 * in the session app settings. isOK turns true only when the reply was non-empty and parsed into a
 * non-null object, so GetIsOK is meaningful only after onPostExecute has run.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ConfigApps;
import com.privorix.PrivoRix.Utility;

public class ConfigCheckApps extends AsyncTask<String, Integer, String> {
    private Context context;
    private boolean isOK = false;

    public ConfigCheckApps(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return Utility.WebService.GetRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_ConfigApps));
        }
        catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        if (!Utility.IsNullOrEmpty(s)) {
            ConfigApps configApps = ConfigApps.DeserializeFromJson(s);
            // Stored before the null check, so a failed parse still passes null to the session
            // store.
            SessionVariables.Set.AppSettings(this.context, configApps);
            this.isOK = (configApps != null);
        }
    }

    public boolean GetIsOK() {
        return this.isOK;
    }
}
