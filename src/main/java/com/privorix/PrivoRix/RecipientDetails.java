/*
 * Shows a saved payee read-only or as an edit form, or a blank form for a new one, and lets the
 * user save, delete, invite or pay that payee. onCreate loads cached session data and binds the
 * views, then InitializePage fills and wires the inputs. SetLayoutByCountry shows only the inputs
 * that the selected country's config lists, and CheckBanks with UpdateBankListForCountry supply
 * the bank choices. Popups, dialogs and onActivityResult write back into the inputs, while
 * mBankCode and mBranchCode keep the codes behind the displayed names. Saving runs PageIsValid,
 * builds a Recipient and sends it on an AsyncTask, and each reply refreshes the cached list before
 * GoBack.
 */
package com.privorix.PrivoRix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.Extras.PhoneContactDetails;
import com.privorix.PrivoRix.Extras.RequestPermission;
import com.privorix.PrivoRix.Popups.BankSearchPopup;
import com.privorix.PrivoRix.Popups.PopupCountry;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.BankCountry;
import com.privorix.PrivoRix.SpObjects.ConfigRecipient;
import com.privorix.PrivoRix.SpObjects.Country;
import com.privorix.PrivoRix.SpObjects.Recipient;
import com.privorix.PrivoRix.SpObjects.SendObject;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpTasks.SendInvite;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen state lives in fields shared by the UI callbacks and the AsyncTask result handlers. All
 * of these run on the main thread except doInBackground, which reads its own rec, mobileCode and
 * context plus, for edit and delete, the recipientID field.
 */
