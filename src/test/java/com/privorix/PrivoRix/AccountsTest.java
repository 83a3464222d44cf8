/*
 * Exercises the account flows end to end: the start-up config sync, sign-in and its failures,
 * activation by texted code or by call-back, three-step sign-up, password reset, sign-out, the
 * rates link and the permission detour. Each test starts from Launch, which opens the sign-in
 * screen against the server AppDriver starts before each test. It then moves from screen to screen
 * with Follow, which consumes the intent the current screen started last. Assertions read both
 * sides: what SessionVariables holds in the app, and the server's accounts, codes and data, which
 * tests also edit before launching to steer the app.
 */
package com.privorix.PrivoRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.privorix.PrivoRix.Activation.ActivateAccount;
import com.privorix.PrivoRix.Activation.CustomerCallBack;
import com.privorix.PrivoRix.Extras.AppRates;
import com.privorix.PrivoRix.Extras.RequestPermission;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import standin.Accounts;

public class AccountsTest extends AppDriver {

    @Test
    public void startUpSyncLoadsEveryConfigSectionBeforeLoginOpens() {
        // Queues each AsyncTask the app starts instead of running it inline, so the test decides
        // when every network answer lands; AppDriver's teardown resets the executor again.
        List<Runnable> pending = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        CapoActivity capo = Launch();
        // The version check and the config check have gone out; their answers start the refreshes.
        pending.remove(0).run();
        // Running a task here does only its work; its result reaches the activity on the Idle that
        // follows.
        pending.remove(0).run();
        Idle();
        // Tapping Login while the sync is still queued shows the getting-configs toast instead of
        // signing in, and by then eight fetches wait in the queue.
        Login(capo, "jane@example.com", "Password1");
        assertEquals(Text(R.string.Message_GettingConfigs), Toast());
        assertEquals(8, pending.size());

        // Runs the fetches one at a time, idling after each so its result is stored before the
        // next runs; the loop checks isEmpty each round, so any task queued by a result is drained
        // too.
        while (!pending.isEmpty()) {
            pending.remove(0).run();
            Idle();
        }
        // Each section of the sync must have reached the session store before Login can succeed.
        assertNotNull(SessionVariables.Get.AppSettings(app));
        assertFalse(SessionVariables.Get.Banks(app).isEmpty());
        assertFalse(SessionVariables.Get.CardTypes(app).isEmpty());
        assertFalse(SessionVariables.Get.DestinationCountries(app).isEmpty());
        assertNotNull(SessionVariables.Get.ApiPublicKey(app).rsaParameters.modulus);
        assertNotNull(SessionVariables.Get.ConfigRecipient(app).configs);
        assertNotNull(SessionVariables.Get.ConfigUserAddress(app));
        assertNotNull(SessionVariables.Get.ConfigUserDetails(app));

        // Back to inline execution, so the sign-in's own requests answer without manual draining;
        // the second tap on Login, with every section loaded, opens Base.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Click(capo, R.id.CapoButtonLogin);
        Follow(capo, Base.class);
    }

    @Test
    public void aSectionStampedLaterIsFetchedAgain() {
        // The server's stamps carry seven fraction digits.
        JsonObject stamps = new JsonObject();
        // The config route answers with the stamps object itself, so property changes made to it
        // after this line show up in later replies.
        server.Route("GET", "Api_AppConfigs", false, call -> stamps);
        stamps.addProperty("banks", "2024-03-01T12:00:00.9000000+0000");
        Launch();
        int banks = SessionVariables.Get.Banks(app).size();
        // Drops the first bank on the server side; only a fresh fetch of the banks section can
        // make the app see one fewer.
        server.data.getAsJsonArray("banks").remove(0);
        // The new stamp is an hour after the first although its fraction is smaller (.1 against
        // .9), so a refetch is expected even though the fraction digits alone would sort it
        // earlier.
        stamps.addProperty("banks", "2024-03-01T13:00:00.1000000+0000");
        Launch();
        assertEquals(banks - 1, SessionVariables.Get.Banks(app).size());
    }

    @Test
    public void aBlankChargesReplyLeavesSignInWorking() {
        // A charges reply that is only a newline; SignedIn must still reach Base, and the charges
        // stay unset.
        server.Route("GET", "Api_CountryCharge", true, call -> "\n");
        SignedIn("nocharges@example.com");
        assertNull(SessionVariables.Get.CountryCharges(app));
    }

