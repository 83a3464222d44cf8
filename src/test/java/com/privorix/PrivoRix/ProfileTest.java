package com.privorix.PrivoRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.privorix.PrivoRix.Extras.IDUploadWebView;
import com.privorix.PrivoRix.Extras.RequestPermission;
import com.privorix.PrivoRix.MyProfileActivities.Address;
import com.privorix.PrivoRix.MyProfileActivities.ChangePassword;
import com.privorix.PrivoRix.MyProfileActivities.DebitCards;
import com.privorix.PrivoRix.MyProfileActivities.LocalAppSettings;
import com.privorix.PrivoRix.MyProfileActivities.PersonalDetails;
import com.privorix.PrivoRix.MyProfileActivities.PreferredCountry;
import com.privorix.PrivoRix.Popups.IDUploadRequest;
import com.privorix.PrivoRix.SupportActivities.CompanyProfile;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Accounts;

/**
 * Walks the Me tab, profile screens, ID verification and upload, and the permission screen against
 * the test server. Each test signs in its own account.
 */
public class ProfileTest extends AppDriver {

    /**
     * The permission sets the screen is expected to request for these groups, in this order.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MyProfile Profile(String email) {
        return Profile(SignedIn(email));
    }

    /**
     * Opens MyProfile through the Me tab of a signed-in Base.
     */
    private MyProfile Profile(Base base) {
        Click(base, R.id.BaseMenuMeLayout);
        Click(base, R.id.MeProfile);
        return Follow(base, MyProfile.class);
    }

    /**
     * Consumes the next started activity, so each call checks the start after the previous one. It
     * throws if nothing was started.
     */
    private static void Opens(Activity from, Class<?> type) {
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** On the PreferredCountry screen that `from` opened: picks the country, then goes back. */
    private PreferredCountry Prefer(Activity from, String name) {
        PreferredCountry preferred = Follow(from, PreferredCountry.class);
        Click(preferred, R.id.PreferredButton);
        PickCountry(preferred, name);
        preferred.onBackPressed();
        Return(preferred, from);
        return preferred;
    }

    /**
     * Clicks a button of the newest dialog only.
     */
    private static void Answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Idle();
    }

    /** Taps the date-of-birth field and sets the date in the picker it opens. */
    private static void PickDate(Verify verify, int year, int month, int day) {
        Click(verify, R.id.VerifyDoBInput);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so (1990, 4, 17) is 17 May 1990.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle();
    }

    private static String Shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void meTabShowsWhereTheUserSendsAndOpensItsScreens() {
        Base base = SignedIn("me@example.com");
        Click(base, R.id.BaseMenuMeLayout);
        assertEquals("Sending to Uganda", Shown(base, R.id.MeSendingToText));
        // Each row pairs a Me entry with the screen it must start. Opens consumes one start per
        // row, so every entry must start exactly one screen.
        Object[][] rows = {{R.id.MeProfile, MyProfile.class}, {R.id.MeDebitCards, DebitCards.class}, {R.id.MeSendingToLayout, PreferredCountry.class},
                {R.id.MeSupport, Help.class}, {R.id.MeCompany, CompanyProfile.class}, {R.id.MeApp, LocalAppSettings.class}};
        for (Object[] row : rows) {
            Click(base, (Integer) row[0]);
            Opens(base, (Class<?>) row[1]);
        }
        Click(base, R.id.MeProfile);
        MyProfile profile = Follow(base, MyProfile.class);
        assertEquals("Sam Okoro", Shown(profile, R.id.MyProfileName));
        assertEquals("me@example.com", Shown(profile, R.id.MyProfileExtra));
    }

