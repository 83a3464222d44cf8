/*
 * Posts a string of addresses to the invite endpoint on a background thread. The reply, or an
 * empty string when any exception is thrown, goes to onPostExecute, which only calls the base
 * method, so the task keeps no result for its caller.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;

public class SendInvite extends AsyncTask<String, Integer, String> {
    private String addresses;
    private Context context;

    public SendInvite(Context context, String addresses) {
        this.context = context;
        this.addresses = addresses;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            HashMap<String, String> postDataParams = new HashMap<>();

            postDataParams.put("addresses",this.addresses);

            return Utility.WebService.PostRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_InviteFriends), postDataParams, this.context);
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
