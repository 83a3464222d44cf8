/*
 * Shows the bank-transfer or mobile-money payment details of one transaction in a popup,
 * read-only, and lets the user copy most values to the clipboard with a tap. onCreate reads the
 * transaction from a JSON string in the launching intent and closes the screen if it lacks a
 * transRef or bankPaymentInfo. Each payment field is then either hidden, when its value is blank,
 * or filled in and made non-typable, with a focus listener that routes the tap through a per-field
 * copy method into CopyText. Optional dialler entries become tappable rows that open the phone
 * dialler, and optional instruction entries become header/value text pairs.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Repeaters.DetailsRepeater;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class TransactionBankTransferDetails extends AppCompatActivity
{
    // Input parameters
    public static final String TransactionString = "TRANSACTIONSTRING";
    //endregion

    //region Properties
    private TextInputEditText bankAccount = null;
    private TextInputEditText sortCode = null;
    private TextInputEditText customerRef = null;
    private TextInputEditText swiftCode = null;
    private TextInputEditText bicNumber = null;
    private TextInputEditText iban = null;
    private TextInputEditText bank = null;
    private TextInputEditText branch = null;
    private TextInputEditText mobile = null;
    private TextInputEditText totalToPay = null;
    private TextInputEditText instructions = null;
    private TextInputEditText accountName = null;
    private TextInputEditText agentName = null;
    private DetailsRepeater diallerRepeater = null;
    /**
     * Label at the top of the popup; besides its text it also serves as the place focus is moved
     * to after the customer reference is copied.
     */
    private TextView headerText = null;
    //endregion

    //region Overrides

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_banktransferdetails);

        // Get the Params
        Bundle extras = getIntent().getExtras();
        // Without extras the transaction stays null, which the required-params check below turns
        // into the error path.
        Transaction transaction = (extras == null)
                ? null
                : Transaction.DeserializeFromJson(extras.getString(TransactionString));

        // Check for required params
        if (transaction == null || Utility.IsNullOrEmpty(transaction.transRef) || transaction.bankPaymentInfo == null)
        {
            // The return matters: everything after this point dereferences
            // transaction.bankPaymentInfo, so setup must stop here once the screen is being
            // closed.
            Utility.ToastMessage(this, getString(R.string.Message_SomethingWentWrong));
            Utility.FinishActivity(this);
            return;
        }

        // Setup the Page
        Utility.Page.MakePagePopupStyle(this);

        // Get the controls
        headerText = findViewById(R.id.TransBankHeaderLabel);
        // These lookups assume every id exists in transaction_banktransferdetails; apart from
        // headerText, the fields are used below without null checks.
        bankAccount = findViewById(R.id.TransBankAccountInput);
        sortCode = findViewById(R.id.TransBankSortCodeInput);
        customerRef = findViewById(R.id.TransBankCustomerReferenceInput);
        swiftCode = findViewById(R.id.TransBankSwiftCodeInput);
        bicNumber = findViewById(R.id.TransBankBICInput);
        iban = findViewById(R.id.TransBankIBANInput);
        agentName = findViewById(R.id.TransBankAgentNameInput);
        bank = findViewById(R.id.TransBankBankNameInput);
        branch = findViewById(R.id.TransBankBranchNameInput);
        mobile = findViewById(R.id.TransBankMobileWalletInput);
        accountName = findViewById(R.id.TransBankAccountNameInput);
        totalToPay = findViewById(R.id.TransBankTotalInput);

        // Check if the Transaction is a Mobile Money Payment
        if (Utility.UtilTrans.TransactionIsMobileMoneyPayment(transaction))
        {
            // Mobile-money payments only get a different title here; the same set of fields is
            // shown or hidden by the same rules as a bank transfer.
            if (headerText != null)
            {
                headerText.setText(R.string.Name_TransactionMobileMoneyDetails);
            }
        }

        // Setup all the info in the control
        if (Utility.IsNullOrEmpty(transaction.bankPaymentInfo.accountName))
        {
            // A blank value removes the whole input box, hint included, rather than showing an
            // empty field.
            HideInput(accountName);
        }
        else
        {
            accountName.setText(transaction.bankPaymentInfo.accountName);
            // TYPE_NULL stops the soft keyboard from appearing, so a tap only gives focus; the
            // listener turns that focus into a copy, and clearing focus afterwards lets the next
            // tap gain focus again and copy once more.
            accountName.setInputType(InputType.TYPE_NULL);
            accountName.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        BankAccountNameLongClick();
                        accountName.clearFocus();
                    }
                }
            });
        }

        if (Utility.IsNullOrEmpty(transaction.bankPaymentInfo.accountNumber))
        {
            HideInput(bankAccount);
        }
        else
        {
            bankAccount.setText(transaction.bankPaymentInfo.accountNumber);
            bankAccount.setInputType(InputType.TYPE_NULL);
            bankAccount.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        BankAccountLongClick();
                        bankAccount.clearFocus();
                    }
                }
            });
        }

        if (Utility.IsNullOrEmpty(transaction.bankPaymentInfo.customerReference))
        {
            HideInput(customerRef);
        }
        else
        {
            customerRef.setText(transaction.bankPaymentInfo.customerReference);
            customerRef.setInputType(InputType.TYPE_NULL);
            customerRef.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        CustomerRefLongClick();
                        // Unlike the other fields, focus is handed to the header label instead of
                        // being cleared, so headerText must have been found in the layout for this
                        // path.
                        headerText.requestFocus();
                    }
                }
            });
        }

        if (Utility.IsNullOrEmpty(transaction.bankPaymentInfo.sortCode))
        {
            HideInput(sortCode);
        }
        else
        {
            sortCode.setText(transaction.bankPaymentInfo.sortCode);
            sortCode.setInputType(InputType.TYPE_NULL);
            sortCode.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        SortCodeLongClick();
                        sortCode.clearFocus();
                    }
                }
            });
        }

        if (Utility.IsNullOrEmpty(transaction.bankPaymentInfo.swift))
        {
            HideInput(swiftCode);
        }
        else
        {
            swiftCode.setText(transaction.bankPaymentInfo.swift);
            swiftCode.setInputType(InputType.TYPE_NULL);
            swiftCode.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        SwiftCodeLongClick();
                        swiftCode.clearFocus();
                    }
                }
            });
        }

        if (Utility.IsNullOrEmpty(transaction.bankPaymentInfo.bic))
        {
            HideInput(bicNumber);
        }
        else
        {
            bicNumber.setText(transaction.bankPaymentInfo.bic);
            bicNumber.setInputType(InputType.TYPE_NULL);
            bicNumber.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        BICLongClick();
                        bicNumber.clearFocus();
                    }
                }
            });
        }

        if (Utility.IsNullOrEmpty(transaction.bankPaymentInfo.iban))
        {
            HideInput(iban);
        }
        else
        {
            iban.setText(transaction.bankPaymentInfo.iban);
            iban.setInputType(InputType.TYPE_NULL);
            iban.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        IBANLongClick();
                        iban.clearFocus();
                    }
                }
            });
        }

        if (Utility.IsNullOrEmpty(transaction.bankPaymentInfo.agentName))
        {
            HideInput(agentName);
        }
        else
        {
            agentName.setText(transaction.bankPaymentInfo.agentName);
            agentName.setInputType(InputType.TYPE_NULL);
            agentName.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        AgentNameLongClick();
                        agentName.clearFocus();
                    }
                }
            });
        }

        if (Utility.IsNullOrEmpty(transaction.bankPaymentInfo.bankName))
        {
            HideInput(bank);
        }
        else
        {
            bank.setText(transaction.bankPaymentInfo.bankName);
            bank.setInputType(InputType.TYPE_NULL);
            bank.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        BankNameLongClick();
                        bank.clearFocus();
                    }
                }
            });
        }

        if (Utility.IsNullOrEmpty(transaction.bankPaymentInfo.branchName))
        {
            HideInput(branch);
        }
        else
        {
            branch.setText(transaction.bankPaymentInfo.branchName);
            branch.setInputType(InputType.TYPE_NULL);
            branch.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        BranchNameLongClick();
                        branch.clearFocus();
                    }
                }
            });
        }

        if (Utility.IsNullOrEmpty(transaction.bankPaymentInfo.mobileWallet))
        {
            HideInput(mobile);
        }
        else
        {
            mobile.setText(transaction.bankPaymentInfo.mobileWallet);
            mobile.setInputType(InputType.TYPE_NULL);
            mobile.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        MobileWalletLongClick();
                        mobile.clearFocus();
                    }
                }
            });
        }

        // The amount text and the currency are joined with one space, so a transaction in GBP
        // shows the formatted total followed by " GBP".
        totalToPay.setText(String.format("%1$s %2$s",
                Utility.Formatting.FormatDouble(transaction.totalToPay),
                transaction.sourceCurrency));
        totalToPay.setInputType(InputType.TYPE_NULL);
        totalToPay.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // The total is read-only like the other fields, but taking focus only drops it
                    // again; no copy is made.
                    totalToPay.clearFocus();
                }
            }
        });

        // Dialler
        if (transaction.phoneDiallers == null || transaction.phoneDiallers.isEmpty())
        {
            // With no dialler entries the whole dialler section, heading included, is hidden, not
            // just its empty content area.
            findViewById(R.id.TransBankMobileDiallerLayout).setVisibility(View.GONE);
        }
        else
        {
            BuildDiallerList(transaction.phoneDiallers);
        }

        if (transaction.phoneInstructions == null || transaction.phoneInstructions.isEmpty())
        {
            // Same rule as the dialler: a null or empty instruction list hides the instructions
            // section.
            findViewById(R.id.TransBankInstructionsLayout).setVisibility(View.GONE);
        }
        else
        {
            BuildInstructionsList(transaction.phoneInstructions);
        }
    }

    /**
     * Climbs two parents from the edit text to reach its TextInputLayout, matching how Material
     * nests the edit text inside the layout, and hides that layout; the control passed in must not
     * be null.
     */
    private void HideInput(TextInputEditText control)
    {
        ((TextInputLayout) findViewById(control.getId()).getParent().getParent()).setVisibility(View.GONE);
    }

    /**
     * Each of these per-field methods reads the field's current text and copies it; they always
     * return true through CopyText, and the focus listeners that call them ignore the value.
     */
    private boolean BankAccountLongClick()
    {
        return CopyText(Utility.Page.GetTextInputEditTextValue(bankAccount));
    }

    private boolean BankAccountNameLongClick()
    {
        return CopyText(Utility.Page.GetTextInputEditTextValue(accountName));
    }

    private boolean SortCodeLongClick()
    {
        return CopyText(Utility.Page.GetTextInputEditTextValue(sortCode));
    }

    private boolean CustomerRefLongClick()
    {
        return CopyText(Utility.Page.GetTextInputEditTextValue(customerRef));
    }

    private boolean SwiftCodeLongClick()
    {
        return CopyText(Utility.Page.GetTextInputEditTextValue(swiftCode));
    }

    private boolean BICLongClick()
    {
        return CopyText(Utility.Page.GetTextInputEditTextValue(bicNumber));
    }

    private boolean IBANLongClick()
    {
        return CopyText(Utility.Page.GetTextInputEditTextValue(iban));
    }

    private boolean AgentNameLongClick()
    {
        return CopyText(Utility.Page.GetTextInputEditTextValue(agentName));
    }

    private boolean BankNameLongClick()
    {
        return CopyText(Utility.Page.GetTextInputEditTextValue(bank));
    }

    private boolean BranchNameLongClick()
    {
        return CopyText(Utility.Page.GetTextInputEditTextValue(branch));
    }

    private boolean MobileWalletLongClick()
    {
        return CopyText(Utility.Page.GetTextInputEditTextValue(mobile));
    }

    private boolean CopyText(String text)
    {
        // Copies the text and then confirms with a toast; the result is fixed at true whatever the
        // text is.
        Utility.SaveTextToClipboard(this, text);
        Utility.ToastMessage(this, getString(R.string.Message_CopiedToClipboard));
        return true;
    }
    //endregion

    //region Private Methods

    private void BuildDiallerList(ArrayList< HashMap< String, String > > diallers)
    {
        LinearLayout layout = findViewById(R.id.TransBankMobileDiallerContentLayout);
        if (layout != null)
        {
            // Clears any earlier rows so a repeated build does not append duplicates.
            layout.removeAllViewsInLayout();
            for (int i =0; i < diallers.size(); i++)
            {
                // Entries missing either "Key" or "Value" are skipped; the Key is the visible
                // label and the Value is what gets dialled.
                if (diallers.get(i).containsKey("Key") && diallers.get(i).containsKey("Value"))
                {
                    layout.addView(CreateDiallerTextView(diallers.get(i).get("Key"), diallers.get(i).get("Value")));
                }
            }
        }
    }

    /**
     * diallerValue is final so the anonymous click listener can capture it; each row keeps its own
     * value.
     */
    private TextView CreateDiallerTextView(String displayText, final String diallerValue)
    {
        TextView control = new TextView(this);
        control.setText(displayText);
        control.setTextAppearance(this, R.style.EditTextInput);
        // Padding values are in pixels, not density-independent units, so the indent differs in
        // size between screens.
        control.setPadding(10, 5, 0, 5);
        control.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DiallerOnClick(diallerValue);
            }
        });

        return control;
    }

    private void DiallerOnClick(String dialerValue)
    {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only opens the dialler with the number filled in; the user still has to
        // place the call. The value is encoded into the tel: URI, so a # in a code reaches the dialler.
        intent.setData(Uri.fromParts("tel", dialerValue, null));
        startActivity(intent);
    }

    private void BuildInstructionsList(ArrayList< HashMap< String, String > > instructions)
    {
        LinearLayout layout = findViewById(R.id.TransBankInstructionsContentLayout);
        if (layout != null)
        {
            // Clears earlier content so rebuilding does not duplicate the instructions.
            layout.removeAllViewsInLayout();
            for (int i =0; i < instructions.size(); i++)
            {
                // Each valid entry adds two views, a header and a value, so three entries with one
                // missing "Value" give four child views.
                if (instructions.get(i).containsKey("Key") && instructions.get(i).containsKey("Value"))
                {
                    layout.addView(CreateInstructionHeader(instructions.get(i).get("Key")));
                    layout.addView(CreateInstructionValue(instructions.get(i).get("Value")));
                }
            }
        }
    }

    private TextView CreateInstructionHeader(String displayText)
    {
        TextView control = new TextView(this);
        control.setText(displayText);
        control.setTextAppearance(this, R.style.EditTextHeader);
        // Headers take the style's text appearance but a fixed blue colour set after it, which
        // overrides the style's colour.
        control.setTextColor(getResources().getColor(R.color.SpBlue));

        return control;
    }

    private TextView CreateInstructionValue(String displayText)
    {
        TextView control = new TextView(this);
        control.setText(displayText);
        control.setTextAppearance(this, R.style.EditTextInput);
        control.setTextColor(getResources().getColor(R.color.DarkGrey));
        // The value is indented from its header by the left padding, again in pixels.
        control.setPadding(10, 0, 0, 5);

        return control;
    }

    //endregion
}
