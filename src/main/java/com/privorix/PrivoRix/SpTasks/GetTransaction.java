/*
 * Queries transactions with optional filters (date range, reference, statuses and beneficiary
 * name) by sending them as PUT arguments, then parses the reply into a transaction list. Only an
 * unfiltered query, or one built with update set to true, is parsed and cached as the last three
 * months of transactions. Filtered results are not parsed at all, so GetReturnedTransactions stays
 * null for them. The three constructors select the unfiltered, filtered and forced-update modes.
 */
package com.privorix.PrivoRix.SpTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GetTransaction extends AsyncTask<String, Integer, String> {
    private Context context;
    /**
     * When true, onPostExecute parses and caches the reply regardless of the filters or an empty
     * reply.
     */
    private boolean update = false;

    private Date fromDate = null;
    private Date toDate = null;
    /**
     * The string filters default to empty, so the unfiltered constructors still send them as empty
     * arguments.
     */
    private String transReference = "";
    private String statuses = "";
    private String beneficiaryName = "";
    private ArrayList<Transaction> returnedTransactions = null;

    public GetTransaction(Context context) {
        this.context = context;
    }

    public GetTransaction(Context context, Date fromDate, Date toDate, String transReference, String statuses, String beneficiaryName) {
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.transReference = transReference;
        this.statuses = statuses;
        this.beneficiaryName = beneficiaryName;
    }

    public GetTransaction(Context context, boolean update) {
        this.context = context;
        this.update = update;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HashMap<String, String> args = new HashMap<String, String>();

            // Dates are sent only when set, formatted as year-month-day. The three string filters
            // below are always put into the map, even when they are empty or null.
            if (this.fromDate != null) {
                args.put("fromDate", Utility.UtilDate.DateToStringYYYYMMDD(fromDate));
            }
            if (this.toDate != null) {
                args.put("toDate", Utility.UtilDate.DateToStringYYYYMMDD(toDate));
            }
            args.put("transRef", this.transReference);
            args.put("statuses", this.statuses);
            args.put("name", this.beneficiaryName);

            return Utility.WebService.PutRequest(this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_Transaction), args, this.context);
        }
        catch (Exception ex) {
        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        // Only an unfiltered result (or an explicit update) is stored in the session cache
        if (this.update || (!Utility.IsNullOrEmpty(s) && Utility.IsNullOrEmpty(fromDate) && Utility.IsNullOrEmpty(toDate) && Utility.IsNullOrEmpty(transReference) && Utility.IsNullOrEmpty(statuses) && Utility.IsNullOrEmpty(beneficiaryName))) {
            ApiResponse response = ApiResponse.DeserializeFromJson(s);
            // A reply without transactions leaves both the field and the session cache unchanged.
            if (response != null && response.transactions != null) {
                returnedTransactions = response.transactions;
                SessionVariables.Set.TransLast3Months(this.context, response.transactions);
            }
        }
    }

    /**
     * Null unless onPostExecute cached a non-null transaction list.
     */
    public ArrayList<Transaction> GetReturnedTransactions() {
        return this.returnedTransactions;
    }
}
