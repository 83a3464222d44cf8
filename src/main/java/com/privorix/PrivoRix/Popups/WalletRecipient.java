/*
 * Lets the user pick a recipient, optionally narrowed by a country code passed in the intent, and
 * returns the chosen recipient's recID to the caller as an activity result. The list is built from
 * recipients already held in SessionVariables when present. Otherwise it either starts its own
 * RecipientsList load or, when a load is already running elsewhere, waits for the
 * "RECIPIENTLISTLOADED" broadcast. Every path ends in BuildRecipientsRepeater, which wires a click
 * handler onto each row.
 */
package com.privorix.PrivoRix.Popups;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Repeaters.DetailsRepeater;
import com.privorix.PrivoRix.Repeaters.RecipientsRepeater;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.Recipient;
import com.privorix.PrivoRix.SpTasks.RecipientList;
import com.privorix.PrivoRix.Utility;

public class WalletRecipient extends AppCompatActivity
{
    // Input parameters
    public static final String SelectCountryCode = "WALLETRECSELCOUNTCODE";
    //endregion

    //region Properties
    private RecipientsRepeater repeater = null;
    /**
     * Empty string when no country code was passed; it is handed to the repeater as the filter on
     * every build.
     */
    private String countryCode = "";
    //endregion

    //region Override Methods
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recipients);

        // Get the Params
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            countryCode = extras.getString(SelectCountryCode, "");
        }

        // Setup the Page
        Utility.Page.MakePagePopupStyle(this);

        // Start populating the recipient list
        repeater = new RecipientsRepeater(this, (LinearLayout) findViewById(R.id.RecsLayout));
        findViewById(R.id.RecipientsFam).setVisibility(View.GONE);
        findViewById(R.id.RecipientsFamBackground).setVisibility(View.GONE);

        // If Recipients already exist
        if (SessionVariables.Get.Recipients(this) != null)
        {
            // then just load them
            BuildRecipientsRepeater();
        }
        else
        {


            // isLoading is a static flag on RecipientList, so it reflects a load started by any
            // screen, not only this one.
            if (!RecipientList.isLoading)
            {
                new RecipientsList(this).execute();
            }
            else
            {
                Utility.ProgressDialogShow(this, getString(R.string.Message_RecipientsRetrieving));

                // Register Receiver
                BroadcastReceiver recipientsFinishedReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        if (intent != null)
                        {
                            BuildRecipientsRepeater();
                            Utility.ProgressDialogHide();
                        }
                    }
                };
                // Any intent delivered for this action triggers the build; the intent's contents
                // are not read.
                registerReceiver(recipientsFinishedReceiver, new IntentFilter("RECIPIENTLISTLOADED"));
            }
        }
    }
    //endregion

    //region Private Methods
    private void BuildRecipientsRepeater()
    {
        repeater.BuildPage(DetailsRepeater.ImageStyle.NextArrow, countryCode);
        // An empty list closes the popup with no result set, so the caller gets no recipient back.
        if (repeater.layoutContainer.getChildCount() == 0)
        {
            Utility.FinishActivity(this);
        }
        else
        {
            for (int i = 0; i < repeater.layoutContainer.getChildCount(); i++)
            {
                // Looks rows up by ids 0 to childCount-1, so it relies on the repeater giving its
                // rows those ids; the clicked view's id is then mapped back to a Recipient.
                repeater.layoutContainer.findViewById(i).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        RecipientSelected(repeater.GetRecipientFromID(view.getId()));
                    }
                });
            }
        }
    }

    private void RecipientSelected(Recipient recipient)
    {
        // A null recipient still closes the popup, but without a result, the same as the
        // empty-list case.
        if (recipient != null)
        {
            Intent resultValue = new Intent();
            resultValue.putExtra("HOMEFUNCTONRETURN", "WALLETRECSEL");
            resultValue.putExtra("LAUNCHRECIPIENTBENID", recipient.recID);
            setResult(Activity.RESULT_OK, resultValue);
        }

        Utility.FinishActivity(this);
    }
    //endregion

    // RecipientsList
    private class RecipientsList extends RecipientList
    {
        //region Properties
        private Context context;
        //endregion

        //region Constructor
        public RecipientsList(Context context)
        {
            super(context);
            this.context = context;
        }
        //endregion

        //region LoadRecipients Overrides
        // Shows a progress dialog before calling the method
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Utility.ProgressDialogShow(context, context.getString(R.string.Message_RecipientsRetrieving));
        }

        @Override
        public void PostExecute(String errorMessage)
        {
            // The list is built after the parent's handling, whatever errorMessage holds, and the
            // progress dialog is hidden afterwards.
            super.PostExecute(errorMessage);
            BuildRecipientsRepeater();
            Utility.ProgressDialogHide();
        }
        // endregion
    }
}
