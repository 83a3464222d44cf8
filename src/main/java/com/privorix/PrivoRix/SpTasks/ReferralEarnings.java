/*
 * Posts to the referral-earnings endpoint on a background thread and caches the returned earnings
 * in the session. A non-empty reply always overwrites the cache: with the earnings list when it
 * has at least one entry, and otherwise with null. An empty reply, which is what a failed request
 * yields, leaves the cached value as it was.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.Utility;

public class ReferralEarnings extends AsyncTask<String, Integer, String> {
    private Context context;

    public ReferralEarnings(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return Utility.WebService.PostRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_ReferralEarnings), context);
        }
        catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(final String s) {
        PostExecute(s);
    }

    public void PostExecute(final String s) {
        if (!Utility.IsNullOrEmpty(s)) {
            ApiResponse response = ApiResponse.DeserializeFromJson(s);

            // An empty list is stored as null, so this task never puts an empty list into the
            // cache.
            if (response != null && response.earnings != null && response.earnings.size() > 0) {
                SessionVariables.Set.ReferralEarnings(this.context, response.earnings);
            }
            else {
                SessionVariables.Set.ReferralEarnings(this.context, null);
            }
        }
    }
}