    @Test
    public void theAccountTabOfADiasporaUserShowsTheNameAndOpensTheMeScreen() {
        // The preferred country is set on the server before sign-in, so the Me screen must read it
        // from there.
        server.accounts.Add("dia@example.com", "Password1", "Ada", "Obi", "+447700900801", "GB", true).user.addProperty("preferredCountryCode", "KE");
        Base base = SignIn(Launch(), "dia@example.com", "Password1", Base.class);
        // This user has no Me tab. The Me screen is reached from the Account tab instead.
        assertEquals(View.GONE, base.findViewById(R.id.BaseMenuMeLayout).getVisibility());
        Click(base, R.id.BaseMenuAccountLayout);
        assertEquals("Ada Obi", Shown(base, R.id.DiasporaHeader));
        Click(base, R.id.DiasporaSubHeader);
        Me me = Follow(base, Me.class);
        assertEquals("Sending to Kenya", Shown(me, R.id.MeSendingToText));
        assertEquals(View.GONE, me.findViewById(R.id.MeSignOut).getVisibility());
        Click(me, R.id.MeProfile);
        Opens(me, MyProfile.class);
        Click(me, R.id.MeSendingToLayout);
        Prefer(me, "Nigeria");
        assertEquals("Sending to Nigeria", Shown(me, R.id.MeSendingToText));
    }

    @Test
    public void personalDetailsAreSavedAndEmptyOnesRefused() {
        MyProfile profile = Profile("pd@example.com");
        server.accounts.Add("taken@example.com", "Password1", "Tom", "Ade", "+447700900802", "GB", true);
        Click(profile, R.id.MyProfilePersonalDetails);
        PersonalDetails details = Follow(profile, PersonalDetails.class);
        assertFalse(details.findViewById(R.id.PersonalDetsEmail).isEnabled());
        // The fields are typed only after a first tap on the button. The later tap is the one that
        // saves.
        Click(details, R.id.PersonalDetsButton);
        Type(details, R.id.PersonalDetsMobile, "");
        Type(details, R.id.PersonalDetsEmail, "");
        Click(details, R.id.PersonalDetsButton);
        // Every empty required field is named, in form order.
        assertEquals("Please check these fields: Mobile number, Email", Alert());

        Type(details, R.id.PersonalDetsMobile, "+447700900999");
        Type(details, R.id.PersonalDetsEmail, "taken@example.com");
        Click(details, R.id.PersonalDetsButton);
        // The server refuses an e-mail another account holds.
        assertEquals("This e-mail address is already registered.", Alert());

        Type(details, R.id.PersonalDetsEmail, "pd.new@example.com");
        Type(details, R.id.PersonalDetsOccupation, "Nurse");
        // A tap on the nationality field gives it focus, which opens the picker (the flag is hidden while none is set).
        details.findViewById(R.id.PersonalDetsNationality).requestFocus();
        PickCountry(details, "Kenya");
        Click(details, R.id.PersonalDetsButton);
        assertEquals(Text(R.string.Message_UpdateDetailsSuccess), Toast());
        // The account is looked up under its new e-mail.
        Accounts.Account account = Account("pd.new@example.com");
        assertEquals("+447700900999", account.Get("mobile"));
        assertEquals("Nurse", account.Get("occupation"));
        assertEquals("KE", account.Get("nationalityCountryCode"));
        assertEquals("Kenya", Shown(details, R.id.PersonalDetsNationality));
        // The e-mail field is locked again after saving, even though the e-mail changed.
        assertFalse(details.findViewById(R.id.PersonalDetsEmail).isEnabled());
    }

    @Test
    public void addressIsSavedOnceItsRequiredLinesAreFilled() {
        MyProfile profile = Profile("addr@example.com");
        Click(profile, R.id.MyProfileAddress);
        Address address = Follow(profile, Address.class);
        assertEquals("Your address in United Kingdom", Shown(address, R.id.AddressHeader));
        Click(address, R.id.AddressButton);
        Type(address, R.id.AddressLine1, "1 High Street");
        Click(address, R.id.AddressButton);
        assertEquals("Please check these fields: City, Postcode", Alert());

        Type(address, R.id.AddressLine2, "Flat 2");
        Type(address, R.id.AddressCity, "Leeds");
        Type(address, R.id.AddressPostCode, "LS1 1AA");
        Click(address, R.id.AddressButton);
        assertEquals(Text(R.string.Message_UpdateDetailsSuccess), Toast());
        Accounts.Account account = Account("addr@example.com");
        // The four stored lines are joined so they can be compared in one assertion.
        assertEquals("1 High Street|Flat 2|Leeds|LS1 1AA", String.join("|", account.Get("address1"), account.Get("address2"), account.Get("city"), account.Get("postCode")));
        assertFalse(address.findViewById(R.id.AddressCity).isEnabled());
        // The session copy of the user is updated as well as the server's.
        assertEquals("Leeds", SessionVariables.Get.User(address).city);
    }

