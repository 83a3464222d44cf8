/*
 * Posts to the ID-instructions endpoint on a background thread and sorts the reply's message into
 * one of two fields: a message starting with "http" is kept as a URL, and anything else is kept as
 * plain text. GetURL and GetMessage return empty strings until onPostExecute runs, and both stay
 * empty when the reply is empty or carries no message.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.Utility;

public class IDInstructionsRequest extends AsyncTask<Void, Void, String> {
    private Context context;
    private String url = "";
    private String message = "";

    public IDInstructionsRequest(Context context) {
        this.context = context;
    }

    public String GetURL() {
        return this.url;
    }

    public String GetMessage() {
        return this.message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... sp) {
        try {

            return Utility.WebService.PostRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_IDInstructions), context);
        }
        catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(final String s) {
        super.onPostExecute(s);

        if (!Utility.IsNullOrEmpty(s)) {
            ApiResponse response = ApiResponse.DeserializeFromJson(s);
            if (response != null && !Utility.IsNullOrEmpty(response.message)) {
                // The prefix check is case-sensitive and also matches https links.
                if (response.message.startsWith("http")) {
                    this.url = response.message;
                }
                else {
                    this.message = response.message;
                }
            }
        }
    }
}
