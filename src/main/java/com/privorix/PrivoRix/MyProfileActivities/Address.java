/*
 * Shows the signed-in user's address as read-only fields and lets the user switch to edit mode,
 * validate and save it. The single button toggles between Edit and Save depending on inEditMode,
 * and back press leaves edit mode before it closes the screen. Saving writes the new values into
 * the session user object and runs an UpdateUser background task whose onPostExecute reports back
 * through SaveUserResults.
 */
package com.privorix.PrivoRix.MyProfileActivities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class Address extends AppCompatActivity {

    private TextInputEditText inputAddressLine1 = null;
    private TextInputEditText inputAddressLine2 = null;
    private TextInputEditText inputCity = null;
    private TextInputEditText inputCounty = null;
    private TextInputEditText inputCountry = null;
    private TextInputEditText inputPostCode = null;

    private SpUser user = null;
    /**
     * True while the fields are enabled; drives both the button action and the back-press
     * behaviour.
     */
    private boolean inEditMode = false;
    private MaterialButton button = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.address);

        Mixpanel.LogToMixpanel(this, "My Profile>> View Address");

        inputAddressLine1 = findViewById(R.id.AddressLine1);
        inputAddressLine2 = findViewById(R.id.AddressLine2);
        inputCity = findViewById(R.id.AddressCity);
        inputCounty = findViewById(R.id.AddressCounty);
        inputCountry = findViewById(R.id.AddressCountry);
        inputPostCode = findViewById(R.id.AddressPostCode);
        button = findViewById(R.id.AddressButton);

        // Starts read-only, and also loads the stored address through PageInitialisation.
        MakeEditable(false);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonClick();
            }
        });
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    /**
     * First back press in edit mode returns to read-only view and reloads the stored values; a
     * second one closes the activity.
     */
    private void GoBack() {
        if(inEditMode) {
            MakeEditable(false);
        } else {
            Utility.FinishActivity(this);
        }
    }

    private void PageInitialisation() {
        // Re-read from SessionVariables on every mode change, so unsaved edits are discarded when
        // leaving edit mode.
        user = SessionVariables.Get.User(this);
        String countryName = Utility.Country.GetCountryNameFromCountryCode(this, user.countryCode);

        inputAddressLine1.setText(user.address1);
        inputAddressLine2.setText(user.address2);
        inputCity.setText(user.city);
        inputCounty.setText(user.state);
        inputCountry.setText(countryName);
        inputPostCode.setText(user.postCode);

        // Country is never editable; it is shown as a name derived from the user's country code,
        // and SaveUser does not change countryCode.
        inputCountry.setEnabled(false);

        ((MaterialTextView)findViewById(R.id.AddressHeader)).setText(String.format(getString(R.string.Name_AddressCountry), countryName));
    }

    private void MakeEditable(boolean editMode) {
        PageInitialisation();

        inputAddressLine1.setEnabled(editMode);
        inputAddressLine2.setEnabled(editMode);
        inputCity.setEnabled(editMode);
        inputCounty.setEnabled(editMode);
        inputPostCode.setEnabled(editMode);
        inputAddressLine1.setEnabled(editMode);

        if(editMode) {
            button.setText(getString(R.string.Gen_Save));
        } else {
            button.setText(getString(R.string.Gen_Edit));
        }

        inEditMode = editMode;
    }

    private void ButtonClick() {
        if(inEditMode) {
            SaveUser();
        } else {
            MakeEditable(true);
        }
    }

    private void SaveUser() {
        String address1 = Utility.Page.GetTextInputEditTextValue(inputAddressLine1);
        String city = Utility.Page.GetTextInputEditTextValue(inputCity);
        String postCode = Utility.Page.GetTextInputEditTextValue(inputPostCode);
        ArrayList<String> invalidFields = new ArrayList<>();

        if(Utility.IsNullOrEmpty(address1)) {
            invalidFields.add(getString(R.string.Address_Line1));
        }
        if(Utility.IsNullOrEmpty(city)) {
            invalidFields.add(getString(R.string.Address_City));
        }
        if(Utility.IsNullOrEmpty(postCode)) {
            invalidFields.add(getString(R.string.Address_PostCode));
        }

        if(invalidFields.size() > 0) {
            Utility.Alert(this, getString(R.string.Message_InvalidFieldsHeader),
                    String.format(getString(R.string.Message_InvalidFieldsList), TextUtils.join(", ", invalidFields)));
        } else {
            // The session user object is changed before the server call, in place.
            user.address1 = address1;
            user.address2 = Utility.Page.GetTextInputEditTextValue(inputAddressLine2);
            user.city = city;
            user.state = Utility.Page.GetTextInputEditTextValue(inputCounty);
            user.postCode = postCode;

            // The result arrives on the main thread through the inner UpdateUser class's
            // onPostExecute.
            new UpdateUser(this, user).execute();

            Mixpanel.LogToMixpanel(this, "My Profile>> Edit Address: Submitted");

            Utility.ProgressDialogShow(this, this, getString(R.string.Message_UpdatingUserDetails));
        }
    }

    /**
     * On error the screen stays in edit mode so the user can retry; on success GoBack leaves edit
     * mode, because inEditMode is still true.
     */
    private void SaveUserResults(String errorMessage) {
        if (!Utility.IsNullOrEmpty(errorMessage)) {
            Utility.Alert(this, errorMessage);
        } else {
            Utility.ToastMessage(this, getString(R.string.Message_UpdateDetailsSuccess));
            GoBack();
        }
    }

    /**
     * Reuses the shared update task and only adds the hand-off of its errorMessage field to this
     * activity.
     */
    private class UpdateUser extends com.privorix.PrivoRix.SpTasks.UpdateUser {

        UpdateUser(Context context, SpUser user) {
            super(context, user);
        }

        @Override
        protected void onPostExecute(String s) {
            // The base class runs first so that errorMessage is set before it is read.
            super.onPostExecute(s);

            SaveUserResults(errorMessage);
        }
    }
}
