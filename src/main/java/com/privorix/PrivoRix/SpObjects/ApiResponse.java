/*
 * Common envelope for server replies, filled from JSON by Gson; a reply fills only the fields that
 * apply to it, and the rest stay null or zero. The nested TransFields and TransactionCommit group
 * a recipient's field list and the possible commit outcomes. Parsing also stores any non-empty
 * newToken as the session token in the SessionVariables singleton.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class ApiResponse {
    public String newToken;
    public int status;
    public String message;
    public String conf;
    public SpUser user;
    public SignUpResponse join;
    public ArrayList<Transaction> transactions;
    public ArrayList<Recipient> recipients;
    public ArrayList<PaymentMethod> cards;
    public ArrayList<Earning> earnings;
    public ArrayList<WalletCharge> wallets;
    public ArrayList<CountryCharge> rates;
    public ArrayList<Country> countries;
    public TransFields transFields;
    public TransactionInsert transInsert;
    public TransactionCommit transCommit;
    public BankVerify bankVerify;

    public static class TransFields {
        public int recID;
        public String recFieldsString;
        public ArrayList<String> recFields;
    }

    public static class TransactionCommit {
        public ThreeDResponse cardResponse;
        public SofortResponse sofortResponse;
        public TransactionRefResponse transRefResponse;
        public WebViewResponse webViewResponse;
    }

    /**
     * Gson returns null for empty input, and the stored token is then left unchanged; malformed
     * JSON throws from Gson and is not caught here.
     */
    public static ApiResponse DeserializeFromJson(String response) {

        ApiResponse apiResponse = new Gson().fromJson(response, ApiResponse.class);

        if (apiResponse != null && !Utility.IsNullOrEmpty(apiResponse.newToken)) {

            //set the session token from the response
            SessionVariables sessionVariables = SessionVariables.getInstance();
            sessionVariables.SetToken(apiResponse.newToken);
        }

        return apiResponse;
    }
}
