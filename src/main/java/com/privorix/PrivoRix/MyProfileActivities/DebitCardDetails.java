/*
 * Shows one saved debit card, or adds a new one from a card.io scan, and lets the user rename,
 * retype or delete it. onCreate reads the optional card JSON from the intent: a card with a
 * nonzero ID opens read-only, and anything else opens the add flow, which gets camera permission
 * and then launches the scanner. Save, edit and delete requests run in AsyncTask inner classes
 * whose onPostExecute hands the response string to a result method on the main thread. On success,
 * that method stores the returned card list in SessionVariables and calls GoBack. The fields
 * inEditMode, editModeOnly, fromSendMoney and paymentMethod decide which buttons show and what
 * GoBack and Save do, and MakeEditable must be re-run after inEditMode changes.
 */
package com.privorix.PrivoRix.MyProfileActivities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.Extras.RequestPermission;
import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.CardType;
import com.privorix.PrivoRix.SpObjects.PaymentMethod;
import com.privorix.PrivoRix.Utility;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Started for a result: when the page closes normally, the caller gets RESULT_OK with the chosen
 * card's ID and a reload marker.
 */
@SuppressWarnings("FieldNamingConvention")
public class DebitCardDetails extends AppCompatActivity {

   /**
    * Boolean extra; when true, GoBack closes the page even while an existing card is being edited.
    */
   public static final String FromSendMoney = "PAYMFROMSENDMONEY";
   public static final String LaunchSendMoney = "LAUNCHSENDMONEYPROFILE";
   /**
    * Extra holding the card as a JSON string; if it is missing, or its card ID is 0, the page
    * opens in add mode.
    */
   public static final String PaymentMethodSerialized = "PAYMENTMETHOD";
   /**
    * Sent back under "HOMEFUNCTONRETURN" in the result intent built by GoBack.
    */
   public static final String ReloadRepeater = "RELOADREPEATER";
   /**
    * Bundle key for inEditMode across configuration changes.
    */
   public static final String PageInEditMode = "PAGEINEDIT";

   /**
    * Request code for the card.io scanner; the camera permission activity uses 4, so
    * onActivityResult can tell the two apart.
    */
   private static final int cardIOReturn = 513;

   //region Page Properties
   private PaymentMethod paymentMethod;
   /**
    * Maps type codes to display names; it stays empty until onCreate loads it, and GetCardName and
    * GetCardType find nothing before then.
    */
   private ArrayList<CardType> cardTypes = new ArrayList<>();
   //region Page Variables
   private Boolean inEditMode = false;
   /**
    * True only when adding a card; GoBack then closes the page instead of dropping back to
    * read-only mode.
    */
   private Boolean editModeOnly = false;
   private Boolean fromSendMoney = false;
   private TextInputEditText inputCardType = null;
   private TextInputEditText inputCardNumber = null;
   private TextInputEditText inputExpDate = null;
   private TextInputEditText inputDescription = null;
   /**
    * Holds the loaded card's parsed expiry; ExpDateIsValid declares a local of the same name, so
    * it does not read this field.
    */
   private Date expiryDate = null;
   /**
    * Image returned by card.io; it stays null when nothing was scanned and is cleared for a
    * rejected Amex card.
    */
   private Bitmap cardImage = null;
   private MaterialTextView editButton = null;
   private MaterialTextView deleteButton = null;
   private MaterialButton saveButton = null;
   //endregion
   //endregion
   //********************************************************************************************
   //endregion


   //region Lifecycle
   //********************************************************************************************
   // *** Creation ***
   @Override
   protected void onCreate (Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.payment_method);
      inputCardType = findViewById(R.id.PaymentMethodType);
      inputCardNumber = findViewById(R.id.PaymentMethodNumber);
      inputExpDate = findViewById(R.id.PaymentMethodExpDate);
      inputDescription = findViewById(R.id.PaymentMethodDescription);
      // Default until an existing card's expiry string is parsed in PageInitialisation.
      expiryDate = Utility.UtilDate.Minimum(this);
      editButton = findViewById(R.id.PaymentMethodBtnEdit);
      deleteButton = findViewById(R.id.PaymentMethodBtnDelete);
      saveButton = findViewById(R.id.PaymentMethodBtnSave);

      //region Check the intent for the serialized payment method or FromSendMoney.
      Bundle bundle = getIntent().getExtras();
      // With no extras, paymentMethod stays null and the add flow below runs.
      if (bundle != null)
      {
         fromSendMoney = bundle.getBoolean(FromSendMoney);
         paymentMethod = PaymentMethod.DeserializeFromJson(bundle.getString(PaymentMethodSerialized));
      }
      //endregion

