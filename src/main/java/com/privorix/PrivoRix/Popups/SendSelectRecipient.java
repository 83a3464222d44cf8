/*
 * Lets the user pick a recipient from their saved list, passing an optional country code on to the
 * repeater, and returns the recipient ID to the caller. The list comes from one of three sources:
 * the session cache, a RecipientsList fetch started here, or a broadcast receiver. The receiver is
 * used when a RecipientList load is already running, and waits for that load to finish. Tapping a
 * row, or adding or editing a recipient in RecipientDetails, calls SelectRecipient, which sets
 * RESULT_OK with the ID and closes the popup. An empty list sends the user straight to
 * RecipientDetails to create one.
 */
package com.privorix.PrivoRix.Popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.RecipientDetails;
import com.privorix.PrivoRix.Repeaters.DetailsRepeater;
import com.privorix.PrivoRix.Repeaters.RecipientsRepeater;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpTasks.RecipientList;
import com.privorix.PrivoRix.Utility;

public class SendSelectRecipient extends AppCompatActivity {
    public static final String SelectedBeneficiaryIDString =  "SELBENID";
    /**
     * Extras key for a country code handed to BuildPage; when the key is absent the code stays an
     * empty string.
     */
    public static final String RecipientLimitCountryCode = "RECLIMCOUNTRYCODE";
    /**
     * Key under which RecipientDetails returns the added or edited recipient's ID.
     */
    public static final String RecipientAddBeneficiaryID = "RECADDSENDMONEYBENID";
    private RecipientsRepeater repeater = null;
    private ScrollView scrollView = null;
    private int selectedRecipientID = -1;
    InputMethodManager imm = null;
    private String limitCountryCode = "";