public class RecipientDetails extends AppCompatActivity
{
    /**
     * Intent extra keys read in onCreate. When no cached recipient is found for the ID, the
     * new-recipient form opens, and an ID of -1 also opens the contact picker straight away.
     */
    public static final String RecipientIDFinal = "RECIPIENTID";
    public static final String PageInEditModeFinal = "PAGEINEDIT";
    public static final String FromSendMoneyFinal = "RECFROMSENDMONEY";
    /**
     * Extra key under which the bank search popup returns its JSON result. onActivityResult checks
     * for it whatever the request code.
     */
    public static final String SearchFoundBankFinal = "SEARCHFOUNDBANK";
    private LinearLayout editLayout, viewLayout, bankLayout, addressLayout;
    private MaterialTextView headerText, bankLayoutText, addressLayoutText;
    private MaterialButton saveButton;
    private ImageView countryFlag, mobileFlag;
    private TextInputEditText inputName, inputMobile, inputEmail, inputAddress, inputCity, inputState, inputCountry, inputPostCode;
    private TextInputEditText inputReason, inputRelationship, inputNationality, inputIDNumber;
    private TextInputEditText inputBank, inputBranch, inputBankSortCode, inputBankAccount, inputBankIban, inputBankIFSC, inputBankSwift, inputBankBSB, inputBankABA;
    /**
     * ChangeEditMode flips inEditMode itself, so code that wants a given mode sets the opposite
     * value first. editModeOnly marks the new-recipient form, for which Back always closes the
     * page. invitationSent blocks a second invite from this page instance.
     */
    private boolean fromSendMoney = false, inEditMode = false, editModeOnly = false, invitationSent = false, hasBranches = false;
    /**
     * ID of the recipient shown. After a successful add it is replaced by the new recipient's ID,
     * and the edit and delete tasks send it as recID.
     */
    private int recipientID = 0;
    /**
     * ISO country list used to resolve flags and dialling prefixes from numbers and codes. It must
     * be loaded before InitializePage reads it.
     */
    private ArrayList<Country> isoList = new ArrayList<>();
    private Recipient recipient;
    private ConfigRecipient configRecipient;
    /**
     * mBankCode and mBranchCode hold the codes behind the bank and branch names shown in the
     * inputs, and they are what gets saved. mMobileCountryCode is the ISO code of the mobile
     * number's country and is sent as mobileCountryCode.
     */
    private String mBankCode = null, mBranchCode = null, mMobileCountryCode = "";
    /**
     * bankListMemory is every cached country's bank list. bankListForCountry holds the flattened
     * banks of the selected country, which the bank and branch dialogs read.
     */
    private ArrayList<BankCountry> bankListMemory = new ArrayList<>();
    private ArrayList<BankCountry.BankInfo> bankListForCountry = new ArrayList<>();
    /**
     * Previous sort code text, compared with the new text in SortCodeTextChange to tell typing
     * apart from deleting.
     */
    private String runningSortCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recipient);

        // Without extras the defaults stay: ID 0, with the edit and send-money flags false.
        Bundle b = getIntent().getExtras();

        if (b != null)
        {
            recipientID = b.getInt(RecipientIDFinal);
            inEditMode = b.getBoolean(PageInEditModeFinal);
            fromSendMoney = b.getBoolean(FromSendMoneyFinal);
        }

        // Session data must be loaded and every view bound before InitializePage, because it reads
        // configRecipient, recipient and isoList and touches the inputs. A null recipient here
        // means none is cached for this ID.
        configRecipient = SessionVariables.Get.ConfigRecipient(this);
        recipient = SessionVariables.Get.Recipient(this, recipientID);
        editLayout = findViewById(R.id.RecipientEditLayout);
        viewLayout = findViewById(R.id.RecipientViewLayout);
        bankLayout = findViewById(R.id.RecipientBankLayout);
        addressLayout = findViewById(R.id.RecipientAddressLayout);
        saveButton = findViewById(R.id.RecipientBtnSave);
        headerText = findViewById(R.id.RecipientHeader);
        bankLayoutText = findViewById(R.id.RecipientBankLayoutHeader);
        addressLayoutText = findViewById(R.id.RecipientAddressLayoutHeader);
        countryFlag = findViewById(R.id.RecipientCountryImage);
        mobileFlag = findViewById(R.id.RecipientMobileCodeImage);
        inputName = findViewById(R.id.RecipientNameInput);
        inputMobile = findViewById(R.id.RecipientMobileInput);
        inputEmail = findViewById(R.id.RecipientEmailInput);
        inputAddress = findViewById(R.id.RecipientAddressInput);
        inputCity = findViewById(R.id.RecipientCityInput);
        inputState = findViewById(R.id.RecipientStateInput);
        inputPostCode = findViewById(R.id.RecipientPostCodeInput);
        inputCountry = findViewById(R.id.RecipientCountryInput);
        inputReason = findViewById(R.id.RecipientInputReason);
        inputRelationship = findViewById(R.id.RecipientInputRelationship);
        inputNationality = findViewById(R.id.RecipientInputNationality);
        inputBank = findViewById(R.id.RecipientBankInput);
        inputBranch = findViewById(R.id.RecipientBranchInput);
        inputBankSortCode = findViewById(R.id.RecipientSortCodeInput);
        inputBankIban = findViewById(R.id.RecipientIbanInput);
        inputBankAccount = findViewById(R.id.RecipientBankNumberInput);
        inputBankIFSC = findViewById(R.id.RecipientBankIFSCInput);
        inputBankSwift = findViewById(R.id.RecipientBankSwiftInput);
        inputBankBSB = findViewById(R.id.RecipientBankBSBInput);
        inputBankABA = findViewById(R.id.RecipientBankABAInput);
        inputIDNumber = findViewById(R.id.RecipientInputIDNumber);
        isoList = SessionVariables.Get.IsoCountries(this);

        InitializePage();

        // A send-money caller asking for edit mode: inEditMode is set false first because
        // ChangeEditMode flips it, so the call lands in its edit branch and shows the form with
        // the save button.
        if (inEditMode && fromSendMoney)
        {
            inEditMode = false;
            ChangeEditMode();
        }
    }

    /**
     * Fills the page from recipient, or starts a blank one, then wires the read-only picker
     * inputs, and finally loads banks and lays out the inputs for the selected country. GoBack
     * calls it again to throw away unsaved edits.
     */
    private void InitializePage()
    {
        if (recipient == null)
        {
            InitializePageNullRecipient();
        }
        else
        {
            InitializePageHasRecipient();
        }
        if (recipient == null)
        {
            InitializePageNullRecipient();
        }

        //Bank click
        bankLayoutText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ToggleBankSection();
            }
        });

        //Address click
        addressLayoutText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ToggleAddressSection();
            }
        });

        //Mobile code click
        mobileFlag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the country popup in ISO mode with the country derived from the number
                // typed so far. Because showMobileCode is true, the reply changes the mobile flag
                // and prefix, not the nationality.
                ChangeMobileCodeClick("LISTTYPEISO", Utility.Country.GetCountryCodeFromPhoneNumber(isoList, Utility.Page.GetTextInputEditTextValue(inputMobile)));
            }
        });

        //Reason for sending
        String reason = "";
        // Reasons are stored as codes. The input shows the matching message, and
        // CreateNewRecipientFromPage maps it back to a code on save.
        if (recipient != null && !Utility.IsNullOrEmpty(recipient.reasonForSending))
        {
            reason = Utility.Settings.GetReasonMessageFromCode(this, recipient.reasonForSending);
        }

        inputReason.setText(reason);
        // TYPE_NULL keeps the keyboard away, so gaining focus acts as a tap that opens the choice
        // dialog. Moving focus to the header afterwards lets the next tap gain focus and fire
        // again.
        inputReason.setInputType(InputType.TYPE_NULL);
        inputReason.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    ReasonSelect();
                    headerText.requestFocus();
                }
            }
        });

        //Relationship
        inputRelationship.setText(Utility.Settings.GetRelationshipMessageFromCode(this, recipient.relationship));
        // Relationship and nationality are pickers behind read-only inputs in the same way.
        // recipient is not null at this point, because the new-recipient path has just created
        // one.
        inputRelationship.setInputType(InputType.TYPE_NULL);
        inputRelationship.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    RelationshipSelect();
                    inputRelationship.clearFocus();
                }
            }
        });

        //Nationality click
        inputNationality.setText(Utility.Country.GetCountryNameFromCountryCode(this, recipient.nationalityCountryCode));
        inputNationality.setInputType(InputType.TYPE_NULL);
        inputNationality.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // An empty nationality starts from the destination country's name. The popup
                    // then opens with that country preselected, and a cancelled popup still leaves
                    // the field filled in.
                    String selCountryName = Utility.Page.GetTextInputEditTextValue(inputNationality);

                    if (Utility.IsNullOrEmpty(selCountryName))
                    {
                        selCountryName = Utility.Page.GetTextInputEditTextValue(inputCountry);
                        inputNationality.setText(selCountryName);
                    }

                    // LISTTYPEISO with showMobileCode false routes the reply to the nationality
                    // input in onActivityResult.
                    ChangeCountryClick("LISTTYPEISO", selCountryName);
                    inputNationality.clearFocus();
                }
            }
        });

        //Bank IFSC
        inputBankIFSC.setInputType(InputType.TYPE_NULL);
        inputBankIFSC.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Opens the bank search popup for the selected country. Its reply fills IFSC
                    // for IN or SWIFT for CN.
                    LaunchBankSearchPopup();
                    headerText.requestFocus();
                }
            }
        });
        // The SWIFT field of CN looks its code up the same way.
        inputBankSwift.setInputType(InputType.TYPE_NULL);
        // getOnFocusChangeListener returns the IFSC listener set just above, so this line must
        // stay after it.
        inputBankSwift.setOnFocusChangeListener(inputBankIFSC.getOnFocusChangeListener());

        //Bank
        inputBank.setInputType(InputType.TYPE_NULL);
        inputBank.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // The bank and branch dialogs list bankListForCountry, which CheckBanks and
                    // SetLayoutByCountry fill for the selected country.
                    BankSelect();
                    headerText.requestFocus();
                }
            }
        });

        //Branch
        inputBranch.setInputType(InputType.TYPE_NULL);
        inputBranch.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    BranchSelect();
                    inputBranch.clearFocus();
                }
            }
        });

        //Sortcode formatting
        inputBankSortCode.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // Every text change passes through here, including the ones SortCodeTextChange
                // itself makes with setText.
                SortCodeTextChange(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        ImageView ind = (ImageView) findViewById(R.id.RecipientViewIcon);
        ind.setColorFilter(ContextCompat.getColor(this, R.color.DarkGrey));

        // CheckBanks reloads the cache itself and maps mBankCode and mBranchCode to names. The
        // layout call after it applies the config for the country now shown.
        bankListMemory = SessionVariables.Get.Banks(this);
        CheckBanks();
        SetLayoutByCountry(Utility.Country.GetCountryCodeFromCountryName(this, Utility.Page.GetTextInputEditTextValue(inputCountry)));
    }

    /**
     * Prepares the blank form for a new recipient: switches to edit mode, picks a starting
     * destination country, prefills the mobile prefix and wires the country picker. Only this path
     * wires that picker.
     */
    private void InitializePageNullRecipient()
    {
        SpUser user = SessionVariables.Get.User(this);

        // A missing user, or user ID 0, shows an error and finishes the activity.
        if (user == null || user.userID == 0)
        {
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
            Utility.FinishActivity(this);
            finish();
        }

        Mixpanel.LogToMixpanel(this, "Recipient>> Add");

        recipient = new Recipient();
        recipient.countryCode = Utility.User.GetUserPreferredDestinationCountry(this);

        // inEditMode is set false so that ChangeEditMode takes its edit branch and shows the form.
        inEditMode = false;
        ChangeEditMode();

        if (recipientID == -1)
        {
            LaunchContactSelect();
        }

        // editModeOnly makes GoBack close the page instead of returning to a view layout that a
        // new recipient has no data for.
        editModeOnly = true;
        headerText.setText(getString(R.string.Recipient_New));

        findViewById(R.id.RecipientImportButton).setVisibility(View.VISIBLE);

        // The country is chosen in this order: the preferred destination if it is in the
        // destination list, else the country of the first cached recipient, else NG. A code
        // missing from the list gives null and leaves the country inputs untouched.
        ArrayList<Country> countryListTo = SessionVariables.Get.DestinationCountries(this);
        Country selCountry = Utility.Country.GetCountryFromCountryCode(countryListTo, recipient.countryCode);

        boolean hasPreset = false;
        // Checks if its in list
        if (selCountry != null)
        {
            for (int i = 0; i < countryListTo.size(); i++)
            {
                Country c = countryListTo.get(i);
                if (c.code.equals(selCountry.code))
                {
                    hasPreset = true;
                    break;
                }
            }
        }

        if (!hasPreset)
        {
            // Try use from list
            ArrayList<Recipient> recs = SessionVariables.Get.Recipients(this);

            if (recs != null && !recs.isEmpty())
            {
                selCountry = Utility.Country.GetCountryFromCountryCode(countryListTo, recs.get(0).countryCode);
            }
            else
            {
                // Or just use NG
                selCountry = Utility.Country.GetCountryFromCountryCode(countryListTo, "NG");
            }
        }

        if (selCountry != null)
        {
            Utility.Formatting.SetFlagImage(this, countryFlag, selCountry.code);
            Utility.Formatting.SetFlagImage(this, mobileFlag, selCountry.code);

            mMobileCountryCode = selCountry.code;
            // Starts the mobile input with the country's dialling prefix and a trailing space. For
            // example, prefix 234 gives "+234 ".
            inputMobile.setText(String.format("+%1$s ", selCountry.phonePrefix));

            inputCountry.setText(selCountry.name);
            inputNationality.setText(selCountry.name);
        }

        //Country click
        inputCountry.setInputType(InputType.TYPE_NULL);
        inputCountry.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // LISTTYPEDEST replies replace the country, clear the bank inputs and redo the
                    // layout.
                    ChangeCountryClick("LISTTYPEDEST", Utility.Page.GetTextInputEditTextValue(inputCountry));
                    inputCountry.clearFocus();
                }
            }
        });

        //Country flag click
        countryFlag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ChangeCountryClick("LISTTYPEDEST", Utility.Page.GetTextInputEditTextValue(inputCountry));
            }
        });
    }

    /**
     * Fills the inputs and view texts from the stored recipient. Name and country are disabled
     * because an existing recipient keeps them.
     */
    private void InitializePageHasRecipient()
    {
        Mixpanel.LogToMixpanel(this, "Recipient>> Detail");
        headerText.setText(recipient.name);

        inputName.setText(recipient.name);
        inputMobile.setText(recipient.mobile);
        inputEmail.setText(recipient.email);

        inputAddress.setText(recipient.address1);
        inputCity.setText(recipient.city);
        inputState.setText(recipient.state);
        inputPostCode.setText(recipient.postCode);
        inputIDNumber.setText(recipient.idNumber);

        MaterialTextView txt = (MaterialTextView) findViewById(R.id.RecipientNameText);
        txt.setText(recipient.name);

        txt = (MaterialTextView) findViewById(R.id.RecipientMobileText);
        txt.setText(String.format("+%1$s", recipient.mobile));

        txt = (MaterialTextView) findViewById(R.id.RecipientBankText);
        // The summary line shows the bank name and account number, such as "Bank A 0123", or the
        // email when no bank name is stored.
        txt.setText(Utility.IsNullOrEmpty(recipient.bankDetails.bankName) ? recipient.email : String.format("%1$s %2$s", recipient.bankDetails.bankName, recipient.bankDetails.accountNumber));

        //Name
        inputName.setEnabled(false);
        // The icon's toast explains why the disabled name can't be changed.
        ImageView ind = (ImageView) findViewById(R.id.RecipientNameIcon);
        ind.setVisibility(View.VISIBLE);
        ind.setColorFilter(ContextCompat.getColor(this, R.color.LightGrey));
        ind.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Utility.ToastMessage(view.getContext(), getString(R.string.Message_RecipientCantEditName));
            }
        });

        //Country
        inputCountry.setEnabled(false);
        inputCountry.setText(Utility.Country.GetCountryNameFromCountryCode(this, recipient.countryCode));
        Utility.Formatting.SetFlagImage(this, countryFlag, recipient.countryCode, true);

        // The mobile flag follows the number's own dialling prefix. That can differ from the
        // destination country, whose flag the view layout shows.
        mMobileCountryCode = Utility.Country.GetCountryCodeFromPhoneNumber(isoList, recipient.mobile);
        Utility.Formatting.SetFlagImage(this, mobileFlag, mMobileCountryCode);
        ImageView viewMobileFlag = findViewById(R.id.RecipientMobileFlag);
        Utility.Formatting.SetFlagImage(this, viewMobileFlag, recipient.countryCode);

        //Bank details
        mBankCode = recipient.bankDetails.bankCode;
        mBranchCode = recipient.bankDetails.branchCode;

        inputBankIban.setText(recipient.bankDetails.iban);
        inputBankAccount.setText(recipient.bankDetails.accountNumber);
        inputBankIFSC.setText(recipient.bankDetails.ifscCode);
        inputBankSortCode.setText(recipient.bankDetails.sortCode);
        inputBankSwift.setText(recipient.bankDetails.swiftCode);
        inputBankABA.setText(recipient.bankDetails.abaRoutingNumber);
        inputBankBSB.setText(recipient.bankDetails.bsbNumber);
    }

    /**
     * Fills name, email and mobile from a picked contact. The input keeps the + form of the
     * number, while a copy stripped of +00, +0 or + is used to find the country. For example, "+44
     * 7700 900123" becomes "+447700900123" in the input and is looked up as "447700900123". A
     * number without + leaves the country as it was.
     */
    private void SetValuesFromImport(String name, String mobile, String email)
    {
        inputName.setText("");
        inputEmail.setText("");
        inputMobile.setText("");

        inputName.setText(name.trim());
        inputEmail.setText(email);
        String num = Utility.Formatting.RemoveWhiteSpace(mobile);
        inputMobile.setText(num);

        if (num.contains("+"))
        {
            if (num.contains("+00"))
            {
                num = num.replace("+00", "");
            }
            else if (num.contains("+0"))
            {
                num = num.replace("+0", "");
            }
            else
            {
                num = num.replace("+", "");
            }

            // A match moves the destination country, both flags and the layout to that country. No
            // match leaves them all alone.
            Country country = Utility.Country.GetCountryFromPhoneNumber(isoList, num);

            if (country != null)
            {
                Utility.Formatting.SetFlagImage(this, countryFlag, country.code);
                Utility.Formatting.SetFlagImage(this, mobileFlag, country.code);
                inputCountry.setText(country.name);
                mMobileCountryCode = country.code;
                SetLayoutByCountry(Utility.Country.GetCountryCodeFromCountryName(this, country.name));
            }
        }
    }

    /**
     * Toggles between the read-only view layout and the edit form, and flips inEditMode itself.
     * Callers that need a given mode set inEditMode to the opposite value first. The edit branch
     * re-applies the country layout before the form is shown.
     */
    private void ChangeEditMode()
    {
        if (inEditMode)
        {
            //Save
            inEditMode = false;
            saveButton.setVisibility(View.GONE);
            viewLayout.animate().alpha(1.0f).setDuration(1000);
            viewLayout.setVisibility(View.VISIBLE);
            editLayout.animate().alpha(0.0f).setDuration(1000);
            editLayout.setVisibility(View.GONE);
            headerText.setVisibility(View.GONE);
        }
        else
        {
            //Edit
            inEditMode = true;
            saveButton.setVisibility(View.VISIBLE);
            SetLayoutByCountry(Utility.Country.GetCountryCodeFromCountryName(this, Utility.Page.GetTextInputEditTextValue(inputCountry)));
            editLayout.animate().alpha(1.0f).setDuration(1000);
            editLayout.setVisibility(View.VISIBLE);

            viewLayout.animate().alpha(0.0f).setDuration(1000);
            viewLayout.setVisibility(View.GONE);
            headerText.setVisibility(View.VISIBLE);
        }
    }

    /* Buttons */
    public void onBackPressed()
    {
        // Hardware back uses the same GoBack logic that runs after a save or delete.
        GoBack();
    }

    /**
     * Back from an edited existing recipient throws away the edits: it refills the page from
     * recipient and returns to view mode. New recipients, send-money callers and view mode close
     * the page instead.
     */
    private void GoBack()
    {
        if (inEditMode && !fromSendMoney && !editModeOnly)
        {
            InitializePage();
            ChangeEditMode();
        }
        else
        {
            ClosePage();
        }
    }

    /**
     * Returns RESULT_OK with a reload marker. For the send-money flow it also returns the
     * recipient's ID. When a stored send object has a positive recipient ID and a destination
     * currency, it also points that object at this recipient.
     */
    private void ClosePage()
    {
        Intent i = new Intent();
        i.putExtra("HOMEFUNCTONRETURN", "RELOADRECSREPEATER");

        if (fromSendMoney)
        {
            SendObject sendObj = SessionVariables.Get.SendMoney(this);

            if (sendObj != null && sendObj.recipientID > 0 && !Utility.IsNullOrEmpty(sendObj.destCurrency))
            {
                sendObj.recipientID = recipient.recID;
                SessionVariables.Set.SendMoney(this, sendObj);
            }

            i.putExtra("RECADDSENDMONEYBENID", recipient.recID);
        }

        setResult(Activity.RESULT_OK, i);
        Utility.FinishActivity(this);
    }

    public void RecipientBtnSendMoney_click(View view)
    {
        LaunchSendMoney();
    }

    /**
     * Stores this recipient in the send object and finishes with the LAUNCHSENDMONEY marker for
     * the caller.
     */
    private void LaunchSendMoney()
    {
        Intent i = new Intent();
        i.putExtra("HOMEFUNCTONRETURN", "LAUNCHSENDMONEY");
        setResult(Activity.RESULT_OK, i);

        SendObject sendObj = SessionVariables.Get.SendMoney(this, true);
        sendObj.recipientID = recipient.recID;
        SessionVariables.Set.SendMoney(this, sendObj);

        Utility.FinishActivity(this);
    }

    public void RecipientBtnPastTransfers_click(View view)
    {
        // Opens the transaction search prefiltered by the recipient's name.
        Intent i = new Intent(this, TransactionSearch.class);
        Bundle b = new Bundle();
        b.putString("PRESELREC", recipient.name);
        i.putExtras(b);
        this.startActivity(i);
    }

    public void RecipientBtnInvite_click(View view)
    {
        if (!invitationSent)
        {
            String toList = String.format("%1$s;%2$s", recipient.mobile, recipient.email);
            new SubmitInvitations(RecipientDetails.this, toList).execute();

            invitationSent = true;
            Utility.ToastMessage(this, getString(R.string.Message_InvitationSubmit));
        }
        else
        {
            Utility.ToastMessage(this, getString(R.string.Message_InvitationSubmitAlreadySent));
        }
    }

    /**
     * Reuses the SendInvite task and only redirects its result to this activity.
     */
    private class SubmitInvitations extends SendInvite
    {
        SubmitInvitations(Context context, String toList)
        {
            super(context, toList);
        }

        @Override
        protected void onPostExecute(String result)
        {
            SubmitInvitationsResult(result);
        }
    }

    /**
     * Every outcome shows an alert. The server's message is shown when the reply decodes and
     * carries one; otherwise the generic error is shown, and that includes a decoded reply without
     * a message.
     */
    private void SubmitInvitationsResult(String result)
    {
        if (Utility.IsNullOrEmpty(result))
        {
            //Something went wrong
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
        }
        else
        {
            ApiResponse res = ApiResponse.DeserializeFromJson(result);

            if (res == null)
            {
                //Cant deserialize
                Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
            }
            else if (!Utility.IsNullOrEmpty(res.message))
            {
                //Message
                Utility.Alert(this, res.message);
            }
            else
            {
                Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
            }
        }
    }

    public void RecipientBtnEdit_click(View view)
    {
        // Switches to the edit form. From view mode this depends on inEditMode being false.
        ChangeEditMode();
        Mixpanel.LogToMixpanel(this, "Recipient>> Edit");
    }

    public void RecipientBtnDelete_click(View view)
    {
        // Asks for confirmation. Only OK deletes; back or a tap outside just dismisses the dialog.
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setMessage(getString(R.string.Message_RecipientDelete))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.Gen_OK), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        DeleteRecipient();
                    }
                })
                .show();
    }

    public void RecipientBtnSave_click(View view)
    {
        // recID 0 marks a recipient not yet on the server, so it is posted as new. Any other ID is
        // updated.
        if (recipient.recID == 0)
        {
            //New
            AddNewRecipient();
        }
        else
        {
            //Edit
            EditRecipient();
        }

    }

    public void ImportContact_click(View view)
    {
        LaunchContactSelect();
    }

    /**
     * Both the permission screen and the contact picker use request code 5. onActivityResult tells
     * them apart by the HOMEFUNCTONRETURN extra, which the picker reply does not carry.
     */
    private void LaunchContactSelect()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            // If Android offers no rationale and the stored contacts flag shows the permission
            // screen has already been through once, only a toast is shown. Otherwise the
            // permission screen is opened.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) && SessionVariables.Get.PermissionContacts(this))
            {
                Utility.ToastMessage(this, String.format(getString(R.string.Permission_DeniedWithTick), "Contacts"));
            }
            else
            {
                Intent i = new Intent(this, RequestPermission.class);
                i.putExtra("PERMISIONS", new String[]{"PERMISIONCONTACTS"});
                this.startActivityForResult(i, 5);
            }
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 5);
        }
    }

    /* Button logic */
    private void ToggleBankSection()
    {
        // Expands or collapses the optional bank section. ToggleAddressSection does the same for
        // the address section.
        if (bankLayout.getVisibility() == View.GONE)
        {
            bankLayout.animate().alpha(1.0f).setDuration(1000);
            bankLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            bankLayout.animate().alpha(0.0f).setDuration(1000);
            bankLayout.setVisibility(View.GONE);
        }
    }

    private void ToggleAddressSection()
    {
        if (addressLayout.getVisibility() == View.GONE)
        {
            addressLayout.animate().alpha(1.0f).setDuration(1000);
            addressLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            addressLayout.animate().alpha(0.0f).setDuration(1000);
            addressLayout.setVisibility(View.GONE);
        }
    }

    /* Popups */
    private void ChangeCountryClick(String type, String selectedVal)
    {
        StartCountrySelection(type, selectedVal, false);
    }

    private void StartCountrySelection(String type, String selectedVal, boolean showMobileCode)
    {
        // A progress dialog is shown before the popup opens. SELCOUNTRYCODE carries a country name
        // at every call in this class. COUNTRYLISTTYPE and SHOWMOBILECODE come back in the reply
        // and decide what it updates.
        Utility.ProgressDialogShow(RecipientDetails.this, RecipientDetails.this, getString(R.string.Message_RetrievingCountries));

        //Launch
        Bundle b = new Bundle();
        b.putString("COUNTRYLISTTYPE", type);
        b.putString("SELCOUNTRYCODE", selectedVal);
        b.putBoolean("SHOWMOBILECODE", showMobileCode);
        Intent intent = new Intent(this, PopupCountry.class);
        intent.putExtras(b);
        this.startActivityForResult(intent, 5);
    }

    public void ChangeMobileCodeClick(String type, String selectedVal)
    {
        // Takes an ISO code and passes its country name, which is what StartCountrySelection
        // receives from the other callers.
        StartCountrySelection(type, Utility.Country.GetCountryNameFromCountryCode(this, selectedVal), true);
    }

    /**
     * Adds the dashes of a sort code while the user types and caps it at 8 characters. Typing
     * "1","2" gives "12-", then "3","4" gives "12-34-", then "5","6" gives "12-34-56", and any
     * ninth character is cut off. runningSortCode holds the previous value, so growth can be told
     * apart from deletion, which clears the field. setText inside the watcher fires afterTextChanged again; on that
     * re-entry the length is 3 or 6, so nothing more is added.
     */
    private void SortCodeTextChange(String currentVal)
    {
        // Dashes are added only at lengths 2 and 5. So pasting "123456" in one go stays undashed,
        // while pasting 11 characters is cut to the first 8.
        if (currentVal.length() > runningSortCode.length())
        {
            if (currentVal.length() == 2 || currentVal.length() == 5)
            {
                currentVal = currentVal + "-";
                inputBankSortCode.setText(currentVal);
                inputBankSortCode.setSelection(Utility.Page.GetTextInputEditTextValue(inputBankSortCode).length());
            }
            else if (currentVal.length() > 8)
            {
                currentVal = currentVal.substring(0, 8);
                inputBankSortCode.setText(currentVal);
                inputBankSortCode.setSelection(Utility.Page.GetTextInputEditTextValue(inputBankSortCode).length());
            }
        }
        else if (currentVal.length() != runningSortCode.length() && currentVal.length() > 0)
        {
            inputBankSortCode.setText("");
            currentVal = "";
        }

        runningSortCode = currentVal;
    }

    private void ReasonSelect()
    {
        Mixpanel.LogToMixpanel(this, "Recipient>> Reason for transfer");
        ArrayList<String> purposes = Utility.Settings.CreateReasonsForSendingList(this, false);

        // Preselects the current reason by a case-insensitive match, so "family support" matches
        // "Family Support". With no match selItem stays -1 and no item is checked.
        int selItem = -1;
        String selValue = Utility.Page.GetTextInputEditTextValue(inputReason);

        if (!Utility.IsNullOrEmpty(selValue) && purposes != null)
        {
            selValue = selValue.toLowerCase();
            for (int i = 0; i < purposes.size(); i++)
            {
                String p = purposes.get(i).toLowerCase();
                if (p.equals(selValue))
                {
                    selItem = i;
                    break;
                }
            }
        }

        // A null list gives an empty dialog instead of a failure.
        final CharSequence[] items = purposes == null ? new CharSequence[0] : purposes.toArray(new CharSequence[purposes.size()]);
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(getString(R.string.Recipient_Reason)).setCancelable(true).setSingleChoiceItems(items, selItem, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                ReasonSelected(items[item].toString());
                dialog.dismiss();
            }
        }).show();
    }

    private void ReasonSelected(String reason)
    {
        inputReason.setText(reason);
    }

    private void RelationshipSelect()
    {
        // Works like ReasonSelect over the relationship messages. The chosen message is mapped to
        // a code only on save.
        Mixpanel.LogToMixpanel(this, "Recipient>> Relationship");
        ArrayList<String> relationships = Utility.Settings.CreateRecipientRelationshipsList(this, false);

        int selItem = -1;
        String selValue = Utility.Page.GetTextInputEditTextValue(inputRelationship);

        if (!Utility.IsNullOrEmpty(selValue))
        {
            selValue = selValue.toLowerCase();
            for (int i = 0; i < relationships.size(); i++)
            {
                String p = relationships.get(i).toLowerCase();
                if (p.equals(selValue))
                {
                    selItem = i;
                    break;
                }
            }
        }

        final CharSequence[] items = relationships == null ? new CharSequence[0] : relationships.toArray(new CharSequence[relationships.size()]);
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(getString(R.string.Recipient_Relationship)).setCancelable(true).setSingleChoiceItems(items, selItem, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                RelationshipSelected(items[item].toString());
                dialog.dismiss();
            }
        }).show();
    }

    private void RelationshipSelected(String relationship)
    {
        inputRelationship.setText(relationship);
    }

    /* Banks */
    private void LaunchBankSearchPopup()
    {
        // Uses request code 0. The reply is picked out by the SEARCHFOUNDBANK extra, and the popup
        // gets the selected country's ISO code.
        Intent i = new Intent(this, BankSearchPopup.class);
        Bundle b = new Bundle();
        b.putString("BANKSEARCHPOPCOUNTRY", Utility.Country.GetCountryCodeFromCountryName(this, Utility.Page.GetTextInputEditTextValue(inputCountry)));
        i.putExtras(b);
        this.startActivityForResult(i, 0);
    }

    private void BankSelect()
    {
        // Lists the bank names for the selected country and checks the one whose code equals
        // mBankCode. The loop doesn't stop at a match, so with repeated codes the last one is
        // checked. A null mBankCode checks nothing.
        ArrayList<String> choices = new ArrayList<>();
        int selItem = -1;

        for (int i = 0; i < bankListForCountry.size(); i++)
        {
            BankCountry.BankInfo b = bankListForCountry.get(i);
            choices.add(b.name);

            if (b.code.equals(mBankCode))
            {
                selItem = i;
            }
        }

        final CharSequence[] items = choices.toArray(new CharSequence[choices.size()]);

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(getString(R.string.Recipient_BankSelect))
                .setCancelable(true)
                .setSingleChoiceItems(items, selItem, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        BankSelected(items[item].toString());
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Banks are matched by name, so with duplicate names the first wins. Choosing a bank clears
     * any earlier branch so the old code is not sent with the new bank.
     */
    private void BankSelected(String bankName)
    {
        for (int i = 0; i < bankListForCountry.size(); i++)
        {
            BankCountry.BankInfo b = bankListForCountry.get(i);
            if (b.name.equals(bankName))
            {
                mBankCode = b.code;
                mBranchCode = "";
                inputBranch.setText("");

                if (b.branches != null && b.branches.size() > 0)
                {
                    ShowHideInput(inputBranch, true);
                }

                inputBank.setText(b.name);
                break;
            }
        }
    }

    private void BranchSelect()
    {
        // Lists the branches of the first bank whose code equals mBankCode and checks the one
        // matching mBranchCode. With no bank chosen, or a bank without branches, the dialog has no
        // items.
        ArrayList<String> choices = new ArrayList<>();
        int selItem = -1;

        for (int i = 0; i < bankListForCountry.size(); i++)
        {
            BankCountry.BankInfo b = bankListForCountry.get(i);

            if (b.code.equals(mBankCode))
            {
                for (int j = 0; b.branches != null && j < b.branches.size(); j++)
                {
                    BankCountry.Branch branch = b.branches.get(j);
                    choices.add(branch.name);

                    if (branch.code.equals(mBranchCode))
                    {
                        selItem = j;
                    }
                }
                break;
            }
        }

        final CharSequence[] items = choices.toArray(new CharSequence[choices.size()]);

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(getString(R.string.Recipient_BranchSelect))
                .setCancelable(true)
                .setSingleChoiceItems(items, selItem, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        BranchSelected(items[item].toString());
                        dialog.dismiss();
                    }
                }).show();
    }

    private void BranchSelected(String branchName)
    {
        // Takes the first branch with the chosen name in the current bank and stores its code.
        for (int i = 0; i < bankListForCountry.size(); i++)
        {
            BankCountry.BankInfo b = bankListForCountry.get(i);
            if (b.code.equals(mBankCode))
            {
                for (int j = 0; j < b.branches.size(); j++)
                {
                    BankCountry.Branch branch = b.branches.get(j);
                    if (branch.name.equals(branchName))
                    {
                        mBranchCode = branch.code;
                        inputBranch.setText(branchName);
                        return;
                    }
                }
                break;
            }
        }
    }

    /* Activity result */
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        // Handles the bank search reply by its extra on any request code, then the replies on
        // request code 5: country popup, permission screen and contact picker. The country popup
        // and the permission screen name themselves in HOMEFUNCTONRETURN, and a reply without that
        // extra is read as a picked contact.
        super.onActivityResult(reqCode, resultCode, data);

        if (data != null && data.getStringExtra(SearchFoundBankFinal) != null)
        {
            String val = data.getStringExtra(SearchFoundBankFinal);

            if (!Utility.IsNullOrEmpty(val))
            {
                // The popup returns a JSON bank list, and only the first bank of the first country
                // is used.
                ArrayList<BankCountry> banks = BankCountry.DeserializeFromJson(val);

                if (banks != null && !banks.isEmpty())
                {
                    BankCountry country = banks.get(0);
                    BankCountry.BankInfo bank = country.banks.get(0);

                    // A null first bank clears both code inputs.
                    if (bank == null)
                    {
                        inputBankIFSC.setText("");
                        inputBankSwift.setText("");
                    }
                    else
                    {
                        String selectedIso = Utility.Country.GetCountryCodeFromCountryName(this, Utility.Page.GetTextInputEditTextValue(inputCountry));

                        // The found code fills IFSC when India is selected and SWIFT when China is
                        // selected. Any other selected country clears both.
                        if (selectedIso.equals("IN"))
                        {
                            inputBankIFSC.setText(bank.code);
                        }
                        else if (selectedIso.equals("CN"))
                        {
                            inputBankSwift.setText(bank.code);
                        }
                        else
                        {
                            inputBankIFSC.setText("");
                            inputBankSwift.setText("");
                        }
                    }
                }
            }
        }

        if (reqCode == 5)
        {
            // Null data gives "". An OK reply with null data therefore goes to the contact branch,
            // and a cancelled one skips the permission check.
            String returnVal = (data != null) ? data.getStringExtra("HOMEFUNCTONRETURN") : "";

            if (resultCode == Activity.RESULT_OK)
            {
                if (returnVal != null && !Utility.IsNullOrEmpty(returnVal))
                {
                    switch (returnVal)
                    {
                        // Reason and relationship replies write their text straight into the
                        // inputs.
                        case "SENDMONEYREASEL":
                            inputReason.setText(data.getStringExtra("RECPIENTTRANSREA"));
                            break;
                        case "PERMISIONS":
                            // The permission screen returned. Its flag is stored and
                            // LaunchContactSelect is retried, which opens the picker once access
                            // is granted.
                            SessionVariables.Set.PermissionContacts(this);
                            LaunchContactSelect();
                            break;
                        case "RECPIENTRELAT":
                            inputRelationship.setText(data.getStringExtra("RECPIENTRELATVAL"));
                            break;
                        case "COUNTRYSELELECTED":
                            String countryName = data.getStringExtra("COUNTRYSELELECTED");
                            String listType = data.getStringExtra("COUNTRYLISTTYPE");
                            // The reply echoes the list type and mobile flag sent by
                            // StartCountrySelection. A missing SHOWMOBILECODE counts as true.
                            boolean showMobile = data.getBooleanExtra("SHOWMOBILECODE", true);

                            if (listType != null && !Utility.IsNullOrEmpty(listType))
                            {
                                String code = Utility.Country.GetCountryCodeFromCountryName(this, countryName);

                                // Changing the destination clears every bank input, since bank
                                // details belong to one country. The mobile prefix is replaced
                                // only while the mobile text is under 8 characters: "+234 " is
                                // replaced, but "+2348012345" is kept.
                                if (listType.equals("LISTTYPEDEST"))
                                {
                                    inputCountry.setText(countryName);

                                    SetLayoutByCountry(countryName == null ? "" : Utility.Country.GetCountryCodeFromCountryName(this, countryName));

                                    Utility.Formatting.SetFlagImage(this, countryFlag, code);
                                    inputBranch.setText("");
                                    inputBank.setText("");
                                    inputBankSortCode.setText("");
                                    inputBankIFSC.setText("");
                                    inputBankAccount.setText("");
                                    inputBankIban.setText("");
                                    inputBankSwift.setText("");
                                    inputBankABA.setText("");
                                    inputBankBSB.setText("");

                                    if  (Utility.Page.GetTextInputEditTextValue(inputMobile).length() < 8)
                                    {
                                        Utility.Formatting.SetFlagImage(this, mobileFlag, code);
                                        mMobileCountryCode = code;

                                        Country selCountry = Utility.Country.GetCountryFromCountryCode(isoList, code);

                                        if (selCountry != null)
                                        {
                                            inputMobile.setText(String.format("+%1$s ", selCountry.phonePrefix));
                                            inputMobile.setSelection(Utility.Page.GetTextInputEditTextValue(inputMobile).length() - 1);
                                        }
                                    }

                                    // ChangeEditMode flips inEditMode, so flipping it first keeps
                                    // the mode. From edit mode, the edit branch runs again and
                                    // re-lays out the form for the new country.
                                    inEditMode = !inEditMode;
                                    ChangeEditMode();
                                }
                                else if (listType.equals("LISTTYPEISO"))
                                {
                                    // Mobile-code replies move the mobile flag and code, and
                                    // replace the prefix under the same 8-character rule.
                                    // Nationality replies just set the name.
                                    if (showMobile)
                                    {
                                        Utility.Formatting.SetFlagImage(this, mobileFlag, code);
                                        mMobileCountryCode = code;

                                        if (Utility.Page.GetTextInputEditTextValue(inputMobile).length() < 8)
                                        {
                                            Country selCountry = Utility.Country.GetCountryFromCountryCode(isoList, code);

                                            if (selCountry != null)
                                            {
                                                inputMobile.setText(String.format("+%1$s ", selCountry.phonePrefix));
                                                inputMobile.setSelection(Utility.Page.GetTextInputEditTextValue(inputMobile).length() - 1);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        inputNationality.setText(countryName);
                                    }
                                }
                            }
                            break;
                    }
                }
                else
                {
                    // No function return value: result of the contact picker
                    PhoneContactDetails contact = PhoneContactDetails.ReadResponse(this, data);
                    SetValuesFromImport(contact.name, contact.phone, contact.email);
                }
            }
            else
            {
                // A refused permission screen also stores the flag, so the next import attempt can
                // end at the toast in LaunchContactSelect.
                if (returnVal != null && returnVal.equals("PERMISIONS"))
                {
                    SessionVariables.Set.PermissionContacts(this);
                }
            }
        }
    }

    private void ShowHideInput(TextInputEditText input, boolean show)
    {
        // Each input's grandparent must be its TextInputLayout, so hiding covers the whole field
        // along with its hint. A different nesting would fail the cast.
        TextInputLayout layout = (TextInputLayout) findViewById(input.getId()).getParent().getParent();

        if (show)
        {
            layout.setVisibility(View.VISIBLE);
        }
        else
        {
            layout.setVisibility(View.GONE);
        }
    }

    private boolean InputIsVisible(TextInputEditText input)
    {
        // Visibility is read from the same TextInputLayout that ShowHideInput sets.
        TextInputLayout layout = (TextInputLayout) findViewById(input.getId()).getParent().getParent();
        return layout.getVisibility() == View.VISIBLE;
    }

    private void CheckBanks()
    {
        // Reloads the bank cache and lays out for the country shown. When a bank code is stored,
        // it writes that bank's name into the bank input, matching codes case-insensitively. A
        // bank with branches also shows the branch input and names the stored branch, whose code
        // must match exactly. Every cache entry for the country is searched.
        bankListMemory = SessionVariables.Get.Banks(this);

        String selCountryName = Utility.Page.GetTextInputEditTextValue(inputCountry);
        String selIso = Utility.Country.GetCountryCodeFromCountryName(this, selCountryName);

        UpdateBankListForCountry(selIso, false, false);
        SetLayoutByCountry(selIso);

        if (!Utility.IsNullOrEmpty(mBankCode))
        {
            for (int i = 0; i < bankListMemory.size(); i++)
            {
                BankCountry c = bankListMemory.get(i);

                if (c.countryCode.equalsIgnoreCase(selIso))
                {
                    if (c.banks != null)
                    {
                        for (int j = 0; j < c.banks.size(); j++)
                        {
                            BankCountry.BankInfo b = c.banks.get(j);

                            if (b.code.equalsIgnoreCase(mBankCode))
                            {
                                inputBank.setText(b.name);

                                if (b.branches != null && b.branches.size() > 0)
                                {
                                    ShowHideInput(inputBranch, true);
                                    hasBranches = true;

                                    if (!Utility.IsNullOrEmpty(mBranchCode))
                                    {
                                        for (int n = 0; n < b.branches.size(); n++)
                                        {
                                            BankCountry.Branch branch = b.branches.get(n);

                                            if (branch.code.equals(mBranchCode))
                                            {
                                                inputBranch.setText(branch.name);
                                                break;
                                            }
                                        }
                                    }
                                }

                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /* Layout */
    private ConfigRecipient.Config GetConfigForCountry(String country)
    {
        // Returns the first config whose countryCode equals the given code exactly, case included,
        // or null when none does.
        for (int i = 0; i < configRecipient.configs.size(); i++)
        {
            ConfigRecipient.Config c = configRecipient.configs.get(i);
            if (c.countryCode.equals(country))
            {
                return c;
            }
        }
        return null;
    }

    private void SetLayoutByCountry(String country)
    {
        // Hides every optional input, then shows and relabels each one that the country config
        // lists; name, mobile and country are never hidden. Fields marked isBank decide the bank
        // header and fields of input type address decide the address header, and a required field
        // switches its header to the required text. For example, a required city and an optional
        // iban give the required address header and a collapsed bank section with the optional
        // header. A country without a config keeps the current layout.
        ConfigRecipient.Config config = GetConfigForCountry(country);

        if (config == null)
        {
            return;
        }

        //Remove
        ShowHideInput(inputEmail, false);
        ShowHideInput(inputAddress, false);
        ShowHideInput(inputCity, false);
        ShowHideInput(inputState, false);
        ShowHideInput(inputPostCode, false);
        ShowHideInput(inputReason, false);
        ShowHideInput(inputRelationship, false);
        ShowHideInput(inputNationality, false);
        ShowHideInput(inputBank, false);
        ShowHideInput(inputBranch, false);
        ShowHideInput(inputBankSortCode, false);
        ShowHideInput(inputBankIban, false);
        ShowHideInput(inputBankAccount, false);
        ShowHideInput(inputBankIFSC, false);
        ShowHideInput(inputBankSwift, false);
        ShowHideInput(inputBankBSB, false);
        ShowHideInput(inputBankABA, false);
        ShowHideInput(inputIDNumber, false);
        boolean hasAddress = false, hasHeaderRequired = false, hasBank = false, hasBankRequired = false;

        //Add
        for (int i = 0; i < config.fields.size(); i++)
        {
            ConfigRecipient.Field f = config.fields.get(i);

            if (f != null)
            {
                // parameterName values with no case, name and mobile among them, change no input
                // but still count towards the headers.
                switch (f.parameterName)
                {
                    case "address":
                        SetInputHint(inputAddress, f);
                        break;
                    case "city":
                        SetInputHint(inputCity, f);
                        break;
                    case "state":
                        SetInputHint(inputState, f);
                        break;
                    case "postCode":
                        SetInputHint(inputPostCode, f);
                        break;
                    case "reasonForSending":
                        SetInputHint(inputReason, f);
                        break;
                    case "relationship":
                        SetInputHint(inputRelationship, f);
                        break;
                    case "nationalityCountryCode":
                        SetInputHint(inputNationality, f);
                        break;
                    case "email":
                        SetInputHint(inputEmail, f);
                        break;
                    case "ifsc":
                        SetInputHint(inputBankIFSC, f);
                        break;
                    case "accountNumber":
                        SetInputHint(inputBankAccount, f);
                        break;
                    case "iban":
                        SetInputHint(inputBankIban, f);
                        break;
                    case "idNumber":
                        SetInputHint(inputIDNumber, f);
                        break;
                    case "swift":
                        SetInputHint(inputBankSwift, f);
                        break;
                    case "bankCode":
                        SetInputHint(inputBank, f);
                        break;
                    case "branchCode":
                        SetInputHint(inputBranch, f);
                        break;
                    case "sortCode":
                        SetInputHint(inputBankSortCode, f);
                        break;
                    case "bsbNumber":
                        SetInputHint(inputBankBSB, f);
                        break;
                    case "abaRoutingNumber":
                        SetInputHint(inputBankABA, f);
                        break;
                }

                if (f.isBank)
                {
                    if (f.isRequired)
                    {
                        hasBank = true;
                        hasBankRequired = true;
                    }
                    else
                    {
                        hasBank = true;
                    }
                }
                else if (f.inputType.equals("address"))
                {
                    if (f.isRequired)
                    {
                        hasAddress = true;
                        hasHeaderRequired = true;
                    }
                    else
                    {
                        hasAddress = true;
                    }
                }
            }
        }

        // Without address fields, both the header and the section are hidden. With them only the
        // header is set, so the section keeps its expanded or collapsed state.
        if (hasAddress)
        {
            addressLayoutText.setVisibility(View.VISIBLE);

            if (hasHeaderRequired)
            {
                addressLayoutText.setText(getString(R.string.Recipient_AddressHeaderRequired));
            }
            else
            {
                addressLayoutText.setText(getString(R.string.Recipient_AddressHeaderOptional));
            }
        }
        else
        {
            addressLayoutText.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
        }

        Country selCountry = Utility.Country.GetCountryFromCountryCode(isoList, country);

        // A code missing from the ISO list gives no banks and hides the bank section, leaving its
        // header as it was.
        if (selCountry == null)
        {
            bankListForCountry = new ArrayList<>();
            bankLayout.setVisibility(View.GONE);
        }
        else
        {
            UpdateBankListForCountry(selCountry.code, hasBank, hasBankRequired);
        }
    }

    private void SetInputHint(TextInputEditText input, ConfigRecipient.Field field)
    {
        // Shows the field and uses the config's displayName as its floating hint.
        ShowHideInput(input, true);
        TextInputLayout inputLayout = (TextInputLayout) findViewById(input.getId()).getParent().getParent();
        inputLayout.setHint(field.displayName);
    }

    private void UpdateBankListForCountry(String selIso, boolean hasBank, boolean hasBankRequired)
    {
        // Collects the banks of every cache entry with the given ISO code, ignoring case, and
        // stops at the first such entry without a bank list. The header is shown when there are
        // banks or the config lists a bank field. The section starts expanded only when a bank
        // field is required; otherwise it stays collapsed until the header is tapped.
        ArrayList<BankCountry.BankInfo> allBanks = new ArrayList<>();

        for (int i = 0; i < bankListMemory.size(); i++)
        {
            BankCountry c = bankListMemory.get(i);

            if (c.countryCode.equalsIgnoreCase(selIso))
            {
                if (c.banks == null)
                {
                    break;
                }
                allBanks.addAll(c.banks);
            }
        }

        bankListForCountry = allBanks;

        if (bankListForCountry.size() > 0 || hasBank)
        {
            bankLayoutText.setVisibility(View.VISIBLE);

            if (hasBankRequired)
            {
                bankLayout.setVisibility(View.VISIBLE);
                bankLayoutText.setText(getString(R.string.Recipient_BankHeader));
            }
            else
            {
                bankLayout.setVisibility(View.GONE);
                bankLayoutText.setText(getString(R.string.Recipient_BankHeaderOptional));
            }
        }
        else
        {
            bankLayoutText.setVisibility(View.GONE);
            bankLayout.setVisibility(View.GONE);
        }
    }

    /* Webservice */
    private void AddNewRecipient()
    {
        // A validation failure has already shown its own alert, and nothing is sent.
        if (PageIsValid())
        {
            Recipient rec = CreateNewRecipientFromPage(true);
            Utility.ProgressDialogShow(this, this, getString(R.string.Message_RecipientSaving));
            // The task gets a freshly built Recipient and the current mobile code, so later edits
            // to the page don't change what is posted.
            new AddRecipient(RecipientDetails.this, rec, mMobileCountryCode).execute();
        }
    }

    /**
     * Posts a new recipient with the version 2 fields, including the country name and code, which
     * the edit request omits. Any exception yields "", which the result handler treats as a
     * failure.
     */
    private class AddRecipient extends AsyncTask<String, Integer, String>
    {
        private Context context;
        private Recipient rec;
        private String mobileCode;

        AddRecipient(Context c, Recipient r, String m)
        {
            context = c;
            rec = r;
            mobileCode = m;
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
            String result;
            try
            {
                HashMap<String, String> values = new HashMap<>();

                //Submit analytics
                Mixpanel.LogToMixpanel(context, "Recipient>> Add: Submitted", values);

                //Create values
                values.put("address", rec.address1);
                values.put("city", rec.city);
                values.put("country", Utility.Country.GetCountryNameFromCountryCode(context, rec.countryCode));
                values.put("countryCode", rec.countryCode);
                values.put("mobileCountryCode", mobileCode);
                values.put("email", rec.email);
                values.put("name", rec.name);
                values.put("mobile", rec.mobile);
                values.put("reasonForSending", rec.reasonForSending);
                values.put("state", rec.state);
                values.put("postCode", rec.postCode);
                values.put("nationalityCountryCode", rec.nationalityCountryCode);
                values.put("relationship", rec.relationship);
                values.put("idNumber", rec.idNumber);

                values.put("accountNumber", rec.bankDetails.accountNumber);
                values.put("accountName", rec.bankDetails.accountName);
                values.put("bankCode", rec.bankDetails.bankCode);
                values.put("branchCode", rec.bankDetails.branchCode);
                values.put("sortCode", rec.bankDetails.sortCode);
                values.put("iban", rec.bankDetails.iban);
                values.put("swift", rec.bankDetails.swiftCode);
                values.put("abaRoutingNumber", rec.bankDetails.abaRoutingNumber);
                values.put("bsbNumber", rec.bankDetails.bsbNumber);
                values.put("ifsc", rec.bankDetails.ifscCode);

                values.put("version","2");

                String apiUrl = context.getString(R.string.ApiUrl) + context.getString(R.string.Api_Recipient);

                //Do post
                result = Utility.WebService.PostRequest(apiUrl, values, context);
            }
            catch (Exception e)
            {
                result = "";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            AddNewRecipientResult(result);
        }
    }

    private void AddNewRecipientResult(String result)
    {
        // Replies are checked in order: empty (the task failed), undecodable, server message, then
        // success. On success the returned list replaces the cache and the largest recID is taken
        // as the new recipient; IDs 12, 40 and 37 give 40. GoBack then closes the page, since the
        // new form is editModeOnly, and returns that ID to a send-money caller.
        if (Utility.IsNullOrEmpty(result))
        {
            //Something went wrong
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
        }
        else
        {
            ApiResponse res = ApiResponse.DeserializeFromJson(result);

            if (res == null)
            {
                //Cant deserialize
                Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
            }
            else if (!Utility.IsNullOrEmpty(res.message))
            {
                //Message
                Utility.Alert(this, res.message);
            }
            else
            {
                //SUCC
                if (res.recipients != null)
                {
                    Utility.ProgressDialogShow(this, this, getString(R.string.Message_RecipientsRetrieving));

                    //Save to memory
                    SessionVariables.Set.Recipients(this, res.recipients);

                    //Reset recipient
                    int highestID = 0;
                    for (int i = 0; i < res.recipients.size(); i++)
                    {
                        if (res.recipients.get(i).recID > highestID)
                        {
                            highestID = res.recipients.get(i).recID;
                        }
                    }

                    // recipientID must be set as well as recipient, because later edits and
                    // deletes send it.
                    recipientID = highestID;
                    recipient = SessionVariables.Get.Recipient(this, highestID);

                    GoBack();

                    Utility.ToastMessage(this, getString(R.string.Message_RecipientSaved));
                }
                else
                {
                    // A success response without a list only ends the progress dialog.
                    Utility.ProgressDialogHide();
                }
            }
        }
    }

    private void EditRecipient()
    {
        // Works like AddNewRecipient, but sends a copy of the stored recipient updated from the
        // page.
        if (PageIsValid())
        {
            Recipient rec = CreateNewRecipientFromPage(false);
            Utility.ProgressDialogShow(this, this, getString(R.string.Message_RecipientSaving));
            new EditRecipientSave(RecipientDetails.this, rec, mMobileCountryCode).execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class EditRecipientSave extends AsyncTask<String, Integer, String>
    {
        private Context context;
        private Recipient rec;
        private String mobileCode;

        EditRecipientSave(Context c, Recipient r, String m)
        {
            context = c;
            rec = r;
            mobileCode = m;
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
            String result;
            try
            {
                HashMap<String, String> values = CreateEditRecipientHashMap(rec, mobileCode);

                //Submit analytics
                Mixpanel.LogToMixpanel(context, "Recipient>> Edit: Submitted", values);

                //Get recID
                values.put("recID", String.valueOf(recipientID));

                String apiUrl = context.getString(R.string.ApiUrl) + context.getString(R.string.Api_Recipient);

                //Do put
                result = Utility.WebService.PutRequest(apiUrl, values, context);
            }
            catch (Exception e)
            {
                result = "";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            EditRecipientSaveResult(result);
        }
    }

    private void EditRecipientSaveResult(String result)
    {
        // Uses the same reply checks as AddNewRecipientResult. On success the cache is replaced
        // and recipient is reloaded by ID. inEditMode is forced true so that GoBack refills the
        // page from the saved data and returns to view mode, or closes the page for send-money
        // callers.
        if (Utility.IsNullOrEmpty(result))
        {
            //Something went wrong
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
        }
        else
        {
            ApiResponse res = ApiResponse.DeserializeFromJson(result);

            if (res == null)
            {
                //Cant deserialize
                Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
            }
            else if (!Utility.IsNullOrEmpty(res.message))
            {
                //Message
                Utility.Alert(this, res.message);
            }
            else
            {
                //SUCC
                if (res.recipients != null)
                {
                    //Save to memory
                    SessionVariables.Set.Recipients(this, res.recipients);
                    Utility.ToastMessage(this, getString(R.string.Message_RecipientSaved));

                    //Reset recipient
                    recipient = SessionVariables.Get.Recipient(this, recipientID);
                    inEditMode = true;
                    GoBack();
                }
                else
                {
                    Utility.ProgressDialogHide();
                }
            }
        }
    }

    private void DeleteRecipient()
    {
        // Deletes the recipient with the current recipientID once the confirmation dialog is
        // accepted.
        Utility.ProgressDialogShow(this, this, getString(R.string.Message_RecipientDeleting));
        new DeleteRecipient(this).execute();
    }

    @SuppressLint("StaticFieldLeak")
    private class DeleteRecipient extends AsyncTask<String, Integer, String>
    {
        private Context context;

        DeleteRecipient(Context c)
        {
            context = c;
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
            String result;
            try
            {
                HashMap<String, String> values = new HashMap<>();
                values.put("recID", String.valueOf(recipientID));

                //Submit analytics
                Mixpanel.LogToMixpanel(context, "Recipient>> Delete", values);

                String apiUrl = context.getString(R.string.ApiUrl) + context.getString(R.string.Api_Recipient);
                result = Utility.WebService.DeleteRequest(apiUrl, values, context);
            }
            catch (Exception e)
            {
                result = "";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            DeleteRecipientResult(result);
        }
    }

    private void DeleteRecipientResult(String result)
    {
        // On success the returned list replaces the cache. GoBack then closes the page, unless the
        // edit form is open for an existing recipient outside the send-money flow, in which case
        // it returns to view mode.
        if (Utility.IsNullOrEmpty(result))
        {
            //Something went wrong
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
        }
        else
        {
            ApiResponse res = ApiResponse.DeserializeFromJson(result);

            if (res == null)
            {
                //Cant deserialize
                Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
            }
            else if (!Utility.IsNullOrEmpty(res.message))
            {
                //Message
                Utility.Alert(this, res.message);
            }
            else
            {
                //SUCC
                if (res.recipients != null)
                {
                    Utility.ProgressDialogShow(this, this, getString(R.string.Message_RecipientsRetrieving));

                    //Save to memory
                    SessionVariables.Set.Recipients(this, res.recipients);
                    Utility.ToastMessage(this, getString(R.string.Message_RecipientDeletedSuccess));

                    GoBack();
                }
            }
        }
    }

    private HashMap<String, String> CreateEditRecipientHashMap(Recipient rec, String mobileCode)
    {
        // Builds the update fields: the same keys as the add request minus country and
        // countryCode, because an existing recipient's country input is disabled.
        HashMap<String, String> values = new HashMap<>();

        //Create values
        values.put("address", rec.address1);
        values.put("city", rec.city);
        values.put("email", rec.email);
        values.put("name", rec.name);
        values.put("mobile", rec.mobile);
        values.put("mobileCountryCode", mobileCode);
        values.put("reasonForSending", rec.reasonForSending);
        values.put("state", rec.state);
        values.put("postCode", rec.postCode);
        values.put("nationalityCountryCode", rec.nationalityCountryCode);
        values.put("relationship", rec.relationship);
        values.put("idNumber", rec.idNumber);

        values.put("accountNumber", rec.bankDetails.accountNumber);
        values.put("accountName", rec.bankDetails.accountName);
        values.put("bankCode", rec.bankDetails.bankCode);
        values.put("branchCode", rec.bankDetails.branchCode);
        values.put("sortCode", rec.bankDetails.sortCode);
        values.put("iban", rec.bankDetails.iban);
        values.put("swift", rec.bankDetails.swiftCode);
        values.put("abaRoutingNumber", rec.bankDetails.abaRoutingNumber);
        values.put("bsbNumber", rec.bankDetails.bsbNumber);
        values.put("ifsc", rec.bankDetails.ifscCode);
        values.put("version","2");

        return values;
    }

    private Boolean PageIsValid()
    {
        // Checks the inputs against the selected country's config. It returns false after one
        // alert at the first failed stage: missing required fields, then a single-word name, then
        // a malformed email. A country without a config returns false without any alert.
        ConfigRecipient.Config config = GetConfigForCountry(Utility.Country.GetCountryCodeFromCountryName(this, Utility.Page.GetTextInputEditTextValue(inputCountry)));
        Boolean valid = false;

        if (config == null)
        {
            return valid;
        }

        //Check all fields needed
        ArrayList<String> invalidFields = new ArrayList<>();

        // Only fields the config lists are checked. Beyond being non-empty, a required name needs
        // 3 characters, a required mobile needs 7 ("+234 " has 5 and fails) and a required ID
        // number needs 5.
        for (int i = 0; i < config.fields.size(); i++)
        {
            ConfigRecipient.Field f = config.fields.get(i);

            if (f != null)
            {
                switch (f.parameterName)
                {
                    case "name":
                        String name = Utility.Page.GetTextInputEditTextValue(inputName);
                        if (f.isRequired && (Utility.IsNullOrEmpty(name) || name.length() < 3))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "address":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputAddress)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "city":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputCity)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "state":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputState)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "postCode":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputPostCode)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "reasonForSending":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputReason)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "nationalityCountryCode":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputNationality)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "mobile":
                        String mobNumber = Utility.Page.GetTextInputEditTextValue(inputMobile);
                        if (f.isRequired && (Utility.IsNullOrEmpty(mobNumber) || mobNumber.length() < 7))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "email":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputEmail)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "ifsc":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankIFSC)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "accountNumber":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankAccount)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "iban":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankIban)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "swift":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankSwift)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "bankCode":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBank)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "branchCode":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBranch)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "sortCode":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankSortCode)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "bsbNumber":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankBSB)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "abaRoutingNumber":
                        if (f.isRequired && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankABA)))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                    case "idNumber":
                        String idNumber = Utility.Page.GetTextInputEditTextValue(inputIDNumber);
                        if (f.isRequired && (Utility.IsNullOrEmpty(idNumber) || idNumber.length() < 5))
                        {
                            invalidFields.add(f.displayName);
                        }
                        break;
                }
            }
        }

        // All failed fields are reported together, such as "City, Post code". A single field uses
        // the singular message.
        if (invalidFields.size() > 0)
        {
            //Invalid fields
            if (invalidFields.size() == 1)
            {
                Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), String.format(getString(R.string.Message_InvalidFieldsListOne), TextUtils.join(", ", invalidFields)));
            }
            else
            {
                Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), String.format(getString(R.string.Message_InvalidFieldsList), TextUtils.join(", ", invalidFields)));
            }
            return valid;
        }

        //Fullname space
        if (Utility.Page.GetTextInputEditTextValue(inputName).split(" ").length < 2)
        {
            Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_InvalidNames));
            return valid;
        }

        //Valid email
        String email = Utility.Page.GetTextInputEditTextValue(inputEmail);
        if (!Utility.IsNullOrEmpty(email))
        {
            if (EmailIsValid(email))
            {
                valid = true;
            }
            else
            {
                Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_SignUpStepsEmail));
                return valid;
            }
        }
        else
        {
            valid = true;
        }

        return valid;
    }

    private Boolean EmailIsValid(String email)
    {
        return !(email.isEmpty() || email.length() < 5 || !email.contains("@") || !email.contains("."));
    }

    private Recipient CreateNewRecipientFromPage(Boolean isNew)
    {
        // Builds the Recipient to send. Adding uses a new one; editing uses a field-by-field copy
        // of the stored recipient, which is only swapped for the server's version after a
        // successful reply. Plain text fields are always taken from the page, even when empty.
        // Reason and bank fields only overwrite the copy when they are non-empty, so clearing one
        // keeps the stored value. Relationship and nationality are read only when their inputs are
        // visible.
        Recipient rec;

        if (isNew)
        {
            rec = new Recipient();
            rec.countryCode = Utility.Country.GetCountryCodeFromCountryName(this, Utility.Page.GetTextInputEditTextValue(inputCountry));
        }
        else
        {
            rec = new Recipient(recipient.recID, recipient.name, recipient.address1, recipient.city, recipient.state, recipient.countryCode, recipient.mobile, recipient.email,
                    recipient.reasonForSending, recipient.relationship, recipient.nationalityCountryCode,
                    recipient.bankDetails.accountNumber, recipient.bankDetails.accountName, recipient.bankDetails.bankCode, recipient.bankDetails.branchCode, recipient.bankDetails.sortCode, recipient.bankDetails.iban, recipient.bankDetails.swiftCode, recipient.bankDetails.abaRoutingNumber, recipient.bankDetails.bsbNumber, recipient.bankDetails.ifscCode,
                    recipient.postCode, recipient.idNumber);
        }

        rec.address1 = Utility.Page.GetTextInputEditTextValue(inputAddress);
        rec.city = Utility.Page.GetTextInputEditTextValue(inputCity);
        rec.state = Utility.Page.GetTextInputEditTextValue(inputState);
        rec.postCode = Utility.Page.GetTextInputEditTextValue(inputPostCode);
        rec.countryCode = Utility.Country.GetCountryCodeFromCountryName(this, Utility.Page.GetTextInputEditTextValue(inputCountry));
        rec.email = Utility.Page.GetTextInputEditTextValue(inputEmail);
        rec.name = Utility.Page.GetTextInputEditTextValue(inputName);
        rec.mobile = Utility.Page.GetTextInputEditTextValue(inputMobile);
        rec.idNumber = Utility.Page.GetTextInputEditTextValue(inputIDNumber);

        if (!Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputReason)))
        {
            // Displayed messages are turned back into codes before sending.
            rec.reasonForSending = Utility.Settings.GetReasonCodeFromMessage(this, Utility.Page.GetTextInputEditTextValue(inputReason));
        }

        if (InputIsVisible(inputRelationship) && !Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputRelationship)))
        {
            rec.relationship = Utility.Settings.GetRelationshipCodeFromMessage(this, Utility.Page.GetTextInputEditTextValue(inputRelationship));
        }

        if (InputIsVisible(inputNationality) && !Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputNationality)))
        {
            rec.nationalityCountryCode = Utility.Country.GetCountryCodeFromCountryName(this, Utility.Page.GetTextInputEditTextValue(inputNationality));
        }

        // Bank and branch come from the stored codes, not from the name inputs.
        if (!Utility.IsNullOrEmpty(mBankCode))
        {
            rec.bankDetails.bankCode = mBankCode;
        }

        if (!Utility.IsNullOrEmpty(mBranchCode))
        {
            rec.bankDetails.branchCode = mBranchCode;
        }

        if (!Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankAccount)))
        {
            rec.bankDetails.accountNumber = Utility.Page.GetTextInputEditTextValue(inputBankAccount);
        }

        if (!Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankIFSC)))
        {
            rec.bankDetails.ifscCode = Utility.Page.GetTextInputEditTextValue(inputBankIFSC);
        }

        if (!Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankIban)))
        {
            rec.bankDetails.iban = Utility.Page.GetTextInputEditTextValue(inputBankIban);
        }

        if (!Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankSortCode)))
        {
            rec.bankDetails.sortCode = Utility.Page.GetTextInputEditTextValue(inputBankSortCode);
        }

        if (!Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankSwift)))
        {
            rec.bankDetails.swiftCode = Utility.Page.GetTextInputEditTextValue(inputBankSwift);
        }

        if (!Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankABA)))
        {
            rec.bankDetails.abaRoutingNumber = Utility.Page.GetTextInputEditTextValue(inputBankABA);
        }

        if (!Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(inputBankBSB)))
        {
            rec.bankDetails.bsbNumber = Utility.Page.GetTextInputEditTextValue(inputBankBSB);
        }

        return rec;
    }
}