      //region Go through the workflow
      //Data had been sent in, so we want to fill in info of the selected card
      if (paymentMethod != null && paymentMethod.cardID != 0)
      {
         ((TextView) findViewById(R.id.PaymentMethodHeader)).setText(paymentMethod.name);
         // Logged only for an existing card; the add branch logs its own event.
         Mixpanel.LogToMixpanel(this, "Pay method>> Details", CreateMixpanelDictionary());
      }
      // Data was not sent in, so we want to create a new card
      else
      {
         // A new card needs a signed-in user; returning here skips PageInitialisation, so the
         // fields are never filled.
         if (SessionVariables.Get.User(this) == null)
         {
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
            Utility.FinishActivity(this);
            return;
         }
         // Card ID 0 marks an unsaved card; the Save handler and PageInitialisation branch on it.
         paymentMethod = new PaymentMethod(0, "", "", "", "");
         // Both flags are set, so the page starts editable and GoBack closes it rather than
         // switching to read-only mode.
         this.inEditMode = true;
         this.editModeOnly = true;

         ((TextView) findViewById(R.id.PaymentMethodHeader)).setText(getString(R.string.PayMeth_Add));

         // Request for camera permission
         if (ContextCompat.checkSelfPermission(DebitCardDetails.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
         {
            // Permission is missing, no rationale would be shown, and the session records an
            // earlier request: the user chose not to be asked again, so only a toast appears and
            // the scanner is not launched.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(DebitCardDetails.this, Manifest.permission.CAMERA) && SessionVariables.Get.PermissionCamera(this))
            {
               // permission denied (and "Don't ask again" is checked)
               Utility.ToastMessage(this, String.format(getString(R.string.Permission_DeniedWithTick), "Camera"));
            }
            else
            {
               // The permission screen answers under request code 4, handled in onActivityResult.
               Intent i = new Intent(this, RequestPermission.class);
               i.putExtra("PERMISIONS", new String[]{"PERMISIONCAMERA"});
               startActivityForResult(i, 4);
            }
         }
         else
            CallCardIO(false);
         Mixpanel.LogToMixpanel(this, "Pay method>> Add");
      }
      // Loaded before PageInitialisation, which turns the card's type code into a name through
      // this list.
      cardTypes = SessionVariables.Get.CardTypes(this);
      PageInitialisation();
      //endregion
   }
   //********************************************************************************************
   //endregion


   // *** Saving State ***
   //********************************************************************************************
   @Override
   protected void onSaveInstanceState (@NonNull Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Stored as a Serializable Boolean; onRestoreInstanceState reads it back with getBoolean.
      outState.putSerializable(PageInEditMode, inEditMode);
   }
   //********************************************************************************************


   // *** Restoring State ***
   //********************************************************************************************
   @Override
   protected void onRestoreInstanceState (@NonNull Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      // This runs after onCreate has already laid out the buttons, so the restored flag only
      // affects later calls such as GoBack and Save.
      inEditMode = savedInstanceState.getBoolean(PageInEditMode);
   }
   //********************************************************************************************


   // *** Called back from 'startActivityForResult' ***
   //********************************************************************************************
   @Override
   public void onActivityResult (int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode)
      {
         // Permission request
         case (4):
         {
            // The extra marks a real answer from the permission screen; the session flag it sets
            // is what onCreate later checks to detect "don't ask again".
            if (data != null && data.hasExtra("HOMEFUNCTONRETURN"))
            {
               SessionVariables.Set.PermissionCamera(this);
               // If permission is refused, card.io still opens, but in no-camera mode, which
               // offers its manual entry form.
               if (resultCode == RESULT_OK)
                  CallCardIO(false);
               else
                  CallCardIO(true);
            }
            break;
         }
         case (cardIOReturn):
         {
            // A scan result fills the form; a cancelled or empty scan closes the add page.
            if (data != null && data.hasExtra("io.card.payment.scanResult"))
            {
               cardImage = CardIOActivity.getCapturedCardImage(data);
               CardIOResult((CreditCard) data.getParcelableExtra("io.card.payment.scanResult"));
            }
            else
               Utility.FinishActivity(this);
            break;
         }
      }
   }
   //********************************************************************************************
   //endregion


