/*
 * Sends a bank code and a country code to the bank-verification endpoint as a PUT on a background
 * thread and returns the raw server reply. The public errorMessage field is never assigned here,
 * so it stays empty, and onPostExecute only defers to the base class.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;

public class BankSearch extends AsyncTask<String, Integer, String> {
    private Context context;
    private String bankCode;
    private String countryCode;
    public String errorMessage = "";

    public BankSearch(Context context, String bankCode, String countryCode) {
        this.context = context;
        this.bankCode = bankCode;
        this.countryCode = countryCode;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("bankCode", this.bankCode);
            args.put("countryCode", this.countryCode);
            return Utility.WebService.PutRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_BankVerify), args, this.context);
        }
        catch (Exception ex) {
        }
        // An empty string means the request threw, and callers cannot tell this apart from an
        // empty reply.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
