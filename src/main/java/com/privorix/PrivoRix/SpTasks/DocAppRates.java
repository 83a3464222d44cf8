/*
 * Fetches the app rates document from the docs URL with a GET on a background thread.
 * onPostExecute ignores the reply, so it is reachable only through AsyncTask.get(), and an empty
 * string stands for a failed request.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

public class DocAppRates extends AsyncTask<String, Integer, String> {
    private Context context;

    public DocAppRates(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return Utility.WebService.GetRequest(this.context.getString(R.string.DocsUrl) + this.context.getString(R.string.Doc_AppRates));
        }
        catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
    }
}
