/*
 * Runs a two-step money transaction for an Android screen. It opens a payment-method verification
 * popup, then posts a pre-submit request whose server reply yields a pending TransactionInsert
 * shown on a review screen. The final submit then posts that insert's ID, and the commit reply is
 * routed to 3D card authentication, a Sofort page, a checkout web view or a completion callback on
 * the host activity. Pre-submit stores selValuesLocal, csvLocal, promoCodeLocal and transInsert,
 * and Submit reads them later, so a pre-submit must succeed before Submit is called. Network calls
 * run in AsyncTasks, and their results come back on the UI thread.
 */
package com.privorix.PrivoRix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.privorix.PrivoRix.Extras.ResponseWebView;
import com.privorix.PrivoRix.Extras.SofortWebView;
import com.privorix.PrivoRix.Popups.PopupVerifyPaymentMethod;
import com.privorix.PrivoRix.Popups.SendReview;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.PromoCode;
import com.privorix.PrivoRix.SpObjects.SendObject;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpObjects.ThreeDResponse;
import com.privorix.PrivoRix.SpObjects.TransactionInsert;
import com.privorix.PrivoRix.ThreeD.ThreeDActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance is meant to live for a whole flow, because its fields carry state from the
 * pre-submit result to the later Submit call and to the post-commit user update.
 */
public class TransactionSubmit {

    /**
     * Set by PreSubmit and PreSubmitWalletTopUp, sent again with the final submit, and reset to ""
     * as soon as Submit has handed it to its task.
     */
    private String csvLocal;
    /**
     * Set only by PreSubmit. After a successful commit, the user's promo code that matches it,
     * ignoring case, is removed; it stays null if only the wallet pre-submits ran on this
     * instance.
     */
    private String promoCodeLocal;
    /**
     * Needed by DisplayReviewPopup to read the delivery type and by HitMixpanelSubmit, so every
     * pre-submit entry point assigns it before its request starts.
     */
    private SendObject selValuesLocal;
    private SpUser user;

    private Activity activity;
    private Context context;

    /**
     * Stays null until a pre-submit reply has a non-empty transInsertID; Submit sends that ID and
     * the send-money analytics read its amounts.
     */
    private TransactionInsert transInsert = null;
    /**
     * Picks the request code for every launched activity, which analytics events fire, and which
     * host type the activity is cast to when a transaction reference comes back.
     */
    private CalledFrom calledFrom;

    public enum CalledFrom {
        SendMoney,
        BankAccountOpen,
        WalletTopUp,
        WalletWithdraw
    }

    /**
     * The context is used for strings, dialogs and network calls. The activity starts screens for
     * a result and receives completion calls, so its type must match calledFrom.
     */
    public TransactionSubmit (Context context, Activity activity, SpUser user, CalledFrom calledFrom){
        this.context = context;
        this.activity = activity;
        this.user = user;
        this.calledFrom = calledFrom;
    }

    public void SubmitInitial (SendObject selValues){
        //Starts an activity to verify the selected payment method.
        SubmitInitial(selValues.payment, selValues.withdrawFromPrivoRixWallet);
    }

    /**
     * Passes false, so a Wallet payment verifies against the other wallet and not the PrivoRix one
     * with phone.
     */
    public void SubmitInitial (SendObject.SelectPayment payment){
        SubmitInitial (payment, false);
    }

