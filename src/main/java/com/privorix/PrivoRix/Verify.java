/*
 * Shows the signed-in user's profile as four collapsible tiles (basic details, date of birth,
 * address, nationality), filled from the session user, and lets the user complete and save them.
 * The date comes from a date picker, the address from text fields and the nationality from a
 * country popup. Save or skip runs SaveUser, which copies valid input into the shared user field
 * and starts an UpdateUser task; its result comes back through SaveUserResults. If the user has no
 * ID on file, an alert can start an ID-instructions request and then open an upload web view. The
 * country popup and the web view both return to onActivityResult under the same request code.
 */
package com.privorix.PrivoRix;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.privorix.PrivoRix.Extras.IDUploadWebView;
import com.privorix.PrivoRix.Popups.PopupCountry;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.SpUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Handles taps on the date input itself, while tile headers and the nationality row get their own
 * anonymous listeners.
 */
public class Verify extends AppCompatActivity implements View.OnClickListener {

  public static final String Submitted = "SUBMITTED";
  /**
   * Intent extra key; when true, the basic details tile is hidden.
   */
  public static final String FromSendMoney = "VERIFROMSEND";
  /**
   * Value of the HOMEFUNCTONRETURN extra that onActivityResult treats as the result of the ID
   * upload web view.
   */
  public static final String WebViewResponse = "WEBVIEWRESPONSE";
  /**
   * Boolean extra read with the WebViewResponse result; true means the upload succeeded, and a
   * missing extra counts as false.
   */
  public static final String WebViewResult = "WEBVIEWRESULT";
  private RelativeLayout
      tileBasicDetails,
      tileDoB,
      tileAddress,
      tileNationality;
  private LinearLayout
      tileDetailsBasicDetails,
      tileDetailsDoB,
      tileDetailsAddress,
      tileDetailsNationality;
  private TextView
      labelDetailsOne,
      labelDetailsTwo,
      labelDetailsThree,
      labelNationality,
      labelAskForID,
      tileSubHeaderBasicDetails,
      tileSubHeaderDoB,
      tileSubHeaderAddress,
      tileSubHeaderNationality,
      tileHeaderAddress
  ;
  private ImageView
      tileTickBasicDetails,
      tileTickDoB,
      tileTickAddress,
      tileTickNationality,
      tileChevronBasicDetails,
      tileChevronDoB,
      tileChevronAddress,
      tileChevronNationality;
  private EditText
      inputDoB,
      inputAddress1,
      inputAddress2,
      inputCity,
      inputCounty,
      inputPostcode;

  /**
   * Id of the tile that is currently expanded, or 0 when none is; TileSelect reads it to know
   * which tile to collapse and then updates it.
   */
  private int tileOpenID = 0;
  /**
   * Pattern for the text held in inputDoB; the date picker writes it and SaveUser and TileSelect
   * parse that text back.
   */
  private SimpleDateFormat dateFormatter = null;
  private DatePickerDialog datePickerDialog;
  private SpUser user = null;
  private Context context = null;
  /**
   * Name of the user's own country code, shown in the address tile header when it opens.
   */
  private String countryName = "";
  private boolean sendMoneyLayout = false;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The country popup and the ID web view use the same request code, so the HOMEFUNCTONRETURN
    // extra tells them apart.
    if (requestCode == Utility.FunctionalityOnReturnCodes.Verify) {
      String functionReturn = "";
      // Without data the return value is empty and matches neither branch, so nothing happens.
      if (data == null) {
        functionReturn = "";
      } else {
        functionReturn = data.getStringExtra("HOMEFUNCTONRETURN");
      }

      // getStringExtra gives null when the extra is absent; that case is ignored.
      if (functionReturn != null) {
        if (resultCode == Activity.RESULT_OK) {
          if (functionReturn.equals("COUNTRYSELELECTED")) {
            // Local variable, separate from the countryName field. Only the display name is stored
            // here; SaveUser converts it back to a code.
            String countryName = data.getStringExtra("COUNTRYSELELECTED");
            if (!Utility.IsNullOrEmpty(countryName)) {
              labelNationality.setText(countryName);
              Mixpanel.LogToMixpanel(this, "Verify Details >> Added Nationality");
            }
          } else if (functionReturn.equals(WebViewResponse)) {
            boolean uploadSuccess = data.getBooleanExtra(WebViewResult, false);

            // On success the user is marked as having an ID and written back to the session before
            // the activity closes. On failure a non-cancelable dialog leaves OK as the only way
            // out, and OK also closes the activity.
            if (uploadSuccess) {
              user.hasID = true;
              SessionVariables.Set.User(context, user);
              Utility.ToastMessage(this, getString(R.string.Message_IDUploaded));
              Finish();
            } else {
              new MaterialAlertDialogBuilder(this)
                  .setMessage(getString(R.string.Message_IDUploadedFail))
                  .setCancelable(false)
                  .setPositiveButton(
                      getString(R.string.Gen_OK),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          Finish();
                        }
                      })
                  .show();

            }
          }
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.verify);
    this.context = this;
    Mixpanel.LogToMixpanel(this, "Verify Details", null);