    @Test
    public void anAddressSaveThatDoesNotReachTheServerIsReported() {
        MyProfile profile = Profile("down@example.com");
        Click(profile, R.id.MyProfileAddress);
        Address address = Follow(profile, Address.class);
        Click(address, R.id.AddressButton);
        Type(address, R.id.AddressLine1, "1 High Street");
        Type(address, R.id.AddressCity, "Leeds");
        Type(address, R.id.AddressPostCode, "LS1 1AA");
        // With the server stopped the save cannot connect, and that is reported as a general
        // error.
        server.Stop();
        Click(address, R.id.AddressButton);
        assertEquals(Text(R.string.Message_SomethingWentWrong), Alert());
    }

    @Test
    public void changePasswordNeedsTheCurrentOneAndSignInThenTakesTheNewOne() {
        MyProfile profile = Profile("pw@example.com");
        Click(profile, R.id.MyProfileChangePassword);
        ChangePassword change = Follow(profile, ChangePassword.class);
        Type(change, R.id.ChangePasswordCurrent, "Password1");
        Type(change, R.id.ChangePasswordNew, "letters");
        Click(change, R.id.ChangePasswordButton);
        // This refusal uses an app string resource, unlike the server's wrong-password text
        // checked below.
        assertEquals(Text(R.string.Message_InvalidPassword), Alert());

        Type(change, R.id.ChangePasswordCurrent, "Password2");
        Type(change, R.id.ChangePasswordNew, "Secret99");
        Click(change, R.id.ChangePasswordButton);
        assertEquals("The current password is not correct.", Alert());
        // A refused change leaves the screen open for another try.
        assertFalse(change.isFinishing());

        Type(change, R.id.ChangePasswordCurrent, "Password1");
        Type(change, R.id.ChangePasswordNew, "Secret99");
        Click(change, R.id.ChangePasswordButton);
        assertEquals(Text(R.string.Message_UpdatePasswordSuccess), Toast());
        assertTrue(change.isFinishing());

        CapoActivity capo = Launch();
        Login(capo, "pw@example.com", "Password1");
        // The old password must no longer sign in.
        assertEquals("The e-mail address or password is not correct.", Alert());
        SignIn(capo, "pw@example.com", "Secret99", Base.class);
    }

    @Test
    public void preferredCountryIsPickedSavedAndTheMeTabFollows() {
        Base base = SignedIn("pref@example.com");
        Click(base, R.id.BaseMenuMeLayout);
        Click(base, R.id.MeSendingToLayout);
        PreferredCountry preferred = Prefer(base, "India");
        assertEquals(Text(R.string.Message_UpdateDetailsSuccess), Toast());
        // The PreferredCountry screen shows the new choice, and the server and the Me tab follow
        // it.
        assertEquals("You are sending to India", Shown(preferred, R.id.PreferredSub));
        assertEquals("IN", Account("pref@example.com").Get("preferredCountryCode"));
        assertEquals("Sending to India", Shown(base, R.id.MeSendingToText));
    }

