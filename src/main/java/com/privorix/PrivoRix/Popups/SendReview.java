/*
 * Shows a read-only summary of a pending transaction, passed as a JSON TransactionInsert, before
 * the user confirms it. A boolean extra chooses between two modes of the same layout. A wallet
 * transaction hides recipient, delivery and message and shows the current and projected wallet
 * balances. A normal transfer hides the balance rows and shows the amount converted into the
 * destination currency. Rows are hidden by setting the TextInputLayout two levels above each edit
 * text to GONE, and the popup closes with a toast when the transaction is missing or has no insert
 * ID.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpObjects.TransactionInsert;
import com.privorix.PrivoRix.Utility;

import java.text.DecimalFormat;

public class SendReview extends AppCompatActivity {

    /**
     * Send writes the first two keys into its result; onCreate reads the last two from the
     * launching intent.
     */
    public static final String ReviewTransactionRecMessageString    = "REVTRANSRECMESSSTR",
                               ReviewTransactionAllGoodString       = "REVTRANSALLGOOD",
                               ReviewTransactionString              = "REVTRANSSTR",
                               WalletReviewTransactionString        = "ISWALLETREVIEWTRANSACTION";

    /**
     * Of these, only message is left typeable; the rest are set to TYPE_NULL and used only for
     * display.
     */
    private TextInputEditText message = null, rec = null, delivery = null, payment = null,
                              amount = null, fee = null, tax = null, total = null,
                              currentBalance = null, newBalance = null;
    /**
     * Focus target that every read-only field hands its focus to.
     */
    private MaterialTextView  headerText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_review);
        //Get extras
        Bundle extras = getIntent().getExtras();
        TransactionInsert reviewTransaction = null;
        boolean isWalletReviewTransaction = false;
        if (extras != null) {
            reviewTransaction = TransactionInsert
                    .DeserializeFromJson(extras.getString(ReviewTransactionString));
            // getBoolean returns false when the key is absent, so a missing flag means normal
            // transfer mode.
            isWalletReviewTransaction = extras.getBoolean(WalletReviewTransactionString);
        }
        //Check if transaction review has come through
        if (reviewTransaction == null
                || Utility.IsNullOrEmpty(reviewTransaction.transInsertID))
        {
            //Display message
            Utility.ToastMessage(this, getString(R.string.Message_SomethingWentWrong));
            //Finish popup activity
            Utility.FinishActivity(this);
        } else {
            //Format to two decimal places
            DecimalFormat dFormat = new DecimalFormat("0.00");
            //Set pop up style
            Utility.Page.MakePagePopupStyle(this);
            //Initialise text fields
            headerText = findViewById(R.id.SendReviewHeader);
            rec = findViewById(R.id.SendReviewRecipient);
            delivery = findViewById(R.id.SendReviewDeliveryMethod);
            payment = findViewById(R.id.SendReviewPaymentMethod);
            amount = findViewById(R.id.SendReviewAmount);
            fee = findViewById(R.id.SendReviewFee);
            tax = findViewById(R.id.SendReviewTax);
            total = findViewById(R.id.SendReviewTotal);
            currentBalance = findViewById(R.id.SendReviewCurrentBalance);
            newBalance = findViewById(R.id.SendReviewNewBalance);
            // message keeps its default input type because its text is what Send returns to the
            // opener.
            message = findViewById(R.id.SendReviewMessage);
            //Set text fields to be not editable
            rec.setInputType(InputType.TYPE_NULL);
            delivery.setInputType(InputType.TYPE_NULL);
            payment.setInputType(InputType.TYPE_NULL);
            amount.setInputType(InputType.TYPE_NULL);
            fee.setInputType(InputType.TYPE_NULL);
            tax.setInputType(InputType.TYPE_NULL);
            total.setInputType(InputType.TYPE_NULL);
            currentBalance.setInputType(InputType.TYPE_NULL);
            newBalance.setInputType(InputType.TYPE_NULL);
            //Set on focus event for non-editable text fields
            rec.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Each read-only field passes focus to the header, so tapping one never leaves
                    // a cursor in it.
                    if (hasFocus) headerText.requestFocus();
                }
            });
            delivery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) headerText.requestFocus();
                }
            });
            payment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) headerText.requestFocus();
                }
            });
            amount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) headerText.requestFocus();
                }
            });
            fee.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) headerText.requestFocus();
                }
            });
            tax.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) headerText.requestFocus();
                }
            });
            total.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) headerText.requestFocus();
                }
            });
            currentBalance.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) headerText.requestFocus();
                }
            });
            newBalance.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) headerText.requestFocus();
                }
            });
            //Check transaction type
            if (isWalletReviewTransaction) {
                //Hide unused fields
                ((TextInputLayout) findViewById(rec.getId()).getParent().getParent()).setVisibility(View.GONE);
                ((TextInputLayout) findViewById(delivery.getId()).getParent().getParent()).setVisibility(View.GONE);
                ((TextInputLayout) findViewById(message.getId()).getParent().getParent()).setVisibility(View.GONE);
                //Show wallet fields
                currentBalance.setVisibility(View.VISIBLE);
                // The wallet balance is an integer divided by 100, plus totalToPay minus fee. For
                // a balance of 12345, totalToPay 50.00 and fee 2.00, current shows 123.45 and new
                // shows 171.45, both in walletCurrency.
                newBalance.setVisibility(View.VISIBLE);
                //Get user details
                SpUser user = SessionVariables.Get.User(this);
                //Calculate the new balance
                double nBalance = (user.walletBalance.intValue() / 100.0)
                        + (reviewTransaction.totalToPay - reviewTransaction.fee);
                //Fill the current balance
                currentBalance.setText(String.format("%1$s %2$s",
                        dFormat.format(user.walletBalance.intValue() / 100.0), user.walletCurrency));
                //Fill the new balance
                newBalance.setText(String.format("%1$s %2$s",
                        dFormat.format(nBalance),
                        user.walletCurrency));
            } else {
                //Hide wallet fields
                ((TextInputLayout) findViewById(currentBalance.getId()).getParent().getParent()).setVisibility(View.GONE);
                ((TextInputLayout) findViewById(newBalance.getId()).getParent().getParent()).setVisibility(View.GONE);
            }
            //Fill fields
            if (rec != null) rec.setText(reviewTransaction.recipientName);
            // Fields are filled even in wallet mode, where some of their rows are already hidden.
            if (delivery != null) delivery.setText(reviewTransaction.deliveryMethod);
            if (payment != null) payment.setText(reviewTransaction.paymentMethod);
            // The amount is totalToPay minus fee, to two decimals. With 105.00 and 5.00 it reads
            // "100.00 A" in wallet mode, or "100.00 A -> 9000.00 B" when a destination amount of
            // 9000 is converted.
            if (amount != null) {
                //Check transaction type
                if (isWalletReviewTransaction) amount.setText(String.format("%1$s %2$s",
                        dFormat.format(reviewTransaction.totalToPay - reviewTransaction.fee),
                        reviewTransaction.sourceCurrency));
                else amount.setText(String.format("%1$s %2$s -> %3$s %4$s",
                        dFormat.format(reviewTransaction.totalToPay - reviewTransaction.fee),
                        reviewTransaction.sourceCurrency,
                        dFormat.format(reviewTransaction.destAmount),
                        reviewTransaction.destCurrency));
            }
            if (fee != null)
                fee.setText(String.format("%1$s %2$s",
                        dFormat.format(reviewTransaction.fee),
                        reviewTransaction.sourceCurrency));
            //Check if there is tax
            if (reviewTransaction.tax > 0)
                tax.setText(String.format("%1$s %2$s",
                        dFormat.format(reviewTransaction.tax),
                        reviewTransaction.sourceCurrency));
            else {
                //Hide tax fields if tax is zero
                ((TextInputLayout) findViewById(tax.getId()).getParent().getParent()).setVisibility(View.GONE);
            }
            // The total shows totalToPay unchanged, which is the shown amount plus the fee. A tax
            // of zero or less has already hidden the tax row above.
            if (total != null)
                total.setText(String.format("%1$s %2$s",
                        dFormat.format(reviewTransaction.totalToPay),
                        reviewTransaction.sourceCurrency));
        }
    }

    //Send amount
    public void Send(View v) {
        //Initiate intent to send data to activity that opened this activity
        Intent i = new Intent();
        //Set return type
        i.putExtra("HOMEFUNCTONRETURN", "SENDMONEYGOALLGOOD");
        //Set boolean set to return
        i.putExtra(ReviewTransactionAllGoodString, true);
        //Set the transaction message
        i.putExtra(ReviewTransactionRecMessageString, Utility.Page.GetTextInputEditTextValue(message));
        //Set the data that is to be transfered back
        setResult(RESULT_OK, i);
        //Finish activity
        Utility.FinishActivity(this);
    }
}
