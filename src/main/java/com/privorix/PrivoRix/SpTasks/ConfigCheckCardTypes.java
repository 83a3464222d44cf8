/*
 * Retrieves the card-type configuration by GET on a background thread and, once the request
 * completes, parses it into a card-type list held in the session. isOK starts false and is set
 * only in onPostExecute, becoming true when the parsed list is non-null.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.CardType;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class ConfigCheckCardTypes extends AsyncTask<String, Integer, String> {
    private Context context;
    private boolean isOK = false;

    public ConfigCheckCardTypes(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return Utility.WebService.GetRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_ConfigCardTypes));
        }
        catch (Exception ex) {
        }
        // An empty string marks a failed request and makes onPostExecute skip the parse step.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        if (!Utility.IsNullOrEmpty(s)) {
            ArrayList<CardType> cardTypes = CardType.DeserializeFromJson(s);
            // The session setter is called even when parsing returned null.
            SessionVariables.Set.CardTypes(this.context, cardTypes);
            this.isOK = (cardTypes != null);
        }
    }

    public boolean GetIsOK() {
        return this.isOK;
    }
}
