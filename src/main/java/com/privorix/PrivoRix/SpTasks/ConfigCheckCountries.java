/*
 * Loads the ISO country configuration with a GET off the UI thread, then parses it into a country
 * list and saves it in the session. GetIsOK returns true only once onPostExecute has handled a
 * non-empty reply that parsed to a non-null list.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.Country;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class ConfigCheckCountries extends AsyncTask<String, Integer, String> {
    private Context context;
    private boolean isOK = false;

    public ConfigCheckCountries(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return Utility.WebService.GetRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_ConfigCountries));
        }
        catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        if (!Utility.IsNullOrEmpty(s)) {
            ArrayList<Country> countries = Country.DeserializeFromJson(s);
            // Called before isOK is set, so a null parse result is also handed to the session
            // store.
            SessionVariables.Set.IsoCountries(this.context, countries);
            this.isOK = (countries != null);
        }
    }

    public boolean GetIsOK() {
        return this.isOK;
    }
}
