/*
 * Fetches the server's configuration timestamps and works out, for each of eight sections, whether
 * the stored copy still matches. Every flag starts true. onPostExecute compares the fetched
 * ConfigCheck with the one held in the session and clears the flag of each section whose
 * timestamps differ in the tested direction. It clears all flags when nothing was stored. The
 * fetched check then replaces the stored one, and callers read the flags through the getters once
 * the task is done.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ConfigCheck;
import com.privorix.PrivoRix.Utility;

import java.util.concurrent.TimeUnit;

public class SetAppConfigs extends AsyncTask<String, Integer, String> {
    private Context context;
    /**
     * Every flag stays true when the request fails or the reply is empty, because onPostExecute
     * changes nothing in those cases.
     */
    private boolean apps = true
            , banks = true
            , cardTypes = true
            , countries = true
            , publicKey = true
            , recipient = true
            , userAddress = true
            , userDetails = true;

    public SetAppConfigs(Context context) {
        this.context = context;
    }

    public boolean GetApps() { return this.apps; }
    public boolean GetBanks() { return this.banks; }
    public boolean GetCardTypes() { return this.cardTypes; }
    public boolean GetCountries() { return this.countries; }
    public boolean GetPublicKey() { return this.publicKey; }
    public boolean GetRecipient() { return this.recipient; }
    public boolean GetAddress() { return this.userAddress; }
    public boolean GetUserDetails() { return this.userDetails; }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // This GET passes only the URL, with no context or token. Any exception becomes an
            // empty string, which onPostExecute ignores.
            return Utility.WebService.GetRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_AppConfigs));
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (!Utility.IsNullOrEmpty(result)) {
            ConfigCheck configCheck = ConfigCheck.DeserializeFromJson(result);

            if (configCheck != null) {
                ConfigCheck localConfigCheck = SessionVariables.Get.ConfigCheck(this.context);

                // With no stored check there is nothing to compare, so every section is marked
                // false at once.
                if (localConfigCheck == null) {
                    this.apps =
                        this.banks =
                            this.cardTypes =
                                this.countries =
                                    this.publicKey =
                                        this.recipient =
                                            this.userAddress =
                                                this.userDetails = false;
                } else {
                    // Each section is judged on its own, with the stored value as the first
                    // argument and the fetched value as the second. A result above zero seconds
                    // clears that flag; zero or a negative result leaves it true. For example, a
                    // result of 10 clears apps, while 0 keeps it.
                    if (Utility.UtilDate.GetDateDiff(localConfigCheck.apps, configCheck.apps, TimeUnit.SECONDS) > 0)
                        this.apps = false;
                    if (Utility.UtilDate.GetDateDiff(localConfigCheck.banks, configCheck.banks, TimeUnit.SECONDS) > 0)
                        this.banks = false;
                    if (Utility.UtilDate.GetDateDiff(localConfigCheck.cardTypes, configCheck.cardTypes, TimeUnit.SECONDS) > 0)
                        this.cardTypes = false;
                    if (Utility.UtilDate.GetDateDiff(localConfigCheck.countries, configCheck.countries, TimeUnit.SECONDS) > 0)
                        this.countries = false;
                    if (Utility.UtilDate.GetDateDiff(localConfigCheck.publicKey, configCheck.publicKey, TimeUnit.SECONDS) > 0)
                        this.publicKey = false;
                    if (Utility.UtilDate.GetDateDiff(localConfigCheck.recipient, configCheck.recipient, TimeUnit.SECONDS) > 0)
                        this.recipient = false;
                    if (Utility.UtilDate.GetDateDiff(localConfigCheck.userAddress, configCheck.userAddress, TimeUnit.SECONDS) > 0)
                        this.userAddress = false;
                    if (Utility.UtilDate.GetDateDiff(localConfigCheck.userDetails, configCheck.userDetails, TimeUnit.SECONDS) > 0)
                        this.userDetails = false;
                }
            }

            // Runs after the comparison, so the comparison always sees the previously stored
            // check. It also runs when the reply did not parse, in which case null is passed to
            // the setter.
            SessionVariables.Set.ConfigCheck(this.context, configCheck);
        }
    }
}
