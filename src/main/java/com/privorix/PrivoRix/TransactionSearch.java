/*
 * Lets the user search transactions by recipient and by a start and end date, fetch them in the
 * background, list them, and open the details of a tapped one. The three inputs never bring up the
 * keyboard; focusing them opens a recipient choice dialog or a date picker instead. A recipient
 * name passed in the launching intent fills the recipient field, and a non-empty one starts the
 * search during onCreate. The search task shows a progress dialog, parses the JSON reply and hands
 * the transactions to DisplayResults. When the details screen returns RESULT_OK, this screen
 * passes its extras back to its caller and closes.
 */
package com.privorix.PrivoRix;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.Repeaters.TransactionsRepeater;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.Recipient;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpObjects.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class TransactionSearch extends AppCompatActivity
{
    /**
     * Intent extra key for a recipient name supplied by the caller; a non-empty value makes
     * onCreate run the search straight away.
     */
    public static final String PreselectedRecipient = "PRESELREC";

    private TransactionsRepeater.TransactionsRepeaterStatic transRepeater = null;

    /**
     * Holds the chosen recipient in upper case so RecipientSelect can match it against upper-cased
     * recipient names; it starts as "" so the upper-casing in onCreate always has a string to work
     * on.
     */
    private String preSelectedRecipient = "";

    private DatePickerDialog startDatePickerDialog = null;
    private DatePickerDialog endDatePickerDialog = null;
    private SimpleDateFormat dateFormatter = null;

    private TextInputEditText inputRecipient = null;
    private TextInputEditText inputStartDate = null;
    private TextInputEditText inputEndDate = null;
    private MaterialTextView headerText = null;

    private SpUser user = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_search);

        //retrieve any variables from the bundle
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            preSelectedRecipient = extras.getString(PreselectedRecipient, "");
        }

        //create a date format to retrieve dates
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

        //get the user profile
        user = SessionVariables.Get.User(this);

        //set the header text view
        headerText = (MaterialTextView) findViewById(R.id.TransSearchHeader);

        //setup the recipient text input, it opens a selection list instead of the keyboard
        inputRecipient = findViewById(R.id.TransSearchRecipientInput);
        // TYPE_NULL stops the soft keyboard from opening, so the focus listener below is the only
        // way to fill the field.
        inputRecipient.setInputType(InputType.TYPE_NULL);
        inputRecipient.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    RecipientSelect();
                    // Moving focus away to the header lets the next tap on this field gain focus
                    // again and reopen the dialog.
                    headerText.requestFocus();
                }
            }
        });
        // The field shows the name exactly as it was passed in; only the stored copy below is
        // upper-cased for matching.
        inputRecipient.setText(preSelectedRecipient);
        preSelectedRecipient = preSelectedRecipient.toUpperCase();

        //setup the start date input
        inputStartDate = findViewById(R.id.TransSearchStartDateInput);
        inputStartDate.setInputType(InputType.TYPE_NULL);
        inputStartDate.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // The picker is created later in onCreate by SetDatePickers, but focus can
                    // only arrive after onCreate has finished, so it exists by then; clearing
                    // focus lets the next tap reopen it.
                    startDatePickerDialog.show();
                    inputStartDate.clearFocus();
                }
            }
        });

        //setup the end date input
        inputEndDate = findViewById(R.id.TransSearchEndDateInput);
        inputEndDate.setInputType(InputType.TYPE_NULL);
        inputEndDate.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    endDatePickerDialog.show();
                    inputEndDate.clearFocus();
                }
            }
        });

        //setup the date pickers
        SetDatePickers();

        //if there is a preselected recipient then go immediately to the search
        if (!Utility.IsNullOrEmpty(preSelectedRecipient))
        {
            // This runs after the fields and pickers are set up because StartSearch reads them;
            // both date fields are still empty here, so the search has no date limits.
            StartSearch();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one used in LaunchTransaction; the return value and the
        // recipient id (0 when missing) are forwarded unchanged to whoever started this screen.
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                Intent backIntent = new Intent();
                backIntent.putExtra("HOMEFUNCTONRETURN", data.getStringExtra("HOMEFUNCTONRETURN"));
                backIntent.putExtra("LAUNCHRECIPIENTBENID", data.getIntExtra("LAUNCHRECIPIENTBENID", 0));
                setResult(RESULT_OK, backIntent);

                Utility.FinishActivity(TransactionSearch.this);
            }
        }
    }

    private void SetDatePickers()
    {
        // Both pickers open on the current day until the user picks another date.
        Calendar newCalendar = Calendar.getInstance();

        //setup the from date
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar months, so it goes in unchanged; the
                // text is written in dd-MM-yyyy, the format StartSearch reads back with
                // StringToDateDDMMYYYY.
                newDate.set(year, monthOfYear, dayOfMonth);
                inputStartDate.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        //setup the to date
        endDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                inputEndDate.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    private void RecipientSelect()
    {
        //dropdown of recipients
        final ArrayList<Recipient> recipients = SessionVariables.Get.Recipients(this);
        ArrayList<String> nameList = new ArrayList<>();
        // -1 tells the choice dialog that no item is checked.
        int selectedIndex = -1;

        if (recipients != null)
        {
            for (int index = 0; index < recipients.size(); index++)
            {
                final String value = recipients.get(index).name;
                nameList.add(value);

                // Index refers to the unsorted recipients list; it is moved to the sorted names below.
                if (value.toUpperCase().equals(preSelectedRecipient))
                {
                    // If several recipients share the matching name, the last one found is kept.
                    selectedIndex = index;
                }
            }
        }

        //sort the recipient names
        Collections.sort(nameList);
        // Example: recipients [Zed, Amy] with "AMY" preselected give selectedIndex 1; after
        // sorting the names become [Amy, Zed] and indexOf("Amy") gives 0, the row the dialog
        // checks.
        if (selectedIndex >= 0) { selectedIndex = nameList.indexOf(recipients.get(selectedIndex).name); }

        //text Items
        final CharSequence[] recipientItems = nameList.toArray(new CharSequence[nameList.size()]);

        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.TransSearch_Recipient))
                .setCancelable(true)
                .setSingleChoiceItems(recipientItems, selectedIndex, new DialogInterface.OnClickListener()
                {
                    // item indexes the sorted array, so the name is read from recipientItems
                    // rather than from the unsorted recipients list.
                    public void onClick(DialogInterface dialog, int item)
                    {
                        //use the chosen recipient
                        RecipientSelected(recipientItems[item].toString());
                        dialog.dismiss();
                    }
                }).show();
    }

    private void RecipientSelected(String recipientName)
    {
        // An empty name leaves the field and the stored recipient as they were.
        if (!Utility.IsNullOrEmpty(recipientName))
        {
            inputRecipient.setText(recipientName);
            preSelectedRecipient = recipientName.toUpperCase();
        }
    }

    public void DisplayResults(ArrayList<Transaction> transactions)
    {
        //setup the fixed repeater with the incoming list, so it builds the page
        transRepeater = new TransactionsRepeater.TransactionsRepeaterStatic(this, transactions, (LinearLayout) findViewById(R.id.TransSearchRepeaterLayout));
        transRepeater.BuildPage("");

        //loop through each of the elements making them clickable
        for (int index = 0; index < transRepeater.layoutContainer.getChildCount() - 1; index++)
        {
            // The click handler uses the view id as an index into tList, so the repeater is relied
            // on to give each row the id of its list position; the loop bound stops one short of
            // the child count, so the last child gets no listener.
            transRepeater.layoutContainer.findViewById(index).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    LaunchTransaction(transRepeater.tList.get(v.getId()));
                }
            });
        }

        //if there are no transactions show an alert
        if (transactions.size() == 0)
        {
            // The repeater is still built first, so an empty result clears the list area before
            // the alert appears.
            Utility.Alert(TransactionSearch.this, this.getString(R.string.Message_NoTransactionsFound));
        }

        //hide the progress dialog
        Utility.ProgressDialogHide();
    }

    public void LaunchTransaction(Transaction transaction)
    {
        //create the intent and bundle for a transaction click
        Intent transactionDetails = new Intent(this, TransactionDetails.class);

        //setup the bundle for this transaction
        Bundle extras = new Bundle();

        // The transaction travels as a JSON string under the "TRANSACTION" key for
        // TransactionDetails to read.
        extras.putString("TRANSACTION", Transaction.SerializeToJson(transaction));

        //setup the intent
        transactionDetails.putExtras(extras);

        //start the transaction details for a result
        startActivityForResult(transactionDetails, 1);
    }

    public void TransSearchBtn_click(View v)
    {
        StartSearch();
    }

    /**
     * Does nothing when no user profile is stored in the session; otherwise it sends the recipient
     * text as typed, not upper-cased, and empty id and reference values to the task.
     */
    private void StartSearch()
    {
        //check that the user profile is not null
        if (user != null)
        {
            String recipient = Utility.Page.GetTextInputEditTextValue(inputRecipient);

            //get the start date
            String startDateString = Utility.Page.GetTextInputEditTextValue(inputStartDate);
            // A blank date field leaves its bound null and passes it to the task that way.
            Date start = null;

            if (!Utility.IsNullOrEmpty(startDateString))
            {
                start = Utility.UtilDate.StringToDateDDMMYYYY(startDateString);
            }

            //get the end date
            String endDateString = Utility.Page.GetTextInputEditTextValue(inputEndDate);
            Date end = null;

            if (!Utility.IsNullOrEmpty(endDateString))
            {
                end = Utility.UtilDate.StringToDateDDMMYYYY(endDateString);
            }

            //start the search
            new GetTransaction(TransactionSearch.this, start, end, "", "", recipient).execute();
        }
    }

    /**
     * Declared as an inner class so its callbacks can reach this activity's strings and
     * DisplayResults.
     */
    public class GetTransaction extends com.privorix.PrivoRix.SpTasks.GetTransaction
    {
        private Context context;

        GetTransaction(Context context, Date start, Date end, String id, String reference, String recipient)
        {
            super(context, start, end, id, reference, recipient);

            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            //show a progress dialog
            super.onPreExecute();
            // The dialog shown here is hidden in onPostExecute, and DisplayResults hides it once
            // more after drawing the list.
            Utility.ProgressDialogShow(context, TransactionSearch.this.getString(R.string.Message_RetrievingTransactions));
        }

        @Override
        protected void onPostExecute(String data)
        {
            //hide the progress dialog
            Utility.ProgressDialogHide();

            // A null or empty reply is treated as a failure and shows a generic error; any other
            // reply is parsed as an ApiResponse and its transaction list displayed.
            if (Utility.IsNullOrEmpty(data))
            {
                Utility.Alert(context, TransactionSearch.this.getString(R.string.Message_SomethingWentWrong));
            }
            else
            {
                //display the results
                DisplayResults(ApiResponse.DeserializeFromJson(data).transactions);
            }
        }
    }
}