    /**
     * Opens the verification popup for the chosen payment method. An unknown method only shows an
     * alert and starts nothing. For Wallet, the flag picks between the PrivoRix wallet (with
     * phone) and the other wallet.
     */
    public void SubmitInitial (SendObject.SelectPayment payment, boolean useSimbaWallet){
        // Only the default branch leaves this false, so any other payment value shows the
        // select-payment alert and launches nothing.
        boolean startVerify = false;
        Intent intentVerify = new Intent(this.context, PopupVerifyPaymentMethod.class);
        switch (payment){
            case Mobile:
                // Mobile money verification is the only case that passes both the user's email and
                // mobile number.
                intentVerify.putExtra("VERIFYMETHOD", "VERIFYMOBILEMONEY");
                intentVerify.putExtra("VERIFYEMAIL", this.user.email);
                intentVerify.putExtra("VERIFYPHONE", this.user.mobile);
                startVerify = true;
                break;
            case Card:
                intentVerify.putExtra("VERIFYMETHOD", "VERIFYCARD");
                startVerify = true;
                break;
            case Sofort:
                intentVerify.putExtra("VERIFYMETHOD", "VERIFYSOFORT");
                startVerify = true;
                break;
            case Bank:
                intentVerify.putExtra("VERIFYMETHOD", "VERIFYBANK");
                intentVerify.putExtra("VERIFYEMAIL", user.email);
                startVerify = true;
                break;
            case Wallet:
                if(useSimbaWallet){
                    intentVerify.putExtra("VERIFYMETHOD", "VERIFYSIMBAWALLET");
                    intentVerify.putExtra("VERIFYPHONE", this.user.mobile);
                    startVerify = true;
                }
                else{
                    intentVerify.putExtra("VERIFYMETHOD", "VERIFYWALLET");
                    startVerify = true;
                }
                break;
            case PayBill:
                intentVerify.putExtra("VERIFYMETHOD", "VERIFYPAYBILL");
                startVerify = true;
                break;
            case Orange:
                intentVerify.putExtra("VERIFYMETHOD", "VERIFYORANGE");
                startVerify = true;
                break;
            case WeChat:
                intentVerify.putExtra("VERIFYMETHOD", "VERIFYWECHAT");
                intentVerify.putExtra("VERIFYEMAIL", user.email);
                startVerify = true;
                break;
            // Reached for any payment value that has no case above.
            default:
                Utility.Alert(this.context, this.context.getString(R.string.Message_SendMoney_SelectPaymentMethod));
                break;
        }

        if(startVerify){
            // The popup's outcome returns to the host activity's onActivityResult, under the
            // request code that matches calledFrom.
            StartActivityForResult(intentVerify);
        }
    }

    /**
     * Maps the delivery choice to the code sent as deliveryMethod by the wallet pre-submits. For
     * example, MobileMoney with withdrawFromAltWallet set gives "WFW" and without it gives "MOB";
     * a delivery with no case gives "".
     */
    private String GetTransType(SendObject selValues) {
        String transType = "";
        switch (selValues.delivery){
            case Bank:
                transType = "BANK";
                break;
            case Airtime:
                transType = "AIR";
                break;
            case CashPickup:
                transType = "CASH";
                break;
            case MobileMoney:
                if (selValues.withdrawFromAltWallet) {
                    transType = "WFW";
                } else {
                    transType = "MOB";
                }
                break;
            case UtilityBill:
                transType = "UTI";
                break;
            case WeChat:
                transType = "WEC";
                break;
            case Wallet:
                transType = "WAL";
                break;
            case Paytm:
                transType = "PTM";
                break;
            case BankSpecial:
                transType = "BKSP";
                break;
            case BankWelcome:
                transType = "BKWL";
                break;
            case Alipay:
                transType = "ALI";
                break;
        }

        return transType;
    }

    /**
     * Maps the payment choice to the server code. Wallet becomes "WSW" when withdrawing from the
     * PrivoRix wallet, otherwise "WAL". Unmatched payments give "".
     */
    public String GetPaymentMethod(SendObject selValues) {
        String paymethod = "";
        switch (selValues.payment) {
            case Bank:
                paymethod = "BANK";
                break;
            case Card:
                paymethod = "CARD";
                break;
            case Mobile:
                paymethod = "MOB";
                break;
            case Sofort:
                paymethod = "SOFORT";
                break;
            case Wallet:
                if (selValues.withdrawFromPrivoRixWallet) {
                    paymethod = "WSW";
                } else {
                    paymethod = "WAL";
                }
                break;
            case PayBill:
                paymethod = "HOPB";
                break;
            case WeChat:
                paymethod = "WEC";
                break;
            case Orange:
                paymethod = "ORA";
                break;
        }

        return paymethod;
    }

