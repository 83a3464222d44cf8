/*
 * Shows the user's saved payment methods as a list with tick images and hands the chosen card ID
 * back to the calling activity. onCreate reads any preselected ID from the launch extras. It then
 * builds the list at once from the session cache or, when that returns null, after
 * PaymentMethodsList fetches it. A tap, or a card just added through DebitCardDetails, stores its
 * ID in selectedUsepID and calls finish(). The finish() override logs the choice and sets the
 * result, so every path through finish() reports a result.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Context;
import android.content.Intent;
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
import com.privorix.PrivoRix.MyProfileActivities.DebitCardDetails;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Repeaters.DetailsRepeater;
import com.privorix.PrivoRix.Repeaters.PaymentMethodsRepeater;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;

public class SendSelectPaymentMethod extends AppCompatActivity {
    /**
     * Extras key used both for the preselected ID in the launch intent and for the new card's ID
     * in the result coming back from DebitCardDetails.
     */
    public static final String SelectedUsepIDString =  "SELUSEPID";
    private PaymentMethodsRepeater repeater = null;
    private ScrollView scrollView = null;
    /**
     * Card ID to highlight on open and to return on close; it stays -1 when no ID is passed in and
     * none is chosen, and -1 is then what the caller receives.
     */
    private int selectedUsepID = -1;
    InputMethodManager imm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recipient_select);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectedUsepID = extras.getInt(SelectedUsepIDString, -1);
        }

        Utility.Page.MakePagePopupStyle(this);
        repeater = new PaymentMethodsRepeater(this, (LinearLayout) findViewById(R.id.SendRecsLayout));
        scrollView = findViewById(R.id.SendRecsScrollLayout);

        // A non-null cached list is used straight away; otherwise the task fetches it and calls
        // BuildRepeater itself once its response arrives.
        if (SessionVariables.Get.PaymentMethods(this) != null)
            BuildRepeater();
        else{
            new PaymentMethodsList(this).execute();
        }
        // Kept for SearchClick, which uses it to bring up the keyboard.
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    @Override
    public void finish() {
        // Setting the result here rather than at each exit means any close that goes through
        // finish(), a tap or a returned new card alike, reports RESULT_OK with the current
        // selectedUsepID.
        SelectCard();
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == Utility.FunctionalityOnReturnCodes.SendSelectPaymentMethod) && (resultCode == RESULT_OK)) {
            // This request is the card details page started by LaunchPaymentMethodDetails; a newly
            // added card is returned as the selection and this popup closes at once.
            if(data.getStringExtra("HOMEFUNCTONRETURN").equals("RELOADREPEATER")) {
                // Overwrites the preselection with the added card's ID so the finish() below
                // returns that card, or -1 if the key is absent.
                selectedUsepID = data.getIntExtra(SelectedUsepIDString, -1);
                finish();
            }
        }
    }

    private void BuildRepeater() {
        repeater.BuildPage(DetailsRepeater.ImageStyle.Tick);
        AddClicks();

        // Only a positive ID is looked up; the -1 default skips the search.
        if (selectedUsepID > 0) {
            for (int paymMethIndex = 0; paymMethIndex < repeater.paymMethsList.size(); paymMethIndex++) {
                if (repeater.paymMethsList.get(paymMethIndex).cardID == selectedUsepID) {
                    repeater.OnSelect(this, repeater.layoutContainer.getChildCount(), repeater.layoutContainer, paymMethIndex);
                    if (scrollView != null) {
                        // Targets one row above the match so the row before it stays in view; for
                        // example, with a 60px row and a match at index 3 the target is 60 × 2 =
                        // 120px.
                        final int height = Utility.Formatting.FloatToInt(getResources().getDimension(R.dimen.Repeaters_Height)) * (paymMethIndex - 1);
                        // Posting runs the scroll later on the UI thread, after the rows just
                        // added have had a chance to be laid out.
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
        // With no saved payment methods there is nothing to pick, so the card details page opens
        // straight away to add one.
        if ((repeater.paymMethsList == null) || (repeater.paymMethsList.size() == 0)){
            LaunchPaymentMethodDetails();
        }
    }

    private void AddClicks() {
        // Looks each row up by an ID equal to its position, which relies on the repeater giving
        // rows the IDs 0, 1, 2 and so on; onClick then uses the same ID as the index into
        // paymMethsList.
        for (int i = 0; i < repeater.layoutContainer.getChildCount(); i++) {
            repeater.layoutContainer.findViewById(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    repeater.OnSelect(v.getContext(), repeater.layoutContainer.getChildCount(), repeater.layoutContainer, v.getId());
                    selectedUsepID = repeater.paymMethsList.get(v.getId()).cardID;
                    finish();
                }
            });
        }
    }

    private void SelectCard() {
        HitMixpanelPaymentMethod(selectedUsepID);
        Intent intentReturn = new Intent();
        // The result is tagged through HOMEFUNCTONRETURN and carries the card under
        // LAUNCHDEBUSEPID, not under SelectedUsepIDString.
        intentReturn.putExtra("HOMEFUNCTONRETURN", "SENDMONEYDEBSEL");
        intentReturn.putExtra("LAUNCHDEBUSEPID", selectedUsepID);
        setResult(RESULT_OK, intentReturn);
    }

    private void HitMixpanelPaymentMethod(int mixpanelUsepID) {
        HashMap<String, String> mixpanelProps = new HashMap<String, String>();
        mixpanelProps.put("id", Integer.toString(mixpanelUsepID));
        Mixpanel.LogToMixpanel(this, "Send Money Wiz>> Pay method: Submitted", mixpanelProps);
    }

    /**
     * Public with a single View parameter, the signature Android needs for a handler named in a
     * layout's onClick attribute.
     */
    public void AddClick(View v) {
        LaunchPaymentMethodDetails();
    }

    private void LaunchPaymentMethodDetails() {
        Intent intent = new Intent(this, DebitCardDetails.class);
        Bundle bundle = new Bundle();
        bundle.putString("PAYMENTMETHOD", ""); //Set the payment method name in the new activity
        bundle.putBoolean("PAYMFROMSENDMONEY", true); //Launched from the sending money wizard
        intent.putExtras(bundle);
        // Uses the request code that onActivityResult checks, so only this page's result can
        // change the selection.
        startActivityForResult(intent, Utility.FunctionalityOnReturnCodes.SendSelectPaymentMethod);
    }

    public void SearchClick(View v) {
        TextInputEditText textSearch = findViewById(R.id.SendRecsSearch);
        if (textSearch != null) {
            findViewById(R.id.SendRecsSearchLayout).setVisibility(View.VISIBLE);
            // After each edit the repeater is filtered on the new text and click listeners are
            // attached again to whatever rows the container now holds.
            textSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    repeater.SearchList(s.toString(), DetailsRepeater.ImageStyle.Tick);
                    AddClicks();
                }
            });
            textSearch.requestFocus();
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Subclasses the shared fetch task to show a progress dialog while it runs and to build this
     * screen's list once the base class has handled the response.
     */
    private class PaymentMethodsList extends com.privorix.PrivoRix.SpTasks.PaymentMethodsList {
        private Context context;

        PaymentMethodsList(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utility.ProgressDialogShow(context, context.getString(R.string.Message_RetrievingDetails));
        }

        @Override
        public void PostExecute(String responseResult) {
            super.PostExecute(responseResult);
            // Runs after super.PostExecute so the list is built from what the base class has just
            // processed; the dialog is hidden only after building.
            BuildRepeater();

            Utility.ProgressDialogHide();
        }
    }
}
