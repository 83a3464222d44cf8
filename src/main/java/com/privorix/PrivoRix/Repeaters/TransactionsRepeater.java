/*
 * Builds a read-only list of money transfers: a header message followed by one row per transaction
 * showing the recipient, status, amount and a friendly date. BuildPage clears the container, adds
 * the header, then inflates a row per entry through CreateRepeaterItem. CreateRepeaterItem colours
 * the status and wraps the row in a holder from DetailsRepeater. GetTransactionFromTransReference
 * looks up an entry by its reference in the same tList.
 */
package com.privorix.PrivoRix.Repeaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.Date;

public class TransactionsRepeater {

    public static class TransactionsRepeaterStatic {
        private Context context;
        public LinearLayout layoutContainer;
        /**
         * Must be non-null when BuildPage runs, since BuildPage calls size() on it directly; only
         * the lookup method tolerates null.
         */
        public ArrayList<Transaction> tList;

        public TransactionsRepeaterStatic(Context context, ArrayList<Transaction> tList, LinearLayout layoutContainer) {
            this.context = context;
            this.tList = tList;
            this.layoutContainer = layoutContainer;
        }

        public void BuildPage(String headerMessage) {
            int i;

            layoutContainer.removeAllViewsInLayout();

            layoutContainer.addView(RepeatersCommon.CreateHeaderMessage(context, headerMessage));
            // The header is always child 0, so transaction rows sit at child index i + 1 while
            // their holder id is i.
            if (Utility.IsNullOrEmpty(headerMessage)) {layoutContainer.getChildAt(0).setVisibility(View.GONE);}  // hide but don't remove

            LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (i = 0; i < tList.size(); i++) {
                layoutContainer.addView(CreateRepeaterItem(layoutInflater, tList.get(i), i));
            }
        }

        private LinearLayout CreateRepeaterItem(LayoutInflater layoutInflater, Transaction trans, int position) {
            View cloneView = layoutInflater.inflate(R.layout.repeateritem_transaction, null);

            TextView textViewName = (TextView) cloneView.findViewById(R.id.RepeaterItemTrans_Name);
            TextView textViewStatus = (TextView) cloneView.findViewById(R.id.RepeaterItemTrans_Status);
            TextView textViewAmount = (TextView) cloneView.findViewById(R.id.RepeaterItemTrans_Amount);
            TextView textViewDate = (TextView) cloneView.findViewById(R.id.RepeaterItemTrans_Date);

            textViewName.setText(trans.recipientName);
            // The date is shown only when present and parseable; otherwise the layout's default
            // text stays.
            if (trans.createdDate != null) {
                Date date = Utility.UtilDate.StringToDateYYYYMMDDTime(trans.createdDate);
                if (date != null) {
                    textViewDate.setText(Utility.UtilDate.GetFriendlyTime(context, date));
                }
            }

            // Statuses not listed below keep the layout's text colour.
            int statusColor = textViewStatus.getCurrentTextColor();
            // A switch on a String throws on null, so statusFriendly must be set; matching is
            // exact and case-sensitive, so "completed" gets no colour change.
            switch (trans.statusFriendly) {
                case "Awaiting Sender Payment":
                case "Pending Verification":
                case "In Progress":
                    statusColor = ContextCompat.getColor(context, R.color.Orange);
                    break;
                case "Ready for Delivery":
                case "Completed":
                    statusColor = ContextCompat.getColor(context, R.color.Green);
                    break;
                case "Aborted":
                case "Payout Incomplete":
                case "Payment Unsuccessful":
                    statusColor = ContextCompat.getColor(context, R.color.ErrorRed);
                    break;
            }

            textViewStatus.setText(trans.statusFriendly);
            textViewStatus.setTextColor(statusColor);

            textViewAmount.setText(FormatAmount(trans));

            // The height comes from the shared RepeaterTransaction_Height dimension, and position
            // becomes the holder's view id.
            LinearLayout linearLayoutRepeaterHolder = DetailsRepeater.CreateOuterWrapper(context, position, R.dimen.RepeaterTransaction_Height);
            linearLayoutRepeaterHolder.addView(cloneView);

            return linearLayoutRepeaterHolder;
        }

        private String FormatAmount(Transaction trans) {
            // Shows the amount sent before the fee against the amount received: totalToPay 105 and
            // fee 5 in GBP, with destAmount 120 in EUR, gives 100 GBP > 120 EUR, each number as
            // FormatDouble renders it.
            return Utility.Formatting.FormatDouble(trans.totalToPay - trans.fee) + " " + trans.sourceCurrency + " > " + Utility.Formatting.FormatDouble(trans.destAmount) + " " + trans.destCurrency;
        }

        public Transaction GetTransactionFromTransReference(String transRef) {
            int i;

            if (tList != null) {
                if (Utility.IsNullOrEmpty(transRef) == false) {
                    for (i = 0; i < tList.size(); i++) {
                        Transaction trans = tList.get(i);

                        // Returns the first match, ignoring case; a null or empty reference, a
                        // null list or no match all yield null.
                        if (trans.transRef.equalsIgnoreCase(transRef)) {
                            return trans;
                        }
                    }
                }
            }

            return null;
        }
    }
}