    /**
     * Gives "EXP" by default and "ECO" only when the chosen time is ThreeDay.
     */
    private String GetDeliveryTime(SendObject selValues) {
        String deliveryTime = "EXP";

        if (selValues.time == SendObject.SelectTime.ThreeDay) {
            deliveryTime = "ECO";
        }

        return deliveryTime;
    }

    /**
     * The wallet top-up uses the short request form: recipient, currencies, country, promo,
     * purpose and occupation go out blank. The delivery and payment codes come from GetTransType
     * and GetPaymentMethod rather than from the SendObject string methods that PreSubmit uses.
     */
    public void PreSubmitWalletTopUp(SendObject selValuesLocal, String csvLocal, long topup){
        this.selValuesLocal = selValuesLocal;
        this.csvLocal = csvLocal;

        // The progress dialog opened here stays up until PreSubmitResult, or a dialog it opens,
        // hides it.
        Utility.ProgressDialogShow(this.context, this.context.getString(R.string.Message_SendMoney_PreSubmit));

        PreSubmitTransaction preSubmit = new PreSubmitTransaction(
                this.context,
                GetTransType(selValuesLocal),
                GetPaymentMethod(selValuesLocal),
                topup,
                selValuesLocal.cardID,
                this.csvLocal
        );
        // The request runs off the UI thread; its reply reaches PreSubmitResult through
        // onPostExecute.
        preSubmit.execute();
    }

    /**
     * A withdrawal sends card ID 0 and an empty csv, because no card is charged, and it leaves
     * csvLocal and promoCodeLocal as they were.
     */
    public void PreSubmitWalletWithdraw(SendObject selValuesLocal, long withdraw){
        this.selValuesLocal = selValuesLocal;

        Utility.ProgressDialogShow(this.context, this.context.getString(R.string.Message_SendMoney_PreSubmit));

        PreSubmitTransaction preSubmit = new PreSubmitTransaction(
                this.context,
                GetTransType(selValuesLocal),
                GetPaymentMethod(selValuesLocal),
                withdraw,
                0,
                ""
        );
        preSubmit.execute();
    }

    /**
     * This is the full send-money pre-submit. It posts the recipient, currencies, delivery,
     * payment, destination amount, promo code, purpose and occupation so the server can price and
     * stage the transaction.
     */
    public void PreSubmit(SendObject selValuesLocal, String csvLocal, long destinationAmount, String promoCode, String purpose
            , String occupation) {
        Utility.ProgressDialogShow(this.context, this.context.getString(R.string.Message_SendMoney_PreSubmit));

        this.csvLocal = csvLocal;
        this.selValuesLocal = selValuesLocal;
        // Kept so that the same code can be removed from the user's promo list once the
        // transaction commits.
        this.promoCodeLocal = promoCode;

        // The source country is not stored on the selection, so it is looked up from the source
        // currency.
        PreSubmitTransaction preSubmit = new PreSubmitTransaction(
                this.context,
                selValuesLocal.recipientID,
                selValuesLocal.destCurrency,
                selValuesLocal.GetDeliveryMethodString(),
                selValuesLocal.GetPaymentMethodString(),
                destinationAmount,
                Utility.Country.GetSourceCountryCodeFromCurrency(this.context, selValuesLocal.sourceCurrency),
                selValuesLocal.cardID,
                this.promoCodeLocal,
                purpose,
                occupation,
                this.csvLocal
        );
        preSubmit.execute();

        // This runs after selValuesLocal is assigned, which HitMixpanelSubmit reads. Only
        // SendMoney logs here; the other origins skip the event.
        switch(this.calledFrom){
            case SendMoney:
                HitMixpanelSubmit("Send Submit");
                break;
        }
    }