    @Test
    public void aServerMinimumAbove427AsksForTheUpdate() {
        // With the server's minimum version raised to 430, launch shows the must-update alert and
        // Join is turned away with a toast rather than opening sign-up.
        server.data.getAsJsonObject("apps").addProperty("androidMinimumVersion", 430);
        CapoActivity capo = Launch();
        assertEquals(Text(R.string.Message_MustUpdateAlert), Alert());
        Click(capo, R.id.CapoButtonJoin);
        assertEquals(Text(R.string.Message_MustUpdate), Toast());
    }

    @Test
    public void signInOpensHomeForTheRightPasswordOnly() {
        CapoActivity capo = Launch();
        // The first tap opens the login form, as Login does when the form is hidden; the second,
        // with no password typed, fails the field check.
        Click(capo, R.id.CapoButtonLogin);
        Type(capo, R.id.CapoInputEmail, "jane@example.com");
        Click(capo, R.id.CapoButtonLogin);
        assertEquals(Text(R.string.Message_InvalidFieldsDetail), Toast());

        Type(capo, R.id.CapoInputPassword, "wrong-password");
        Click(capo, R.id.CapoButtonLogin);
        // A wrong password shows the server's own message; getNextStartedActivity consumes any
        // queued intent, so the null proves nothing was started.
        assertEquals("The e-mail address or password is not correct.", Alert());
        assertNull(shadowOf(capo).getNextStartedActivity());

        Base base = SignIn(capo, "jane@example.com", "Password1", Base.class);
        // The session must hold the server's id for that account as the signed-in user.
        assertEquals(Account("jane@example.com").ID(), (int) SessionVariables.Get.User(base).userID);
    }

    @Test
    public void aStaleKeyIsRefreshedWhenSignInAsksForIt() {
        CapoActivity capo = Launch();
        // The server has been restarted with a new key since the app stored the old one.
        server.Stop();
        // Replacing the field also makes AppDriver's teardown stop this new server rather than the
        // one already stopped.
        server = startNewServer();
        Login(capo, "jane@example.com", "Password1");
        // The first attempt with the stored key fails with a retry message; the next tap on Login
        // then opens Base with no other step from the user.
        assertEquals("Please try again.", Alert());
        Click(capo, R.id.CapoButtonLogin);
        Follow(capo, Base.class);
    }

