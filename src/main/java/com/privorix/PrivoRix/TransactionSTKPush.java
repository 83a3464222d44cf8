/*
 * Screen offering other ways to pay a transaction received as a string extra under
 * TransactionString. The different-number button opens the STK push request with the transaction's
 * reference, and the manual button opens bank transfer details with the whole string.
 */
package com.privorix.PrivoRix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.Popups.STKPushRequest;
import com.privorix.PrivoRix.Popups.TransactionBankTransferDetails;
import com.privorix.PrivoRix.SpObjects.Transaction;

public class TransactionSTKPush extends AppCompatActivity {

    public static final String TransactionString = "TPAWTRANSACTIONSTRING";
    private String transString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_another_way);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras the string stays "", so both pay actions later work with an empty
        // transaction string.
        if (bundle == null) { transString = ""; }
        else { transString = bundle.getString(TransactionString); }

        findViewById(R.id.PayAnotherWay_DifferentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayNewNumber();
            }
        });

        findViewById(R.id.PayAnotherWay_ManualButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayManuallyClick();
            }
        });

        findViewById(R.id.PayAnotherWay_BankButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    private void PayManuallyClick() {

        Intent intent = new Intent(TransactionSTKPush.this, TransactionBankTransferDetails.class);
        // Forwarded under "TRANSACTIONSTRING", not this screen's own key.
        intent.putExtra("TRANSACTIONSTRING", transString);
        startActivity(intent);

    }

    private void PayNewNumber() {

        Intent intent = new Intent(TransactionSTKPush.this, STKPushRequest.class);
        // The string is parsed only on click, and just its transRef is passed on under
        // "STKTRANSREF".
        Transaction transaction = Transaction.DeserializeFromJson(transString);
        intent.putExtra("STKTRANSREF", transaction.transRef);
        startActivity(intent);

    }

}