    Intent intent = getIntent();
    // getExtras is checked for null first, so an intent without extras gives false.
    sendMoneyLayout = intent.getExtras() != null && intent.getExtras().getBoolean(FromSendMoney, false);

    tileBasicDetails = findViewById(R.id.VerifyBasicDetails);
    tileDoB = findViewById(R.id.VerifyDoB);
    tileAddress = findViewById(R.id.VerifyAddress);
    tileNationality = findViewById(R.id.VerifyNationality);
    tileHeaderAddress = findViewById(R.id.VerifyAddressHeader);

    tileDetailsBasicDetails = findViewById(R.id.VerifyDetailsBasicDetails);
    tileDetailsDoB = findViewById(R.id.VerifyDetailsDoB);
    tileDetailsAddress = findViewById(R.id.VerifyDetailsAddress);
    tileDetailsNationality = findViewById(R.id.VerifyDetailsNationality);

    tileSubHeaderBasicDetails = findViewById(R.id.VerifyBasicDetailsSubHeader);
    tileSubHeaderDoB = findViewById(R.id.VerifyDoBSubHeader);
    tileSubHeaderAddress = findViewById(R.id.VerifyAddressSubHeader);
    tileSubHeaderNationality = findViewById(R.id.VerifyNationalitySubHeader);

    tileChevronBasicDetails = findViewById(R.id.VerifyBasicDetailsSubHeaderChevron);
    tileChevronDoB = findViewById(R.id.VerifyDoBSubHeaderChevron);
    tileChevronAddress = findViewById(R.id.VerifyAddressSubHeaderChevron);
    tileChevronNationality = findViewById(R.id.VerifyNationalitySubHeaderChevron);

    tileTickBasicDetails = findViewById(R.id.VerifyBasicDetailsTick);
    tileTickDoB = findViewById(R.id.VerifyDoBTick);
    tileTickAddress = findViewById(R.id.VerifyAddressTick);
    tileTickNationality = findViewById(R.id.VerifyNationalityTick);

    labelDetailsOne = findViewById(R.id.VerifyDetailsOneLabel);
    labelDetailsTwo = findViewById(R.id.VerifyDetailsTwoLabel);
    labelDetailsThree = findViewById(R.id.VerifyDetailsThreeLabel);
    inputAddress1 = findViewById(R.id.VerifyAddress1);
    inputAddress2 = findViewById(R.id.VerifyAddress2);
    inputCity = findViewById(R.id.VerifyCity);
    inputCounty = findViewById(R.id.VerifyCounty);
    inputPostcode = findViewById(R.id.VerifyPostcode);

    inputDoB = findViewById(R.id.VerifyDoBInput);
    // With no input type no keyboard opens, so the date can only be set through the picker that
    // onClick shows.
    inputDoB.setInputType(InputType.TYPE_NULL);

    // For example, 5 March 1990 becomes "05-03-1990".
    dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    // Must run after inputDoB is found, since it attaches this activity as the input's click
    // listener.
    SetDatePicker();

