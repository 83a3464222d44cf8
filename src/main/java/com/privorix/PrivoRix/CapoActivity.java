/*
 * Runs the launch and sign-in screen: on creation it starts a server version check, a config check
 * and an optional exchange-rate fetch, and refills the last used email. Login, Join,
 * forgot-password and rates actions each pass gates in this order: required permissions, then
 * versionNumberOK, and for Login and Join also the config counters. The background AsyncTask
 * subclasses deliver results on the main thread to the matching *Result or *Return methods, which
 * update the shared fields versionNumberOK, the three config counters, launchPage and
 * loginCountryCode. A successful sign-in stores the user in SessionVariables, then RedirectPage
 * runs post-login fetches and opens account activation or the Base screen.
 */
package com.privorix.PrivoRix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.privorix.PrivoRix.Activation.ActivateAccount;
import com.privorix.PrivoRix.Popups.CompanyInfo;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.ApiPublicKey;
import com.privorix.PrivoRix.SpObjects.AppRate;
import com.privorix.PrivoRix.SpObjects.AppSettingsLocal;
import com.privorix.PrivoRix.SpObjects.ConfigApps;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpTasks.ConfigCheckApps;
import com.privorix.PrivoRix.SpTasks.ConfigCheckBanks;
import com.privorix.PrivoRix.SpTasks.ConfigCheckCardTypes;
import com.privorix.PrivoRix.SpTasks.ConfigCheckCountries;
import com.privorix.PrivoRix.SpTasks.ConfigCheckPublicKey;
import com.privorix.PrivoRix.SpTasks.ConfigCheckRecipient;
import com.privorix.PrivoRix.SpTasks.ConfigCheckUserAddress;
import com.privorix.PrivoRix.SpTasks.ConfigCheckUserDetails;
import com.privorix.PrivoRix.SpTasks.DocAppRates;
import com.privorix.PrivoRix.SpTasks.SetAppConfigs;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class CapoActivity extends AppCompatActivity {

    /**
     * Key of the result extra that onActivityResult reads; a value of LaunchLogin or SignUpLogin
     * makes it call Login.
     */
    public static final String FunctionalityOnReturn = "HOMEFUNCTONRETURN";
    public static final String LaunchLogin = "LAUNCHLOGIN";
    public static final String SignUpLogin = "SIGNUPLOGIN";
    /**
     * Extra set to true on the intent that opens ActivateAccount after sign-in.
     */
    public static final String HasComeFromSignIn = "HASCOMEFROMSIGNIN";

    /**
     * Static, so it is shared by every instance in the process; onCreate sets it and nothing here
     * clears it, so IsLaunched reports whether this screen has been created at all.
     */
    private static boolean launched = false;
    /**
     * Chosen from user.verified in SignInReturn and read by RedirectPage; Home until a sign-in
     * sets it.
     */
    private LaunchPage launchPage = LaunchPage.Home;
    /**
     * Becomes false once the server's minimum version is above this build; from then on every
     * gated action only toasts the must-update message.
     */
    private boolean versionNumberOK = true;
    /**
     * Records which action RequestPermission resumes once all permissions are granted: true for
     * Login, false for Join. ForgotPassword_click and AppRatesClick do not change it.
     */
    private boolean clickedSignIn = true;
    /**
     * Toggled by ShowPasswordClick and passed to PasswordEyeOnOff.
     */
    private boolean passwordHidden = false;
    /**
     * Required counts config refresh tasks started, returned counts those finished and successful
     * counts those finished OK. ConfigsUpToDate compares them.
     */
    private int configUpdatesRequired = 0;
    private int configUpdatesReturned = 0;
    private int configUpdatesSuccessful = 0;
    private ImageView imageEye = null;
    private TextInputEditText inputEmail = null;
    private TextInputEditText inputPassword = null;
    private LinearLayout layoutLogin = null;
    private ImageView imageMain = null;
    /**
     * Filled by AppRates from the session; DocAppRatesReturn uses it to find the source currency.
     */
    private String loginCountryCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capo);

        // AppVersion's onPostExecute runs on the main thread only after onCreate returns, so the
        // view lookups below are done before AppVersionResult can use this activity.
        new AppVersion(CapoActivity.this).execute();

        launched = true;

        // Clears leftover session values every time this screen is created.
        SessionVariables.Clear.SessionValuesLogout(CapoActivity.this, false);

        // Null only on a fresh creation, so launch events are not logged again when the activity
        // is recreated, for example after rotation.
        if (savedInstanceState == null) {
            Mixpanel.LogToMixpanelApplicationLaunch(CapoActivity.this);
            Mixpanel.LogToMixpanel(CapoActivity.this, "Launch App");
        }

        imageEye = findViewById(R.id.CapoImageEye);
        imageEye.setColorFilter(ContextCompat.getColor(CapoActivity.this, R.color.White));

        inputEmail = findViewById(R.id.CapoInputEmail);
        inputPassword = findViewById(R.id.CapoInputPassword);
        layoutLogin = findViewById(R.id.CapoLinearLogin);
        imageMain = findViewById(R.id.CapoLogo);


        // A remembered email also reveals the login layout, so the first Login press signs in
        // instead of only showing the form.
        String lastEmail = SessionVariables.Get.LastEmail(CapoActivity.this);
        if (!Utility.IsNullOrEmpty(lastEmail)) {
            inputEmail.setText(lastEmail);
            layoutLogin.setVisibility(View.VISIBLE);
        }

        inputPassword.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down of Enter submits, and returning true consumes it; other keys
                // and the key-up return false and keep their normal handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    Login();
                    return true;
                }

                return false;
            }
        });

        findViewById(R.id.CapoButtonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Login();
            }
        });

        findViewById(R.id.CapoButtonJoin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Join();
            }
        });

        ImageView infoIcon = findViewById(R.id.CapoInfoIcon);
        infoIcon.setColorFilter(ContextCompat.getColor(CapoActivity.this, R.color.White));

        findViewById(R.id.CapoInfoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoClick();
            }
        });

        // AppRates reads the stored login country code, so it depends on a value saved in an
        // earlier session.
        AppRates();

        CreateNotificationChannel();

        LaunchNotificationConfig();

        StartTracking();

        // Its result reaches SetAppConfigResult, which raises configUpdatesRequired. Until then
        // the counter is 0, so ConfigsUpToDate passes.
        new SetAppConfig(CapoActivity.this).execute();

        //region Set Sessions
        SessionVariables.Init(CapoActivity.this);
        //endregion


    }

    @Override
    protected void onDestroy() {


        // Analytics are closed before the base class tears the activity down.
        Mixpanel.CloseApplication(CapoActivity.this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        Utility.FinishActivity(CapoActivity.this);

    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {


        super.onActivityResult(requestCode, resultCode, data);

        // The sign-up, forgot-password and permission screens all use request code Capo, so the
        // returned extra decides the follow-up. "PERMISIONS" reruns RequestPermission, which
        // resumes the pending action or reopens the permission screen.
        if (requestCode == Utility.FunctionalityOnReturnCodes.Capo) {

            if (resultCode == RESULT_OK) {

                String clicked = data.getStringExtra(FunctionalityOnReturn);
                if (!Utility.IsNullOrEmpty(clicked)) {

                    switch (clicked) {

                        case LaunchLogin:
                        case SignUpLogin:
                            Login();
                            break;
                        case "PERMISIONS":
                            RequestPermission();
                            break;

                    }
                }
            }

        }

    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only a granted result rechecks and resumes. A denial does nothing, leaving the user on
        // this screen.
        boolean granted = Utility.Permissions.HasPermission(CapoActivity.this, grantResults);
        if (granted) {
            RequestPermission();
        }
    }

    //region Tracking


    private void StartTracking() {

        try {

            // The WebView is built on the application context and never added to a layout, so the
            // page loads invisibly. Any exception is swallowed so launch continues.
            WebView webView = new WebView(getApplicationContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());

            webView.loadUrl("https://www.launchtracker.example/track_launch_and.aspx");
        } catch (Exception ignore) {
        }

    }

    //endregion


    //region AppAccess

    private void Login() {

        // Login has two stages: a press while the form is GONE only reveals it, and a later press
        // signs in.
        if (layoutLogin.getVisibility() == View.GONE) {

            // A single animation instance moves the form and the logo together, down by the form's
            // current height. setFillAfter keeps both views at the end position after the 1500 ms
            // run.
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, layoutLogin.getHeight());

            anim.setDuration(1500);
            anim.setFillAfter(true);

            layoutLogin.startAnimation(anim);
            imageMain.startAnimation(anim);

            layoutLogin.setVisibility(View.VISIBLE);

        } else {

            // Recorded first so that a permission grant made through the dialog resumes sign-in
            // rather than Join.
            clickedSignIn = true;

            if (CheckAppPermissions()) {

                if (versionNumberOK) {

                    // Short-circuit order means PageIsValid runs, and may toast, only when configs
                    // are ready, so at most one toast appears per press.
                    if (ConfigsUpToDate() && PageIsValid()) {

                        // sign in click
                        Utility.Page.PasswordEyeOnOff(CapoActivity.this, false, imageEye, inputPassword);

                        Utility.ProgressDialogShow(CapoActivity.this, CapoActivity.this, getString(R.string.Message_LoggingIn));
                        // Email and password are sent untrimmed, but the trimmed email is saved as
                        // the last email before the outcome is known.
                        new SignIn(CapoActivity.this, Utility.Page.GetTextInputEditTextValue(inputEmail), Utility.Page.GetTextInputEditTextValue(inputPassword)).execute();
                        SessionVariables.Set.LastEmail(CapoActivity.this, Utility.Page.GetTextInputEditTextValue(inputEmail).trim());
                    }

                } else {

                    // must update app
                    Utility.ToastMessage(CapoActivity.this, getString(R.string.Message_MustUpdate));
                }
            }

        }

    }

    private boolean PageIsValid() {

        // Each invalid field sets its own bit: 0x01 for email, 0x02 for password. For example, a
        // bad email with a valid password gives 0x01 and returns false; any nonzero value shows
        // the same single toast.
        byte validation = 0x00;
        validation |= (byte) ((!Utility.Validations.InputIsValid(CapoActivity.this, inputEmail, false)) ? 0x01 : 0x00);
        validation |= (byte) ((!Utility.Validations.InputIsValid(CapoActivity.this, inputPassword, false)) ? 0x02 : 0x00);

        if (validation == 0x00) {
            return true;
        } else {
            Utility.ToastMessage(CapoActivity.this, getString(R.string.Message_InvalidFieldsDetail));
            return false;
        }
    }

    public void LandingBtnJoin_click(View view) {

        Join();
    }

    private void Join() {

        // Marks Join as the action to resume after permissions are granted.
        clickedSignIn = false;

        if (CheckAppPermissions()) {

            if (versionNumberOK) {

                // Join skips PageIsValid because the sign-up screen collects its own input.
                if (ConfigsUpToDate()) {

                    Utility.Page.PasswordEyeOnOff(CapoActivity.this, false, imageEye, inputPassword);
                    startActivityForResult(new Intent(CapoActivity.this, SignUpSteps.class), Utility.FunctionalityOnReturnCodes.Capo);
                }

            } else {

                // must update app
                Utility.ToastMessage(CapoActivity.this, getString(R.string.Message_MustUpdate));
            }
        }
    }

    public void ForgotPassword_click(View view) {

        // Gated only by permissions and version, not by the config counters.
        if (CheckAppPermissions()) {

            if (versionNumberOK) {

                startActivityForResult(new Intent(CapoActivity.this, ForgotPassword.class), Utility.FunctionalityOnReturnCodes.Capo);

            } else {

                // must update app
                Utility.ToastMessage(CapoActivity.this, getString(R.string.Message_MustUpdate));
            }
        }
    }

    public void ShowPassword_click(View view) {
        ShowPasswordClick();
    }

    public void ShowPasswordClick() {

        passwordHidden = !passwordHidden;
        Utility.Page.PasswordEyeOnOff(CapoActivity.this, passwordHidden, imageEye, inputPassword);
    }


    private void InfoClick() {

        startActivity(new Intent(CapoActivity.this, CompanyInfo.class));

    }

    //endregion

    private void LaunchNotificationConfig() {

        Intent passedIntent = getIntent();
        // getIntExtra defaults to 0, so a missing or non-positive page value takes the clearing
        // branch. NOTIFLAUNCHVAL0 is stored alongside as the page property.
        if (passedIntent != null && passedIntent.getIntExtra("NOTIFLAUNCHPAGE", 0) > 0) {

            SessionVariables.Set.LaunchPage(CapoActivity.this, passedIntent.getIntExtra("NOTIFLAUNCHPAGE", 0));
            SessionVariables.Set.LaunchPageProperty(CapoActivity.this, passedIntent.getStringExtra("NOTIFLAUNCHVAL0"));

        } else {

            // Clearing stops a launch page saved from an earlier notification launch from applying
            // to a normal launch.
            SessionVariables.Clear.LaunchPage(CapoActivity.this);
            SessionVariables.Clear.LaunchPageProperty(CapoActivity.this);

        }

    }


    //region AppPermissions

    private boolean CheckAppPermissions() {

        int bluetooth = ContextCompat.checkSelfPermission(CapoActivity.this, android.Manifest.permission.BLUETOOTH);
        int internet = ContextCompat.checkSelfPermission(CapoActivity.this, android.Manifest.permission.INTERNET);
        int networkState = ContextCompat.checkSelfPermission(CapoActivity.this, android.Manifest.permission.ACCESS_NETWORK_STATE);

        // Non-short-circuit & still requires all three permissions to be granted.
        boolean hasPermissionsAlready = (bluetooth == PackageManager.PERMISSION_GRANTED)
                & (internet == PackageManager.PERMISSION_GRANTED)
                & (networkState == PackageManager.PERMISSION_GRANTED);

        // When any permission is missing, a dialog is shown and false stops the caller. Only the
        // OK button continues to RequestPermission; dismissing the cancelable dialog abandons the
        // action.
        if (!hasPermissionsAlready) {

            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(CapoActivity.this);
            alert.setMessage(getString(R.string.Permission_GeneralRequest)).setCancelable(true)
                    .setPositiveButton(getString(R.string.Gen_OK), new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {

                            RequestPermission();
                        }
                    });
            alert.show();

            return false;
        } else {

            return true;
        }
    }

    private void RequestPermission() {

        int bluetooth = ContextCompat.checkSelfPermission(CapoActivity.this, android.Manifest.permission.BLUETOOTH);
        int internet = ContextCompat.checkSelfPermission(CapoActivity.this, android.Manifest.permission.INTERNET);
        int networkState = ContextCompat.checkSelfPermission(CapoActivity.this, android.Manifest.permission.ACCESS_NETWORK_STATE);

        boolean hasPermissions = (bluetooth == PackageManager.PERMISSION_GRANTED)
                & (internet == PackageManager.PERMISSION_GRANTED)
                & (networkState == PackageManager.PERMISSION_GRANTED);

        // Resumes whichever action last set clickedSignIn.
        if (hasPermissions) {

            Utility.ToastMessage(CapoActivity.this, getString(R.string.Permission_Granted));
            if (clickedSignIn) {
                Login();
            } else {
                Join();
            }

        } else {

            // Request code Capo routes the result to onActivityResult, whose "PERMISIONS" case
            // calls this method again, so the cycle repeats until the permissions are granted.
            Intent permissionsIntent = new Intent(CapoActivity.this, com.privorix.PrivoRix.Extras.RequestPermission.class);
            permissionsIntent.putExtra("PERMISIONS", new String[]{"PERMISIONDEFAULT"});
            startActivityForResult(permissionsIntent, Utility.FunctionalityOnReturnCodes.Capo);

        }
    }

    //endregion AppPermissions


    //region Configs

    private boolean ConfigsUpToDate() {

        // For example, required 3 with returned 2 means tasks are still running and shows the
        // waiting toast. Required 3, returned 3 and successful 2 means one failed and shows the
        // error toast. Only returned and successful both reaching required passes.
        if (configUpdatesRequired > configUpdatesReturned) {

            Utility.ToastMessage(CapoActivity.this, getString(R.string.Message_GettingConfigs));
            return false;
        } else if (configUpdatesRequired > configUpdatesSuccessful) {

            Utility.ToastMessage(CapoActivity.this, getString(R.string.Message_ErrorGettingConfigs));
            return false;
        } else {
            return true;
        }
    }

    //endregion

    //region Async Callers

    //region AppVersion
    private class AppVersion extends AsyncTask<String, Integer, String> {

        /**
         * Used to read the API URL strings from the background thread.
         */
        private Context context;

        AppVersion(Context _context) {
            this.context = _context;
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // GET request to ApiUrl plus Api_ConfigApps. Any exception yields "", which is
                // handed on to AppVersionResult.
                String URL = context.getString(R.string.ApiUrl);
                String URLPage = context.getString(R.string.Api_ConfigApps);

                //do api call
                return Utility.WebService.GetRequest(URL + URLPage);
            } catch (Exception ex) {
                // error
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            AppVersionResult(result);
        }
    }

    private void AppVersionResult(String result) {

        // If deserialization gives null, nothing changes and versionNumberOK stays true.
        ConfigApps configApps = ConfigApps.DeserializeFromJson(result);
        if (configApps != null) {

            // The settings are stored whatever the version outcome.
            SessionVariables.Set.AppSettings(CapoActivity.this, configApps);

            // force an update when this build is older than the minimum version
            if (427 < configApps.androidMinimumVersion) {
                // finishActivity closes any child activity started with request code Capo, such as
                // sign-up or forgot-password.
                finishActivity(Utility.FunctionalityOnReturnCodes.Capo);

                versionNumberOK = false;

                try {

                    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(CapoActivity.this);
                    alert.setTitle("").setMessage(getString(R.string.Message_MustUpdateAlert)).setCancelable(true)
                            .setPositiveButton(getString(R.string.Gen_Go), new DialogInterface.OnClickListener() {
                                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {

                                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                    try {
                                        // The market: scheme opens the store app. When no activity
                                        // handles it, ActivityNotFoundException falls back to the
                                        // web details page for the same package.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }

                                }
                            });
                    alert.show();

                } catch (Exception ignore) {

                    // If building or showing the dialog throws, the same message is toasted
                    // instead.
                    Utility.ToastMessage(CapoActivity.this, getString(R.string.Message_MustUpdateAlert));
                }


            }
        }

    }
    //endregion

    //region Sign In

    public class SignIn extends AsyncTask<String, Integer, String> {

        /**
         * Credentials are held from construction until doInBackground builds the request.
         */
        private Context context;
        private String username;
        private String password;

        SignIn(Context _context, String _username, String _password) {

            this.context = _context;
            this.username = _username;
            this.password = _password;
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                HashMap<String, String> dictionary = new HashMap<String, String>();
                dictionary.put("email", username);
                dictionary.put("password", password);
                // The push messaging token and the "AND" device-type marker are sent with the
                // credentials.
                dictionary.put("googleMessagingDeviceID", FirebaseInstanceId.getInstance().getToken());
                dictionary.put("googleMessagingDevice", "AND");

                String URL = context.getString(R.string.ApiUrl);
                String URLPage = context.getString(R.string.Api_SignIn);
                // The stored API public key is passed along with the POST.
                ApiPublicKey apiPubKey = SessionVariables.Get.ApiPublicKey(context);

                return Utility.WebService.PostRequest(URL + URLPage, dictionary, apiPubKey);
            } catch (Exception ex) {

                // An empty string is what SignInReturn treats as a failed call.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            SignInReturn(result);
        }
    }

    private void SignInReturn(String result) {

        // The progress dialog shown by Login is hidden on the success path below, and by
        // Utility.Alert on the error paths.
        if (Utility.IsNullOrEmpty(result)) {
            Utility.Alert(CapoActivity.this, getString(R.string.Message_SomethingWentWrong));

        } else {

            ApiResponse apiResponse = ApiResponse.DeserializeFromJson(result);

            if (apiResponse == null) {
                Utility.Alert(CapoActivity.this, getString(R.string.Message_SomethingWentWrong));
            } else {

                // This check runs before the message check, so a public-key refresh starts even
                // when the response carries an error. Raising the counter makes the next Login
                // wait for that refresh.
                if (!Utility.IsNullOrEmpty(apiResponse.conf) && apiResponse.conf.equals("pubKey")) {

                    new SetConfigCheckPublicKey(CapoActivity.this).execute();
                    configUpdatesRequired++;
                }

                // A non-empty server message is shown as the outcome and takes precedence over any
                // user in the response.
                if (!Utility.IsNullOrEmpty(apiResponse.message)) {

                    Utility.Alert(CapoActivity.this, apiResponse.message);

                } else {

                    if (apiResponse.user == null) {
                        Utility.Alert(CapoActivity.this, getString(R.string.Message_SomethingWentWrong));
                    } else {

                        // The pay bill number is saved only when it is positive and differs from
                        // the stored one; 0 or negative values leave the local setting as it was.
                        if (apiResponse.user.payBillNumber > 0) {

                            AppSettingsLocal appSettingsLocal = SessionVariables.Get.AppSettingsLocal(CapoActivity.this);

                            if (apiResponse.user.payBillNumber != appSettingsLocal.payBillNumber) {

                                appSettingsLocal.payBillNumber = apiResponse.user.payBillNumber;
                                SessionVariables.Set.AppSettingsLocal(CapoActivity.this, appSettingsLocal);
                            }

                        }

                        // The token and user are stored before RedirectPage, whose LaunchUserGet
                        // reads the user back from the session.
                        SessionVariables.getInstance().SetToken(apiResponse.user.token);
                        SessionVariables.Set.User(CapoActivity.this, apiResponse.user);
                        SessionVariables.Set.HasSeenLastTransactionRepeatPrompt(CapoActivity.this, false);

                        // Unverified users are sent to account activation instead of Home.
                        launchPage = (apiResponse.user.verified) ? LaunchPage.Home : LaunchPage.AccountActivation;

                        // Clearing the password means a return to this screen shows an empty
                        // field.
                        inputPassword.setText("");

                        Utility.ProgressDialogHide();
                        RedirectPage();
                    }
                }
            }
        }

    }

    /**
     * Destinations RedirectPage chooses between after sign-in.
     */
    private enum LaunchPage {

        AccountActivation,
        Home
    }

    //endregion

    //region Notifications
    private void CreateNotificationChannel() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.NotifChannelName);
            String description = getString(R.string.NotifChannelDesc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.NotifChannelID), name, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance or other notification behaviours after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // The manager can come back null, in which case no channel is registered.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    //endregion

    //region App Rate

    private void AppRates() {

        // An empty code skips the fetch, so the rates link stays hidden.
        loginCountryCode = SessionVariables.Get.LoginCountryCode(CapoActivity.this);

        if (!Utility.IsNullOrEmpty(loginCountryCode)) {

            new GetRates(CapoActivity.this).execute();
        }

    }

    /**
     * onPostExecute is overridden without calling super, so DocAppRatesReturn alone handles the
     * result.
     */
    public class GetRates extends DocAppRates {

        GetRates(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String result) {

            DocAppRatesReturn(result);
        }
    }

    private void DocAppRatesReturn(final String result) {

        // Each failed check here leaves the rates link hidden without any message.
        if (!Utility.IsNullOrEmpty(result)) {

            final AppRate appRate = AppRate.DeserializeFromJson(result);
            if (appRate != null) {

                if (appRate.vals != null && !appRate.vals.isEmpty()) {

                    final String sourceCurrency = Utility.Country.GetSourceCurrencyFromCountryCode(CapoActivity.this, loginCountryCode);
                    if (!Utility.IsNullOrEmpty(sourceCurrency)) {

                        // The first entry whose field a matches the source currency ignoring case
                        // shows the link. For example, "usd" matches "USD". break ensures the
                        // listener is set only once.
                        for (int i = 0; i < appRate.vals.size(); i++) {

                            if (appRate.vals.get(i).a.equalsIgnoreCase(sourceCurrency)) {

                                MaterialTextView ratesClick = findViewById(R.id.CapoAppRates);
                                ratesClick.setVisibility(View.VISIBLE);
                                ratesClick.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // The full response string and the matched currency are
                                        // forwarded to the rates screen.
                                        AppRatesClick(result, sourceCurrency);
                                    }
                                });
                                break;
                            }
                        }

                    }
                }
            }
        }
    }

    private void AppRatesClick(final String result, final String sourceCurrency) {

        // Same gate as ForgotPassword_click: permissions and version only.
        if (CheckAppPermissions()) {

            if (versionNumberOK) {

                Intent appRatesI = new Intent(CapoActivity.this, com.privorix.PrivoRix.Extras.AppRates.class);
                appRatesI.putExtra("APPRATESJSON", result);
                appRatesI.putExtra("APPRATESSOURCE", sourceCurrency);
                startActivity(appRatesI);

            } else {

                // must update app
                Utility.ToastMessage(CapoActivity.this, getString(R.string.Message_MustUpdate));
            }
        }

    }
    //endregion

    // region Post Login

    public static boolean IsLaunched() {

        return launched;
    }

    private void RedirectPage() {

        // Post-login fetches and logging run before either screen is opened.
        LaunchUserGet();

        switch (launchPage) {

            case AccountActivation:
                LaunchAccountActivation();
                break;
            case Home:
                LaunchHome();
                break;
        }

    }

    private void LaunchAccountActivation() {

        Intent accountActivation = new Intent(CapoActivity.this, ActivateAccount.class);
        accountActivation.putExtra(HasComeFromSignIn, true);
        startActivity(accountActivation);
    }

    private void LaunchHome() {

        Intent base = new Intent(CapoActivity.this, Base.class);
        startActivity(base);
    }

    private void LaunchUserGet() {

        // Reads the user stored by SignInReturn; a null user skips the fetches and the login
        // events.
        SpUser user = SessionVariables.Get.User(CapoActivity.this);
        if (user != null) {

            SessionVariables.PostLoginGets(CapoActivity.this, user);

            Mixpanel.LogToMixpanelLogIn(CapoActivity.this, Utility.Formatting.ToString(user.userID));
            Mixpanel.LogToMixpanel(CapoActivity.this, "Login: Submitted");
        }
    }
    //endregion

    //region Set Config

    public class SetAppConfig extends SetAppConfigs {

        SetAppConfig(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String result) {

            // The base handling runs before the eight flags are read through its getters.
            super.onPostExecute(result);

            // The argument order must match the parameter order of SetAppConfigResult, since every
            // parameter is a plain boolean.
            SetAppConfigResult(super.GetApps(), super.GetBanks(), super.GetCardTypes(), super.GetCountries(), super.GetPublicKey(), super.GetRecipient(), super.GetAddress(), super.GetUserDetails());
        }
    }

    /**
     * Each false flag starts one refresh task and raises configUpdatesRequired. For example, banks
     * and countries false gives required 2, and Login and Join stay blocked until both have
     * returned OK.
     */
    private void SetAppConfigResult(boolean apps, boolean banks, boolean cardTypes, boolean countries, boolean pubKey, boolean recipient, boolean address, boolean userDetails) {

        if (!apps) {
            new SetConfigApps(CapoActivity.this).execute();
            configUpdatesRequired++;
        }

        if (!banks) {
            new SetConfigCheckBanks(CapoActivity.this).execute();
            configUpdatesRequired++;
        }

        if (!cardTypes) {
            new SetConfigCheckCardTypes(CapoActivity.this).execute();
            configUpdatesRequired++;
        }

        if (!countries) {
            new SetConfigCheckCountries(CapoActivity.this).execute();
            configUpdatesRequired++;
        }

        if (!pubKey) {
            new SetConfigCheckPublicKey(CapoActivity.this).execute();
            configUpdatesRequired++;
        }

        if (!recipient) {
            new SetConfigCheckRecipient(CapoActivity.this).execute();
            configUpdatesRequired++;
        }

        if (!address) {
            new SetConfigCheckUserAddress(CapoActivity.this).execute();
            configUpdatesRequired++;
        }

        if (!userDetails) {
            new SetConfigCheckUserDetails(CapoActivity.this).execute();
            configUpdatesRequired++;
        }
    }

    /**
     * Each SetConfig* subclass below follows the same pattern: run the base handling, then report
     * GetIsOK to SetConfigResult.
     */
    public class SetConfigApps extends ConfigCheckApps {

        SetConfigApps(Context context) {

            super(context);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            SetConfigResult(super.GetIsOK());
            Log.d("SetConfigResult", "SetConfigApps " + super.GetIsOK());
        }
    }

    public class SetConfigCheckBanks extends ConfigCheckBanks {

        SetConfigCheckBanks(Context context) {

            super(context);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            SetConfigResult(super.GetIsOK());
            Log.d("SetConfigResult", "SetConfigCheckBanks " + super.GetIsOK());
        }
    }

    public class SetConfigCheckCardTypes extends ConfigCheckCardTypes {

        SetConfigCheckCardTypes(Context context) {

            super(context);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            SetConfigResult(super.GetIsOK());
            Log.d("SetConfigResult", "SetConfigCheckCardTypes " + super.GetIsOK());
        }
    }

    public class SetConfigCheckCountries extends ConfigCheckCountries {

        SetConfigCheckCountries(Context context) {

            super(context);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            SetConfigResult(super.GetIsOK());
            Log.d("SetConfigResult", "SetConfigCheckCountries " + super.GetIsOK());
        }
    }

    public class SetConfigCheckPublicKey extends ConfigCheckPublicKey {

        SetConfigCheckPublicKey(Context context) {

            super(context);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            SetConfigResult(super.GetIsOK());
            Log.d("SetConfigResult", "SetConfigCheckPublicKey " + super.GetIsOK());
        }
    }

    public class SetConfigCheckRecipient extends ConfigCheckRecipient {

        SetConfigCheckRecipient(Context context) {

            super(context);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            SetConfigResult(super.GetIsOK());
            Log.d("SetConfigResult", "SetConfigCheckRecipient " + super.GetIsOK());
        }
    }

    public class SetConfigCheckUserAddress extends ConfigCheckUserAddress {

        SetConfigCheckUserAddress(Context context) {

            super(context);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            SetConfigResult(super.GetIsOK());
            Log.d("SetConfigResult", "SetConfigCheckUserAddress " + super.GetIsOK());
        }
    }

    public class SetConfigCheckUserDetails extends ConfigCheckUserDetails {

        SetConfigCheckUserDetails(Context context) {

            super(context);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            SetConfigResult(super.GetIsOK());
            Log.d("SetConfigResult", "SetConfigCheckUserDetails " + super.GetIsOK());
        }
    }

    /**
     * returned rises on every completion and successful only on OK. For example, with required 2
     * and one task failing, returned is 2 and successful is 1, so ConfigsUpToDate shows the error
     * toast.
     */
    private void SetConfigResult(boolean isOK) {

        if (isOK) {
            configUpdatesSuccessful++;
        }
        configUpdatesReturned++;

    }


    //endregion

    //endregion Async Callers

}
