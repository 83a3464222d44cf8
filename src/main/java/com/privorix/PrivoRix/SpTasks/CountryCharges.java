/*
 * Fetches country charge rates for the logged-in user with a token-authenticated GET and parses
 * the reply into an ApiResponse. A non-empty message in the reply is kept in errorMessage.
 * Otherwise the rates, plus the wallet charges when present, are cached in the session, and the
 * rates are exposed through GetRates. PostExecute is public, so callers can also run this handling
 * on a reply they fetched themselves.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.CountryCharge;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class CountryCharges extends AsyncTask<String, Integer, String> {
    private Context context;
    private ArrayList<CountryCharge> rates;
    public String errorMessage = "";

    public CountryCharges(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            SpUser loggedInUser = SessionVariables.Get.User(this.context);
            // A missing session user or user ID throws here and ends in the empty-string return
            // below.
            return Utility.WebService.GetRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_CountryCharge), SessionVariables.getInstance().GetToken(), loggedInUser.userID.intValue());
        }
        catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        PostExecute(s);
    }

    public void PostExecute(String s) {
        if (!Utility.IsNullOrEmpty(s)) {
            ApiResponse response = ApiResponse.DeserializeFromJson(s);

            // A message takes priority, so rates are ignored even when they are also present.
            if (response != null && !Utility.IsNullOrEmpty(response.message)) {
                this.errorMessage = response.message;
            }
            else {
                if (response != null && response.rates != null) {
                    if (response.wallets != null) {
                        SessionVariables.Set.WalletCharges(this.context, response.wallets);
                    }
                    SessionVariables.Set.CountryCharges(this.context, response.rates);
                    rates = response.rates;
                }
            }
        }
    }

    /**
     * Null until PostExecute has stored a rate list.
     */
    public ArrayList<CountryCharge> GetRates() {
        return this.rates;
    }
}