    /**
     * Holds a snapshot of one pre-submit request. Both constructors assign every field, so the
     * wallet form fills the send-money fields with "" or 0 instead of leaving them unset.
     */
    private class PreSubmitTransaction extends AsyncTask<String, Integer, String> {
        private String destCurrency;
        private String paymentMethod;
        private String deliveryMethod;
        private String sourceCountry;
        private int recID;
        private long amount;
        private Context context;
        private int cardID;
        private String promoCode;
        private String purpose;
        private String occupation;
        private String csv;

        /**
         * Short form for wallet top-up and withdraw: recID 0 and empty destCurrency,
         * sourceCountry, promoCode, purpose and occupation.
         */
        public PreSubmitTransaction(Context context, String deliveryMethod, String paymentMethod, long amount, int cardID
                , String csv) {
            this.context = context;
            this.recID = 0;
            this.destCurrency = "";
            this.deliveryMethod = deliveryMethod;
            this.paymentMethod = paymentMethod;
            this.amount = amount;
            this.sourceCountry = "";
            this.cardID = cardID;
            this.promoCode = "";
            this.purpose = "";
            this.occupation = "";
            this.csv = csv;
        }

        public PreSubmitTransaction(Context context, int recID, String destCurrency, String deliveryMethod, String paymentMethod
                , long amount, String sourceCountry, int cardID, String promoCode, String purpose, String occupation, String csv) {
            this.context = context;
            this.recID = recID;
            this.destCurrency = destCurrency;
            this.deliveryMethod = deliveryMethod;
            this.paymentMethod = paymentMethod;
            this.amount = amount;
            this.sourceCountry = sourceCountry;
            this.cardID = cardID;
            this.promoCode = promoCode;
            this.purpose = purpose;
            this.occupation = occupation;
            this.csv = csv;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("recID", Utility.Formatting.ToString(recID));
                postDataParams.put("destCurrency", destCurrency);
                postDataParams.put("deliveryMethod", deliveryMethod);
                postDataParams.put("paymentMethod", paymentMethod);
                postDataParams.put("amount", Utility.Formatting.ToString(amount));
                postDataParams.put("sourceCountry", sourceCountry);
                postDataParams.put("cardID", Utility.Formatting.ToString(cardID));
                postDataParams.put("promoCode", promoCode);
                postDataParams.put("purpose", purpose);
                postDataParams.put("occupation", occupation);
                postDataParams.put("csv", csv);

                // The endpoint is the base ApiUrl string joined with the Api_Transaction path.
                return Utility.WebService.PostRequest(
                        context.getString(R.string.ApiUrl) + context.getString(R.string.Api_Transaction),
                        postDataParams,
                        context
                );
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
             // Runs on the UI thread, so PreSubmitResult may show dialogs and start activities.
             PreSubmitResult(result);
        }
    }

    /**
     * Checks the reply in a fixed order: an empty reply, then a staged insert with an ID (go to
     * review), then a recipient ID above 0 (recipient details needed), then a server message.
     * Anything else gives the generic error.
     */
    private void PreSubmitResult (String jsonString){

        if (Utility.IsNullOrEmpty(jsonString)) {
            Utility.Alert(this.context, this.context.getString(R.string.Message_SomethingWentWrong));
        } else {
            ApiResponse transResp = ApiResponse.DeserializeFromJson(jsonString);

            if ((transResp != null) && (transResp.transInsert != null) && (!Utility.IsNullOrEmpty(transResp.transInsert.transInsertID))) {
                Utility.ProgressDialogHide();
                // Stored before the review opens, because DisplayReviewPopup checks it for null
                // and Submit later posts its ID.
                transInsert = transResp.transInsert;
                DisplayReviewPopup(TransactionInsert.SerializeToJson(transInsert));

            } else if ((transResp != null) && (transResp.transFields != null) && (transResp.transFields.recID > 0)) {
                Utility.ProgressDialogHide();
                // Copied to a final local so the anonymous click listener can capture it.
                final int recID = transResp.transFields.recID;
                new MaterialAlertDialogBuilder(this.context)
                        .setTitle(this.context.getString(R.string.Message_SendMoney_RecipientDetailsRequiredTitle))
                        .setMessage(String.format(this.context.getString(R.string.Message_SendMoney_RecipientDetailsRequired), transResp.transFields.recFieldsString))
                        .setCancelable(true)
                        .setPositiveButton(this.context.getString(R.string.Gen_Go), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the recipient's details in edit mode, marked as coming
                                // from send money. It uses plain startActivity, so no result
                                // returns through the request codes.
                                Intent intent = new Intent(context, RecipientDetails.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("RECIPIENTID", recID);
                                bundle.putBoolean("RECFROMSENDMONEY", true);
                                bundle.putBoolean("PAGEINEDIT", true);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                        })
                        .show();
            } else if ((transResp != null) && (!Utility.IsNullOrEmpty(transResp.message))) {
                PreSubmitTransMessageReturned(transResp.message);
            } else {
                Utility.Alert(this.context, this.context.getString(R.string.Message_SomethingWentWrong));
            }
        }
    }