    @Test
    public void appSettingsSwitchesAreKeptAcrossRestarts() {
        Base base = SignedIn("set@example.com");
        Click(base, R.id.BaseMenuMeLayout);
        Click(base, R.id.MeApp);
        // The screen is built from the intent Base started, so it sees the extras Base put in.
        org.robolectric.android.controller.ActivityController<LocalAppSettings> opened =
                org.robolectric.Robolectric.buildActivity(LocalAppSettings.class, shadowOf(base).getNextStartedActivity()).setup();
        LocalAppSettings settings = opened.get();
        int[] switches = {R.id.AppSettingsSwitchTransNotifications, R.id.AppSettingsSwitchGenNotifications,
                R.id.AppSettingsSwitchPromoNotifications, R.id.AppSettingsSwitchMixpanel};
        for (int id : switches) {
            assertTrue(((Switch) settings.findViewById(id)).isChecked());
        }
        Click(settings, R.id.AppSettingsSwitchTransNotifications);
        Click(settings, R.id.AppSettingsSwitchMixpanel);
        // The screen is destroyed before signing in again, so the second screen is a new instance
        // showing stored values.
        opened.pause().stop().destroy();

        MyProfile profile = Profile(SignIn(Launch(), "set@example.com", "Password1", Base.class));
        Click(profile, R.id.MyProfileAppSettings);
        settings = Follow(profile, LocalAppSettings.class);
        boolean[] kept = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++) {
            kept[i] = ((Switch) settings.findViewById(switches[i])).isChecked();
        }
        // Only the two clicked switches are off, in the order of `switches`.
        assertTrue(Arrays.equals(new boolean[]{false, true, true, false}, kept));
        assertFalse(SessionVariables.Get.AppSettingsLocal(settings).transactionNotifications);
        // Turning off the analytics switch also opts the user out there.
        assertTrue(Mixpanel.UserOptedOut(settings));
    }

    /**
     * Every Uri[] the page's file callbacks receive, in order. A cancelled or impossible pick adds
     * an empty array.
     */
    private final List<Uri[]> chosen = new ArrayList<>();

    private static WebView Page(IDUploadWebView web) {
        return web.findViewById(R.id.WebView);
    }

    /** The page's file input, as the WebView reports it to the app. */
    private void AskForFile(IDUploadWebView web) {
        // `chosen::add` stands for the page's callback, and no chooser params are given.
        shadowOf(Page(web)).getWebChromeClient().onShowFileChooser(Page(web), chosen::add, null);
        Idle();
    }

    /** Taps Allow, waits for the system request it makes, and answers it as the system does; returns what was asked. */
    private String[] Answer(RequestPermission screen, boolean grant) throws InterruptedException {
        screen.PermissionGrant_click(null);
        // The flag may be set after the click returns, so it is polled for up to 200 × 25 ms = 5
        // s.
        for (int wait = 0; !(Boolean) ReflectionHelpers.getField(screen, "mHasCurrentPermissionsRequest") && wait < 200; wait++) {
            Thread.sleep(25);
        }
        // This throws if no request was made within the wait.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        if (grant) {
            // Permissions are granted before the answer is delivered, so checks made in the
            // callback already see them.
            shadowOf(app).grantPermissions(asked);
        }
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The answer goes through Activity.dispatchActivityResult under the name the platform uses
        // for permission requests. That delivers onRequestPermissionsResult and clears the
        // pending-request flag.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchActivityResult", ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, 206), ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "system"));
        Idle();
        return asked;
    }

    /** Picks "Choose a file" (0) or "Take a photo" (1) in the chooser. */
    private static void Pick(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The item view is built from the adapter, since the list is never laid out here.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    /** A camera app is installed, and the app holds camera and storage. */
    private void CameraReady() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "com.example.camera";
        // This makes an image-capture intent resolve to a camera app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps the storage folders of the first test that used it; each test has its own.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /** Picks "Choose a file" (0) or "Take a photo" (1) in the chooser, and hands back the photo; returns what the page got. */
    private Uri ChooseFile(IDUploadWebView web, int item) throws Exception {
        Pick(item);
        // The intent the pick started: a chooser for item 0, the camera for item 1.
        Intent asked = shadowOf(web).getNextStartedActivity();
        // Any bytes will do, because only the file name and the bytes' arrival are checked.
        byte[] photo = "JFIF passport photo".getBytes(StandardCharsets.UTF_8);
        if (item == 0) {
            assertEquals(Intent.ACTION_CHOOSER, asked.getAction());
            File file = new File(app.getCacheDir(), "passport.jpg");
            Files.write(file.toPath(), photo);
            shadowOf(web).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } else {
            // The camera app writes its shot where the app asked it to (the provider's "sp" is external storage's sp/).
            Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("com.privorix.simbapayandroid.provider", output.getAuthority());
            Files.write(new File(android.os.Environment.getExternalStorageDirectory(), output.getPath()).toPath(), photo);
            // The camera returns no data, so the URI the page gets must be the output the app
            // handed the camera.
            shadowOf(web).receiveResult(asked, Activity.RESULT_OK, null);
        }
        Idle();
        // The page's callback must be answered exactly once.
        assertEquals(1, chosen.size());
        return chosen.get(0)[0];
    }

    private static String Read(HttpURLConnection connection) throws Exception {
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String Find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // The text is the failure message, so a missing match shows what came back.
        assertTrue(text, matcher.find());
        return matcher.group(1);
    }

    /**
     * What the WebView's engine does with the page, which Robolectric does not run: loads it, posts
     * its form with the chosen photo, and returns the URL the reply navigates to.
     */
    private static String Submit(String page, Uri photo) throws Exception {
        String form = Read((HttpURLConnection) new URL(page).openConnection());
        URL action = new URL(new URL(page), Find(form, "action=\"([^\"]+)\""));
        HttpURLConnection post = (HttpURLConnection) action.openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XB");
        // Placeholders are name, extra disposition, extra header line, and body. For example,
        // ("type", "", "", "passport") gives --XB, then name="type", a blank line, and passport,
        // each ending in CRLF.
        String part = "--XB\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n%s\r\n%s\r\n";
        try (OutputStream out = post.getOutputStream()) {
            out.write((String.format(part, "type", "", "", "passport") + String.format(part, "number", "", "", "P1234567") + String.format(part, "document", "; filename=\"" + photo.getLastPathSegment() + "\"",
                    "Content-Type: image/jpeg\r\n", new String(Files.readAllBytes(new File(photo.getPath()).toPath()), StandardCharsets.UTF_8))
                    + "--XB--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The reply redirects by script. Its target is resolved against the form's URL.
        return new URL(action, Find(Read(post), "location.replace\\('([^']+)'")).toString();
    }

    /** The page navigating to a URL, as the WebView asks the app first. */
    private static boolean Navigate(IDUploadWebView web, String url) {
        // True means the app handled the URL itself instead of letting the page load it.
        boolean handled = shadowOf(Page(web)).getWebViewClient().shouldOverrideUrlLoading(Page(web), url);
        Idle();
        return handled;
    }

    @Test
    public void verifySavesTheDetailsThenTheIdIsUploadedOnThePageTheServerNames() throws Exception {
        MyProfile profile = Profile("id@example.com");
        Click(profile, R.id.MyProfileIncreaseSendLimit);
        Verify verify = Follow(profile, Verify.class);
        assertNull(Alert());
        Click(verify, R.id.VerifyDoB);
        PickDate(verify, 1990, 4, 17);
        Click(verify, R.id.VerifyAddress);
        Type(verify, R.id.VerifyAddress1, "1 High Street");
        Type(verify, R.id.VerifyCity, "Leeds");
        Type(verify, R.id.VerifyPostcode, "LS1 1AA");
        Click(verify, R.id.VerifyNationality);
        Click(verify, R.id.VerifyNationalityRelative);
        PickCountry(verify, "Kenya");
        verify.VerifyBtnSave_click(null);
        Idle();
        Accounts.Account account = Account("id@example.com");
        // PickDate(1990, 4, 17) is stored as 1990-05-17.
        assertEquals("1990-05-17|1 High Street|Leeds|LS1 1AA|KE", String.join("|", account.Get("dateOfBirth"), account.Get("address1"),
                account.Get("city"), account.Get("postCode"), account.Get("nationalityCountryCode")));

        // With the details complete the ID instructions appear, and OK opens the upload page.
        assertEquals(Text(R.string.Message_IDInstructions), Alert());
        Answer(DialogInterface.BUTTON_POSITIVE);
        IDUploadWebView web = Follow(verify, IDUploadWebView.class);
        String page = shadowOf(Page(web)).getLastLoadedUrl();
        // Only the path is checked, because host and query come from the server.
        assertEquals("/pages/id_upload", Uri.parse(page).getPath());
        // The page's file input: camera and storage are asked for first, then the chooser opens.
        AskForFile(web);
        RequestPermission permission = Follow(web, RequestPermission.class);
        assertEquals(Text(R.string.Permission_CameraHeader), Shown(permission, R.id.PermissionMessage));
        // The camera is asked for first, then storage together with camera, each under its own
        // header.
        Answer(permission, true);
        assertEquals(Text(R.string.Permission_StorageCameraHeader), Shown(permission, R.id.PermissionMessage));
        Answer(permission, true);
        Return(permission, web);
        Uri photo = ChooseFile(web, 0);

        // The reply's URL ends the upload, so the app handles it and reports success.
        assertTrue(Navigate(web, Submit(page, photo)));
        assertTrue(account.user.get("hasID").getAsBoolean());
        assertEquals("passport.jpg", server.identity.documents.get(account.ID()).get(0).fileName);
        Return(web, verify);
        assertEquals(Text(R.string.Message_IDUploaded), Toast());
        assertTrue(verify.isFinishing());
        assertTrue(SessionVariables.Get.User(verify).hasID);
    }

    /** A user whose date of birth, address and nationality are on file, on the Verify screen from MyProfile. */
    private Verify Verified(String email) {
        // The number is unique per account count. With 3 accounts already it is +447700920003.
        Accounts.Account account = server.accounts.Add(email, "Password1", "Sam", "Okoro", "+4477009" + (20000 + server.accounts.All().size()), "GB", true);
        for (String[] field : new String[][]{{"dateOfBirth", "1985-02-03"}, {"address1", "2 Mill Lane"}, {"city", "York"}, {"postCode", "YO1 7HH"}, {"nationalityCountryCode", "GB"}}) {
            account.user.addProperty(field[0], field[1]);
        }
        MyProfile profile = Profile(SignIn(Launch(), email, "Password1", Base.class));
        Click(profile, R.id.MyProfileIncreaseSendLimit);
        return Follow(profile, Verify.class);
    }

    @Test
    public void verifyRefusesAPartAddressAndTheServerAMinorThenLaterSendsTheInstructions() {
        Verify verify = Verified("minor@example.com");
        // All is on file, so the ID is asked for at once; the user first corrects the details.
        assertEquals(Text(R.string.Message_IDInstructions), Alert());
        // Closed without choosing, so the details can be corrected first.
        ShadowDialog.getLatestDialog().dismiss();
        Click(verify, R.id.VerifyAddress);
        Type(verify, R.id.VerifyCity, "");
        verify.VerifyBtnSave_click(null);
        Idle();
        assertEquals(Text(R.string.Message_AddressFilledIncorrect), Alert());

        Type(verify, R.id.VerifyCity, "York");
        Click(verify, R.id.VerifyDoB);
        // 1 January ten years ago is under 18 whatever today's date.
        PickDate(verify, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 10, 0, 1);
        verify.VerifyBtnSave_click(null);
        Idle();
        assertEquals("You must be 18 or over to send money with PrivoRix.", Alert());
        // A refused date leaves the stored one unchanged.
        assertEquals("1985-02-03", Account("minor@example.com").Get("dateOfBirth"));

        // (1985, 1, 3) is 3 February 1985, the date already on file.
        PickDate(verify, 1985, 1, 3);
        verify.VerifyBtnSave_click(null);
        Idle();
        assertEquals(Text(R.string.Message_IDInstructions), Alert());
        // Choosing later shows a toast with the e-mail and closes the screen without starting
        // anything.
        Answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(String.format(Text(R.string.Message_IDInstructionsLater), "minor@example.com"), Toast());
        assertTrue(verify.isFinishing());
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void theUploadPageEndsOnlyAtItsCompletedUrlAndAPermissionRefusalIsReported() throws Exception {
        Verify verify = Verified("page@example.com");
        Answer(DialogInterface.BUTTON_POSITIVE);
        IDUploadWebView web = Follow(verify, IDUploadWebView.class);
        AskForFile(web);
        RequestPermission permission = Follow(web, RequestPermission.class);
        Answer(permission, false);
        // A refusal closes the permission screen with the cancel marker.
        assertEquals(RequestPermission.PermissionsCanceled, shadowOf(permission).getResultIntent().getStringExtra("HOMEFUNCTONRETURN"));
        Return(permission, web);
        assertEquals(Text(R.string.Permission_Denied), Toast());

        // A link on the page is a navigation like any other, and does not end the upload.
        String page = shadowOf(Page(web)).getLastLoadedUrl();
        String link = new URL(new URL(page), Find(Read((HttpURLConnection) new URL(page).openConnection()), "<a href=\"([^\"]+)\"")).toString();
        // An ordinary link is left to the page (false), and the screen stays open.
        assertFalse(Navigate(web, link));
        assertFalse(web.isFinishing());

        // Leaving by Back before the completed URL counts as a failed upload on both sides.
        web.onBackPressed();
        Return(web, verify);
        assertEquals(Text(R.string.Message_IDUploadedFail), Alert());
        assertFalse(SessionVariables.Get.User(verify).hasID);
        assertFalse(Account("page@example.com").user.get("hasID").getAsBoolean());
    }

    @Test
    public void anIdNotificationOpensTheUploadPageUntilTheIdIsOnFile() throws Exception {
        server.accounts.Add("note@example.com", "Password1", "Ada", "Obi", "+447700900803", "GB", true);
        CameraReady();
        // What tapping the notification starts (Extras.FirebaseMessaging, InfoID).
        Intent notification = new Intent(Intent.ACTION_MAIN).putExtra("NOTIFLAUNCHPAGE", 69);
        Base base = SignIn(Start(CapoActivity.class, notification), "note@example.com", "Password1", Base.class);
        IDUploadRequest request = Follow(base, IDUploadRequest.class);
        IDUploadWebView web = Follow(request, IDUploadWebView.class);
        AskForFile(web);
        // This time the photo comes from the camera (item 1).
        assertTrue(Navigate(web, Submit(shadowOf(Page(web)).getLastLoadedUrl(), ChooseFile(web, 1))));
        Return(web, request);
        assertEquals(Text(R.string.Message_IDUploaded), Toast());
        assertTrue(request.isFinishing());
        assertTrue(SessionVariables.Get.User(request).hasID);

        base = SignIn(Start(CapoActivity.class, notification), "note@example.com", "Password1", Base.class);
        request = Follow(base, IDUploadRequest.class);
        // Once hasID is set, the same notification starts no upload page.
        assertEquals("Your ID is already on file. There is nothing more to upload.", Alert());
        assertNull(shadowOf(request).getNextStartedActivity());
        MyProfile profile = Profile(base);
        ImageView status = profile.findViewById(R.id.MyProfileIncreaseSendLimitStatus);
        assertEquals(R.drawable.id_ok, shadowOf(status.getDrawable()).getCreatedFromResId());
        Click(profile, R.id.MyProfileIncreaseSendLimit);
        // The number sent with the form is what the profile shows.
        assertEquals(String.format(Text(R.string.MyProfile_HasID), "P1234567"), Alert());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void theCameraAnswersTheFileInputThatAskedAlsoWhenCancelledOrWithoutAPhotoFolder() throws Exception {
        CameraReady();
        IDUploadWebView web = Start(IDUploadWebView.class);
        // The older file input, which older WebViews call by name, gets the shot.
        ReflectionHelpers.callInstanceMethod(shadowOf(Page(web)).getWebChromeClient(), "openFileChooser",
                ClassParameter.from(ValueCallback.class, (ValueCallback<Uri>) uri -> chosen.add(new Uri[]{uri})));
        Idle();
        assertTrue(ChooseFile(web, 1).getPath().endsWith(".jpg"));

        chosen.clear();
        AskForFile(web);
        Pick(1);
        // A cancelled camera still answers the page, with an empty array.
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Idle();
        assertEquals(0, chosen.get(0).length);

        // No "sp" folder can be made in external storage: the camera does not start, and the page is answered.
        chosen.clear();
        // A plain file stands where a folder is expected, so no directory can be made beneath it.
        File blocked = new File(app.getCacheDir(), "blocked");
        Files.write(blocked.toPath(), new byte[0]);
        ShadowEnvironment.setExternalStorageDirectory(new File(blocked, "storage").toPath());
        AskForFile(web);
        Pick(1);
        assertNull(shadowOf(web).getNextStartedActivity());
        assertEquals(0, chosen.get(0).length);
    }

    @Test
    public void theDefaultGroupIsAskedOnceAndPassesWhenAllOfItIsHeld() throws Exception {
        // At install every permission of the group is held, so nothing is asked.
        Intent intent = new Intent().putExtra(RequestPermission.Permissions, new String[]{RequestPermission.PermissionDefault});
        RequestPermission screen = Start(RequestPermission.class, intent);
        screen.PermissionGrant_click(null);
        // This gives the screen's check time to finish before asserting that no request was made.
        Thread.sleep(1000);
        Idle();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Denying one permission of the default group makes it ask, and only for that one.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        screen = Start(RequestPermission.class, intent);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH}, Answer(screen, true));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Thread.sleep(1000);
        // After the answer, no second request follows.
        assertFalse("asked again", (Boolean) ReflectionHelpers.getField(screen, "mHasCurrentPermissionsRequest"));
    }

    @Test
    public void eachPermissionGroupIsExplainedAndAskedForUntilAllAreGranted() throws Exception {
        String[] groups = {RequestPermission.PermissionCamera, RequestPermission.PermissionPhone, RequestPermission.PermissionStorage, RequestPermission.PermissionContacts};
        RequestPermission screen = Start(RequestPermission.class, new Intent().putExtra(RequestPermission.Permissions, groups));
        // Pages come in the order of `groups`. Each is explained before its permissions are
        // requested.
        Object[][] pages = {
                {R.string.Permission_CameraHeader, R.string.Permission_CameraExplanation, CAMERA},
                {R.string.Permission_PhoneHeader, R.string.Permission_PhoneExplanation, new String[]{Manifest.permission.CALL_PHONE}},
                {R.string.Permission_StorageHeader, R.string.Permission_StorageExplanation, STORAGE},
                {R.string.Permission_ContactsHeader2, R.string.Permission_ContactsExplanation2, new String[]{Manifest.permission.READ_CONTACTS}}};
        for (Object[] page : pages) {
            assertEquals(Text((Integer) page[0]), Shown(screen, R.id.PermissionMessage));
            assertEquals(Text((Integer) page[1]), Shown(screen, R.id.PermissionExplanation));
            assertFalse(screen.isFinishing());
            assertArrayEquals((String[]) page[2], Answer(screen, true));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result echoes the groups asked for.
        assertArrayEquals(groups, shadowOf(screen).getResultIntent().getStringArrayExtra(RequestPermission.Permissions));

        screen = Start(RequestPermission.class, new Intent().putExtra(RequestPermission.Permissions, new String[]{RequestPermission.PermissionDefault}));
        assertEquals(Text(R.string.Permission_DefaultExplanation), Shown(screen, R.id.PermissionExplanation));
        // Back before any answer cancels.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(RequestPermission.PermissionsCanceled, shadowOf(screen).getResultIntent().getStringExtra("HOMEFUNCTONRETURN"));
    }
}
