/*
 * Shows the signed-in user's details with one button that switches between a read-only view and an
 * edit mode. Every switch reloads the fields from the session user, so leaving edit mode without
 * saving drops the changes. In edit mode, the flags and the nationality field open a country
 * picker, and the picked country comes back through onActivityResult. Saving checks that mobile
 * and email are filled in, then runs UpdateUser. UpdateUser sends a PUT request and, if the API
 * returns a user, stores it in the session and returns the page to read-only.
 */
package com.privorix.PrivoRix.MyProfileActivities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.Popups.PopupCountry;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonalDetails extends AppCompatActivity
{
    /*
    Class for the display and maintenance of the User's personal details
     */

    private boolean inEditMode = false;
    /**
     * Reloaded from the session by PageInitialisation and replaced by the API's returned user
     * after a successful save; UpdateUser reads its address fields.
     */
    private SpUser user = null;
    private Context context = null;
    private TextInputEditText mobileInput = null;
    private TextInputEditText emailInput = null;
    private TextInputEditText nationalityInput = null;
    private TextInputEditText occupationInput = null;
    private MaterialButton button = null;
    private ImageView mobileFlag = null;
    private ImageView nationalityFlag = null;
    /**
     * Country codes for nationality and for the mobile number; PageInitialisation resets both, the
     * picker result changes them, and SaveUser sends both.
     */
    private String nationalityCode = "";
    private String mobileCode = "";

    public static final String PageinEditMode = "PAGEINEDIT";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_details);
        this.context = this;

        Mixpanel.LogToMixpanel(this, "My Profile>> View Personal Details");

        //Get page controls
        TextInputEditText nameInput = findViewById(R.id.PersonalDetsName);
        this.mobileInput = findViewById(R.id.PersonalDetsMobile);
        this.emailInput = findViewById(R.id.PersonalDetsEmail);
        this.nationalityInput = findViewById(R.id.PersonalDetsNationality);
        this.occupationInput = findViewById(R.id.PersonalDetsOccupation);
        this.button = findViewById(R.id.PersonalDetsButton);
        this.mobileFlag = findViewById(R.id.PersonalDetsMobileFlag);
        this.nationalityFlag = findViewById(R.id.PersonalDetsNationalityFlag);

        //Retrieve the current user from the session
        this.user = SessionVariables.Get.User(this);
        // A missing user or a zero id leaves nothing to show; the return stops the rest of setup,
        // so no listeners are attached.
        if (this.user == null || this.user.userID == 0)
        {
            Utility.Alert(this, "", getString(R.string.Message_SomethingWentWrong));
            Utility.FinishActivity(this);
            return;
        }

        //Initialise page
        nameInput.setText(String.format("%1$s %2$s", user.firstName, user.lastName));

        //Set click listeners for the flags image views to show the country selection page, but only if in edit mode
        this.mobileFlag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Taps are ignored outside edit mode. The mobile flag passes the name looked up
                // from mobileCode, and true for SHOWMOBILECODE, so the result updates the mobile
                // code rather than nationality.
                if (inEditMode)
                    PersonalDetails.this.ChangeCountryClick("LISTTYPEISO", Utility.Country.GetCountryNameFromCountryCode(view.getContext(), mobileCode), true);
            }
        });

        this.nationalityFlag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (inEditMode)
                    PersonalDetails.this.ChangeCountryClick("LISTTYPEISO", Utility.Page.GetTextInputEditTextValue(nationalityInput), false);
            }
        });

        //Set up nationality country control to display the list of ISO countries when field is clicked
        this.nationalityInput.setInputType(InputType.TYPE_NULL);
        // TYPE_NULL above suppresses the keyboard, so focusing the field opens the picker instead.
        // Clearing focus lets a later tap focus it and reopen the picker. The listener does not
        // check inEditMode, but MakeEditable disables the field outside edit mode.
        this.nationalityInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    PersonalDetails.this.ChangeCountryClick("LISTTYPEISO", Utility.Page.GetTextInputEditTextValue(nationalityInput), false);
                    nationalityInput.clearFocus();
                }
            }
        });

        //Disable controls that should not be changed
        nameInput.setEnabled(false);

        //Make certain fields enabled/disabled and set page controls
        MakeEditable(false);

        //Assign onClick event to submit button
        this.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ButtonClick();
            }
        });
    }


    @Override
    public void onBackPressed()
    {
        GoBack();
    }

    /**
     * In edit mode, back leaves edit mode instead of closing; since MakeEditable reloads from the
     * session, unsaved edits are discarded.
     */
    private void GoBack()
    {
        if (this.inEditMode)
        {
            this.inEditMode = false;
            this.MakeEditable(inEditMode);
        } else
            Utility.FinishActivity(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case Utility.FunctionalityOnReturnCodes.PersonalDetails:
            {
                //Return from country selection list page
                if (resultCode == RESULT_OK)
                {
                    String homeFunction = data.getStringExtra("HOMEFUNCTONRETURN");
                    if (homeFunction != null && homeFunction.equals("COUNTRYSELELECTED"))
                    {
                        String countryName = data.getStringExtra("COUNTRYSELELECTED");
                        String countryCode = Utility.Country.GetCountryCodeFromCountryName(this, countryName);

                        //Set country control and country flag
                        boolean showMobileCode = data.getBooleanExtra("SHOWMOBILECODE", false);
                        // SHOWMOBILECODE in the result, false when absent, picks the target. False
                        // sets the nationality text and nationalityCode. True sets only mobileCode
                        // and its flag, leaving the typed mobile number untouched.
                        if (!showMobileCode)
                        {
                            this.nationalityInput.setText(countryName);
                            this.nationalityCode = countryCode;
                            //Set the nationality country flag
                            Utility.Formatting.SetFlagImage(this, this.nationalityFlag, countryCode, !this.inEditMode);
                        } else
                        {
                            this.mobileCode = countryCode;
                            //Set the mobile country flag
                            Utility.Formatting.SetFlagImage(this, this.mobileFlag, countryCode, !this.inEditMode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Overwrites every editable field from the session user. It then recomputes mobileCode from
     * the stored mobile number using the session's ISO country list, and resets nationalityCode to
     * the stored value.
     */
    private void PageInitialisation()
    {
        this.user = SessionVariables.Get.User(this);

        //Initialise the page controls with user details
        mobileInput.setText(user.mobile);
        emailInput.setText(user.email);
        occupationInput.setText(user.occupation);

        //Display nationality based on user nationality country code
        String countryName = Utility.Country.GetCountryNameFromCountryCode(this, user.nationalityCountryCode);
        nationalityInput.setText(countryName);

        //Get mobile number country code from mobile number
        this.mobileCode = Utility.Country.GetCountryCodeFromPhoneNumber(SessionVariables.Get.IsoCountries(this), this.user.mobile);

        //Set user nationality country code
        this.nationalityCode = this.user.nationalityCountryCode;
    }

    /**
     * The progress dialog is shown before the picker starts, and the request code is the one
     * onActivityResult handles.
     */
    private void ChangeCountryClick(String listType, String selCountry, boolean showMobileCode)
    {
        //Show progress dialog
        Utility.ProgressDialogShow(this, this, getString(R.string.Message_RetrievingCountries));

        Intent countryIntent = new Intent(this, PopupCountry.class);
        Bundle bundle = new Bundle();
        bundle.putString("COUNTRYLISTTYPE", listType);
        bundle.putString("SELCOUNTRYCODE", selCountry);
        bundle.putBoolean("SHOWMOBILECODE", showMobileCode);
        countryIntent.putExtras(bundle);

        startActivityForResult(countryIntent, Utility.FunctionalityOnReturnCodes.PersonalDetails);
    }

    /**
     * PageInitialisation runs first, so entering and leaving edit mode both reset the fields to
     * the session user. Flags get !editable, matching the !inEditMode that onActivityResult
     * passes, and inEditMode is stored last.
     */
    private void MakeEditable(boolean editable)
    {
        //Make certain fields editable and set page controls
        PageInitialisation();

        //Set editable states
        this.emailInput.setEnabled(editable);
        this.mobileInput.setEnabled(editable);
        this.nationalityInput.setEnabled(editable);
        this.occupationInput.setEnabled(editable);

        //Set the mobile and nationality country flags
        Utility.Formatting.SetFlagImage(this, this.mobileFlag, this.mobileCode, !editable);
        // Uses the stored user's code, which PageInitialisation has just copied into
        // nationalityCode.
        Utility.Formatting.SetFlagImage(this, this.nationalityFlag, this.user.nationalityCountryCode, !editable);

        //Change button text
        if (editable)
            this.button.setText(getString(R.string.Gen_Save));
        else
            this.button.setText(getString(R.string.Gen_Edit));

        //Store edit mode
        this.inEditMode = editable;
    }

    private void ButtonClick()
    {
        if (this.inEditMode)
            SaveUser();
        else
            MakeEditable(true);
    }

    /**
     * Only mobile and email are required. If both are empty, their two labels are joined with ", "
     * into one alert. Otherwise the progress dialog is shown, and UpdateUser gets the field values
     * with the chosen nationality and mobile country codes.
     */
    private void SaveUser()
    {
        //Validate fields for non-empty
        String mobileNumber = Utility.Page.GetTextInputEditTextValue(this.mobileInput);
        String emailAddress = Utility.Page.GetTextInputEditTextValue(this.emailInput);
        ArrayList<String> invalidFields = new ArrayList<>();

        if (Utility.IsNullOrEmpty(mobileNumber))
            invalidFields.add(getString(R.string.PersonalDets_Mobile));
        if (Utility.IsNullOrEmpty(emailAddress))
            invalidFields.add(getString(R.string.PersonalDets_Email));

        if (invalidFields.size() > 0)
            Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader), String.format(getString(R.string.Message_InvalidFieldsList), TextUtils.join(", ", invalidFields)));
        else
        {
            //Fields valid so submit user details
            Utility.ProgressDialogShow(this, this, getString(R.string.Message_UpdatingUserDetails));

            new UpdateUser(this, this.user, mobileNumber, emailAddress, nationalityCode, mobileCode, Utility.Page.GetTextInputEditTextValue(this.occupationInput)).execute();
        }
    }

    /**
     * Sends the edited details in a PUT request and applies the response; its fields hold the
     * values SaveUser read when it started the task.
     */
    private class UpdateUser extends com.privorix.PrivoRix.SpTasks.UpdateUser
    {
        private String mobile = null;
        private String email = null;
        private String nationality = null;
        private String mobileCountryCode = null;
        private String occupation = null;

        UpdateUser(Context context, SpUser user, String mobile, String email, String nationality, String mobileCountryCode, String occupation)
        {
            super(context, user, mobileCountryCode);
            this.mobile = mobile;
            this.email = email;
            this.nationality = nationality;
            this.mobileCountryCode = mobileCountryCode;
            this.occupation = occupation;
        }


        @Override
        protected String doInBackground(String... strings)
        {
            try
            {
                //Create HashMap of parameter values
                HashMap<String, String> params = new HashMap<>();
                params.put("email", this.email);
                params.put("mobile", this.mobile);
                // Address fields and countryCode come unchanged from the activity's current user,
                // as this page does not edit them.
                params.put("address1", PersonalDetails.this.user.address1);
                params.put("address2", PersonalDetails.this.user.address2);
                params.put("city", PersonalDetails.this.user.city);
                params.put("state", PersonalDetails.this.user.state);
                params.put("postCode", PersonalDetails.this.user.postCode);
                params.put("nationalityCountryCode", this.nationality);
                params.put("countryCode", PersonalDetails.this.user.countryCode);
                params.put("mobileCountryCode", this.mobileCountryCode);
                params.put("occupation", this.occupation);

                //Call the API
                return Utility.WebService.PutRequest(PersonalDetails.this.getString(R.string.ApiUrl) + PersonalDetails.this.getString(R.string.Api_User), params, PersonalDetails.this.context);
            } catch (Exception e)
            {
                // Any exception becomes an empty result, which onPostExecute reports with the
                // generic failure alert.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // Three outcomes: an empty result or a response without a user gives the generic
            // alert, and an API message is shown as is; both leave the page in edit mode so the
            // user can resubmit.
            if (Utility.IsNullOrEmpty(result))
                //Something went wrong
                Utility.Alert(PersonalDetails.this.context, PersonalDetails.this.getString(R.string.Message_SomethingWentWrong));
            else
            {
                //Update user details returned
                ApiResponse response = ApiResponse.DeserializeFromJson(result);

                //Check for a message returned from the Api
                if (!Utility.IsNullOrEmpty(response.message))
                    //Alert the Api message if it was populated
                    Utility.Alert(PersonalDetails.this.context, response.message);
                else if (response.user != null)
                {
                    //Save user details to session from returned user details
                    SessionVariables.Set.User(PersonalDetails.this.context, response.user);
                    // The session was written just above, before MakeEditable(false) runs below;
                    // that order matters because MakeEditable reloads the user from the session,
                    // and the reverse would redisplay the old details.
                    PersonalDetails.this.user = response.user;

                    Utility.ToastMessage(PersonalDetails.this.context, PersonalDetails.this.getString(R.string.Message_UpdateDetailsSuccess));

                    //Make page read only
                    MakeEditable(false);

                    //Log to Mixpanel
                    Mixpanel.LogToMixpanel(PersonalDetails.this.context, "My Profile>> Edit Personal Details: Submitted", CreateMixpanelDictionary());
                } else
                    //Something went wrong
                    Utility.Alert(PersonalDetails.this.context, PersonalDetails.this.getString(R.string.Message_SomethingWentWrong));
            }
        }
    }

    /**
     * Builds analytics properties from the session user, so after a save it carries the returned
     * details. The mobile number is stored under two keys. mobile_country_code is the mobileCode
     * recomputed by the MakeEditable(false) that runs before this.
     */
    private HashMap<String, String> CreateMixpanelDictionary()
    {
        HashMap<String, String> map = new HashMap<>();

        //Add user's details to map (reloaded from session)
        SpUser user = SessionVariables.Get.User(this);
        map.put("email", user.email);
        map.put("lastName", user.lastName);
        map.put("mobile", user.mobile);
        map.put("user_mobile_no", user.mobile);
        map.put("mobile_country_code", mobileCode);

        return map;
    }
}
