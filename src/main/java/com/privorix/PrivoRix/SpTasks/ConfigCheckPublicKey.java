/*
 * Requests the API public key configuration by GET on a background thread, parses it into an
 * ApiPublicKey and saves it in the session. isOK reflects only whether parsing produced a non-null
 * key, and it stays false until onPostExecute runs with a non-empty reply.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiPublicKey;
import com.privorix.PrivoRix.Utility;

public class ConfigCheckPublicKey extends AsyncTask<String, Integer, String> {
    private Context context;
    private boolean isOK = false;

    public ConfigCheckPublicKey(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return Utility.WebService.GetRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_ConfigPublicKey));
        }
        catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        if (!Utility.IsNullOrEmpty(s)) {
            ApiPublicKey publicKey = ApiPublicKey.DeserializeFromJson(s);
            // A null key from a failed parse is still stored.
            SessionVariables.Set.ApiPublicKey(this.context, publicKey);
            this.isOK = (publicKey != null);
        }
    }

    public boolean GetIsOK() {
        return this.isOK;
    }
}
