/*
 * Withdraws from the user's wallet to mobile money or bank. onCreate checks that the user has a
 * wallet currency and that the user's country offers the MOB delivery method, and otherwise
 * closes. While the amount field is edited, it keeps withdrawAmount and the remaining-balance
 * label up to date. A delivery button sets the delivery type in selValues and starts
 * TransactionSubmit. Later steps come back through onActivityResult, where the HOMEFUNCTONRETURN
 * tag picks pre-submit, final submit or completion, all sharing transSubmit and selValues.
 */
package com.privorix.PrivoRix;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.SpObjects.SendObject;
import com.privorix.PrivoRix.SpObjects.SpUser;

import java.util.ArrayList;

public class WalletWithdraw extends AppCompatActivity {

    private Button btnMobile, btnBank;
    /**
     * Held in major units as typed; PreSubmitTrans converts it to hundredths.
     */
    private double withdrawAmount;

    private TextView walletAmountAfterWithdraw;

    private EditText withdrawTextField;

    private TransactionSubmit transSubmit;
    /**
     * Collects the withdrawal choices (wallet flag, delivery, payment) passed to
     * TransactionSubmit.PreSubmitWalletWithdraw.
     */
    private SendObject selValues;

    /**
     * Intent extra key for the transaction reference read in onActivityResult; WithdrawComplete
     * writes the same literal.
     */
    public static final String TransactionReference = "BASETRANSREF";

    public WalletWithdraw() {
        withdrawAmount = 10.00;
    }

    //Overrides---------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        if (requestCode == Utility.FunctionalityOnReturnCodes.WalletWithdraw) {