   //region Page Events
   //********************************************************************************************
   //region Custom
   // *** Back Method ***
   //********************************************************************************************
   private void GoBack()
   {
      // Just the card has been edited
      if (inEditMode && !editModeOnly && !fromSendMoney)
      {
         // Cancels an edit of an existing card: MakeEditable puts the saved description and type
         // back into the fields, so typed changes are dropped and the page stays open.
         inEditMode = false;
         MakeEditable();
      }
      // Otherwise we're ready to go back
      else
      {
         // Normal page
         Intent data = new Intent();
         // The card ID sent back is the selected card's: the new card after AddCardResults, or 0
         // if the user leaves the add page without saving.
         data.putExtra("HOMEFUNCTONRETURN", ReloadRepeater);
         data.putExtra("SELUSEPID", paymentMethod.cardID);
         setResult(RESULT_OK, data);
         Utility.FinishActivity(this);
      }
   }
   //********************************************************************************************
   //endregion


   //region Base
   // *** Back Click ***
   //********************************************************************************************
   @Override
   public void onBackPressed ()
   {
      GoBack();
   }
   //********************************************************************************************


   // *** Payment Method - Save Button ***
   //********************************************************************************************
   public void PaymentMethodBtnSave_click (View v)
   {
      // Adding a card
      if (paymentMethod.cardID == 0 && inEditMode)
         SaveNewPaymentMethod();
      // Editing a card
      else SaveEdittedPaymentMethod();
   }
   //endregion


   //region Other
   // *** Payment Method - Edit ***
   //********************************************************************************************
   public void PaymentMethodBtnEdit_click (View v)
   {
      // The flag has to change before MakeEditable, which reads it to pick the layout.
      inEditMode = true;
      MakeEditable();
      Mixpanel.LogToMixpanel(this, "Pay method>> Edit", CreateMixpanelDictionary());
   }
   //********************************************************************************************


