/*
 * Shows a popup where the user checks and adjusts the details of a money transfer, passed in as a
 * JSON-serialized SendObject. Exchange rate and fee are read-only. Promo code and transfer reason
 * are picked from single-choice dialogs that open when their fields gain focus, and occupation is
 * free text. The rate is shown to three decimals and inverted when below one: 0.25 reads "1 dest =
 * 4.000 source", while 1.5 reads "1 source = 1.500 dest". Picks that differ from the current
 * values go straight into selValues and set hasChanged, which back navigation uses to offer save
 * or discard. Finish(true) copies the occupation, serializes selValues and returns it as the
 * activity result.
 */
package com.privorix.PrivoRix.Popups;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.PromoCode;
import com.privorix.PrivoRix.SpObjects.SendObject;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SendDetails extends AppCompatActivity {

    /**
     * Extra key holding the serialized SendObject; when it is absent or deserializes to null, the
     * popup closes immediately.
     */
    public static final String SendDetailsSendObject    = "SENDDETSSENDOBJ";

    private TextInputEditText   exchangeRateInput   = null;
    private TextInputEditText   feesInput           = null;
    private TextInputEditText   promoCodeInput      = null;
    private TextInputEditText   reasonInput         = null;
    private TextInputEditText   occupationInput     = null;
    private MaterialTextView    infoText            = null;
    /**
     * Working copy of the transfer, edited in place by the pickers and serialized back only when
     * the user accepts.
     */
    private SendObject          selValues           = null;
    /**
     * Loaded on the first promo-code tap and kept afterwards; an empty list stands for "no codes",
     * so the session user is not read again.
     */
    private ArrayList<PromoCode>promoCodes          = null;
    /**
     * Set only by promo code and reason changes; occupation edits are not tracked and are picked
     * up only when Finish(true) runs.
     */
    private boolean             hasChanged          = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_money_details);
        //
        Bundle extras = getIntent().getExtras();
        selValues = extras == null ? null : SendObject.DeserializeFromJson(extras.getString(SendDetailsSendObject));
        // The early return matters because everything below dereferences selValues and its
        // details.
        if (selValues == null) {
            Utility.FinishActivity(this);
            return;
        }
        //Set page style
        Utility.Page.MakePagePopupStyle(this);
        //Initialise fields
        exchangeRateInput =     findViewById(R.id.SendDetailsExchangeRate);
        feesInput =             findViewById(R.id.SendDetailsFees);
        promoCodeInput =        findViewById(R.id.SendDetailsPromoCode);
        reasonInput =           findViewById(R.id.SendDetailsTransferReason);
        occupationInput =       findViewById(R.id.SendDetailsOccupation);
        infoText =              findViewById(R.id.SendDetailsText);
        //Set fields to be not editable
        exchangeRateInput.setInputType(InputType.TYPE_NULL);
        feesInput.setInputType(InputType.TYPE_NULL);
        promoCodeInput.setInputType(InputType.TYPE_NULL);
        reasonInput.setInputType(InputType.TYPE_NULL);
        //Set focus change for non-editable fields
        exchangeRateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Moves focus to the info text so the rate field never keeps focus or a cursor.
                if (hasFocus) infoText.requestFocus();
            }
        });
        feesInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) feesInput.clearFocus();
            }
        });
        promoCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Clearing focus right after opening the picker lets the next tap focus the
                    // field again and reopen the dialog.
                    PromoCodeSelect();
                    promoCodeInput.clearFocus();
                }
            }
        });
        reasonInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Same pattern as the promo field: open the reason picker, then drop focus so
                    // a later tap can reopen it.
                    ReasonSelect();
                    reasonInput.clearFocus();
                }
            }
        });
        //Set non-editable field values
        DecimalFormat dFormat = new DecimalFormat("0.000");
        //Format exchange rate
        if (selValues.details.exchangeRate < 1)
            exchangeRateInput.setText(String.format("1 %1$s = %2$s %3$s",
                    selValues.destCurrency,
                    dFormat.format(1/selValues.details.exchangeRate),
                    selValues.sourceCurrency));
        else
            exchangeRateInput.setText(String.format("1 %1$s = %2$s %3$s",
                    selValues.sourceCurrency,
                    dFormat.format(selValues.details.exchangeRate),
                    selValues.destCurrency));
        //Format fee details
        feesInput.setText(String.format("%1$s %2$s",
                Utility.Formatting.FormatDouble(selValues.details.fee, true),
                selValues.sourceCurrency));
        //Fill promo code
        promoCodeInput.setText(selValues.details.promoCode);
        //Fill reason
        reasonInput.setText(selValues.details.transferReason);
        //Fill occupation
        occupationInput.setText(selValues.details.occupation);
        //Set button on click
        findViewById(R.id.SendDetailsContinueButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Continue always accepts, even when nothing changed, so the occupation
                        // text and current values are returned.
                        Finish(true);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // With no tracked change, back closes without setting a result; otherwise the user chooses
        // between saving and discarding.
        if (hasChanged) {
            // Because the dialog is cancelable, dismissing it without a choice leaves the popup
            // open and nothing saved.
            new MaterialAlertDialogBuilder(this)
                    .setMessage(getString(R.string.Message_ChangedNotSaved))
                    .setCancelable(true)
                    .setPositiveButton(
                            getString(R.string.Gen_Save),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Save behaves exactly like the continue button.
                                    Finish(true);
                                }
                            })
                    .setNegativeButton(
                            getString(R.string.Gen_Discard),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Discard finishes without a result, so the opener gets the
                                    // Android default of RESULT_CANCELED.
                                    Finish(false);
                                }
                            })
                    .show();
        } else Finish(false);
    }

    //Select promo code
    private void PromoCodeSelect() {
        //Get promo codes
        if (promoCodes == null) {
            // Codes come from the session user; a missing user, a null list or an empty list all
            // leave an empty cached list, which leads to the empty-list toast.
            SpUser user = SessionVariables.Get.User(this);
            if (user != null
                    && user.promoCodes != null
                    && user.promoCodes.size() > 0) promoCodes = user.promoCodes;
            else promoCodes = new ArrayList<>();
        }
        //Check if there are promo codes
        if (promoCodes.size() > 0) {
            //Initialise the selected promo code position
            int selIndex = -1;
            //Create the list of promo codes for the promo dialogue popup
            ArrayList<CharSequence> codesList = new ArrayList<>();
            // Builds labels in the same order as promoCodes and remembers the index whose code
            // equals the current one. With no match, selIndex stays -1 and the dialog opens with
            // nothing checked.
            for (int i = 0; i < promoCodes.size(); i ++) {
                //Get the current promo code
                PromoCode pCode = promoCodes.get(i);
                //Check if promo code has been selected
                if (pCode.code.equals(selValues.details.promoCode)) selIndex = i;
                //Add the promo code message to list of promo codes
                codesList.add(String.format("%1$s (expires: %2$s)",
                        pCode.friendlyMessage, pCode.expiryDate));
            }
            //Convert promo codes to charsequence
            final CharSequence[] codeLabels = codesList.toArray(new CharSequence[codesList.size()]);
            //Set the promo code dialogue possible options
            new MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.SendDetails_ApplyPromoCode))
                    .setCancelable(true)
                    .setSingleChoiceItems(codeLabels, selIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes both codeLabels and promoCodes, since both follow the
                            // same order.
                            PromoCodeSelected(codeLabels[which], which);
                            dialog.dismiss();
                        }
                    }).show();
        } else Utility.ToastMessage(this, getString(R.string.PromoCodes_EmptyList));
    }

    //Set promo code
    private void PromoCodeSelected(CharSequence promoCode, int selPosition) {
        // The input shows the friendly label with its expiry, but details receive the raw code.
        // hasChanged is set only when the code differs, so re-picking the current code changes
        // nothing.
        if (!Utility.IsNullOrEmpty(promoCode.toString())) {
            //Set promo code to the promo code input
            promoCodeInput.setText(promoCode.toString());
            //Check if the promo code has changed
            if (!selValues.details.promoCode.equals(promoCodes.get(selPosition).code)) {
                //Set the changed promo code
                selValues.details.promoCode = promoCodes.get(selPosition).code;
                //Indicate that promo code has changed
                hasChanged = true;
            }
        }
    }

    //Select transfer reason
    private void ReasonSelect() {
        //Initialise variables
        int selReasonIndex = -1;
        //Create reason arraylist
        ArrayList<String> reasonsList = Utility.Settings.CreateReasonsForSendingList(this, false);
        //Get selected reason
        if (!Utility.IsNullOrEmpty(selValues.details.transferReason)) {
            //Convert reason value to lowercase
            String selReason = selValues.details.transferReason.toLowerCase();
            //Find the index of the selected item
            for (int i = 0; i < reasonsList.size(); i++) {
                // The match ignores case and the first hit wins; a stored "Gift" would preselect a
                // list entry "gift".
                if (reasonsList.get(i).toLowerCase().equals(selReason)) {
                    selReasonIndex = i;
                    break;
                }
            }
        }
        //Convert reasons to charsequence
        final CharSequence[] reasonLabels = reasonsList.toArray(new CharSequence[reasonsList.size()]);
        // The dialog opens with the matched reason checked, or with none when selReasonIndex is
        // still -1.
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.SendDetails_TransferReason))
                .setCancelable(true)
                .setSingleChoiceItems(reasonLabels, selReasonIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // reasonLabels was built straight from reasonsList, so which maps directly
                        // to the tapped reason text.
                        ReasonSelected(reasonLabels[which]);
                        dialog.dismiss();
                    }
                }).show();
    }

    //Reason for transfer selected
    private void ReasonSelected(CharSequence reason) {
        if (!Utility.IsNullOrEmpty(reason.toString())) {
            String reasonString = reason.toString();
            if (!Utility.IsNullOrEmpty(reasonString)) {
                //Set the selected reason to the
                // Reason for transfer input and class object items
                reasonInput.setText(reason.toString());
                //Set the new transfer reason
                if (selValues != null
                        && selValues.details != null
                        && !reasonString.equals(selValues.details.transferReason)) {
                    // The label text itself is stored, so the next ReasonSelect finds it again by
                    // the case-insensitive match.
                    selValues.details.transferReason = reasonString;
                    hasChanged = true;
                }
            }
        }
    }


    /** Finish activity with results*/

    private void Finish(boolean accepted) {
        // Occupation is read from the input only on accept, so discarding keeps the value the
        // popup was opened with.
        if (accepted) {
            //Set occupation
            selValues.details.occupation = Utility.Page.GetTextInputEditTextValue(occupationInput);
            //Initialise intent
            Intent i = new Intent();
            //Set return type
            i.putExtra("HOMEFUNCTONRETURN", "SENDMONEYDETAILSSCREEN");
            //Set the data that is to be transfered back
            i.putExtra("SENDMONEYDETAILSSCREEN",
                    SendObject.SerializeToJson(selValues));
            // The return-type extra names the replying screen, and that same name is the key of
            // the serialized SendObject returned to the opener.
            setResult(RESULT_OK, i);
        }
        //Finish activity
        Utility.FinishActivity(this);
    }
}