    /**
     * Set only in the branch that waits on a load already running; onDestroy unregisters it only
     * when non-null.
     */
    private BroadcastReceiver recipientsLoadedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recipient_select);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectedRecipientID = extras.getInt(SelectedBeneficiaryIDString, -1);
            limitCountryCode = extras.getString(RecipientLimitCountryCode, "");
        }

        Utility.Page.MakePagePopupStyle(this);
        repeater = new RecipientsRepeater(this, (LinearLayout) findViewById(R.id.SendRecsLayout));
        scrollView = findViewById(R.id.SendRecsScrollLayout);

        if (SessionVariables.Get.Recipients(this) != null)
            BuildRecipientsRepeater();
        else {
            // RecipientList.isLoading is static, so a fetch already in flight is waited on rather
            // than started a second time.
            if (!RecipientList.isLoading) {
                new RecipientsList(this).execute();
            } else {
                //Asynchronously waiting for list completion.
                Utility.ProgressDialogShow(SendSelectRecipient.this, getString(R.string.Message_RecipientsRetrieving));
                // The receiver stays registered until onDestroy, so each RECIPIENTLISTLOADED
                // broadcast while this popup is open rebuilds the list again.
                recipientsLoadedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            BuildRecipientsRepeater();
                            Utility.ProgressDialogHide();
                        }
                    }
                };
                registerReceiver(recipientsLoadedReceiver, new IntentFilter("RECIPIENTLISTLOADED"));
            }
        }
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Mixpanel Log
        Mixpanel.LogToMixpanel(this, "Send Money Wiz>> Recipient");
    }

    @Override
    protected void onDestroy() {
        // Hides any keyboard SearchClick opened, using the window's token, before the popup is
        // torn down.
        imm.hideSoftInputFromWindow(getWindow().getAttributes().token, 0);
        if (recipientsLoadedReceiver != null)
            unregisterReceiver(recipientsLoadedReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This request is RecipientDetails; the recipient just added or edited is returned as the
        // selection straight away.
        if ((requestCode == Utility.FunctionalityOnReturnCodes.SendSelectRecipient) && (resultCode == RESULT_OK)) {
            if (data.getStringExtra("HOMEFUNCTONRETURN").equals("RELOADRECSREPEATER")) {
                // Defaults to -1 if the key is missing, and that -1 is then passed on as the
                // selection.
                selectedRecipientID = data.getIntExtra(RecipientAddBeneficiaryID, -1);
                SelectRecipient(selectedRecipientID);
            }
        }
    }

    private void BuildRecipientsRepeater() {
        // Passes limitCountryCode, possibly empty, to the repeater along with flag images.
        repeater.BuildPage(DetailsRepeater.ImageStyle.Flag, limitCountryCode);
        AddClicks();

        // Only a positive ID is searched for; the -1 default leaves the list unscrolled.
        if (selectedRecipientID > 0) {
            for (int recListIndex = 0; recListIndex < repeater.recList.size(); recListIndex++) {
                if (repeater.recList.get(recListIndex).recID == selectedRecipientID) {
                    repeater.OnSelect(this, repeater.layoutContainer.getChildCount(), repeater.layoutContainer, recListIndex, DetailsRepeater.ImageFunction.ShowAll);
                    if (scrollView != null) {
                        // Targets one row above the match; with a 50px row and a match at index 4
                        // the target is 50 × 3 = 150px.
                        final int height = Utility.Formatting.FloatToInt(getResources().getDimension(R.dimen.Repeaters_Height)) * (recListIndex - 1);
                        // Posting runs the scroll later on the UI thread, after the freshly built
                        // rows have had a chance to be laid out.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.smoothScrollTo(0, height);
                            }
                        });
                    }
                    break;
                }
            }
        }
        // No recipients: opens RecipientDetails with ID -1, while AddClick passes 0; both open it
        // in edit mode, flagged as coming from the send money wizard.
        if ((repeater.recList == null) || (repeater.recList.size() == 0)) {
            LaunchRecipientPage(-1);
        }
    }

    private void AddClicks() {
        // Rows are found by IDs equal to their positions and the clicked ID indexes recList, so
        // the repeater must number rows from 0 in list order.
        for (int i = 0; i < repeater.layoutContainer.getChildCount(); i++) {
            repeater.layoutContainer.findViewById(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    repeater.OnSelect(v.getContext(), repeater.layoutContainer.getChildCount(), repeater.layoutContainer, v.getId(), DetailsRepeater.ImageFunction.ShowAll);
                    SelectRecipient(repeater.recList.get(v.getId()).recID);
                }
            });
        }
    }

    /**
     * The result is set only here, so closing the popup without a selection sets no result from
     * this class.
     */
    private void SelectRecipient(int recID) {
        Intent intentReturn = new Intent();
        intentReturn.putExtra("HOMEFUNCTONRETURN", "SENDMONEYRECSEL");
        intentReturn.putExtra("LAUNCHRECIPIENTBENID", recID);
        setResult(RESULT_OK, intentReturn);
        Utility.FinishActivity(this);
    }

    /**
     * Public with a single View parameter, the signature Android needs for a handler named in a
     * layout's onClick attribute.
     */
    public void AddClick(View v) {
        LaunchRecipientPage(0);
    }

    private void LaunchRecipientPage(int recipientID) {
        Intent intent = new Intent(this, RecipientDetails.class);
        Bundle bundle = new Bundle();
        bundle.putInt("RECIPIENTID", recipientID); //Set the recipientID in the new activity
        bundle.putBoolean("PAGEINEDIT", true);
        bundle.putBoolean("RECFROMSENDMONEY", true); //Launched from the sending money wizard
        intent.putExtras(bundle);
        // Uses the request code onActivityResult checks for, so only RecipientDetails' result can
        // make a selection.
        startActivityForResult(intent, Utility.FunctionalityOnReturnCodes.SendSelectRecipient);
    }

    public void SearchClick(View v) {
        TextInputEditText textSearch = findViewById(R.id.SendRecsSearch);
        if (textSearch != null) {
            findViewById(R.id.SendRecsSearchLayout).setVisibility(View.VISIBLE);
            // After each edit the repeater is filtered on the new text and click listeners are
            // attached again to the rows the container now holds.
            textSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    repeater.SearchList(s.toString(), DetailsRepeater.ImageStyle.Flag);
                    AddClicks();
                }
            });
            textSearch.requestFocus();
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Wraps the shared fetch task to show a progress dialog during the fetch and to build the list
     * after the base class handles the response.
     */
    private class RecipientsList extends com.privorix.PrivoRix.SpTasks.RecipientList {
        private Context context;

        RecipientsList(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utility.ProgressDialogShow(context, context.getString(R.string.Message_RecipientsRetrieving));
        }

        @Override
        public void PostExecute(String responseResult) {
            super.PostExecute(responseResult);
            BuildRecipientsRepeater();
            Utility.ProgressDialogHide();
        }
    }
}