    /**
     * Looks for a bracketed number in the server message. For example, "[1] Upload ID" gives
     * status "1" and opens the ID-upload dialog, while "[2] Limit" or a message with no brackets
     * is shown as a plain alert.
     */
    private void PreSubmitTransMessageReturned(String message) {
        boolean diagLaunched = false;

        if(message.contains("[")){
            Pattern p = Pattern.compile("\\[\\d+\\]");
            Matcher m = p.matcher(message);
            if(m.find()) {
                // The code is cut between the first '[' and the first ']' in the message, and only
                // "1" counts as the ID-required status.
                String statusCode = message.substring((message.indexOf('[') + 1), message.indexOf(']'));
                if(statusCode.equalsIgnoreCase("1")){
                    TransactionIDRequired(message);
                    diagLaunched = true;
                }
            }
        }

        if(!diagLaunched){
            Utility.Alert(this.context, message);
        }
    }

    /**
     * The progress dialog is hidden here because this path does not go through Utility.Alert.
     * Tapping OK sends the user to ID upload from the host activity.
     */
    private void TransactionIDRequired (String message){
        Utility.ProgressDialogHide();
        new MaterialAlertDialogBuilder(this.context)
                .setMessage(this.context.getString(R.string.Message_UploadTransaction))
                .setCancelable(true)
                .setPositiveButton(this.context.getString(R.string.Gen_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utility.Page.RequestIDUpload(activity);
                    }
                })
                .show();
    }

    /**
     * Receives the insert already serialized to JSON. It returns without doing anything if no
     * insert was staged.
     */
    private void DisplayReviewPopup (String trans){

        if (transInsert != null) {
            Intent intent = new Intent(this.activity, SendReview.class);
            Bundle bundle = new Bundle();
            // Wallet deliveries flag the review so it is shown as a wallet transaction.
            if (selValuesLocal.delivery == SendObject.SelectDelivery.Wallet) {
                bundle.putBoolean("ISWALLETREVIEWTRANSACTION", true);
            }
            bundle.putString("REVTRANSSTR", trans);
            intent.putExtras(bundle);

            StartActivityForResult(intent);
        }

    }

    /**
     * Maps each calledFrom value to its own request code, so the host's onActivityResult can tell
     * which flow returned. Every enum value has a case.
     */
    private void StartActivityForResult(Intent intent){
        switch(this.calledFrom){
            case SendMoney:
                this.activity.startActivityForResult(intent, Utility.FunctionalityOnReturnCodes.Home);
                break;
            case BankAccountOpen:
                this.activity.startActivityForResult(intent, Utility.FunctionalityOnReturnCodes.BankAccountOpen);
                break;
            case WalletTopUp:
                this.activity.startActivityForResult(intent, Utility.FunctionalityOnReturnCodes.WalletTopUp);
                break;
            case WalletWithdraw:
                this.activity.startActivityForResult(intent, Utility.FunctionalityOnReturnCodes.WalletWithdraw);
                break;
        }
    }

    /**
     * Submits with an empty recipient message.
     */
    public void Submit(){
        Submit("");
    }

    /**
     * Needs a staged transInsert from a successful pre-submit. If it is null, the background step
     * fails and the user sees the generic error.
     */
    public void Submit(String recipientMessage){
        Utility.ProgressDialogShow(this.context, this.activity, this.context.getString(R.string.Message_SendMoney_PostSubmit));

        SubmitTransaction submitTransaction = new SubmitTransaction(
                this.context,
                this.transInsert,
                this.csvLocal,
                recipientMessage
        );
        // The task copied csvLocal in its constructor, so clearing it right after execute does not
        // change this request; only a later Submit would send "".
        submitTransaction.execute();
        this.csvLocal = "";

        // Each origin logs its own review event; BankAccountOpen logs none.
        switch(this.calledFrom){
            case SendMoney:
                HitMixpanelSubmitFinal("Send Money Wiz>> Review: Submitted", recipientMessage);
                break;
            case BankAccountOpen:
                break;
            case WalletTopUp:
                Mixpanel.LogToMixpanel(this.context, this.context.getString(R.string.TopUp_Review));
                break;
            case WalletWithdraw:
                Mixpanel.LogToMixpanel(this.context, this.context.getString(R.string.WalletWithdraw_Review));
                break;
        }
    }

    /**
     * Carries only the staged insert, csv and recipient message for the final commit request.
     */
    private class SubmitTransaction extends AsyncTask<String, Integer, String> {
        private Context context;
        private TransactionInsert transInsert;
        private String csv;
        private String recipientMessage;

        public SubmitTransaction(Context context, TransactionInsert transInsert, String csv, String recipientMessage) {
            this.context = context;
            this.transInsert = transInsert;
            this.csv = csv;
            this.recipientMessage = recipientMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> postDataParams = new HashMap<>();
                // A null transInsert throws here; the catch turns that into "", so it is reported
                // as the generic error.
                postDataParams.put("transInsertID", transInsert.transInsertID);
                postDataParams.put("recipientMessage", recipientMessage);
                postDataParams.put("csv", this.csv);


               // Posts to the base ApiUrl joined with the Api_TransactionPostSubmit path.
               return Utility.WebService.PostRequest(
                        context.getString(R.string.ApiUrl) + context.getString(R.string.Api_TransactionPostSubmit),
                        postDataParams,
                        context
                );
            } catch (Exception e) {
                return "";
            }
        }

        // This is in the UI thread, so we can mess with the UI
        @Override
        protected void onPostExecute(String s) {
            SubmitTransactionResult(s);
        }
    }

    /**
     * Hides progress first. A server message takes priority over any commit data. Inside
     * transCommit, only the first non-null of card, Sofort, transaction reference or web view is
     * handled; if all four are null, nothing further happens.
     */
    private void SubmitTransactionResult(String jsonString) {
        Utility.ProgressDialogHide();

        if (Utility.IsNullOrEmpty(jsonString)) {
            Utility.Alert(this.context, this.context.getString(R.string.Message_SomethingWentWrong));
        } else {
            ApiResponse transResp = ApiResponse.DeserializeFromJson(jsonString);
            if (transResp == null) {
                Utility.Alert(this.context, this.context.getString(R.string.Message_SomethingWentWrong));
            } else if (!Utility.IsNullOrEmpty(transResp.message)){
                Utility.Alert(this.context, transResp.message);
            } else{
                if (transResp.transCommit != null) {
                    if(transResp.transCommit.cardResponse != null){
                        // The card response is serialized back to JSON so ThreeDActivity can read
                        // it from a string extra.
                        Launch3D(ThreeDResponse.SerializeToJson(transResp.transCommit.cardResponse));

                        // The user is updated in every commit branch, so the transacted flag and
                        // promo removal apply whether or not a further authentication screen
                        // follows.
                        UpdateSpUserAfterSuccessfulTrans();
                    }
                    else if(transResp.transCommit.sofortResponse != null){
                        LaunchSofort(transResp.transCommit.sofortResponse.paymentUrl, transResp.transCommit.sofortResponse.transRef);
                        UpdateSpUserAfterSuccessfulTrans();
                    }
                    else if(transResp.transCommit.transRefResponse != null){
                        UpdateSpUserAfterSuccessfulTrans();

                        // A direct transaction reference completes the flow on the host, which
                        // must be a Base, WalletTopUp or WalletWithdraw to match calledFrom, or
                        // the cast fails; BankAccountOpen does nothing here.
                        switch(this.calledFrom){
                            case SendMoney:
                                ((Base) activity).LaunchTransaction(transResp.transCommit.transRefResponse.transRef);
                                break;
                            case BankAccountOpen:
                                break;
                            case WalletTopUp:
                                ((WalletTopUp) activity).TopUpComplete(transResp.transCommit.transRefResponse.transRef);
                                break;
                            case WalletWithdraw:
                                ((WalletWithdraw) activity).WithdrawComplete(transResp.transCommit.transRefResponse.transRef);
                                break;
                        }
                    }
                    else if(transResp.transCommit.webViewResponse != null){
                        // Passes both the checkout page and the completion URL so the web view can
                        // tell when payment has finished.
                        LaunchResponseWebView(transResp.transCommit.webViewResponse.checkoutUrl, transResp.transCommit.webViewResponse.transRef
                                , transResp.transCommit.webViewResponse.completedUrl);
                        UpdateSpUserAfterSuccessfulTrans();
                    }
                }
                else{
                    Utility.Alert(this.context, this.context.getString(R.string.Message_SomethingWentWrong));
                }
            }
        }

    }

    /**
     * Marks the cached user as having transacted, removes the used promo code, and writes the user
     * back to the session so later screens see the change.
     */
    private void UpdateSpUserAfterSuccessfulTrans(){
        if(this.user.hasTransacted == false){
            this.user.hasTransacted = true;
        }

        // Skips removal when no promo code was used on this instance or the user has none.
        if((this.promoCodeLocal != null) && (this.user.promoCodes != null) && (this.user.promoCodes.size() > 0)){
            ArrayList<PromoCode> promoCodes = this.user.promoCodes;
            for(int i = 0; i < promoCodes.size(); i++){
                // Matching ignores case, and the loop stops after the first hit. For example, with
                // ["WELCOME","SUMMER"] and "welcome", only WELCOME is removed and the list becomes
                // ["SUMMER"].
                if(promoCodes.get(i).code.equalsIgnoreCase(promoCodeLocal)){
                    promoCodes.remove(i);
                    break;
                }
            }

            // The list was changed in place through the same reference, so this assignment leaves
            // the user's list unchanged.
            this.user.promoCodes = promoCodes;
        }

        SessionVariables.Set.User(this.context, this.user);
    }

    /**
     * Hands the Sofort payment URL and transaction reference to the web view, whose result returns
     * under calledFrom's request code.
     */
    private void LaunchSofort (String paymentUrl, String transRef){
        Intent sofortIntent = new Intent(this.activity, SofortWebView.class);
        Bundle b = new Bundle();
        b.putString("TRANSREFSTRING", transRef);
        b.putString("PAYMURLSTRING", paymentUrl);
        sofortIntent.putExtras(b);

        StartActivityForResult(sofortIntent);

        if(this.calledFrom == CalledFrom.SendMoney){
            Mixpanel.LogToMixpanel(this.context, "Send Money Wiz>> Sofort");
        }
    }

    /**
     * Receives the serialized card response and starts card authentication for a result; only the
     * send-money flow logs it.
     */
    private void Launch3D(String threeD) {
        Intent intent = new Intent(this.activity, ThreeDActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("THREEDRESPONSE", threeD);
        intent.putExtras(bundle);

        StartActivityForResult(intent);

        if(this.calledFrom == CalledFrom.SendMoney){
            Mixpanel.LogToMixpanel(this.context, "Send Money Wiz>> 3D Auth Required");
        }
    }

    /**
     * Sends the transaction reference, checkout URL and completion URL to the response web view,
     * started for a result.
     */
    private void LaunchResponseWebView(String checkoutUrl, String transRef, String completedUrl) {
        Intent webViewerIntent = new Intent(this.activity, ResponseWebView.class);
        Bundle b = new Bundle();
        b.putString("TRANSREFSTRING", transRef);
        b.putString("CHECKOUTURL", checkoutUrl);
        b.putString("COMPLETEDURL", completedUrl);
        webViewerIntent.putExtras(b);

        StartActivityForResult(webViewerIntent);

        if(this.calledFrom == CalledFrom.SendMoney){
            Mixpanel.LogToMixpanel(this.context, "Send Money Wiz>> IFrame");
        }
    }

    /**
     * Logs the user's selections at pre-submit. It reads payBillDetails fields, so that object
     * must not be null even when the payment is not a pay bill.
     */
    private void HitMixpanelSubmit(String mixpanelPageName){
        HashMap<String, String> params = new HashMap<String, String>();
        //From Home Page selections.
        params.put("send_amount", Utility.Formatting.ToString(selValuesLocal.amount));
        params.put("send_beneficiary_id", Utility.Formatting.ToString(selValuesLocal.recipientID));
        params.put("send_delivery", Utility.Formatting.ToString(selValuesLocal.delivery));
        params.put("send_destination_currency", Utility.Formatting.ToString(selValuesLocal.destCurrency));
        params.put("send_paybill_busname", Utility.Formatting.ToString(selValuesLocal.payBillDetails.businessName));
        params.put("send_paybill_busnumber", Utility.Formatting.ToString(selValuesLocal.payBillDetails.businessNumber));
        params.put("send_payment", Utility.Formatting.ToString(selValuesLocal.payment));
        params.put("send_source_currency", Utility.Formatting.ToString(selValuesLocal.sourceCurrency));
        params.put("send_delivery_time", Utility.Formatting.ToString(selValuesLocal.time));
        params.put("send_usep_id", Utility.Formatting.ToString(selValuesLocal.cardID));

        Mixpanel.LogToMixpanel(this.context, mixpanelPageName, params);
    }

    /**
     * Logs the server-priced values from the staged insert, so transInsert must already be set.
     * Some values go out under two keys: source amount, recipient mobile and recipient name.
     */
    private void HitMixpanelSubmitFinal(String mixpanelPageName, String recipientMessage){
        HashMap<String, String> params = new HashMap<String, String>();
        //From successful response.
        
        params.put("Total amount to Pay", Utility.Formatting.ToString(this.transInsert.sourceAmount));
        params.put("agent_fee", Utility.Formatting.ToString(this.transInsert.fee));
        params.put("benef_mobile", Utility.Formatting.ToString(this.transInsert.recipientMobile));
        params.put("benef_name", Utility.Formatting.ToString(this.transInsert.recipientName));
        params.put("benef_tel", Utility.Formatting.ToString(this.transInsert.recipientMobile));
        params.put("beneficiary_name", Utility.Formatting.ToString(this.transInsert.recipientName));
        params.put("destination_amount", Utility.Formatting.ToString(this.transInsert.destAmount));
        params.put("destination_country", Utility.Formatting.ToString(this.transInsert.destCountry));
        params.put("destCurrency", Utility.Formatting.ToString(this.transInsert.destCurrency));
        params.put("originating_country", Utility.Formatting.ToString(this.transInsert.sourceCountry));
        params.put("rate", Utility.Formatting.ToString(this.transInsert.rate));
        params.put("sourceCurrency", Utility.Formatting.ToString(this.transInsert.sourceCurrency));
        params.put("source_transfer_amount", Utility.Formatting.ToString(this.transInsert.sourceAmount));
        params.put("trans_type", Utility.Formatting.ToString(this.transInsert.deliveryMethod));
        params.put("recipient_message", recipientMessage);

        Mixpanel.LogToMixpanel(this.context, mixpanelPageName, params);
    }
}
