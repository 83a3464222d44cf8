/*
 * Downloads the recipient configuration by GET off the UI thread, parses it into a ConfigRecipient
 * and keeps it in the session. GetIsOK is false until onPostExecute handles a non-empty reply, and
 * then it is true exactly when the parsed object is non-null.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ConfigRecipient;
import com.privorix.PrivoRix.Utility;

public class ConfigCheckRecipient extends AsyncTask<String, Integer, String> {
    private Context context;
    private boolean isOK = false;

    public ConfigCheckRecipient(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return Utility.WebService.GetRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_ConfigRecipient));
        }
        catch (Exception ex) {
        }
        // Any exception ends here, so the caller sees an empty reply and onPostExecute skips
        // parsing.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        if (!Utility.IsNullOrEmpty(s)) {
            ConfigRecipient configRecipient = ConfigRecipient.DeserializeFromJson(s);
            SessionVariables.Set.ConfigRecipient(this.context, configRecipient);
            this.isOK = (configRecipient != null);
        }
    }

    public boolean GetIsOK() {
        return this.isOK;
    }
}