   // *** Payment Method - Delete ***
   //********************************************************************************************
   public void PaymentMethodBtnDelete_click (View v)
   {
      // The dialog has only an OK button; cancelling is done by dismissing it, which is possible
      // because it is cancelable.
      new MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.Message_PaymentMethodDelete))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.Gen_OK), new DialogInterface.OnClickListener()
            {
               public void onClick (DialogInterface dialog, int id)
               {
                  DeletePaymentMethod();
               }
            })
            .show();
   }
   //********************************************************************************************
   //endregion
   //********************************************************************************************
   //endregion


   //region Page Methods
   //********************************************************************************************
   //region Initialisation
   // *** Page Initialisation ***
   //********************************************************************************************
   private void PageInitialisation ()
   {
      //region Fill in the Card info
      inputCardNumber.setText(paymentMethod.number);
      // The card number comes straight from the model; a new card starts with empty strings here.
      inputDescription.setText(paymentMethod.name);
      inputCardType.setText(GetCardName());
      // Only a saved card has a stored expiry; for a new card the field waits for the scan result.
      if (paymentMethod.cardID > 0)
      {
         expiryDate = Utility.UtilDate.StringToDateYYYYMMDD(paymentMethod.expiryDate);
         // Zero-padded month, so a month value of 3 shows as "03" and the field reads like
         // "03/2027".
         String month = String.format(Locale.getDefault(), "%02d", Utility.UtilDate.GetMonth(expiryDate));
         String year = Integer.toString(Utility.UtilDate.GetYear(expiryDate));
         inputExpDate.setText(String.format("%1$s/%2$s", month, year));
      }
      // Sets button visibility and enabled state for the current mode.
      MakeEditable();
      //endregion
   }
   //********************************************************************************************
   //endregion
   //********************************************************************************************
   //endregion


   //region Make Editable
   //********************************************************************************************
   private void MakeEditable ()
   {
      if (inEditMode)
      {
         //region Make Editable
         editButton.setVisibility(View.INVISIBLE);
         deleteButton.setVisibility(View.INVISIBLE);
         saveButton.setVisibility(View.VISIBLE);
         // Number and expiry stay disabled in both modes; only the scanner fills them, and only
         // the description and type can be edited.
         inputCardNumber.setEnabled(false);
         inputCardType.setEnabled(true);
         inputDescription.setEnabled(true);
         inputExpDate.setEnabled(false);
         // TYPE_NULL suppresses the keyboard, so focusing the field acts only as a trigger for the
         // type picker.
         inputCardType.setInputType(InputType.TYPE_NULL);
         // Set again on each switch to edit mode, replacing any earlier listener.
         inputCardType.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            public void onFocusChange (View v, boolean hasFocus)
            {
               if (hasFocus && v.hasFocus())
                  CardTypeSelect();
            }
         });
         //endregion
      }
      else
      {
         //region Make Not Editable
         editButton.setVisibility(View.VISIBLE);
         deleteButton.setVisibility(View.VISIBLE);
         saveButton.setVisibility(View.INVISIBLE);
         // Unlike the branch above, this restores the saved description and type, which undoes
         // unsaved edits.
         inputCardNumber.setEnabled(false);
         inputCardType.setEnabled(false);
         inputDescription.setEnabled(false);
         inputExpDate.setEnabled(false);
         inputDescription.setText(paymentMethod.name);
         inputCardType.setText(GetCardName());
         //endregion
      }
   }
   //********************************************************************************************
   //endregion


   //region Pop-up asking for Card Type
   //********************************************************************************************
   private void CardTypeSelect ()
   {
      // Builds the picker list in cardTypes order and finds the entry whose code matches the type
      // currently shown.
      final ArrayList<String> cardTypeList = new ArrayList<>();
      //region Create String list of Card Types
      String selectedtype = GetCardType();
      // Starting at -1 and incrementing first visits indexes 0 to size-1: with three types, i
      // takes 0, 1, 2.
      int i = -1;
      // Stays -1 when nothing matches, which tells setSingleChoiceItems to preselect no item.
      int index = -1;
      while (i < cardTypes.size() - 1)
      {
         i += 1;
         cardTypeList.add(cardTypes.get(i).name);
         if (cardTypes.get(i).code.equalsIgnoreCase(selectedtype))
            index = i;
      }
      //endregion
      final CharSequence[] typeList = cardTypeList.toArray(new CharSequence[cardTypeList.size()]);

      //region Set up alert options
      new MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.PayMeth_SelectType))
            .setCancelable(true)
            .setSingleChoiceItems(typeList, index, new DialogInterface.OnClickListener()
            {
               public void onClick (DialogInterface dialog, int which)
               {
                  // Only the display name goes into the field; GetCardType turns it back into a
                  // code when saving.
                  CardTypeSelected(typeList[which].toString());
                  dialog.dismiss();
               }
            })
            .show();
      //endregion
      inputCardType.clearFocus();

   }
   //********************************************************************************************
   //endregion


   //region Card Type Selected
   // * Allocate the Chosen Card Type
   //********************************************************************************************
   private void CardTypeSelected (String type)
   {
      inputCardType.setText(type);
   }
   //********************************************************************************************
   //endregion


   //region Card IO Result
   //********************************************************************************************
   private void CardIOResult (CreditCard data)
   {
      // A null result leaves the form unchanged.
      if (data != null)
      {
         String card = data.getFormattedCardNumber();
         io.card.payment.CardType type = data.getCardType();

         // Amex cards are refused: the scan data is cleared and the whole add page closes.
         if (type == io.card.payment.CardType.AMEX)
         {
            cardImage = null;
            inputExpDate.setText("");
            inputCardNumber.setText("");
            Utility.ToastMessage(this, getString(R.string.Message_CantScanAmex));
            Utility.FinishActivity(this);
            return;
         }
         // The formatted number may contain spaces; CardNumberIsValid and CreateNewPaymentMethod
         // strip them.
         if (!Utility.IsNullOrEmpty(card))
            inputCardNumber.setText(card);

         // The "00" pattern pads to at least two digits: month 7 becomes "07", and a year of 2027
         // stays "2027".
         NumberFormat fmt = new DecimalFormat("00");

         inputExpDate.setText(String.format("%1$s/%2$s", fmt.format(data.expiryMonth), fmt.format(data.expiryYear)));
         inputExpDate.setVisibility(View.VISIBLE);

         // These names match a type only if cardTypes holds the same name, ignoring case;
         // otherwise GetCardType returns an empty code. Other brands leave the type field as it
         // was.
         if (type == io.card.payment.CardType.VISA)
         {
            inputCardType.setText("Visa Debit");
         }
         else if (type == io.card.payment.CardType.MASTERCARD)
         {
            inputCardType.setText("MasterCard Debit");
         }
      }
   }
   //********************************************************************************************
   //endregion


   //region Mixpanel
   //********************************************************************************************
   //region Create Mixpanel Dictionary
   // * Using the Sent In payment method, create a Mixpanel dictionary with the required values.
   //********************************************************************************************
   private HashMap<String, String> CreateMixpanelDictionary ()
   {
      // Reads paymentMethod at call time, so the values reflect whichever card the page holds at
      // that moment.
      HashMap<String, String> paymentMethodDictionary = new HashMap<>();
      paymentMethodDictionary.put("type", paymentMethod.type);
      paymentMethodDictionary.put("id", Integer.toString(paymentMethod.cardID));
      paymentMethodDictionary.put("expiryDate", paymentMethod.expiryDate);
      return paymentMethodDictionary;
   }
   //********************************************************************************************
   //endregion


   //region Delete Payment Method
   // * Send the delete request for the current card.
   //********************************************************************************************
   private void DeletePaymentMethod ()
   {
      // The progress dialog goes up before the request starts.
      Utility.ProgressDialogShow(DebitCardDetails.this, this, getString(R.string.Message_PaymentMethodDeleting));
      // The result reaches DeletePaymentMethodResult on the main thread.
      new DeleteCard(DebitCardDetails.this, paymentMethod.cardID).execute();
      Mixpanel.LogToMixpanel(this, "Pay method>> Delete", CreateMixpanelDictionary());
   }
   //********************************************************************************************
   //endregion


   //region Delete Payment Method-  Result
   // * The returned results from deleting a card
   //********************************************************************************************
   private void DeletePaymentMethodResult (String result)
   {
      // The empty string from a failed request goes straight to the deserializer. A null result
      // shows a generic alert, a server message is shown as is, and a response with neither a
      // message nor cards does nothing.
      ApiResponse apiResponse = ApiResponse.DeserializeFromJson(result);
      if (apiResponse == null)
         Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
      else if (!Utility.IsNullOrEmpty(apiResponse.message))
         Utility.Alert(this, apiResponse.message);
      else if (apiResponse.cards != null)
      {
         SessionVariables.Set.PaymentMethods(this, apiResponse.cards);
         Utility.ToastMessage(this, getString(R.string.Message_DeletedSuccessfully));
         // The delete button shows only in read-only mode, so inEditMode is false here and GoBack
         // closes the page with a result.
         GoBack();
      }
   }
   //********************************************************************************************
   //endregion


   //region Save New Payment Method
   // * Send the new payment method to the server
   //********************************************************************************************
   private void SaveNewPaymentMethod ()
   {
      // PageIsValid shows the progress dialog when it passes, so it must run before the request is
      // started.
      if (PageIsValid(true))
         new AddCard(DebitCardDetails.this, CreateNewPaymentMethod(), cardImage).execute();
   }
   //********************************************************************************************
   //endregion


   //region Validate Page
   // * If stuff is valid, good. Otherwise display error message.
   //********************************************************************************************
   private Boolean PageIsValid (Boolean checkCardNumber)
   {
      //region Check card exists, description exists
      if ((checkCardNumber && Utility.Page.GetTextInputEditTextValue(inputCardNumber).length() <= 0) || Utility.Page.GetTextInputEditTextValue(inputDescription).length() <= 0)
      {
         // This check comes first; when it fails, neither the number nor the expiry is checked,
         // and no progress dialog appears.
         Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_InvalidFieldsDetail));
      }
      //endregion

      //region Else If - Card Number is valid
      else if ((checkCardNumber && CardNumberIsValid()) || !checkCardNumber)
      {
         //region Else if - Expiry Date is Valid
         if (ExpDateIsValid())
         {
            // Shown only when every check passes, right before the caller starts its request.
            Utility.ProgressDialogShow(DebitCardDetails.this, this, getString(R.string.Message_PaymentMethodSubmitting));
            return true;
         }
         //endregion
      }
      //endregion
      return false;
   }
   //********************************************************************************************
   //endregion


   //region Card Number Valid
   // Make sure the card is the right length. Not going to check for Luhn here
   //********************************************************************************************
   private Boolean CardNumberIsValid ()
   {
      // Dashes and spaces are removed first, so "4111 1111 1111 1111" counts as 16 characters.
      String cardNumber = Utility.Page.GetTextInputEditTextValue(inputCardNumber).replace("-", "").replace(" ", "").trim();
      // Only the length is checked: exactly 16 passes, so 15- or 19-digit numbers are rejected.
      boolean valid = cardNumber.length() == 16;
      if (!valid)
         Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_InvalidCardNumber));
      return valid;
   }
   //********************************************************************************************
   //endregion


   //region Exp Date Valid
   // Reject an expiry earlier than the current month
   //********************************************************************************************
   private Boolean ExpDateIsValid ()
   {
      Date today = Utility.UtilDate.Today();
      // Parsed from the text field, not taken from the expiryDate field.
      Date expiryDate = CreateExpiryDate();
      // A card expiring in an earlier year, or earlier in this year, is rejected. For example, if
      // today is 2024-06, then 05/2023 and 05/2024 are rejected.
      if (Utility.UtilDate.GetYear(today) >= Utility.UtilDate.GetYear(expiryDate))
      {
         if (Utility.UtilDate.GetYear(today) > Utility.UtilDate.GetYear(expiryDate) || Utility.UtilDate.GetMonth(expiryDate) < Utility.UtilDate.GetMonth(today))
         {
            Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_InvalidCardExpiryDate));
            return false;
         }
      }
      // A later year passes without a month check, and so does the current month: with today in
      // 2024-06, both 06/2024 and 01/2025 are accepted.
      return true;
   }
   //********************************************************************************************
   //endregion


   //region Create Expiry Date
   //********************************************************************************************
   private Date CreateExpiryDate ()
   {
      //region Format Expiry Date
      String expDate = Utility.Page.GetTextInputEditTextValue(inputExpDate);
      // An empty field falls back to the minimum date, as does any text without exactly one slash.
      if (Utility.IsNullOrEmpty(expDate))
         return Utility.UtilDate.Minimum(this);
      String[] split = expDate.split("/");
      if (split.length == 2)
         return Utility.UtilDate.StringToDateDDMMYYYY(String.format("01-%1$s-%2$s", split[0], split[1]));
      return Utility.UtilDate.Minimum(this);
      //endregion
   }
   //********************************************************************************************
   //endregion


   //region Create New Payment Method
   // * Create the 'PaymentMethod' object from the page data that can be sent to the server.
   //********************************************************************************************
   private PaymentMethod CreateNewPaymentMethod ()
   {

      //region Create the new card object
      return new PaymentMethod(0, Utility.Page.GetTextInputEditTextValue(inputCardNumber).replace("-", "").replace(" ", "").trim(), Utility.Page.GetTextInputEditTextValue(inputDescription), Utility.UtilDate.DateToStringYYYYMMDD(CreateExpiryDate()), GetCardType());
      //endregion
   }
   //********************************************************************************************
   //endregion


   //region Get Card Type
   //********************************************************************************************
   private String GetCardType ()
   {
      // Turns the displayed name back into a type code by a trimmed, case-insensitive name match;
      // the first match wins.
      String cardName = Utility.Page.GetTextInputEditTextValue(inputCardType).trim();
      if (!Utility.IsNullOrEmpty(cardName))
      {
         for (int i = 0; i < cardTypes.size(); i++)
         {
            if (cardTypes.get(i).name.trim().equalsIgnoreCase(cardName))
               return cardTypes.get(i).code;
         }
      }
      // An empty field or unknown name gives an empty code, and that empty code is what gets sent
      // to the server.
      return "";
   }
   //********************************************************************************************
   //endregion


   //region Get Card Name
   //********************************************************************************************
   private String GetCardName ()
   {
      // The reverse of GetCardType: it looks up the model's code and returns its display name, or
      // "" when the code is empty or unknown.
      String cardCode = paymentMethod.type;
      if (!Utility.IsNullOrEmpty(cardCode))
      {
         for (int i = 0; i < cardTypes.size(); i++)
         {
            if (cardTypes.get(i).code.equalsIgnoreCase(cardCode))
               return cardTypes.get(i).name;
         }
      }
      return "";
   }
   //********************************************************************************************
   //endregion

   //region Call Card IO
   // * Launch the card.io scanner
   //********************************************************************************************
   private void CallCardIO (boolean noCamera)
   {
      Intent scanIntent = new Intent(DebitCardDetails.this, CardIOActivity.class);
      // Expiry must be scanned or typed, because CardIOResult fills the disabled expiry field only
      // from this result.
      scanIntent.putExtra("io.card.payment.requireExpiry", true);
      scanIntent.putExtra("io.card.payment.requireCVV", false);
      scanIntent.putExtra("io.card.payment.requirePostalCode", false);
      scanIntent.putExtra("io.card.payment.hideLogo", true);
      scanIntent.putExtra("io.card.payment.scanExpiry", true);
      scanIntent.putExtra("io.card.payment.guideColor", ContextCompat.getColor(this, R.color.SpBlue));
      scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
      // Needed for getCapturedCardImage in onActivityResult to return the card image.
      scanIntent.putExtra("io.card.payment.returnCardImage", true);
      // card.io blurs the card digits in the returned image except the last four.
      scanIntent.putExtra("io.card.payment.unblurDigits", 4);
      // Manual entry stays allowed, which the no-camera launch needs.
      scanIntent.putExtra("io.card.payment.suppressManual", false);
      // True after the camera permission is refused.
      scanIntent.putExtra("io.card.payment.noCamera", noCamera);

      // The result comes back to onActivityResult under cardIOReturn.
      startActivityForResult(scanIntent, cardIOReturn);
   }
   //********************************************************************************************
   //endregion

   private class AddCard extends AsyncTask<String, Integer, String>
   {
      /**
       * The constructor captures everything, so doInBackground reads no page fields.
       */
      private Context context;
      private PaymentMethod newPaymentMethod = null;
      private Bitmap cardImage = null;

      AddCard (Context context, PaymentMethod newPaymentMethod, Bitmap cardImage)
      {
         this.context = context;
         this.newPaymentMethod = newPaymentMethod;
         this.cardImage = cardImage;
      }

      @Override
      protected String doInBackground (String... params)
      {

         try
         {
            HashMap<String, String> cardParams = new HashMap<>();
            cardParams.put("name", newPaymentMethod.name);
            cardParams.put("accountNumber", newPaymentMethod.number);
            cardParams.put("expiryDate", newPaymentMethod.expiryDate);
            cardParams.put("cardType", newPaymentMethod.type);
            // The scanned image is sent as a string alongside the card fields.
            cardParams.put("image", Utility.Formatting.GetImageString(cardImage));
            // Logged on the background thread before the POST, so the event is recorded even if
            // the request then fails.
            HitMixpanel();
            // POST to the cards endpoint; the response text goes to AddCardResults.
            return Utility.WebService.PostRequest(context.getString(R.string.ApiUrl) + context.getString(R.string.Api_Cards), cardParams, context);
         }
         catch (Exception e)
         {
            // Any exception becomes "", which AddCardResults reports as a generic failure.
            return "";
         }
      }

      private void HitMixpanel ()
      {
         HashMap<String, String> mixDict = new HashMap<>();
         mixDict.put("name", newPaymentMethod.name);
         mixDict.put("expiryDate", newPaymentMethod.expiryDate);
         mixDict.put("type", newPaymentMethod.type);
         // Records whether the card came with a scanned image.
         mixDict.put("has_scanned", String.valueOf(cardImage != null));
         Mixpanel.LogToMixpanel(context, "Pay method>> Details", mixDict);
      }

      @Override
      protected void onPostExecute (String result)
      {
         // Runs on the main thread, where AddCardResults may update the UI and finish the
         // activity.
         AddCardResults(result);
      }
   }

   private class SaveEdittedCard extends AsyncTask<String, Integer, String>
   {
      private Context context;
      /**
       * A copy built in SaveEdittedPaymentMethod, separate from the page's paymentMethod.
       */
      private PaymentMethod userPayment = null;

      SaveEdittedCard (Context context, PaymentMethod userPayment)
      {
         this.context = context;
         this.userPayment = userPayment;
      }

      @Override
      protected String doInBackground (String... params)
      {

         try
         {
            HashMap<String, String> saveMap = new HashMap<>();
            // The update is keyed by card ID; the card number is not sent.
            saveMap.put("cardID", String.valueOf(userPayment.cardID));
            saveMap.put("name", userPayment.name);
            saveMap.put("expiryDate", userPayment.expiryDate);
            saveMap.put("cardType", userPayment.type);
            // PUT to the same cards endpoint used for add and delete.
            return Utility.WebService.PutRequest(context.getString(R.string.ApiUrl) + context.getString(R.string.Api_Cards), saveMap, context);
         }
         catch (Exception e)
         {
            // A failure becomes "", which SaveEdittedPaymentMethodResult turns into a generic
            // alert.
            return "";
         }
      }

      @Override
      protected void onPostExecute (String result)
      {
         SaveEdittedPaymentMethodResult(result);
         // Logged after the result is handled, using paymentMethod, which a successful save has
         // replaced with the saved card.
         Mixpanel.LogToMixpanel(context, "Pay method>> Edit: Submitted", CreateMixpanelDictionary());
      }
   }

   private class DeleteCard extends AsyncTask<String, Integer, String>
   {
      private Context context;
      private Integer cardID;

      DeleteCard (Context context, Integer cardID)
      {
         this.context = context;
         this.cardID = cardID;
      }

      @Override
      protected String doInBackground (String... params)
      {

         try
         {
            HashMap<String, String> deleteCardParams = new HashMap<>();
            // Only the card ID is sent, as a string.
            deleteCardParams.put("cardID", String.valueOf(this.cardID));
            return Utility.WebService.DeleteRequest(context.getString(R.string.ApiUrl) + context.getString(R.string.Api_Cards), deleteCardParams, context);
         }
         catch (Exception e)
         {
            // A failure becomes "", passed on to DeletePaymentMethodResult.
            return "";
         }
      }

      @Override
      protected void onPostExecute (String result)
      {
         DeletePaymentMethodResult(result);
      }
   }

   //region Add Payment Method - Result
   // * Receive the payment methods, store them, and select the card with the highest ID before going back.
   //********************************************************************************************
   private void AddCardResults (String result)
   {
      // A failed request arrives as "", so this case is caught before parsing.
      if (Utility.IsNullOrEmpty(result))
         Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
      else
      {
         ApiResponse apiResponse = ApiResponse.DeserializeFromJson(result);
         if (apiResponse == null)
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
         else if (!Utility.IsNullOrEmpty(apiResponse.message))
            Utility.Alert(this, apiResponse.message);
         else if (apiResponse.cards != null)
         {
            // The full returned list replaces the stored payment methods.
            SessionVariables.Set.PaymentMethods(this, apiResponse.cards);
            int cardID = 0;
            for (int i = 0; i < apiResponse.cards.size(); i++)
            {
               // Keeps the card with the highest ID: for IDs 5, 9, 7, paymentMethod becomes 5,
               // then 9, and 7 is skipped because it is below the running maximum of 9. With an
               // empty list, paymentMethod keeps ID 0.
               cardID = Math.max(apiResponse.cards.get(i).cardID, cardID);
               if (apiResponse.cards.get(i).cardID != cardID)
                  continue;
               paymentMethod = apiResponse.cards.get(i);

            }
            // editModeOnly is true on the add page, so GoBack closes it and returns the chosen
            // card's ID.
            GoBack();
         }
      }
   }
   //********************************************************************************************
   //endregion


   //********************************************************************************************
   //region Save Edited Payment Method
   // * Send the updated payment method to the server
   //********************************************************************************************
   private void SaveEdittedPaymentMethod ()
   {
      if (PageIsValid(false))
      {
         // A copy, so the page's paymentMethod keeps the saved values until the server answers.
         PaymentMethod editedCard = new PaymentMethod(paymentMethod.cardID, paymentMethod.number, "", "", "");
         // The expiry field is disabled while editing, so this re-encodes the loaded value:
         // "03/2027" becomes 1 March 2027, formatted as YYYYMMDD.
         editedCard.expiryDate = Utility.UtilDate.DateToStringYYYYMMDD(CreateExpiryDate());
         editedCard.name = Utility.Page.GetTextInputEditTextValue(inputDescription);
         // An unmatched type name gives an empty code.
         editedCard.type = GetCardType();

         new SaveEdittedCard(DebitCardDetails.this, editedCard).execute();
      }
   }
   //********************************************************************************************
   //endregion


   //region Save Edited Payment Method - Result
   // * Display the result message. If it went okay, go back, which resets the edit mode.
   //********************************************************************************************
   private void SaveEdittedPaymentMethodResult (String result)
   {
      // Unlike the delete handler, an empty response is caught before parsing, and a response
      // without cards also shows an alert.
      if (Utility.IsNullOrEmpty(result))
         Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
      else
      {
         ApiResponse apiResponse = ApiResponse.DeserializeFromJson(result);
         if (apiResponse == null)
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
         else if (!Utility.IsNullOrEmpty(apiResponse.message))
            Utility.Alert(this, apiResponse.message);
         else if (apiResponse.cards != null)
         {
            SessionVariables.Set.PaymentMethods(this, apiResponse.cards);
            // The stored card with the same ID replaces the page's copy, so the read-only view
            // shows the server's values; if none matches, the old values stay.
            for (PaymentMethod card : apiResponse.cards)
               if (card.cardID == paymentMethod.cardID)
                  paymentMethod = card;
            Utility.ToastMessage(this, getString(R.string.Message_PaymentMethodSaved));
            // inEditMode is still true, so unless the page was opened from send-money, GoBack
            // switches it back to read-only mode instead of closing it.
            GoBack();
         }
         else
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
      }
   }
   //********************************************************************************************
   //endregion
   //********************************************************************************************
   //endregion
}
