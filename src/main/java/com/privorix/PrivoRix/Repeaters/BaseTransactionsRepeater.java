package com.privorix.PrivoRix.Repeaters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SpObjects.Recipient;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.Date;

/**
 * Builds transaction rows into a caller-supplied LinearLayout, inserting a date heading whenever
 * the list moves to an earlier day.
 */
public class BaseTransactionsRepeater {

    private Context context;
    public LinearLayout layoutContainer;
    private LayoutInflater layoutInflater;
    private boolean hasTransactions = false;

    private ArrayList<Transaction> transactions;
    private ArrayList<Recipient> recipients;

    /**
     * The inflater comes from the application context, so inflated rows take the application theme
     * rather than the activity's.
     */
    public BaseTransactionsRepeater(Context context, LinearLayout layoutContainer, ArrayList<Transaction> transactions, ArrayList<Recipient> recipients) {
        this.context = context;
        this.layoutContainer = layoutContainer;
        this.transactions = transactions;
        this.layoutInflater = (LayoutInflater) this.context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.recipients = recipients;
    }


    /**
     * Call to rebuild the whole page based on new transaction list
     * @param transactions ArrayList
     */
    public void BuildPage(ArrayList<Transaction> transactions) {
        // Replaces the stored list and then rebuilds, so later calls to GetTransaction index into
        // this new list.
        this.transactions = transactions;
        BuildPage();
    }

    /**
     * Returns Transaction object based on position in list
     * @param position int
     * @return Transaction
     */
    public Transaction GetTransaction(int position) {
        // Position is the index into the list given to the last BuildPage, which is also the view
        // id set on that row's wrapper.
        return this.transactions.get(position);
    }


    /**
     * Called to find out if any transactions have been made on this page
     * @return boolean
     */
    public boolean HasTransactions() {
        return hasTransactions;
    }

    /**
     * Called to rebuild page based on existing transaction list
     */
    public void BuildPage() {

        // Clears the container so a rebuild never duplicates rows; every path below then adds at
        // least the closing message item.
        layoutContainer.removeAllViewsInLayout();

        // A non-null but empty list is handled like null and shows the empty message.
        if (this.transactions != null && this.transactions.size() > 0) {

            // Compare each transaction date with the last one shown; when an earlier date is reached,
            // a date item is inserted before the transaction.

            Date lastTransactionDate = Utility.UtilDate.Today();
            // Set as soon as the list is non-empty, even if every entry's date fails to parse and
            // no rows are shown.
            this.hasTransactions = true;

            for (int i = 0; i < this.transactions.size(); i++) {
                Transaction tran = this.transactions.get(i);
                // A date that cannot be parsed returns null, and that transaction is skipped
                // entirely, heading and row alike.
                Date transactionDate = Utility.UtilDate.StringToDateYYYYMMDD(tran.createdDate);

                if (transactionDate != null) {
                    // If date older than stored lastTransactionDate - it's a new day
                    if (transactionDate.before(lastTransactionDate)) {
                        layoutContainer.addView(CreateRepeaterItem(transactionDate));
                        lastTransactionDate = transactionDate;
                    }

                    // The list index i is passed as the position, so a row's view id maps back to
                    // GetTransaction(i) even when skipped entries leave gaps.
                    layoutContainer.addView(CreateRepeaterItem(tran.recipientName, tran.sourceAmount, tran.sourceCurrency, tran.destCountry, i, tran.recID));
                }
            }

            // With transactions present, a closing message is still appended below the last row.
            layoutContainer.addView(NoTransactionsItem(this.context.getString(R.string.Trans_MessageMainMade)));
        }
        else {

            this.hasTransactions = false;
            layoutContainer.addView(NoTransactionsItem(this.context.getString(R.string.Trans_MessageMainEmpty)));
        }
    }

    /**
     * Base transactions screen - message item shown below the transactions or when there are none
     * @param message String
     * @return View
     */
    private View NoTransactionsItem(String message) {
        View listItemView = this.layoutInflater.inflate(R.layout.repeateritem_base_trans_no_content, null);

        TextView txtOne = listItemView.findViewById(R.id.RepeaterItemBaseTransNoContent);
        txtOne.setText(message);

        return listItemView;
    }

