/*
 * Runs a three-step phone sign-up wizard. The user enters a mobile number on an on-screen keypad,
 * then a five-digit verification code, then a set of profile fields whose layout comes back from
 * the server. Every step posts through PostStep to the same endpoint. The shared fields tie the
 * steps together: buttonClicked tells SubmitResponse which step a reply answers, signUpID is taken
 * from the step-one reply and sent with every later request, and simbaHeader is replaced by any
 * non-empty header a reply carries. Panels slide in from the right as steps succeed, and a
 * two-minute countdown gates resending the code. A reply that carries a user rather than sign-up
 * data logs that user in and opens Base.
 */
package com.privorix.PrivoRix;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.privorix.PrivoRix.Popups.PopupCountry;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.PopupsConfig;
import com.privorix.PrivoRix.SpObjects.SignUpResponse;
import com.privorix.PrivoRix.SpObjects.SpUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SignUpSteps extends AppCompatActivity {

    private RelativeLayout relativeMobile = null;
    private RelativeLayout relativeMobileCountry = null;
    /**
     * relativeMobile starts on screen. relativeCode, relativeGroup and relativeError are pushed
     * off to the right in Initialization, and ShowNextStep slides the code and group panels in.
     */
    private RelativeLayout relativeCode = null;
    private RelativeLayout relativeGroup = null;
    private LinearLayout relativeError = null;
    /**
     * Holds the inflated profile-field views. BuildPage3Fields clears and refills it.
     */
    private LinearLayout step3Content = null;
    private EditText inputMobileCountry = null;
    private TextView inputCode = null;
    private TextView textAgreement = null;
    private TextView inputMobile = null;
    private InputMethodManager imm;
    /**
     * One entry per profile field, added in the same loop and order as the views in step3Content.
     * Each entry's viewID is the id set on its view, so every lookup by view id or parameter name
     * goes through this list.
     */
    private ArrayList<FieldMap> fieldMaps = new ArrayList<>();

    /**
     * Stays 0 until a step-one reply brings a positive id. It is then sent as "signUpID" by
     * PostStep, the resend request and the call-back request.
     */
    private int signUpID = 0;
    /**
     * Id of the last view passed to SignUpSteps_Click. 0 means no button has been pressed yet, and
     * onBackPressed uses that to skip the confirmation dialog.
     */
    private int buttonClicked = 0;
    /**
     * One and a half screen widths in pixels. It is the offset that parks panels off screen and
     * slides them out to the left.
     */
    private int windowWidth = 0;
    /**
     * Mirrors the current tint of buttonStepThree, so SetStepThreeButton only retints when
     * validity actually changes.
     */
    private boolean groupButtonOn = false;
    /**
     * Becomes true when the resend countdown finishes. ResendVerificationCode_click only sends a
     * request while it is true.
     */
    private boolean timerGood = false;
    /**
     * Keypad key text size in sp. It is the starting size for the key-press animation.
     */
    private float numberKeyTextSize = 0;
    private float density = 0;
    /**
     * Whole seconds left on the resend countdown, refreshed on each tick and shown in the wait
     * toast.
     */
    private long timeRemaining = 0;
    /**
     * Starts empty and is overwritten by each non-empty header in a reply. Each request copies its
     * current value when the request is constructed.
     */
    private String simbaHeader = "";

    private Button buttonStepOne = null;
    private Button buttonStepTwo = null;
    private Button buttonStepThree = null;
    private Button buttonResendCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_steps);

        Mixpanel.LogToMixpanel(this, "Signup Wizard>> Screen 1", null);

        relativeMobile = findViewById(R.id.SignUpStepsMobile);
        relativeMobileCountry = findViewById(R.id.SignUpStepsMobileCountry);
        relativeCode = findViewById(R.id.SignUpStepsCode);
        relativeGroup = findViewById(R.id.SignUpStepsThree);
        relativeError = findViewById(R.id.SignUpStepsIssue);
        step3Content = findViewById(R.id.SignUpStepsThreeContent);
        inputMobile = findViewById(R.id.SignUpStepsOneInput);
        inputMobileCountry = findViewById(R.id.SignUpStepsOneInputCountry);
        inputCode = findViewById(R.id.SignUpStepsTwoInput);
        textAgreement = findViewById(R.id.SignUpStepsAgreement);
        buttonStepOne = findViewById(R.id.SignUpStepsOneBtn);
        buttonStepTwo = findViewById(R.id.SignUpStepsTwoBtn);
        buttonStepThree = findViewById(R.id.SignUpStepsThreeBtn);
        buttonResendCode = findViewById(R.id.SignUpStepsResendCode);

        // Attaches the tappable agreement and privacy links to the agreement text before the user
        // can see it.
        SetClickableSpan();

        SessionVariables.Set.PopupConfig(this, new PopupsConfig());

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Must run after the findViewById calls above, because it moves the panels and tints the
        // step buttons.
        Initialization();

        TextView key = findViewById(R.id.SignUpStepOneKey2);
        // Converts the key's pixel text size to sp, since setTextSize in AnimateNumberKeyPress
        // takes sp. For example, 48 px at a scaledDensity of 3 gives 16.
        numberKeyTextSize = (key.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utility.FunctionalityOnReturnCodes.SignUp) { // Country selection
            if (resultCode == RESULT_OK) {
                String infoReturned = data.getStringExtra("HOMEFUNCTONRETURN");
                if (infoReturned != null && infoReturned.equals("COUNTRYSELELECTED")) {
                    String country = data.getStringExtra("COUNTRYSELELECTED");
                    String listType = data.getStringExtra("COUNTRYLISTTYPE");

                    // Both picker kinds return a country name, so it is turned into a country code
                    // first.
                    String countryCode = Utility.Country.GetCountryCodeFromCountryName(this, country);

                    // The source-country picker fills the mobile-country field as "countryCode
                    // (phoneCode)". The first space-separated token is therefore the country code,
                    // which FinishStepOne and SignUpStepsMobileCountry_Click read back with
                    // split(" ")[0].
                    if (listType != null && listType.equals("LISTTYPESOURCE")) {
                        String phoneCode = Utility.Country.GetCountryPhoneCodeFromCountryCode(this, countryCode);

                        inputMobileCountry.setText(String.format("%1$s (%2$s)", countryCode, phoneCode));
                    } else {
                        // Any other list type is a profile Select field. COUNTRYRETURNINT carries
                        // a view id, and it defaults to 0 when absent. Only positive ids, which
                        // start at 600 in BuildPage3Fields, can match a field.
                        int returnInt = data.getIntExtra("COUNTRYRETURNINT", 0);
                        if (returnInt > 0) {
                            FieldMap fieldMap = GetFieldMap(returnInt);
                            if (fieldMap != null) {
                                View layout = findViewById(fieldMap.viewID);

                                EditText edit = layout.findViewById(R.id.SignUpLayoutPreferredCountryEdit);
                                edit.setText(country);

                                // Select fields have no text watcher, so choosing a country here
                                // is what marks them valid. The step-three button is then
                                // re-evaluated.
                                fieldMap.isValid = true;

                                SetStepThreeButton();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Before any step button is pressed, back leaves at once. After that, it asks for
        // confirmation so entered progress is not dropped by accident.
        if (buttonClicked == 0)
            super.onBackPressed();
        else
            BackPressedWarning();
    }

    private void BackPressedWarning() {

        // Captured because `this` inside the click listener refers to the listener, not the
        // activity. Dismissing the dialog without OK keeps the user on the page.
        final Activity activity = this;
        new MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.Message_SignUpStepsBack))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.Gen_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utility.FinishActivity(activity);
                    }
                })
                .show();

    }

    private void FinishActivity() {
        Utility.FinishActivity(this);
    }

    private void Initialization() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // For example, a 1080 px wide screen gives 1080 + 540 = 1620.
        windowWidth = displaymetrics.widthPixels + displaymetrics.widthPixels / 2;
        density = displaymetrics.density;

        relativeCode.setTranslationX(windowWidth);
        relativeGroup.setTranslationX(windowWidth);
        relativeError.setTranslationX(windowWidth);

        // Stops the text fields from taking focus, so digits arrive only through KeyPad_click.
        DisableAllEditTextFields();

        // All three step buttons start grey. KeyPad_click and SetStepThreeButton turn them dark
        // blue once their input is complete.
        Utility.Formatting.SetButtonTintGrey(this, buttonStepOne);
        Utility.Formatting.SetButtonTintGrey(this, buttonStepTwo);
        Utility.Formatting.SetButtonTintGrey(this, buttonStepThree);
    }

    private void SetKeyPadListener(final EditText editText) {
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Any action other than ACTION_DOWN returns true. Key-up events are consumed
                // without acting, so each key press acts once.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;

                switch (keyCode) {
                    // Same rule as onBackPressed: leave directly before any step button was
                    // pressed, otherwise confirm.
                    case KeyEvent.KEYCODE_BACK:

                        if (buttonClicked == 0) FinishActivity();
                        else BackPressedWarning();

                        return true;
                    case KeyEvent.KEYCODE_ENTER:
                        // Enter submits the step matching the field, as if its button were tapped,
                        // and then hides the soft keyboard.
                        if (v.getId() == inputMobile.getId()) {
                            SignUpSteps_Click(findViewById(R.id.SignUpStepsOneBtn));
                            imm.hideSoftInputFromWindow(inputMobile.getWindowToken(), 0);
                        } else if (v.getId() == inputCode.getId()) {
                            SignUpSteps_Click(findViewById(R.id.SignUpStepsTwoBtn));
                            imm.hideSoftInputFromWindow(inputCode.getWindowToken(), 0);
                        }
                        return true;

                }
                // Keys other than back and enter fall through to default handling.
                return false;
            }
        });
    }

    private void DisableAllEditTextFields() {

        inputMobileCountry.setFocusableInTouchMode(false);
        inputCode.setFocusableInTouchMode(false);
        inputMobile.setFocusable(false);
        inputMobileCountry.setFocusable(false);
        inputCode.setFocusable(false);
    }

    private void ShowNextStep() {

        DisableAllEditTextFields();

        // After step one, the mobile panel slides out to the left, the code panel slides to 0, and
        // the resend countdown starts.
        if (buttonClicked == R.id.SignUpStepsOneBtn) {
            Utility.Animations.AnimateTranslation(this, relativeMobile, 700, -windowWidth, true, 0);
            Utility.Animations.AnimateTranslation(this, relativeCode, 700, 0, true, 0);

            SetTimer();
        } else if (buttonClicked == R.id.SignUpStepsTwoBtn) {
            Utility.Animations.AnimateTranslation(this, relativeCode, 700, -windowWidth, true, 0);
            Utility.Animations.AnimateTranslation(this, relativeGroup, 700, 0, true, 0);
        }
    }

    private void BuildPage3Fields(ArrayList<SignUpResponse.Field> fields) {

        // A null or empty list leaves the existing fields and fieldMaps untouched.
        if (fields == null || fields.size() < 1)
            return;

        // Sorts ascending by order; for example, orders 3, 1, 2 display as 1, 2, 3. Ids are
        // assigned after sorting, so they follow display position.
        Collections.sort(fields, new Comparator<SignUpResponse.Field>() {
            public int compare(SignUpResponse.Field o1, SignUpResponse.Field o2) {
                return (o1.order - o2.order);
            }
        });

        // The views and fieldMaps are cleared together so the two stay in step when the fields are
        // rebuilt.
        step3Content.removeAllViewsInLayout();
        fieldMaps.clear();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each side margin is the header-size dimension divided by density, and the bottom margin
        // is double that. For example, 48 px at density 3 gives 16 on the sides and 32 below.
        // setMargins treats these values as pixels.
        params.setMargins(
                (int) ((getResources().getDimension(R.dimen.Generic_HeaderTextSize) / density)),
                0,
                (int) ((getResources().getDimension(R.dimen.Generic_HeaderTextSize) / density)),
                (int) ((getResources().getDimension(R.dimen.Generic_HeaderTextSize) / density) * 2));

        for (int i = 0; i < fields.size(); i++) {
            final SignUpResponse.Field field = fields.get(i);
            View mainView;

            Utility.ConfigFields.FieldType fieldType = Utility.ConfigFields.GetFieldType(field.type);

            // Ids run from 600 upward by index; for example, the third field (i = 2) gets 602.
            // findViewById, GetFieldMap and the country picker's return value all rely on this id.
            final int viewID = 600 + i;

            if (fieldType == Utility.ConfigFields.FieldType.Select) {

                mainView = inflater.inflate(R.layout.signup_layout_preferredcountry, null);
                mainView.setId(viewID);
                // The tag keeps the server's parameter name on the view itself.
                mainView.setTag(field.parameterName);

                EditText countryEditText = mainView.findViewById(R.id.SignUpLayoutPreferredCountryEdit);

                countryEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the row's id so that onActivityResult can find this field when
                        // the picker returns.
                        SignUpStepsDestCountry_Click((EditText) v, viewID);
                    }
                });

                TextView headerText = mainView.findViewById(R.id.SignUpLayoutPreferredCountryHeader);
                headerText.setText(field.displayName);
            } else {
                mainView = inflater.inflate(R.layout.signup_layout_freetext, null);
                mainView.setId(viewID);
                mainView.setTag(field.parameterName);

                // For free-text fields, the inflated root is the TextInputLayout itself, so its
                // hint and helper text can be set directly.
                TextInputLayout layout = (TextInputLayout) mainView;
                layout.setHint(field.displayName);

                EditText edit = layout.getEditText();
                if (edit != null) {
                    edit.setInputType(Utility.ConfigFields.GetInputType(fieldType));

                    // Only required fields get a watcher. Optional fields stay valid from the
                    // FieldMap constructor and are never checked.
                    if (field.required) {
                        edit.addTextChangedListener(new SpecialTextWatcher(mainView.getId()));
                    }
                }

                // Password fields get a visibility toggle and a helper message. They also reveal
                // the agreement text, so the links appear only when a password field exists.
                if (fieldType == Utility.ConfigFields.FieldType.Password) {
                    layout.setEndIconActivated(false);
                    layout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                    layout.setHelperText(getString(R.string.Message_InvalidPassword));

                    findViewById(R.id.SignUpStepsAgreement).setVisibility(View.VISIBLE);
                } else if (fieldType == Utility.ConfigFields.FieldType.Name) {
                    layout.setHelperText(getString(R.string.Message_SignUpNames));
                }
            }

            // Added in the same loop as the view, so fieldMaps order always matches on-screen
            // order.
            fieldMaps.add(new FieldMap(mainView.getId(), field, fieldType));

            mainView.setLayoutParams(params);
            step3Content.addView(mainView);
        }
    }

    private void LaunchCallMe() {
        // The request runs in the background and the alert shows at once. CallBackRequest has no
        // onPostExecute, so its reply is not read.
        new CallBackRequest(this, simbaHeader).execute();

        Utility.Alert(this, getString(R.string.SignUpSteps_Call),
                "Our team has been alerted and will call you as soon as possible. Thank you for your patience");
    }

    private void SetTimer() {
        // The resend button turns grey first. The timer then runs 120000 ms in 1000 ms ticks, two
        // minutes, and onFinish enables it again.
        SetTimerOn(false);

        new CountDownTimer(120000, 1000) {
            public void onTick(long millisUntilFinished) {
                // For example, 95400 ms left becomes 95 seconds, since the division is integer.
                timeRemaining = (millisUntilFinished / 1000);
            }

            public void onFinish() {
                SetTimerOn(true);
            }

        }.start();
    }

    private void SetTimerOn(boolean on) {
        timerGood = on;

        // The tint and text colour together show whether a resend is allowed right now.
        if (on) {
            Utility.Formatting.SetButtonTintDarkBlue(this, buttonResendCode);
            buttonResendCode.setTextColor(getResources().getColor(R.color.White));
        } else {
            Utility.Formatting.SetButtonTintGrey(this, buttonResendCode, true);
            buttonResendCode.setTextColor(getResources().getColor(R.color.DarkGrey));
        }
    }

    private void FinishStepOne() {

        String mobile = inputMobile.getText().toString();
        if (!Utility.IsNullOrEmpty(mobile)) {

            String mobileCountry = inputMobileCountry.getText().toString();
            // A country detected from the number's own prefix takes precedence over the picker
            // field.
            String detectedCountry = Utility.Country.GetCountryCodeFromPhoneNumber(SessionVariables.Get.SourceCountries(this), mobile);

            if (!Utility.IsNullOrEmpty(detectedCountry)) {

                // Step one sends only the number, the country code and the messaging token. The
                // code is empty and there are no profile values.
                new PostStep(this, mobile, detectedCountry,
                        "",
                        null, FirebaseInstanceId.getInstance().getToken(), simbaHeader).execute();
            } else {
                if (!Utility.IsNullOrEmpty(mobileCountry)) {
                    // Falls back to the picker's first token, which onActivityResult writes as the
                    // country code.
                    String[] mobileCode = mobileCountry.split(" ");

                    new PostStep(this, mobile, mobileCode[0],
                            "",
                            null, FirebaseInstanceId.getInstance().getToken(), simbaHeader).execute();
                } else {
                    // If neither source gives a country, the picker row is revealed so the user
                    // can choose one.
                    relativeMobileCountry.setVisibility(View.VISIBLE);
                    Utility.ToastMessage(this, getString(R.string.SignUpSteps_SubOneCountry));
                }
            }
        } else {
            Utility.ToastMessage(this, getString(R.string.Message_InvalidFieldsDetail));
        }
    }

    private void FinishStepTwo() {
        String code = inputCode.getText().toString();

        // Only the length is checked, so exactly five characters pass; "1234" is rejected. Step
        // two sends the code alone, with an empty mobile number and country code.
        if (!Utility.IsNullOrEmpty(code) && code.length() == 5) {
            new PostStep(this, "", "",
                    code,
                    null, "", simbaHeader).execute();
        } else {
            Utility.ToastMessage(this, getString(R.string.Message_InvalidFieldsDetail));
        }
    }

    private void FinishStepThree() {

        if (FieldSectionIsValid()) {
            HashMap<String, String> keyValues = new HashMap<>();
            EditText editText;

            for (int i = 0; i < fieldMaps.size(); i++) {
                FieldMap fieldMap = fieldMaps.get(i);

                // Select rows show a country name, and the code for that name is sent. Free-text
                // rows send their raw text under the field's parameter name.
                if (fieldMap.fieldType == Utility.ConfigFields.FieldType.Select) {
                    LinearLayout linearLayout = findViewById(fieldMap.viewID);
                    editText = linearLayout.findViewById(R.id.SignUpLayoutPreferredCountryEdit);

                    if (editText != null)
                        keyValues.put(fieldMap.field.parameterName, Utility.Country.GetCountryCodeFromCountryName(this, editText.getText().toString()));
                } else {
                    TextInputLayout layout = findViewById(fieldMap.viewID);
                    editText = layout.getEditText();

                    if (editText != null)
                        keyValues.put(fieldMap.field.parameterName, editText.getText().toString());
                }
            }

            new PostStep(this, "", "", "", keyValues, "", simbaHeader).execute();

        } else {
            Utility.ToastMessage(this, getString(R.string.Message_InvalidFieldsDetail));
        }
    }

    private void SetStepThreeButton() {

        // Optional fields never block the button; see FieldSectionIsValid.
        if (FieldSectionIsValid()) {
            if (!groupButtonOn) {
                Utility.Formatting.SetButtonTintDarkBlue(this, buttonStepThree);
                groupButtonOn = true;
            }
        } else {
            if (groupButtonOn) {
                Utility.Formatting.SetButtonTintGrey(this, buttonStepThree);
                groupButtonOn = false;
            }
        }
    }

    public void SignUpSteps_Click(final View v) {
        // Recorded before dispatch, so PostStep's callbacks and ShowNextStep later see the button
        // that started the request. The login and call buttons also set it, which makes
        // onBackPressed ask for confirmation.
        buttonClicked = v.getId();

        switch (v.getId()) {
            case R.id.SignUpStepsOneBtn:
                FinishStepOne();
                break;
            case R.id.SignUpStepsTwoBtn:
                FinishStepTwo();
                break;
            case R.id.SignUpStepsThreeBtn:
                FinishStepThree();
                break;
            case R.id.SignUpStepsNineBtnLogin:
                Utility.FinishActivity(this);
                break;
            case R.id.SignUpStepsNineBtnCall:
                LaunchCallMe();
                break;
        }
    }

    public void SignUpStepsMobileCountry_Click(final View v) {
        // Reads the country code back from the "countryCode (phoneCode)" text so the picker can
        // open on the current choice.
        String[] split = inputMobileCountry.getText().toString().split(" ");
        String countryName = Utility.Country.GetCountryNameFromCountryCode(this, split[0]);

        // Passes view id 0. onActivityResult takes the source branch from the list type, not from
        // this id.
        StartCountrySelection("LISTTYPESOURCE", countryName, true, 0);
    }

    public void SignUpStepsDestCountry_Click(final EditText editText, int viewId) {

        StartCountrySelection("LISTTYPEISOSEP", editText.getText().toString(), false, viewId);
    }

    public void StartCountrySelection(String listType, String selectedCountry, boolean showMobileCode, int viewId) {

        Intent intent = new Intent(this, PopupCountry.class);
        // The progress dialog is shown here, before the picker activity is launched.
        Utility.ProgressDialogShow(this, this, getString(R.string.Message_RetrievingCountries));

        Bundle bundle = new Bundle();
        bundle.putString("COUNTRYLISTTYPE", listType);
        bundle.putString("SELCOUNTRYCODE", selectedCountry);
        bundle.putBoolean("SHOWMOBILECODE", showMobileCode);
        // onActivityResult reads the same key from the result to tell which profile field to fill.
        bundle.putInt("COUNTRYRETURNINT", viewId);
        intent.putExtras(bundle);

        startActivityForResult(intent, Utility.FunctionalityOnReturnCodes.SignUp);
    }

    public void KeyPad_click(View v) {
        String mobileValue = "";
        String codeValue = "";
        boolean mobileDelete = false;
        boolean codeDelete = false;

        // Step-one keys produce a character or a delete for the mobile field. Step-two keys do the
        // same for the code field. Only one of the four flags or values is set per press.
        switch (v.getId()) {
            case R.id.SignUpStepOneKey1:
                mobileValue = "1";
                break;
            case R.id.SignUpStepOneKey2:
                mobileValue = "2";
                break;
            case R.id.SignUpStepOneKey3:
                mobileValue = "3";
                break;
            case R.id.SignUpStepOneKey4:
                mobileValue = "4";
                break;
            case R.id.SignUpStepOneKey5:
                mobileValue = "5";
                break;
            case R.id.SignUpStepOneKey6:
                mobileValue = "6";
                break;
            case R.id.SignUpStepOneKey7:
                mobileValue = "7";
                break;
            case R.id.SignUpStepOneKey8:
                mobileValue = "8";
                break;
            case R.id.SignUpStepOneKey9:
                mobileValue = "9";
                break;
            case R.id.SignUpStepOneKey0:
                mobileValue = "0";
                break;
            case R.id.SignUpStepOneKeyPlus:
                mobileValue = "+";
                break;
            case R.id.SignUpStepOneKeyLessThan:
                mobileDelete = true;
                break;
            case R.id.SignUpStepTwoKey1:
                codeValue = "1";
                break;
            case R.id.SignUpStepTwoKey2:
                codeValue = "2";
                break;
            case R.id.SignUpStepTwoKey3:
                codeValue = "3";
                break;
            case R.id.SignUpStepTwoKey4:
                codeValue = "4";
                break;
            case R.id.SignUpStepTwoKey5:
                codeValue = "5";
                break;
            case R.id.SignUpStepTwoKey6:
                codeValue = "6";
                break;
            case R.id.SignUpStepTwoKey7:
                codeValue = "7";
                break;
            case R.id.SignUpStepTwoKey8:
                codeValue = "8";
                break;
            case R.id.SignUpStepTwoKey9:
                codeValue = "9";
                break;
            case R.id.SignUpStepTwoKey0:
                codeValue = "0";
                break;
            case R.id.SignUpStepTwoKeyPlus:
                codeValue = "+";
                break;
            case R.id.SignUpStepTwoKeyLessThan:
                codeDelete = true;
                break;
        }

        // Every key, delete included, is animated and vibrates.
        AnimateNumberKeyPress(v.getId());

        if (mobileDelete) {
            String value = inputMobile.getText().toString();
            if (!Utility.IsNullOrEmpty(value)) {
                inputMobile.setText(value.subSequence(0, value.length() - 1));
            }

            // The length is read before deleting. Going from 8 characters to 7 turns the step-one
            // button grey again.
            if (value.length() == 8)
                Utility.Formatting.SetButtonTintGrey(this, buttonStepOne);
        } else if (!Utility.IsNullOrEmpty(mobileValue)) {
            String value = inputMobile.getText().toString();
            inputMobile.setText(String.format("%1$s%2$s", value, mobileValue));

            // Appending to 7 characters makes 8, which turns the button dark blue. It is only
            // retinted on these 7/8 crossings.
            if (value.length() == 7)
                Utility.Formatting.SetButtonTintDarkBlue(this, buttonStepOne);


        } else if (codeDelete) {
            String value = inputCode.getText().toString();
            if (!Utility.IsNullOrEmpty(value)) {
                inputCode.setText(value.subSequence(0, value.length() - 1));
            }
            // Deleting from exactly 5 characters greys the step-two button, matching the
            // five-character check in FinishStepTwo.
            if (value.length() == 5)
                Utility.Formatting.SetButtonTintGrey(this, buttonStepTwo);
        } else if (!Utility.IsNullOrEmpty(codeValue)) {
            String value = inputCode.getText().toString();
            inputCode.setText(String.format("%1$s%2$s", value, codeValue));
            // Reaching 5 characters enables step two. A sixth key press writes the old 5-character
            // value back, so the code never exceeds five characters.
            if (value.length() == 4)
                Utility.Formatting.SetButtonTintDarkBlue(this, buttonStepTwo);
            else if (value.length() == 5)
                inputCode.setText(value);
        }
    }

    private void AnimateNumberKeyPress(final int viewID) {

        // Shrinks the key text to half size over 100 ms, then reverses once, for 200 ms in total.
        // findViewById runs on each frame, so viewID must belong to a TextView.
        ValueAnimator anim = ValueAnimator.ofFloat(numberKeyTextSize, numberKeyTextSize / 2);
        anim.setDuration(100);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setRepeatCount(1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float animatedValue = (float) animation.getAnimatedValue();

                TextView textView = findViewById(viewID);
                textView.setTextSize(animatedValue);
            }
        });

        anim.start();

        Utility.VibrateShort(this);
    }

    public void ResendVerificationCode_click(View view) {

        // While the countdown is still running, the toast shows the seconds left instead of
        // sending.
        if (timerGood) {
            Utility.ToastMessage(this, getString(R.string.Message_SubmittingRequest));

            new ResendVerificationCodeRequest(this, simbaHeader).execute();
        } else {
            Utility.ToastMessage(this, String.format(getString(R.string.Trans_STKTimer), String.valueOf(timeRemaining)));
        }
    }

    private void SetClickableSpan() {
        final SpannableString spannableString = new SpannableString(getString(R.string.SignUpSteps_Agreement));
        // These offsets and the fixed 43 to 57 range index the agreement string resource. If that
        // text changes, the ranges must still fit inside it, or setSpan throws
        // IndexOutOfBoundsException.
        final int privacyStart = 62;
        final int privacyEnd = 76;

        ClickableSpan privacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogSpanClickToMixpanel("Signup Wizard>> Privacy Policy");
                LaunchPrivacyPolicy();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                UpdateDrawStateColour(ds);
            }
        };

        ClickableSpan userAgreement = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogSpanClickToMixpanel("Signup Wizard>> User Agreement");
                LaunchUserAgreement();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                UpdateDrawStateColour(ds);
            }
        };

        spannableString.setSpan(userAgreement, 43, 57, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacyPolicy, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textAgreement.setText(spannableString);
        // Without LinkMovementMethod, the clickable spans would not receive taps.
        textAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void LaunchUserAgreement() {
        Utility.Page.LaunchUserAgreement(this, this);
    }

    private void LaunchPrivacyPolicy() {
        Utility.Page.LaunchPrivacyPolicy(this, this);
    }

    private void UpdateDrawStateColour(TextPaint ds) {
        // Draws both links white and underlined instead of the default link colour.
        ds.setColor(ContextCompat.getColor(this, R.color.White));
        ds.setUnderlineText(true);
    }

    private void LogSpanClickToMixpanel(String action){
        Mixpanel.LogToMixpanel(this, action, null);
    }

    /**
     * Asks the server to send the code again for the current signUpID, using the same step
     * endpoint with codeResend set to "TRUE".
     */
    public class ResendVerificationCodeRequest extends AsyncTask<String, Integer, String> {

        private Context context;
        private String header;

        ResendVerificationCodeRequest(Context context, String header) {
            this.context = context;
            this.header = header;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                HashMap<String, String> keyValues = new HashMap<>();
                keyValues.put("signUpID", String.valueOf(signUpID));
                keyValues.put("codeResend", "TRUE");

                return Utility.WebService.PostRequest(context.getString(R.string.ApiUrl) + context.getString(R.string.Api_SubmitNewUserStep),
                        keyValues, SessionVariables.Get.ApiPublicKey(context), header);
            } catch (Exception e) {
                // Any failure becomes an empty string, which onPostExecute handles through its
                // error branches.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String json) {
            ApiResponse apiResponse = ApiResponse.DeserializeFromJson(json);

            if (apiResponse == null) {
                Utility.Alert(context, context.getString(R.string.Message_UnableToLoadHeader),
                        context.getString(R.string.Message_SomethingWentWrong));
                return;
            }

            // Status 1 counts as success. Otherwise the sign-up message is shown first, then the
            // top-level message, then a generic error.
            if (apiResponse.join != null && apiResponse.join.status == 1) {
                ResendCodeSent(apiResponse.join.header);
            } else if (apiResponse.join != null && !Utility.IsNullOrEmpty(apiResponse.join.message)) {
                Utility.Alert(context, apiResponse.join.message);
            } else if (!Utility.IsNullOrEmpty(apiResponse.message)) {
                Utility.Alert(context, apiResponse.message);
            } else {
                Utility.Alert(context, context.getString(R.string.Message_UnableToLoadHeader),
                        context.getString(R.string.Message_SomethingWentWrong));
            }
        }
    }

    /**
     * Posts only signUpID to the call-back endpoint, and the reply is ignored.
     */
    public class CallBackRequest extends AsyncTask<String, Integer, String> {

        private Context context;
        private String header;

        CallBackRequest(Context context, String header) {
            this.context = context;
            this.header = header;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                HashMap<String, String> keyValues = new HashMap<>();
                keyValues.put("signUpID", String.valueOf(signUpID));

                return Utility.WebService.PostRequest(context.getString(R.string.ApiUrl) + context.getString(R.string.Api_SubmitNewUserStepCallBack),
                        keyValues, SessionVariables.Get.ApiPublicKey(context), header);
            } catch (Exception e) {
                return "";
            }
        }
    }

    private void ResendCodeSent(String header) {
        // Keeps the existing header when the reply has none, then restarts the two-minute
        // countdown so another resend must wait.
        if (!Utility.IsNullOrEmpty(header))
            this.simbaHeader = header;

        Utility.ToastMessage(this, getString(R.string.Message_CodeRequestSent));
        SetTimer();
    }


    private void UserReturned(SpUser spUser) {
        // The token and user are stored before PostLoginGets runs with the same user. The activity
        // then logs the sign-up and login, opens Base and finishes, so back does not return to the
        // wizard.
        SessionVariables.getInstance().SetToken(spUser.token);
        SessionVariables.Set.User(this, spUser);

        SessionVariables.PostLoginGets(this, spUser);

        SessionVariables.Set.LastEmail(this, spUser.email);
        Utility.ProgressDialogHide();

        Mixpanel.LogToMixpanelSignUp(this, CreateUserForProfile(spUser));
        Mixpanel.LogToMixpanelLogIn(this, Utility.Formatting.ToString(spUser.userID));
        Mixpanel.LogToMixpanel(this, "Login: Submitted");
        startActivity(new Intent(this, Base.class));

        Utility.FinishActivity(this);
    }

    /**
     * Links one profile view to its field definition and its current validity.
     */
    private class FieldMap {

        public int viewID;
        public boolean isValid;
        public Field field;
        public Utility.ConfigFields.FieldType fieldType;

        /**
         * Holds a copy of the server's field values, so later checks read isRequired and
         * parameterName from here.
         */
        public class Field {
            public boolean isRequired;
            public String displayName;
            public String parameterName;
            public String type;

            public Field(SignUpResponse.Field field) {
                this.isRequired = field.required;
                this.displayName = field.displayName;
                this.parameterName = field.parameterName;
                this.type = field.type;
            }

        }

        public FieldMap(int viewID, SignUpResponse.Field field, Utility.ConfigFields.FieldType type) {
            this.field = new Field(field);
            this.viewID = viewID;
            this.fieldType = type;

            // Optional fields start valid and required fields start invalid, until a watcher or
            // the country picker proves them.
            isValid = (!field.required);
        }
    }

    /**
     * A single task type serves all three steps. Which of mobile, mobileCode, code and step3Vals
     * are filled tells onPreExecute which progress message to show.
     */
    public class PostStep extends AsyncTask<String, Integer, String> {
        private Context context;
        private String mobile;
        private String mobileCode;
        private String code;
        private HashMap<String, String> step3Vals;
        private String firebaseID;
        private String header;

        PostStep(Context context, String mobile, String mobileCode, String code, HashMap<String, String> step3Vals, String firebaseID, String header) {
            this.context = context;
            this.mobile = mobile;
            this.mobileCode = mobileCode;
            this.code = code;
            this.step3Vals = step3Vals;
            this.firebaseID = firebaseID;
            this.header = header;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Mobile and country empty means step two or three. Non-empty code means step two, and
            // profile values mean step three.
            if (Utility.IsNullOrEmpty(mobile) && Utility.IsNullOrEmpty(mobileCode)) {
                if (!Utility.IsNullOrEmpty(code)) {
                    Utility.ProgressDialogShow(this.context, context.getString(R.string.Message_SignUpStepsCheckActivationCode));
                } else if (step3Vals != null && step3Vals.size() > 0) {
                    Utility.ProgressDialogShow(this.context, context.getString(R.string.Message_SubmittingProfile));
                } else ShowNextStep();
            } else {
                Utility.ProgressDialogShow(this.context, context.getString(R.string.Message_SignUpStepsCheckPhoneNumber));
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                HashMap<String, String> keyValues = new HashMap<>();
                // Every key is always sent, with empty strings for values a step does not use.
                // Profile values are merged last, so a profile key with the same name replaces
                // these.
                keyValues.put("signUpID", String.valueOf(signUpID));
                keyValues.put("sourceApp", getString(R.string.SourceApp));
                keyValues.put("mobile", mobile);
                keyValues.put("mobileCode", mobileCode);
                keyValues.put("code", code);
                keyValues.put("googleMessagingDeviceID", firebaseID);

                if (step3Vals != null && step3Vals.size() > 0) {
                    keyValues.putAll(step3Vals);
                }

                return Utility.WebService.PostRequest(context.getString(R.string.ApiUrl) + context.getString(R.string.Api_SubmitNewUserStep),
                        keyValues, SessionVariables.Get.ApiPublicKey(context), header);
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String json) {
            Utility.ProgressDialogHide();

            // An empty reply, which is what any exception in doInBackground produces, shows the
            // generic error.
            if (json.length() == 0) {
                Utility.Alert(this.context, context.getString(R.string.Message_UnableToLoadHeader),
                        context.getString(R.string.Message_SomethingWentWrong));
            } else SubmitResponse(json);
        }

        private void SubmitResponse(String json) {

            ApiResponse apiResponse = ApiResponse.DeserializeFromJson(json);

            if (apiResponse != null) {
                SignUpResponse signUpResponse = apiResponse.join;
                SpUser spUser = apiResponse.user;

                // Sign-up data takes precedence. The user object is only used when the reply has
                // no sign-up part.
                if (signUpResponse != null) {

                    if (!Utility.IsNullOrEmpty(signUpResponse.header))
                        simbaHeader = signUpResponse.header;

                    if (buttonClicked == R.id.SignUpStepsOneBtn) {
                        // Step one succeeds only with both an echoed mobile number and a positive
                        // signUpID. The number is then shown in the step-two header.
                        if (!Utility.IsNullOrEmpty(signUpResponse.mobile) && signUpResponse.signUpID > 0) {
                            signUpID = signUpResponse.signUpID;

                            TextView secondHeader = findViewById(R.id.SignUpStepsTwoHeader);
                            secondHeader.setText(String.format(context.getString(R.string.SignUpSteps_HeaderTwo), signUpResponse.mobile));

                            ShowNextStep();
                        } else if (!Utility.IsNullOrEmpty(signUpResponse.message)) {
                            Utility.Alert(context, context.getString(R.string.Message_UnableToLoadHeader), signUpResponse.message);

                            // On a refused number, the country picker row is revealed so the user
                            // can set the country manually.
                            relativeMobileCountry.setVisibility(View.VISIBLE);
                        }

                    } else if (buttonClicked == R.id.SignUpStepsTwoBtn || buttonClicked == R.id.SignUpStepsThreeBtn) {
                        if (signUpResponse.status == 1) {

                            // The page-three fields are rebuilt from each successful reply before
                            // the email and name are filled in. BuildPage3Fields returns early on a
                            // null or empty list, which leaves any existing fields in place.
                            BuildPage3Fields(apiResponse.join.fields);

                            if (!Utility.IsNullOrEmpty(signUpResponse.email)) {
                                // Matches the parameter name case-insensitively; see
                                // GetFieldMap(String).
                                FieldMap emailFieldMap = GetFieldMap("email");

                                if (emailFieldMap != null) {
                                    TextInputLayout layout = findViewById(emailFieldMap.viewID);
                                    EditText emailEditText = layout.getEditText();

                                    if (emailEditText != null)
                                        emailEditText.setText(apiResponse.join.email);
                                }
                            }

                            if (!Utility.IsNullOrEmpty(signUpResponse.name)) {
                                FieldMap nameFieldMap = GetFieldMap("name");

                                if (nameFieldMap != null) {
                                    TextInputLayout layout = findViewById(nameFieldMap.viewID);
                                    EditText nameEditText = layout.getEditText();

                                    if (nameEditText != null) {
                                        nameEditText.setText(apiResponse.join.name);
                                        // A name that comes from the server is locked: TYPE_NULL
                                        // stops typing, it is styled as read-only, and a tap
                                        // explains why.
                                        nameEditText.setInputType(InputType.TYPE_NULL);
                                        nameEditText.setTextColor(ContextCompat.getColor(context, R.color.DarkGrey));
                                        nameEditText.setTypeface(nameEditText.getTypeface(), Typeface.ITALIC);
                                        nameEditText.setBackgroundColor(ContextCompat.getColor(context, R.color.LightGrey));

                                        nameEditText.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Utility.ToastMessage(v.getContext(), getString(R.string.Message_SignUpStepsHaveName));
                                            }
                                        });
                                    }
                                }
                            }


                            // Only a step-two success slides to the profile panel. A step-three
                            // reply with sign-up status 1 rebuilds and refills the fields but
                            // stays on the page.
                            if (buttonClicked == R.id.SignUpStepsTwoBtn)
                                ShowNextStep();
                        } else Utility.Alert(context, context.getString(R.string.Message_UnableToLoadHeader), signUpResponse.message);
                    }
                } else if (spUser != null) {
                    // A reply carrying a user completes sign-up and logs in.
                    UserReturned(spUser);
                } else {
                    if (!Utility.IsNullOrEmpty(apiResponse.message)) {
                        Utility.Alert(context, context.getString(R.string.Message_UnableToLoadHeader), apiResponse.message);
                    } else
                        Utility.Alert(context, context.getString(R.string.Message_UnableToLoadHeader),
                                context.getString(R.string.Message_SomethingWentWrong));
                }
            } else
                Utility.Alert(context, context.getString(R.string.Message_UnableToLoadHeader),
                        context.getString(R.string.Message_SomethingWentWrong));
        }
    }

    private SpUser CreateUserForProfile(SpUser spUser) {

        // Starts from a user with empty or zero values everywhere. Only id, first and last name
        // and email are then copied, so the sign-up log receives just those four.
        SpUser user = new SpUser(0, "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", false, false, "", "", null, null, 0, "",
                false, false, 0, 0, false, 0D, false, 0D);

        user.userID = spUser.userID;
        user.firstName = spUser.firstName;
        user.lastName = spUser.lastName;
        user.email = spUser.email;

        return user;
    }

    private void SpecialTextWatcherUpdate(int viewId, int length) {

        FieldMap fieldMap = GetFieldMap(viewId);

        // Only required fields are checked. For an unknown id or an optional field, only the
        // button is re-evaluated.
        if (fieldMap != null && fieldMap.field.isRequired) {

            switch (fieldMap.fieldType) {
                case Phone:
                    // Phone needs at least 7 characters; for example, six digits is still invalid.
                    fieldMap.isValid = (length > 6);
                    break;
                case Email:
                    TextInputLayout layout = findViewById(fieldMap.viewID);
                    if (layout != null) {
                        if (length > 0) {
                            // Email needs more than 5 characters and must pass EmailIsValid. On
                            // success the helper text is hidden, but it is not re-enabled on
                            // failure.
                            if (length > 5 && Utility.Validations.EmailIsValid(Utility.Page.GetTextInputLayoutTextValue(layout))) {
                                fieldMap.isValid = true;
                                layout.setHelperTextEnabled(false);
                            } else
                                fieldMap.isValid = false;
                        } else
                            fieldMap.isValid = false;
                    }
                    break;
                case Name:
                    layout = findViewById(fieldMap.viewID);
                    if (layout != null) {

                        // Name needs more than 4 characters and at least two space-separated
                        // parts, none of them one letter long. For example, "Jo Smith" passes
                        // while "J Smith" and "Jonathan" fail. This reuses the `layout` variable
                        // declared in the Email case, which shares the switch's scope.
                        if (length > 4) {
                            String name = Utility.Page.GetTextInputEditTextValue((TextInputEditText) layout.getEditText());
                            String[] nameSplit = name.split(" ");

                            if (nameSplit.length > 1) {

                                boolean isValid = true;
                                for (String item : nameSplit) {
                                    if (item.length() == 1) {
                                        isValid = false;
                                        break;
                                    }
                                }

                                if (isValid) {
                                    fieldMap.isValid = true;
                                    layout.setHelperTextEnabled(false);
                                } else {
                                    fieldMap.isValid = false;
                                }
                            } else
                                fieldMap.isValid = false;
                        } else
                            fieldMap.isValid = false;
                    } else
                        fieldMap.isValid = (length > 2);
                    break;
                case Address:
                case Text:
                    // Address and Text need at least 3 characters, and Numeric needs at least 1.
                    fieldMap.isValid = (length > 2);
                    break;
                case Numeric:
                    fieldMap.isValid = (length > 0);
                    break;
                case Password:
                    layout = findViewById(fieldMap.viewID);
                    if (layout != null) {
                        if (length > 0) {
                            // The password rule lives in PasswordIsValid, which reads the field's
                            // text itself rather than using the length passed in.
                            if (Utility.Validations.PasswordIsValid(this, layout.getEditText())) {
                                fieldMap.isValid = true;
                                layout.setHelperTextEnabled(false);
                            } else
                                fieldMap.isValid = false;
                        } else
                            fieldMap.isValid = false;
                    }
                    break;
            }
        }

        // Runs after every change, so the step-three button always follows the latest validity.
        SetStepThreeButton();
    }

    /**
     * Linear search by view id. It returns null when no field has that id, for example 0.
     */
    private FieldMap GetFieldMap(int viewId) {

        for (int i = 0; i < fieldMaps.size(); i++) {
            if (fieldMaps.get(i).viewID == viewId)
                return fieldMaps.get(i);
        }

        return null;
    }

    private FieldMap GetFieldMap(String parameterName) {

        for (int i = 0; i < fieldMaps.size(); i++) {
            // Case-insensitive, so "Email" matches "email". The first match wins if names repeat.
            if (fieldMaps.get(i).field.parameterName.equalsIgnoreCase(parameterName))
                return fieldMaps.get(i);
        }

        return null;
    }

    /**
     * Optional fields are ignored. An empty fieldMaps list counts as valid.
     */
    private boolean FieldSectionIsValid() {

        for (int i = 0; i < fieldMaps.size(); i++) {
            if (fieldMaps.get(i).field.isRequired) {
                if (!fieldMaps.get(i).isValid)
                    return false;
            }
        }

        return true;
    }

    /**
     * Reports the full text length of one required free-text field after every change.
     */
    private class SpecialTextWatcher implements TextWatcher {

        private int viewID;

        private SpecialTextWatcher(int viewID) {
            this.viewID = viewID;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Passes the whole text length, not the size of the edit, on every change.
            SpecialTextWatcherUpdate(viewID, s.toString().length());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