    /**
     * Wraps the checked exception of starting a server so it can be used in an expression; a
     * failure to start fails the test.
     */
    private standin.ApiServer startNewServer() {
        try {
            return standin.ApiServer.Start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anUnverifiedUserActivatesWithTheTextedCode() {
        // Taken before sign-in so that its verified flag can be read once activation is done.
        Accounts.Account account = server.accounts.ByEmail("tom@example.com");
        ActivateAccount activate = SignIn(Launch(), "tom@example.com", "Password1", ActivateAccount.class);

        activate.ActivationResend_click(null);
        Idle();
        assertEquals("A new code has been sent to +447700900456.", Alert());

        // Picks a code that differs from the one last texted: 00000, or 11111 when the real code
        // is 00000.
        EnterActivationCode(activate, "00000".equals(server.accounts.LastCode("+447700900456")) ? "11111" : "00000");
        assertEquals("The activation code is not correct.", Alert());

        EnterActivationCode(activate, server.accounts.LastCode("+447700900456"));
        Follow(activate, Base.class);
        assertTrue(account.user.get("verified").getAsBoolean());
    }

    /**
     * Taps Activate, which shows a dialog; the code goes into the first text field of that
     * dialog's view tree, the positive button submits it and Idle delivers the reply.
     */
    private void EnterActivationCode(ActivateAccount activate, String code) {
        activate.ActivationActivate_click(null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.EditText input = FirstEditText(dialog.getWindow().getDecorView());
        input.setText(code);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Idle();
    }

    /**
     * Depth-first search from view, children in index order; returns view itself when it is an
     * EditText and null when the tree holds none.
     */
    private static android.widget.EditText FirstEditText(View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = FirstEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void anUnverifiedUserAsksForACallBack() {
        // False here, as against true in SignedIn, creates an unverified account, so sign-in opens
        // ActivateAccount.
        Accounts.Account account = server.accounts.Add("call@example.com", "Password1", "Ada", "Obi", "+447700900778", "GB", false);
        ActivateAccount activate = SignIn(Launch(), "call@example.com", "Password1", ActivateAccount.class);
        activate.ActivationCallBack_click(null);
        CustomerCallBack callBack = Follow(activate, CustomerCallBack.class);
        // The call-back form starts with the account's mobile already filled in.
        assertEquals("+447700900778", ((TextView) callBack.findViewById(R.id.CallbackInputPhone)).getText().toString());
        callBack.CallbackBtnSend_click(null);
        Idle();
        // With subject and details empty, the send is refused.
        assertEquals(Text(R.string.Message_InvalidFieldsDetail), Alert());

        Type(callBack, R.id.CallbackInputSubject, "Activation");
        Type(callBack, R.id.CallbackInputDetails, "The code never came");
        callBack.CallbackBtnSend_click(null);
        Idle();
        assertTrue(callBack.isFinishing());
        // The server records the request as subject, colon, details and the phone in brackets.
        assertEquals("Activation: The code never came (+447700900778)", account.callBacks.get(0));
        Return(callBack, activate);
        // Handing the call-back's result back also closes the activation screen.
        assertTrue(activate.isFinishing());
    }

    @Test
    public void signUpTakesTheNumberTheTextedCodeAndTheFields() {
        SignUpSteps signUp = Join();
        // Keys the number on the on-screen pad, a plus then one key per digit, each key found by
        // its resource name.
        Click(signUp, R.id.SignUpStepOneKeyPlus);
        for (char digit : "447700900555".toCharArray()) {
            Click(signUp, Key("SignUpStepOneKey" + digit));
        }
        Click(signUp, R.id.SignUpStepsOneBtn);
        // Step one's button has the server text a code; LastCode reads what it sent to that
        // number.
        String code = server.accounts.LastCode("+447700900555");
        assertNotNull(code);

        String wrong = code.equals("00000") ? "11111" : "00000";
        for (char digit : wrong.toCharArray()) {
            Click(signUp, Key("SignUpStepTwoKey" + digit));
        }
        Click(signUp, R.id.SignUpStepsTwoBtn);
        assertEquals("The code is not correct.", Alert());

        // Five taps on the LessThan key, one per digit of the wrong code, before the real code is
        // keyed.
        for (int i = 0; i < 5; i++) {
            Click(signUp, R.id.SignUpStepTwoKeyLessThan);
        }
        for (char digit : code.toCharArray()) {
            Click(signUp, Key("SignUpStepTwoKey" + digit));
        }
        Click(signUp, R.id.SignUpStepsTwoBtn);
        // The server's fields: name, e-mail, password (and an optional country).
        ((TextInputLayout) signUp.findViewById(600)).getEditText().setText("Grace Mwangi");
        ((TextInputLayout) signUp.findViewById(601)).getEditText().setText("grace@example.com");
        ((TextInputLayout) signUp.findViewById(602)).getEditText().setText("Fjord7");
        // The password field is a plain text field with the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((TextInputLayout) signUp.findViewById(602)).getEditText().getInputType());
        // Runs any work posted by the typing before the step-three tap.
        Idle();
        Click(signUp, R.id.SignUpStepsThreeBtn);

        Base base = Follow(signUp, Base.class);
        Accounts.Account account = Account("grace@example.com");
        // The server keeps the number confirmed in step one as the mobile, and the session holds
        // the new user and the e-mail used.
        assertEquals("+447700900555", account.Get("mobile"));
        assertEquals(account.ID(), (int) SessionVariables.Get.User(base).userID);
        assertEquals("grace@example.com", SessionVariables.Get.LastEmail(base));
    }

    /**
     * Launches, taps Join and returns the SignUpSteps screen it opens.
     */
    private SignUpSteps Join() {
        CapoActivity capo = Launch();
        Click(capo, R.id.CapoButtonJoin);
        return Follow(capo, SignUpSteps.class);
    }

    /**
     * Looks a view id up by its resource name; getIdentifier gives 0 when no id has that name.
     */
    private int Key(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    @Test
    public void forgottenPasswordIsResetWithTheEmailedCode() {
        CapoActivity capo = Launch();
        capo.ForgotPassword_click(null);
        ForgotPassword forgot = Follow(capo, ForgotPassword.class);
        Type(forgot, R.id.ForgotEmailInput, "jane@example.com");
        // Asking for a code reveals the second part of the form, where the e-mailed code and the
        // new password go.
        Click(forgot, R.id.ForgotPassBtnCode);
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.ForgotLayoutSecond).getVisibility());

        // The code the server e-mailed to that address.
        Type(forgot, R.id.ForgotCodeInput, server.accounts.LastCode("jane@example.com"));
        Type(forgot, R.id.ForgotNewPassInput, "NewSecret9");
        Type(forgot, R.id.ForgotVeriPassInput, "NewSecret9");
        Click(forgot, R.id.ForgotPassBtnSubmit);
        assertEquals("Your password has been changed.", Toast());
        assertTrue(forgot.isFinishing());

        capo = Launch();
        // On a fresh launch the old password is refused and the new one opens Base.
        Login(capo, "jane@example.com", "Password1");
        assertEquals("The e-mail address or password is not correct.", Alert());
        SignIn(capo, "jane@example.com", "NewSecret9", Base.class);
    }

    @Test
    public void signOutFromMeEndsTheSession() {
        Base base = SignedIn("out@example.com");
        Click(base, R.id.BaseMenuMeLayout);
        Click(base, R.id.MeSignOut);
        // Signing out returns to the sign-in screen, closes Base and sets the session's user id to
        // 0.
        Follow(base, CapoActivity.class);
        assertTrue(base.isFinishing());
        assertEquals(0, (int) SessionVariables.Get.User(base).userID);
        // The token the app still holds is refused from now on.
        assertNull(Account("out@example.com").token);
    }

    @Test
    public void theRatesLinkOpensTheRatesOfTheLastLoginCountry() {
        // The account is in GB, so the rates screen opened from the new launch is for GBP.
        SignedIn("rates@example.com");
        CapoActivity capo = Launch();
        TextView link = capo.findViewById(R.id.CapoAppRates);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        AppRates rates = Follow(capo, AppRates.class);
        assertEquals("GBP", rates.getIntent().getStringExtra("APPRATESSOURCE"));
        assertTrue(((android.view.ViewGroup) rates.findViewById(R.id.AppRatesRepeaterLayout)).getChildCount() >= 5);
    }

    @Test
    public void aSecondEuroRateListsTheEuroCountriesOnce() {
        // Marks the second country in the server's list as a destination and adds two more GBP to
        // EUR rates, so one currency has several rates.
        server.data.getAsJsonArray("countries").get(1).getAsJsonObject().addProperty("isDest", true);
        for (double rate : new double[]{1.17, 1.16}) {
            server.data.getAsJsonArray("rates").add(com.google.gson.JsonParser.parseString("{\"source\": \"GBP\", \"dest\": \"EUR\", \"rate\": " + rate + "}"));
        }
        SignedIn("euro@example.com");
        CapoActivity capo = Launch();
        Click(capo, R.id.CapoAppRates);
        AppRates rates = Follow(capo, AppRates.class);
        // Kenya, Nigeria, India, Uganda and China, and Germany once.
        assertEquals(6, ((android.view.ViewGroup) rates.findViewById(R.id.AppRatesRepeaterLayout)).getChildCount());
    }

    @Test
    public void aGrantOnThePermissionScreenResumesSignIn() {
        // Bluetooth is refused here, unlike in AppDriver's setup, so sign-in stops to ask for it.
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH);
        CapoActivity capo = Launch();
        Login(capo, "jane@example.com", "Password1");
        assertEquals(Text(R.string.Permission_GeneralRequest), Alert());

        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Idle();
        // The alert's positive button opens the permission screen.
        RequestPermission permission = Follow(capo, RequestPermission.class);
        permission.PermissionGrant_click(null);
        // The system's answer to the request: granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH);
        // Fakes the system's answer as granted; the shadow grant just before it makes any later
        // permission check agree.
        permission.onRequestPermissionsResult(206, new String[]{android.Manifest.permission.BLUETOOTH},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // Handing the permission screen's result back lets the waiting sign-in go on to Base.
        Return(permission, capo);
        Follow(capo, Base.class);
    }

}
