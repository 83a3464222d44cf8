/*
 * Fetches the bank-by-country configuration with a GET on a background thread, parses it into a
 * list and saves it as the session bank list. GetIsOK reports true only after onPostExecute has
 * seen a non-empty reply that parsed to a non-null list.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.BankCountry;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class ConfigCheckBanks extends AsyncTask<String, Integer, String> {
    private Context context;
    private boolean isOK = false;

    public ConfigCheckBanks(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return Utility.WebService.GetRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_ConfigBanks));
        }
        catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        // An empty reply, which is also what a failed request produces, leaves the stored banks
        // and isOK untouched.
        if (!Utility.IsNullOrEmpty(s)) {
            ArrayList<BankCountry> configBanks = BankCountry.DeserializeFromJson(s);
            SessionVariables.Set.Banks(this.context, configBanks);
            this.isOK = (configBanks != null);
        }
    }

    public boolean GetIsOK() {
        return this.isOK;
    }
}