            if (resultCode == RESULT_OK) {

                String returnStr = data.getStringExtra("HOMEFUNCTONRETURN");

                // A send confirmation submits only when REVTRANSALLGOOD is true; a missing extra
                // defaults to false and nothing happens.
                if (returnStr.equals("SENDMONEYGOALLGOOD")) {

                    boolean verified = data.getBooleanExtra("REVTRANSALLGOOD",false);
                    if (verified) {

                        Mixpanel.LogToMixpanel(this,getString(R.string.WalletWithdraw_Submit));

                        transSubmit.Submit();
                    }

                }
                else if (returnStr.equals("VERIFIEDPAYMENTMETHOD")) {

                    PreSubmitTrans();

                }
                else if (returnStr.equals("THREEDCOMPLETE") || returnStr.equals("SOFORTCOMPLETE") || returnStr.equals("EXPRESSPAYCOMPLETE")) {

                    // Any of the three completion tags ends the screen and passes the returned
                    // transaction reference on.
                    WithdrawComplete(data.getStringExtra(TransactionReference));
                }
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first so that the findViewById calls below see the inflated views.
        setContentView(R.layout.wallet_withdraw);

        Mixpanel.LogToMixpanel(this,getString(R.string.WalletWithdraw_Load));

        SpUser user = SessionVariables.Get.User(this);

        transSubmit = new TransactionSubmit(this,this,user, TransactionSubmit.CalledFrom.WalletWithdraw);

         selValues = new SendObject();
        selValues.withdrawFromPrivoRixWallet = true;

        btnMobile = (Button)findViewById(R.id.WithdrawDeliveryMobile);
        btnMobile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckSubmission(v);
            }
        });

        btnBank = (Button)findViewById(R.id.WithdrawDeliveryBank);
        btnBank.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckSubmission(v);
            }
        });

        // Stays false when the wallet currency is empty, the country has no method list, or the
        // list lacks MOB.
        boolean canWithdraw = false;

        if (!Utility.IsNullOrEmpty(user.walletCurrency)) {
            ArrayList<String> methods = Utility.UtilTrans.GetDeliveryMethodsForCountry(this,user.countryCode);
            if (methods != null) {
                canWithdraw = SetButtons(methods);
            }
        }

        if (!canWithdraw) {
            Utility.ToastMessage(this,getString(R.string.Wallet_Unavailable));
            Utility.FinishActivity(this);
            // finish does not stop onCreate, so the return skips binding the amount field and
            // label on a screen that is closing.
            return;

        }

        TextView labelCurrency = (TextView)findViewById(R.id.WithdrawWalletCurrencyLabel);
        labelCurrency.setText(user.walletCurrency);

        TextWatcher withdrawWatcher = new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                WithdrawAmountChanged();
            }
        };

        //init page fields
        btnMobile.setText(getString(R.string.Send_DeliveryMethodMobile));

        withdrawTextField = (EditText)findViewById(R.id.WithdrawWalletAmountField);
        withdrawTextField.setText(Utility.Formatting.ToString(this.withdrawAmount));
        withdrawTextField.addTextChangedListener(withdrawWatcher);

        walletAmountAfterWithdraw = (TextView)findViewById(R.id.WithdrawWalletAmountAfterWithdraw);
        // walletBalance is divided by 100 before subtracting: a balance of 2550 with the default
        // 10.00 shows 15.50.
        walletAmountAfterWithdraw.setText(String.format(getString(R.string.WalletWithdraw_SubHeader),Utility.Formatting.FormatDouble((user.walletBalance/100.0) - this.withdrawAmount),user.walletCurrency));

    }


    //Set up------------------------
    private boolean SetButtons(ArrayList<String> deliveryMethods) {

        // Only MOB makes delivery valid. When BANK is missing the bank button is hidden; when it
        // is present, the button keeps its layout visibility. For example, ["BANK"] hides mobile
        // and returns false, so the screen closes.
        boolean validDelivery = false;

                /*
                Send a list of methods available for the country.
                If list CONTAINS the method, then show in the buttons section
                Only the mobile method counts as a valid delivery
                 */

        if ( deliveryMethods.contains("MOB")) {
            //show mobile wallet
            btnMobile.setVisibility(View.VISIBLE);
            validDelivery = true;
        } else {
            // hide mobile wallet
            btnMobile.setVisibility(View.GONE);
        }
        if ( !deliveryMethods.contains("BANK") ) {
            // hide bank option
            btnBank.setVisibility(View.GONE);
        }

        return validDelivery;

    }

    private void WithdrawAmountChanged() {

        // The session user is read again on every edit, so the label uses the current stored
        // balance; e.g. a balance of 2550 with 5 typed shows 20.50.
        withdrawAmount = Utility.Formatting.StringToDoubleLocal(withdrawTextField.getText().toString());

        SpUser user = SessionVariables.Get.User(this);

        walletAmountAfterWithdraw.setText(String.format(getString(R.string.WalletWithdraw_SubHeader),Utility.Formatting.FormatDouble((user.walletBalance/100.0) - this.withdrawAmount),user.walletCurrency));

    }

    ///Page functions-------------------------

    public void WalletWithdrawBtnBack_click(View view) {

        Utility.FinishActivity(this);

    }

    /**
     * Returns RESULT_OK with tag WALLETTOPUPCOMPLETE and the reference under BASETRANSREF;
     * finishActivity(1) closes any activity this screen started with request code 1.
     */
    public void WithdrawComplete(String transRef) {

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putString("HOMEFUNCTONRETURN","WALLETTOPUPCOMPLETE");
        bundle.putString("BASETRANSREF",transRef);

        intent.putExtras(bundle);

        setResult(RESULT_OK,intent);

        finishActivity(1);

        Utility.FinishActivity(this);

    }

    private void CheckSubmission(View v) {

        // Only an amount of exactly zero is rejected here; both delivery branches then differ only
        // in the delivery type they record.
        if (withdrawAmount==0) {
            Utility.ToastMessage(this,getString(R.string.WalletWithdraw_NoAmount));
            return;
        }

        int id = v.getId();
        if (id == R.id.WithdrawDeliveryBank) {

            selValues.delivery = SendObject.SelectDelivery.Bank;
            Mixpanel.LogToMixpanel(WalletWithdraw.this,getString(R.string.WalletWithdraw_ConfirmPreSubmit));
            transSubmit.SubmitInitial(SendObject.SelectPayment.Wallet,true);

        }
        else if (id == R.id.WithdrawDeliveryMobile) {

            selValues.delivery = SendObject.SelectDelivery.MobileMoney;
            Mixpanel.LogToMixpanel(WalletWithdraw.this,getString(R.string.WalletWithdraw_ConfirmPreSubmit));
            transSubmit.SubmitInitial(SendObject.SelectPayment.Wallet,true);

        }
    }

    private void PreSubmitTrans() {

        // Converts to hundredths with rounding, e.g. 25.5 becomes 2550.
        long amount = Math.round(withdrawAmount * 100);

        selValues.payment = SendObject.SelectPayment.Wallet;

        Mixpanel.LogToMixpanel(WalletWithdraw.this,getString(R.string.WalletWithdraw_Submit));
        transSubmit.PreSubmitWalletWithdraw(selValues,amount);

    }

}