    RelativeLayout tileNationalitySelect = findViewById(R.id.VerifyNationalityRelative);
    tileNationalitySelect.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes the label's current text, a country name or the please-select placeholder, as the
        // selected value.
        StartCountrySelection("LISTTYPEISO", labelNationality.getText().toString());
      }
    });

    // The label is found after the listener above is made, but the listener reads it only when
    // tapped, by which time it is set.
    labelNationality = findViewById(R.id.VerifyNationalityLabel);
    labelNationality.setText(R.string.Send_PleaseSelect);

    labelAskForID = findViewById(R.id.VerifyIDUpload);

    // Runs last because it writes into every view found above.
    InitiatePage();
  }

  private void InitiatePage() {
    // The session user is dereferenced below without a null check, so a user must already be
    // stored.
    user = SessionVariables.Get.User(this);
    int iconColor = ContextCompat.getColor(this, R.color.Green);

    countryName = Utility.Country.GetCountryNameFromCountryCode(this, user.countryCode);

    labelDetailsOne.setText(String.format("%1$s %2$s", user.firstName, user.lastName));
    labelDetailsTwo.setText(user.email);
    labelDetailsThree.setText(String.format(getString(R.string.Verify_PreferredDest), Utility.Country.GetCountryNameFromCountryCode(context, user.preferredCountryCode)));
    // The ID prompt label shows only while the user has no ID.
    labelAskForID.setVisibility(user.hasID ? View.GONE : View.VISIBLE);

    tileSubHeaderBasicDetails.setText(String.format("%1$s %2$s", user.firstName, user.lastName));
    // Basic details always count as complete and always show a tick.
    tileTickBasicDetails.setVisibility(View.VISIBLE);
    // Cleared by any missing date, address or nationality; only when all three are present does
    // the ID alert open on entry.
    boolean allDetailsEntered = true;

    AddTileHeaderOnClick(tileBasicDetails);
    AddTileHeaderOnClick(tileDoB);
    AddTileHeaderOnClick(tileAddress);
    AddTileHeaderOnClick(tileNationality);

    tileTickBasicDetails.setColorFilter(iconColor);
    tileTickDoB.setColorFilter(iconColor);
    tileTickAddress.setColorFilter(iconColor);
    tileTickNationality.setColorFilter(iconColor);

    Utility.Page.SetImageBlue(context, tileChevronBasicDetails);
    Utility.Page.SetImageBlue(context, tileChevronDoB);
    Utility.Page.SetImageBlue(context, tileChevronAddress);
    Utility.Page.SetImageBlue(context, tileChevronNationality);

    // When coming from sending money, the whole basic details tile is hidden.
    if (sendMoneyLayout) {
      findViewById(R.id.VerifyBasicDetailsTile).setVisibility(View.GONE);
    }

    if (!Utility.IsNullOrEmpty(user.dateOfBirth)) {
      tileSubHeaderDoB.setText(Utility.UtilDate.FormatDateString(user.dateOfBirth));
      // The stored date is converted to the picker's day-month-year text; SaveUser compares the
      // same conversion to tell whether the date changed.
      inputDoB.setText(Utility.UtilDate.StringYYYYMMDDToStringDDMMYYYY(user.dateOfBirth));
      tileTickDoB.setVisibility(View.VISIBLE);
    } else {
      allDetailsEntered = false;
    }
    if (!Utility.IsNullOrEmpty(user.address1)) {
      tileSubHeaderAddress.setText(user.address1);
      tileTickAddress.setVisibility(View.VISIBLE);

      inputAddress1.setText(user.address1);
      inputAddress2.setText(user.address2);
      inputCity.setText(user.city);
      inputCounty.setText(user.state);
      inputPostcode.setText(user.postCode);
    } else {
      allDetailsEntered = false;
    }
    if (!Utility.IsNullOrEmpty(user.nationalityCountryCode)) {
      tileSubHeaderNationality.setText(Utility.Country.GetCountryNameFromCountryCode(context, user.nationalityCountryCode));
      labelNationality.setText(Utility.Country.GetCountryNameFromCountryCode(context, user.nationalityCountryCode));
      tileTickNationality.setVisibility(View.VISIBLE);
    } else {
      allDetailsEntered = false;
    }


    // tileOpenID is still 0, so this only opens the basic details tile and records it as open.
    TileSelect(tileBasicDetails.getId());

    // Prompts for ID upload on entry only when every detail is already present but no ID is on
    // file.
    if (allDetailsEntered && !user.hasID) {
      LaunchIDAlert();
    }
  }

  @Override
  public void onClick(View view) {
    // Only the date input registers this activity as its listener.
    if (view == inputDoB) {
      datePickerDialog.show();
    }
  }

  private void Finish() {
    Utility.FinishActivity(this);
  }

  private void SetDatePicker() {
    inputDoB.setOnClickListener(this);

    // The picker first shows today's date.
    Calendar newCalendar = Calendar.getInstance();
    datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar newDate = Calendar.getInstance();
        // The month is zero-based for both the picker and Calendar. For example, 1990, 2, 5 is set
        // as 5 March 1990 and shown as "05-03-1990".
        newDate.set(year, monthOfYear, dayOfMonth);
        inputDoB.setText(dateFormatter.format(newDate.getTime()));
        Mixpanel.LogToMixpanel(context, "Verify Details >> Added Date Of Birth");
      }

    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

  }

  public void StartCountrySelection(String CountryListType, String SelCountryCode) {
    Utility.ProgressDialogShow(this, this, getString(R.string.Message_RetrievingCountries));

    Intent countrySelectIntent = new Intent(this, PopupCountry.class);
    Bundle bundle = new Bundle();
    bundle.putString("COUNTRYLISTTYPE", CountryListType);
    bundle.putString("SELCOUNTRYCODE", SelCountryCode);
    countrySelectIntent.putExtras(bundle);
    // Uses the shared request code; the popup's reply is read in onActivityResult's
    // COUNTRYSELELECTED branch.
    startActivityForResult(countrySelectIntent, Utility.FunctionalityOnReturnCodes.Verify);
  }

  private void LaunchIDAlert() {
    // Go requests an upload link and opens it, Later tells the user instructions will follow and
    // closes. The dialog can also be dismissed, which does neither.
    new MaterialAlertDialogBuilder(this)
        .setMessage(getString(R.string.Message_IDInstructions))
        .setCancelable(true)
        .setPositiveButton(
            getString(R.string.Gen_Go), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                IDInstructions(true);
              }
            })
        .setNegativeButton(
            getString(R.string.Gen_Later), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                IDInstructions(false);
              }
            }).show();
  }

  public void VerifyBtnSave_click(View view) {
    Mixpanel.LogToMixpanel(this, "Verify Details >> Tapped Verify", null);
    // Verify is strict: a bad address blocks saving and the date is kept without the age check.
    SaveUser(true);
  }

  public void VerifyBtnSkip_click(View view) {
    Mixpanel.LogToMixpanel(this, "Verify Details >> Tapped Skip", null);
    // Skip saves whatever is valid and keeps the date only if the age check passes.
    SaveUser(false);
  }

  private void AddTileHeaderOnClick(RelativeLayout tileHeader) {
    // The id is captured so each listener reopens its own tile.
    final int id = tileHeader.getId();
    tileHeader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TileSelect(id);
      }
    });
  }

  private void CloseAllTiles() {
    Utility.Page.TileDisplay(tileDetailsBasicDetails, tileSubHeaderBasicDetails, tileChevronBasicDetails, false);
    Utility.Page.TileDisplay(tileDetailsDoB, tileSubHeaderDoB, tileChevronDoB, false);
    Utility.Page.TileDisplay(tileDetailsAddress, tileSubHeaderAddress, tileChevronAddress, false);
    Utility.Page.TileDisplay(tileDetailsNationality, tileSubHeaderNationality, tileChevronNationality, false);
  }

  private void TileSelect(int tileID) {
    // 0 is the "no tile" value and collapses all four.
    if (tileID == 0) {
      CloseAllTiles();
    } else if (tileID == R.id.VerifyBasicDetails) {
      Utility.Page.TileDisplay(tileDetailsBasicDetails, tileSubHeaderBasicDetails, tileChevronBasicDetails, true);
    } else if (tileID == R.id.VerifyDoB) {
      Utility.Page.TileDisplay(tileDetailsDoB, tileSubHeaderDoB, tileChevronDoB, true);
    } else if (tileID == R.id.VerifyAddress) {
      Utility.Page.TileDisplay(tileDetailsAddress, tileSubHeaderAddress, tileChevronAddress, true);
      // If the address tile was already open this tap collapses it, and the header drops the
      // country. Otherwise the header names the user's country, for example when moving from the
      // date tile to the address tile.
      if (tileOpenID == R.id.VerifyAddress) {
        tileHeaderAddress.setText(getString(R.string.Verify_Address));
      } else {
        tileHeaderAddress.setText(String.format(getString(R.string.Verify_AddressCountry), countryName));
      }
    } else if (tileID == R.id.VerifyNationality) {
      Utility.Page.TileDisplay(tileDetailsNationality, tileSubHeaderNationality, tileChevronNationality, true);
    }

    if (tileOpenID == R.id.VerifyBasicDetails) {
      Utility.Page.TileDisplay(tileDetailsBasicDetails, tileSubHeaderBasicDetails, tileChevronBasicDetails, false);
    } else if (tileOpenID == R.id.VerifyDoB) {
      // The summary and tick update only when a date was entered; an empty input leaves both as
      // they were.
      if (!Utility.IsNullOrEmpty(inputDoB.getText())) {
        tileSubHeaderDoB.setText(Utility.UtilDate.DateToStringReadable(Utility.UtilDate.StringToDateDDMMYYYY(inputDoB.getText().toString())));
        tileTickDoB.setVisibility(View.VISIBLE);
      }

      Utility.Page.TileDisplay(tileDetailsDoB, tileSubHeaderDoB, tileChevronDoB, false);
    } else if (tileOpenID == R.id.VerifyAddress) {
      // Line one, city and postcode must all pass for a tick; otherwise the summary reverts to the
      // placeholder and the tick is hidden.
      if (Utility.Validations.InputIsValid(this, inputAddress1, false) && Utility.Validations.InputIsValid(this, inputCity, false) && Utility.Validations.InputIsValid(this, inputPostcode, false)) {
        tileSubHeaderAddress.setText(inputAddress1.getText());
        tileTickAddress.setVisibility(View.VISIBLE);
      } else {
        tileSubHeaderAddress.setText(R.string.Send_PleaseSelect);
        tileTickAddress.setVisibility(View.GONE);
      }

      Utility.Page.TileDisplay(tileDetailsAddress, tileSubHeaderAddress, tileChevronAddress, false);
    } else if (tileOpenID == R.id.VerifyNationality) {
      tileSubHeaderNationality.setText(labelNationality.getText());
      // The placeholder text means no country was chosen, so no tick is shown; an existing tick is
      // never hidden here.
      if (!labelNationality.getText().equals(getString(R.string.Send_PleaseSelect))) {
        tileTickNationality.setVisibility(View.VISIBLE);
      }
      Utility.Page.TileDisplay(tileDetailsNationality, tileSubHeaderNationality, tileChevronNationality, false);
    }

    if (tileID == tileOpenID) {
      tileOpenID = 0;
    } else {
      tileOpenID = tileID;
    }
  }

  private void SaveUser(boolean verify) {
    boolean addressIsValid = true;

    //region Validate Dates
    Date dOB = null;
    // The date is parsed only when the input is valid and either nothing is stored or the text
    // differs from the stored date, so an unchanged date is left alone.
    if (Utility.Validations.InputIsValid(this, inputDoB) && (Utility.IsNullOrEmpty(user.dateOfBirth) || !inputDoB.getText().toString().equals(Utility.UtilDate.StringYYYYMMDDToStringDDMMYYYY(user.dateOfBirth)))) {
      dOB = Utility.UtilDate.StringToDateDDMMYYYY(inputDoB.getText().toString());

      Date currentDate = new Date();

      // When skipping, the date is only kept if the user is older than 16 years
      boolean dateIsValid = false;
      // dOB is null when the text cannot be parsed, and the age check then fails.
      if (dOB != null) {
        long diff = currentDate.getTime() - dOB.getTime();
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        // 16 years is counted as 5840 days with no leap days, so for example 5841 days passes and
        // 5840 does not.
        dateIsValid = days > (365 * 16);
      }

      if (verify || dateIsValid) {
        user.dateOfBirth = Utility.UtilDate.DateToStringYYYYMMDD(dOB);
      }
    }
    //endregion;

    if (!Utility.IsNullOrEmpty(inputAddress1.getText().toString()) || !Utility.IsNullOrEmpty(inputCity.getText().toString()) || !Utility.IsNullOrEmpty(inputPostcode.getText().toString())) {
      // The non-short-circuit & runs the check on all three fields even after one fails. This
      // block runs only when at least one of line one, city or postcode has text; if all are empty
      // the address stays valid and the stored address is untouched.
      addressIsValid = Utility.Validations.InputIsValid(this, inputAddress1) &
          Utility.Validations.InputIsValid(this, inputCity) &
          Utility.Validations.InputIsValid(this, inputPostcode);

      if (addressIsValid) {
        // The address is copied only as a whole. Line two and county are optional and copied as
        // typed.
        user.address1 = inputAddress1.getText().toString();
        user.address2 = inputAddress2.getText().toString();
        user.city = inputCity.getText().toString();
        user.state = inputCounty.getText().toString();
        user.postCode = inputPostcode.getText().toString();
      }
    }

    // The placeholder means no nationality was chosen. Otherwise the shown country name is turned
    // back into a code for the server.
    if (!labelNationality.getText().equals(getString(R.string.Send_PleaseSelect))) {
      user.nationalityCountryCode = Utility.Country.GetCountryCodeFromCountryName(context, labelNationality.getText().toString());
    }

    // Only Verify with a bad address stops the save. Skip still sends the update, carrying
    // whatever valid fields were set above.
    if (verify && !addressIsValid) {
      Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), getString(R.string.Message_AddressFilledIncorrect));
    } else {
      Utility.ProgressDialogShow(this, this, getString(R.string.Message_UpdatingUserDetails));
      // Runs in the background; the inner UpdateUser passes the outcome to SaveUserResults.
      new UpdateUser(this, user).execute();
    }
  }

  private void SaveUserResults(String errorMessage, String json) {
    // A transport error wins. After that, a null response gets a generic alert, a server message
    // is shown as the failure, and only an empty message counts as success.
    if (Utility.IsNullOrEmpty(errorMessage)) {
      ApiResponse apiResponse = ApiResponse.DeserializeFromJson(json);

      if (apiResponse == null) {
        Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
      } else if (!Utility.IsNullOrEmpty(apiResponse.message)) {
        Utility.Alert(this, apiResponse.message);
      } else {
        // The server's copy of the user replaces the local one and the session copy, so the hasID
        // check below uses it.
        if (apiResponse.user != null) {
          SessionVariables.Set.User(context, apiResponse.user);
          user = apiResponse.user;
        }

        if (Utility.IsNullOrEmpty(apiResponse.message)) {
          Mixpanel.LogToMixpanel(this, "Verify Details >> Updated Profile Successfully");
          // A user with an ID is finished here. One without hides the progress dialog and is
          // offered the ID upload.
          if (user.hasID) {
            Utility.ToastMessage(this, getString(R.string.Message_UpdateDetailsSuccess));
            Utility.FinishActivity(this);
          } else {
            Utility.ProgressDialogHide();
            LaunchIDAlert();
          }
        }
      }
    } else {
      Utility.Alert(this, errorMessage);
    }
  }

  private void IDInstructions(boolean wantWebView) {
    // The request starts in both cases, but the inner task acts on its reply only when a web view
    // is wanted. On Later the activity closes at once.
    new IDInstructionsRequest(this, wantWebView).execute();
    if (wantWebView) {
      Utility.ProgressDialogShow(this, getString(R.string.Message_SubmittingRequest));
    } else {
      Utility.ToastMessage(this, String.format(getString(R.string.Message_IDInstructionsLater), user.email));
      Utility.FinishActivity(this);
    }

  }

  private void IDInstructionsResponse(String url, String errorMessage) {
    // The link opens in the upload web view under the shared request code, and onActivityResult
    // reads its reply. Without a link, the server's message or a generic alert is shown.
    if (!Utility.IsNullOrEmpty(url)) {
      Intent webView = new Intent(this, IDUploadWebView.class);
      Bundle bundle = new Bundle();
      bundle.putString("CHECKOUTURL", url);
      webView.putExtras(bundle);
      startActivityForResult(webView, Utility.FunctionalityOnReturnCodes.Verify);
    } else if (!Utility.IsNullOrEmpty(errorMessage)) {
      Utility.Alert(this, errorMessage);
    } else {
      Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
    }

  }

  /**
   * Sends the user update and, once finished, forwards the task's error message and JSON to this
   * activity's SaveUserResults.
   */
  private class UpdateUser extends com.privorix.PrivoRix.SpTasks.UpdateUser {
    UpdateUser(Context context, SpUser spUser) {
      super(context, spUser);
    }

    @Override
    protected void onPostExecute(String json) {
      super.onPostExecute(json);
      SaveUserResults(this.errorMessage, json);
    }
  }

  private class IDInstructionsRequest extends com.privorix.PrivoRix.SpTasks.IDInstructionsRequest {
    /**
     * Set from the Go or Later choice; with Later the task's reply is ignored.
     */
    boolean wantWebView = false;

    IDInstructionsRequest(Context context, boolean wantWebView) {
      super(context);
      this.wantWebView = wantWebView;
    }

    @Override
    protected void onPostExecute(String json) {
      super.onPostExecute(json);

      if (wantWebView) {
        // Reads the link and message from the base task after its own post-processing has run.
        IDInstructionsResponse(super.GetURL(), super.GetMessage());
      }
    }
  }

}