    /**
     * Base transactions screen - regular transaction item
     * @param recipientName String
     * @param sourceAmount double
     * @param sourceCurrency String
     * @param destCountry String
     * @param position int
     * @param recId int
     * @return LinearLayout
     */
    private LinearLayout CreateRepeaterItem(String recipientName, double sourceAmount, String sourceCurrency, String destCountry, int position, int recId) {

        View listItemView = this.layoutInflater.inflate(R.layout.repeateritem_base_trans, null);

        TextView txtOne = listItemView.findViewById(R.id.RepeaterItemBaseTransLeft);
        TextView txtTwo = listItemView.findViewById(R.id.RepeaterItemBaseTransRightOne);
        TextView txtThree = listItemView.findViewById(R.id.RepeaterItemBaseTransRightTwo);
        ImageView imageView = listItemView.findViewById(R.id.RepeaterItemBaseTransImage);

        txtOne.setText(recipientName);
        txtTwo.setText(Utility.Formatting.FormatDouble(sourceAmount, false));
        txtThree.setText(sourceCurrency);
        // For EU destinations the flag comes from the recipient's own country; a missing flag
        // hides the image instead of leaving it empty.
        Drawable myDrawable = Utility.Formatting.GetDrawableFlag(this.context, GetCountryCode(destCountry, recId));

        if (myDrawable != null) {
            imageView.setImageDrawable(myDrawable);
        }
        else {
            imageView.setVisibility(View.GONE);
        }

        LinearLayout transactionItem = CreateOuterWrapper(this.context, position);
        transactionItem.addView(listItemView);

        return transactionItem;
    }

    /**
     * For EU destinations, returns the country code of the matching recipient; otherwise the destination itself
     * @param destCountry String
     * @param recId int
     * @return String
     */
    private String GetCountryCode(String destCountry, int recId) {

        // Falls back to destCountry when there are no recipients, recId is zero or negative, or no
        // recipient matches; the first match by recID wins.
        if (this.recipients != null && this.recipients.size() > 0 && recId > 0) {
            if (!Utility.IsNullOrEmpty(destCountry)) {
                if (destCountry.equals(this.context.getString(R.string.CountryCode_EU))) {

                    for (int i = 0; i < this.recipients.size(); i++) {

                        if (this.recipients.get(i).recID == recId) {
                            return this.recipients.get(i).countryCode;
                        }
                    }
                }
            }
        }

        return destCountry;
    }

    /**
     * Base transactions screen - timestamp item
     * @param transactionDate java.util.Date
     * @return LinearLayout
     */
    private LinearLayout CreateRepeaterItem(Date transactionDate) {

        View listItemView = this.layoutInflater.inflate(R.layout.repeateritem_base_trans_date, null);

        TextView txtOne = listItemView.findViewById(R.id.RepeaterItemBaseTransDateLeft);
        txtOne.setText(Utility.UtilDate.GetFriendlyDate(transactionDate));

        // A position of -1 keeps date headings unclickable and without an id, so they cannot be
        // mistaken for transactions.
        LinearLayout transactionItem = CreateOuterWrapper(this.context, -1);
        transactionItem.addView(listItemView);

        return transactionItem;
    }

    // --------------------------------------------------------------------------------------------------------------------
    // Wrapper
    // --------------------------------------------------------------------------------------------------------------------

    /**
     * Base transactions screen - holds each item and acts as a button when position is not negative
     * @param context Context
     * @param position int
     * @return LinearLayout
     */
    private static LinearLayout CreateOuterWrapper(Context context, int position) {

        LinearLayout transactionItem = new LinearLayout(context);
        transactionItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        transactionItem.setOrientation(LinearLayout.VERTICAL);

        // Only zero or higher positions get an id and are clickable; -1 marks a non-selectable
        // item.
        if (position > -1) {
            transactionItem.setId(position);
            transactionItem.setClickable(true);
        }
        else {
            transactionItem.setClickable(false);
        }

        return transactionItem;
    }
}
