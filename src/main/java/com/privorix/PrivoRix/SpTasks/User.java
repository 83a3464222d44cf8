/*
 * Fetches the logged-in user from the API using the session token and user id, then refreshes the
 * session copy. onPostExecute copies the server's message into errorMessage and stores any
 * returned user, which sets successfullyRetrieved. It also updates the locally stored pay bill
 * number when the server sends a positive one that differs. Every failure leaves
 * successfullyRetrieved false.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.AppSettingsLocal;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

public class User extends AsyncTask<String, Integer, String> {
    private Context context;
    public Boolean successfullyRetrieved;
    public String errorMessage;

    public User(Context context) {
        this.successfullyRetrieved = false;
        this.errorMessage = "";

        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            SpUser loggedInUser = SessionVariables.Get.User(this.context);

            // This GET overload takes the token and the numeric user id. A null stored user or a
            // null userID throws here, and the catch turns that into an empty reply.
            return Utility.WebService.GetRequest(
                    this.context.getString(R.string.ApiUrl) +
                       this.context.getString(R.string.Api_User),
                    SessionVariables.getInstance().GetToken(),
                    loggedInUser.userID.intValue());
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // An empty reply changes nothing, so both errorMessage and the flag keep their initial
        // values. Callers should test successfullyRetrieved rather than rely on the message.
        if (!Utility.IsNullOrEmpty(result)) {
            try {
                ApiResponse apiResponse = ApiResponse.DeserializeFromJson(result);

                if (apiResponse != null) {
                    // A null message becomes an empty string. A message can arrive with or without
                    // a user.
                    this.errorMessage = (apiResponse.message != null) ? apiResponse.message : "";

                    if (apiResponse.user != null) {
                        SessionVariables.Set.User(this.context, apiResponse.user);
                        this.successfullyRetrieved = true;

                        // Only positive numbers are copied. For example, if the server sends 123
                        // and the local value is 0, 123 is saved; if the server sends 0, the local
                        // value is kept. A null payBillNumber throws here. The empty catch
                        // swallows it, but only after the user has been stored and
                        // successfullyRetrieved set to true.
                        if (apiResponse.user.payBillNumber.intValue() > 0) {
                            AppSettingsLocal appSettingsLocal = SessionVariables.Get.AppSettingsLocal(this.context);

                            // Writes the settings back only when the value actually differs.
                            if (apiResponse.user.payBillNumber.intValue() != appSettingsLocal.payBillNumber) {
                                appSettingsLocal.payBillNumber = apiResponse.user.payBillNumber.intValue();
                                SessionVariables.Set.AppSettingsLocal(this.context, appSettingsLocal);
                            }
                        }
                    }
                }
            } catch (Exception ex) { }
        }
    }
}
