/*
 * Shows a read-only receipt for one transaction, passed in as JSON under ReviewTransactionString.
 * onCreate deserialises it and, if it is missing or has no transRef, shows a toast and finishes.
 * Otherwise it fills each field the layout provides with amounts, date, promo and payment method
 * text. Each field gets TYPE_NULL input and a focus listener that moves focus away, so values keep
 * the text-input look but cannot be edited. The tax row is hidden when there is no tax.
 */
package com.privorix.PrivoRix.Popups;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.PaymentMethod;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.Utility;

public class Receipt extends AppCompatActivity {

    public static final String ReviewTransactionString = "REVTRANSSTR";

    private MaterialTextView headerText = null;
    private TextInputEditText sendAmount = null;
    private TextInputEditText receiveAmount = null;
    private TextInputEditText fees = null;
    private TextInputEditText promoCode = null;
    private TextInputEditText totalAmount = null;
    private TextInputEditText paymentMethod = null;
    private TextInputEditText tax = null;
    private TextInputEditText dateSent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt);

        Bundle extras = getIntent().getExtras();
        // Missing extras short-circuit to null; the transaction must also deserialise and have a
        // non-empty transRef.
        Transaction transaction = extras == null ? null : Transaction.DeserializeFromJson(extras.getString(ReviewTransactionString));
        if (transaction == null || Utility.IsNullOrEmpty(transaction.transRef)) {

            Utility.ToastMessage(this, getString(R.string.Message_SomethingWentWrong));
            // Returns straight after finishing so no code below reads a null transaction.
            Utility.FinishActivity(this);
            return;
        }

        Utility.Page.MakePagePopupStyle(this);

        headerText = findViewById(R.id.ReceiptHeaderText);

        sendAmount = findViewById(R.id.ReceiptSendAmountInput);
        receiveAmount = findViewById(R.id.ReceiptReceiveAmountInput);
        fees = findViewById(R.id.ReceiptFeesInput);
        promoCode = findViewById(R.id.ReceiptPromoCodeInput);
        totalAmount = findViewById(R.id.ReceiptTotalAmountInput);
        paymentMethod = findViewById(R.id.ReceiptPaymentMethodInput);
        tax = findViewById(R.id.ReceiptTaxInput);
        dateSent = findViewById(R.id.ReceiptSentDateInput);

        if (sendAmount != null) {
            // The sent amount is the total minus the fee: totalToPay 105.50 and fee 5.50 give 100,
            // formatted by FormatDouble and followed by the source currency.
            sendAmount.setText(String.format("%1$s %2$s", Utility.Formatting.FormatDouble(transaction.totalToPay - transaction.fee), transaction.sourceCurrency));
            // TYPE_NULL stops the keyboard from opening for this field.
            sendAmount.setInputType(InputType.TYPE_NULL);
            sendAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus is moved to the header here, while the fields below simply clear their
                    // focus.
                    if (hasFocus) headerText.requestFocus();
                }
            });
        }

        if (receiveAmount != null) {
            receiveAmount.setText(String.format("%1$s %2$s", Utility.Formatting.FormatDouble(transaction.destAmount), transaction.destCurrency));
            receiveAmount.setInputType(InputType.TYPE_NULL);
            receiveAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) headerText.requestFocus();
                }
            });
        }

        if (dateSent != null) {
            // Deliveries to the PrivoRix balance show only the date; any other delivery method
            // appends "by" and the payment method name.
            if (transaction.deliveryMethod.equals("PrivoRix Balance"))
                dateSent.setText(String.format("%1$s", Utility.UtilDate.FormatDateString(transaction.createdDate)));
            else
                dateSent.setText(String.format("%1$s by %2$s", Utility.UtilDate.FormatDateString(transaction.createdDate), transaction.paymentMethod));

            dateSent.setInputType(InputType.TYPE_NULL);
            dateSent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) dateSent.clearFocus();
                }
            });
        }

        if (fees != null) {
            fees.setText(String.format("%1$s %2$s", Utility.Formatting.FormatDouble(transaction.fee), transaction.sourceCurrency));
            fees.setInputType(InputType.TYPE_NULL);
            fees.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) fees.clearFocus();
                }
            });
        }

        if (tax != null) {
            // Zero or negative tax hides the row.
            if (transaction.tax > 0) {
                tax.setText(String.format("%1$s %2$s", Utility.Formatting.FormatDouble(transaction.tax), transaction.sourceCurrency));
                tax.setInputType(InputType.TYPE_NULL);
                tax.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) tax.clearFocus();
                    }
                });

            } else {

                // Climbs two parents to reach the TextInputLayout that wraps the field, so the
                // label is hidden along with the text.
                TextInputLayout grandparentLayout = (TextInputLayout) findViewById(tax.getId()).getParent().getParent();
                grandparentLayout.setVisibility(View.GONE);
            }
        }

        if (promoCode != null) {

            // A null code shows the no-promo string; a non-null code is shown with its message in
            // brackets.
            if (transaction.promoCode != null) {
                promoCode.setText(String.format("%1$s (%2$s)", transaction.promoCode, transaction.promoCodeMessage));
            } else {
                promoCode.setText(getString(R.string.Trans_NoPromoCode));
            }

            promoCode.setInputType(InputType.TYPE_NULL);
            promoCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) promoCode.clearFocus();
                }
            });
        }

        if (totalAmount != null) {
            totalAmount.setText(String.format("%1$s %2$s", Utility.Formatting.FormatDouble(transaction.totalToPay), transaction.sourceCurrency));
            totalAmount.setInputType(InputType.TYPE_NULL);
            totalAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) totalAmount.clearFocus();
                }
            });
        }

        if (paymentMethod != null) {

            // Looks up the stored payment method by the transaction's card id to add its trailing
            // digits.
            PaymentMethod method = SessionVariables.Get.PaymentMethod(this, transaction.cardID);
            if (method != null) {
                // Keeps the part after the last '#', so "abc#1234" gives "1234"; a number without
                // '#' is shown whole.
                String[] nums = method.number.split("#");
                paymentMethod.setText(String.format("%1$s (ending in %2$s)", transaction.paymentMethod, nums[nums.length - 1]));
            } else {
                paymentMethod.setText(String.format("%1$s", transaction.paymentMethod));
            }

            paymentMethod.setInputType(InputType.TYPE_NULL);
            paymentMethod.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) paymentMethod.clearFocus();
                }
            });
        }
    }
}
