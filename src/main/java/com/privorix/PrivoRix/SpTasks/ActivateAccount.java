/*
 * Sends the user's mobile verification code to the account-activation endpoint as a PUT on a
 * background thread. The server reply comes back from doInBackground, but onPostExecute does
 * nothing with it, so the result can only be read through AsyncTask.get().
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;

public class ActivateAccount extends AsyncTask<String, Integer, String> {
    private Context context;
    private String verificationCode;

    public ActivateAccount(Context context, String verificationCode) {
        this.context = context;
        this.verificationCode = verificationCode;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("mobileVerificationCode", this.verificationCode);
            return Utility.WebService.PutRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_UserActivate), args, this.context);
        }
        catch (Exception ex) {
        }
        // Any failure, such as a network or resource error, gives an empty string instead of an
        // exception.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
    }
}
