/*
 * Runs the logged-in area of the app: one activity that swaps a set of section fragments (home,
 * recipients, send, invite, me and an account page) into its content area from a bottom navigation
 * bar, and tracks the live one in fragmentOn and fragment. Child screens that report back are
 * started with request code 1 from the activity. onActivityResult turns the string token they
 * return into an action code and passes the work to the live fragment only when fragmentOn says
 * that fragment's type is showing. Launch actions come from a stored launch page or, failing that,
 * push-notification intent extras. They reach fragments through one-shot getters that return a
 * value and reset it. The send fragment builds a SendObject step by step from recipient, delivery,
 * payment and amounts, works out exchange rate, tiered amounts and fees from cached CountryCharge
 * lists, then validates and hands the object to TransactionSubmit.
 */
package com.privorix.PrivoRix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.Extras.FirebaseMessaging;
import com.privorix.PrivoRix.Extras.RateRecyclerView;
import com.privorix.PrivoRix.MyProfileActivities.DebitCards;
import com.privorix.PrivoRix.MyProfileActivities.LocalAppSettings;
import com.privorix.PrivoRix.MyProfileActivities.PreferredCountry;
import com.privorix.PrivoRix.Popups.PopupPromoCode;
import com.privorix.PrivoRix.Popups.SendDetails;
import com.privorix.PrivoRix.Popups.SendSelectPaymentMethod;
import com.privorix.PrivoRix.Popups.SendSelectRecipient;
import com.privorix.PrivoRix.Repeaters.BaseTransactionsRepeater;
import com.privorix.PrivoRix.Repeaters.DetailsRepeater;
import com.privorix.PrivoRix.Repeaters.RecipientsRepeater;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.Country;
import com.privorix.PrivoRix.SpObjects.CountryCharge;
import com.privorix.PrivoRix.SpObjects.PromoCode;
import com.privorix.PrivoRix.SpObjects.Recipient;
import com.privorix.PrivoRix.SpObjects.SendObject;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.SpTasks.CountryCharges;
import com.privorix.PrivoRix.SpTasks.GetTransaction;
import com.privorix.PrivoRix.SpTasks.RecipientList;
import com.privorix.PrivoRix.SpTasks.User;
import com.privorix.PrivoRix.SupportActivities.CompanyProfile;
import com.privorix.PrivoRix.SupportActivities.Feedback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the section fragments in R.id.BaseContent and creates a new fragment instance whenever a
 * different section is chosen. Fragments start child screens through
 * getActivity().startActivityForResult, so their results reach this activity rather than the
 * fragment.
 */
public class Base extends AppCompatActivity {
    /**
     * Static, so IsLoggedIn can answer without an instance. CreatePage sets it true and
     * LogoutUserResult sets it false, and the value is shared by every Base in the process.
     */
    private static boolean loggedIn;

    /**
     * Initial matches no case in ChangeFragment's first switch, so the first call turns no nav
     * item off. No caller passes Initial, so that first call always differs from fragmentOn and
     * commits a fragment.
     */
    private FragmentType fragmentOn = FragmentType.Initial;
    /**
     * Each section has a layout, an image and a text. SwitchNavColours recolours the image and
     * text pair, but the Send entry's image is coloured once in BuildBase, and null is passed in
     * its place afterwards.
     */
    private LinearLayout navHome, navRecs, navSend, navInvite, navMe, navAccount;
    private ImageView navImageHome, navImageRecs, navImageSend, navImageInvite, navImageMe, navImageAccount;
    private TextView navTextHome, navTextRecs, navTextSend, navTextInvite, navTextMe, navTextAccount;
    private BottomAppBar navBar;
    /**
     * Public flags set by GetPastTransfers. isLoadingTrans turns true when that task is
     * constructed and false in its onPostExecute, where isLoadedTrans turns true; nothing in this
     * class resets isLoadedTrans.
     */
    public boolean isLoadingTrans = false;
    public boolean isLoadedTrans = false;
    /**
     * The fragment instance last committed. onActivityResult and GetPastTransfers cast it to a
     * concrete class only after checking fragmentOn, which ChangeFragment updates in the same
     * step.
     */
    private Fragment fragment = null;
    /**
     * Recipient ID handed from ChangeFragment(int) to the next FragmentRecipients, which reads and
     * zeroes it through GetHomeLaunchRecipientID; 0 means there is nothing to open.
     */
    private int homeLaunchRecipient;
    /**
     * homeLaunchTransRef is handed to the next FragmentHome and emptied when read.
     * homeLaunchTransRefPopulatingList holds a push-notification reference while the
     * past-transfers list is still loading. When that load ends with Home showing, it is passed to
     * PopulateTransactions and then emptied.
     */
    private String homeLaunchTransRef, homeLaunchTransRefPopulatingList;
    /**
     * Incremented each time the full home page is built and never reset here, so it counts home
     * page creations for the life of this activity instance.
     */
    private int homeScreenLandsCount = 0;

    /**
     * Set to Feedback by a push-notification launch before Me is opened. FragmentMe consumes it
     * through GetFragmentLaunchFunctionality, which puts it back to Nout, so the feedback screen
     * opens once.
     */
    public FragmentMe.FragmentLaunchFunctionality fragHelpLaunchFunc = FragmentMe.FragmentLaunchFunctionality.Nout;

    public static boolean IsLoggedIn() { return loggedIn; }
    /**
     * Initial exists only as the starting value of fragmentOn; ChangeFragment creates a fragment
     * for each of the other six values.
     */
    private enum FragmentType { Initial, Send, Home, Recipients, Invite, Me, Account }

    /////// LAUNCH FUNCTIONALITY ONRESUME STRINGS
    public static final String FunctionalityOnReturn = "HOMEFUNCTONRETURN";
    /**
     * These tokens come back from child screens under the FunctionalityOnReturn extra and are
     * matched by value in onActivityResult. Some constants below also serve as extra keys for the
     * data that travels with a token.
     */
    public static final String SendMoneyRecipientSelected = "SENDMONEYRECSEL";
    public static final String SendMoneyDetailsScreen = "SENDMONEYDETAILSSCREEN";
    public static final String ReloadRecsRepeater = "RELOADRECSREPEATER";
    public static final String ReloadTransRepeater = "RELOADTRANSREPEATER";
    public static final String SendMoneyDebitCardSelected = "SENDMONEYDEBSEL";
    public static final String VerifiedPaymentMethod = "VERIFIEDPAYMENTMETHOD";
    public static final String SendMoneyReviewAllGood = "SENDMONEYGOALLGOOD";
    public static final String HoverLauncherResponseComplete = "HOVERCOMPLETE";
    public static final String WalletActionComplete = "WALLETTOPUPCOMPLETE";
    public static final String SofortResponseComplete = "SOFORTCOMPLETE";
    public static final String WebViewWindowResponseComplete = "EXPRESSPAYCOMPLETE";
    public static final String ThreeDResponseComplete = "THREEDCOMPLETE";
    public static final String LaunchRecipient = "LAUNCHRECIPIENT";
    public static final String LaunchSendMoney = "LAUNCHSENDMONEY";
    public static final String LaunchInviteAFriendPersonaliseCode = "LAUNCHINVFRIENDPERSCODE";
    public static final String LaunchInvite = "LAUNCHINVITE";
    public static final String InviteAFriendPersonaliseCode = "INVFRIENDPERSCODE";
    public static final String InviteAFriendMoreContacts = "INVFRIENDMORECONTS";
    public static final String PopupPromoCodeFromInvite = "POPUPPROMOINVITE";

    /**
     * Used as the extra key that carries a promo code back with the PopupPromoCodeFromInvite token
     * (action 17).
     */
    public static final String SendMoneySetPromoCode = "SENDMONEYSETPROMOCODE";
    public static final String SendMoneyApplyPromoCode = "SENDMONEYAPPLYPROMOCODE";
    public static final String PayBillSelected = "PAYBILLSELECT";

    // Repeat wallet top up tokens
    public static final String RepeatWalletTopUp = "REPEATWALLETTOPUP";
    public static final String RepeatWalletTopUpAmount = "REPEATWALLETTOPUPAMOUNT";
    public static final String RepeatWalletUsepID = "REPEATWALLETTOPUPUSEPID";
    public static final String RepeatWalletPaymentMethod = "REPEATWALLETTOPUPPAYMENTMETHOD";
    /**
     * Extra key for the chosen card ID returned with SendMoneyDebitCardSelected (action 5); a
     * missing value reads as 0.
     */
    public static final String LaunchDebitCardUsepID = "LAUNCHDEBUSEPID";
    /**
     * Extra key for a recipient ID, read both for SendMoneyRecipientSelected (action 0) and for
     * LaunchRecipient (action 12).
     */
    public static final String LaunchRecipientBeneficiaryID = "LAUNCHRECIPIENTBENID";
    public static final String LaunchRecipientRefreshTransRepeater = "LAUNCHRECIPIENTTRANSREFREP";
    /**
     * Token for action 16, which refreshes the preferred-country display on Home or Me.
     */
    public static final String PreferredCountryUpdated = "PREFCOUNTRYUPDATED";

    // GENERAL
    public static final String TransactionReference = "BASETRANSREF";

    // SEND MONEY
    public static final String SendMoneyOccupationComplete = "SENDMONEYREOCCCOMP";
    public static final String SendMoneyReasonSelected = "SENDMONEYREASEL";
    public static final String SendMoneyZeroFees = "SENDZEROFEES";


    /**
     * An overload with no Bundle parameter. The framework lifecycle calls the Bundle version; this
     * one passes null as the saved state and then builds the page the same way.
     */
    protected void onCreate() {
        super.onCreate(null);
        CreatePage();
    }

    /**
     * Both branches hand the framework the value received (null stays null), so saved state passes
     * through unchanged. CreatePage then rebuilds the whole page from session values rather than
     * from the Bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) { super.onCreate(null); }
        else { super.onCreate(savedInstanceState); }
        CreatePage();
    }

    /**
     * Builds the activity in a fixed order: layout, login flag, background fetch of past
     * transfers, nav views, menu set-up, then any launch action, falling back to opening Home.
     */
    private void CreatePage() {
        setContentView(R.layout.base);
        loggedIn = true;

        // Stays true unless a launch case has already opened a section itself; while it is true,
        // Home is opened at the end.
        boolean first = true;
        // Started before any fragment exists. If Home is not showing when the task finishes it
        // populates nothing, and FragmentHome instead reads the cached list itself in
        // LoadTransactionsSection.
        new GetPastTransfers(Base.this).execute();

        ////// Setup view elements
        navHome = (LinearLayout) findViewById(R.id.BaseMenuHomeLayout);
        navRecs = (LinearLayout) findViewById(R.id.BaseMenuRecipientsLayout);
        navSend = (LinearLayout) findViewById(R.id.BaseMenuSendLayout);
        navInvite = (LinearLayout) findViewById(R.id.BaseMenuInviteLayout);
        navMe = (LinearLayout) findViewById(R.id.BaseMenuMeLayout);
        navAccount = (LinearLayout) findViewById(R.id.BaseMenuAccountLayout);
        navImageHome = (ImageView) findViewById(R.id.BaseMenuHomeImage);
        navImageRecs = (ImageView) findViewById(R.id.BaseMenuRecipientsImage);
        navImageSend = (ImageView) findViewById(R.id.BaseMenuSendImage);
        navImageInvite = (ImageView) findViewById(R.id.BaseMenuInviteImage);
        navImageMe = (ImageView) findViewById(R.id.BaseMenuMeImage);
        navImageAccount = (ImageView) findViewById(R.id.BaseMenuAccountImage);
        navTextHome = (TextView) findViewById(R.id.BaseMenuHomeText);
        navTextRecs = (TextView) findViewById(R.id.BaseMenuRecipientsText);
        navTextSend = (TextView) findViewById(R.id.BaseMenuSendText);
        navTextInvite = (TextView) findViewById(R.id.BaseMenuInviteText);
        navTextMe = (TextView) findViewById(R.id.BaseMenuMeText);
        navTextAccount = (TextView) findViewById(R.id.BaseMenuAccountText);
        navBar = (BottomAppBar) findViewById(R.id.BaseAppBar);
        // Must follow the findViewById calls above, because it recolours and wires every nav view
        // and would fail on unset fields.
        BuildBase();

        ////// Establish if there's any launch functionality
        int launchType = SessionVariables.Get.LaunchPage(Base.this);
        // A stored launch page wins over the intent; a type of 0 means nothing is stored, which
        // sends the code on to the push-notification extras.
        String launchData = SessionVariables.Get.LaunchPageProperty(Base.this);

        // No stored launch page, so check for push notification launch values
        if (launchType == 0) {

            // getIntExtra defaults to 0 when the extra is missing, so an ordinary start matches no
            // case below and just opens Home.
            Intent intent = getIntent();
            if (intent != null) {
                launchType = intent.getIntExtra(FirebaseMessaging.LaunchFunctionality.LaunchFunction, 0);
                launchData = intent.getStringExtra(FirebaseMessaging.LaunchFunctionality.LaunchValue0);
            }
        }
        else {
            // Cleared once read, so the stored launch action runs a single time; a later
            // CreatePage falls through to the intent instead.
            SessionVariables.Clear.LaunchPage(Base.this);
            SessionVariables.Clear.LaunchPageProperty(Base.this);
        }

        switch (launchType)
        {
            // fragHelpLaunchFunc is set before the switch, so FragmentMe finds it when it builds
            // its view.
            case FirebaseMessaging.LaunchFunctionality.Function.Feedback:
                fragHelpLaunchFunc = FragmentMe.FragmentLaunchFunctionality.Feedback;
                ChangeFragment(FragmentType.Me);
                first = false;
                break;
            // An empty reference does nothing here and leaves first true, so Home opens normally.
            case FirebaseMessaging.LaunchFunctionality.Function.Transaction:
                if (!Utility.IsNullOrEmpty(launchData))
                {
                    // With no cached list, the reference waits for GetPastTransfers. Home opens
                    // because first stays true, and the progress dialog shown here is hidden at
                    // the end of PopulateTransactions.
                    if (SessionVariables.Get.TransactionsMostRecent(Base.this) == null) {
                        // Homepage will pull launch transaction from past transactions login pull
                        homeLaunchTransRefPopulatingList = launchData;
                        Utility.ProgressDialogShow(Base.this, getString(R.string.Message_RetrievingTransaction));
                    } else {
                        // The list is already cached, so the transaction is fetched straight away.
                        // Home is not opened here: LaunchTransactionResults opens it with the
                        // reference once the fetch ends.
                        LaunchTransaction(launchData);
                        first = false;
                    }
                }
                break;
            // Starts the ID upload request but leaves first true, so Home still opens beneath it.
            case FirebaseMessaging.LaunchFunctionality.Function.ID:
                Utility.Page.RequestIDUpload(Base.this);
                break;
        }

        if (first) ChangeFragment(FragmentType.Home);
    }

    ////// Handle back button press to render to another fragment
    @Override
    public void onBackPressed()
    {
        // Back on Home asks to log out, and the dialog has no negative button, so cancelling it
        // keeps the user here. From any other section, back returns to Home. super.onBackPressed
        // is never called, so the back key alone never closes this activity.
        if (fragmentOn == FragmentType.Home)
        {
            // Log user out if this page
            new MaterialAlertDialogBuilder(Base.this)
            .setMessage(getString(R.string.Message_LogOut))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.Gen_LogMeOut), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInt, int id) {
                    Logout();
                }
            })
            .show();
        }
        else
        {
            ChangeFragment(FragmentType.Home);
        }
    }

    /**
     * Handles only request code 1. An OK result is decoded in two steps, token to action code and
     * action code to work, and then the method returns. The second switch below is therefore
     * reached for request code 1 only when the result was not OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 stands for an unrecognised token; no case in the action switch matches it, so nothing
        // happens.
        int actionCode = -1;
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (1) :
                if (resultCode == Activity.RESULT_OK) {
                    String returnString = data.getStringExtra(FunctionalityOnReturn);
                    if (!Utility.IsNullOrEmpty(returnString))
                    {
                        // Maps tokens to codes. The codes do not follow the order of the cases (17
                        // comes before 14), so a new token needs a code that the action switch
                        // below does not already use.
                        switch (returnString)
                        {
                            case SendMoneyRecipientSelected: actionCode = 0; break;
                            case SendMoneyDetailsScreen: actionCode = 1; break;
                            case ReloadRecsRepeater: actionCode = 2; break;
                            case ReloadTransRepeater: actionCode = 3; break;
                            case VerifiedPaymentMethod: actionCode = 4; break;
                            case SendMoneyDebitCardSelected: actionCode = 5; break;
                            case SendMoneyReviewAllGood: actionCode = 6; break;
                            case HoverLauncherResponseComplete: actionCode = 7; break;
                            case WalletActionComplete: actionCode = 8; break;
                            case SofortResponseComplete: actionCode = 9; break;
                            case WebViewWindowResponseComplete: actionCode = 10; break;
                            case ThreeDResponseComplete: actionCode = 11; break;
                            case LaunchRecipient: actionCode = 12; break;
                            case LaunchSendMoney: actionCode = 13; break;
                            case PopupPromoCodeFromInvite: actionCode = 17; break;
                            case LaunchInvite: actionCode = 14; break;
                            case InviteAFriendMoreContacts: actionCode = 15; break;
                            case PreferredCountryUpdated: actionCode = 16; break;
                        }

                        // Each fragment-specific action checks fragmentOn before casting fragment.
                        // A result that arrives after the user has changed section is dropped
                        // rather than cast to the wrong class.
                        switch (actionCode)
                        {
                            // The beneficiary ID is passed to RecipientSelected as is; a missing
                            // extra gives 0.
                            case 0: if (fragmentOn == FragmentType.Send)
                            { ((FragmentSend) fragment).RecipientSelected(data.getIntExtra(LaunchRecipientBeneficiaryID, 0));}
                                break;
                            // Passes on the edited SendObject JSON from the details screen;
                            // SendDetailsChanged copies only its details fields.
                            case 1: if (fragmentOn == FragmentType.Send)
                            { ((FragmentSend) fragment).SendDetailsChanged(data.getStringExtra(SendMoneyDetailsScreen));}
                                break;
                            // Recipients rebuilds its list from session. On Send, the stored send
                            // object replaces selValues, which this outer class can write because
                            // nested class private members are visible to it.
                            case 2: if (fragmentOn == FragmentType.Recipients) { ((FragmentRecipients) fragment).BuildRepeater(); }
                                else if (fragmentOn == FragmentType.Send) { ((FragmentSend)  fragment).selValues = SessionVariables.Get.SendMoney(Base.this);}
                                break;
                            // refresh true re-reads the cached list; the empty reference means no
                            // detail screen is opened.
                            case 3: if (fragmentOn == FragmentType.Home) { ((FragmentHome) fragment).PopulateTransactions(true, ""); }
                                break;
                            // The verification method travels under its own extra and goes to
                            // PreSubmitTrans, which may stop once to show the USD alert.
                            case 4: String verificationMethod = data.getStringExtra("VERIFYMETHOD");
                                if (fragmentOn == FragmentType.Send) { ((FragmentSend) fragment).PreSubmitTrans(verificationMethod); }
                                break;
                            // A card ID of 0 is stored but does not resume submission;
                            // DebitCardSelected continues only when the ID is positive.
                            case 5: int cardID = data.getIntExtra(LaunchDebitCardUsepID, 0);
                                if (fragmentOn == FragmentType.Send) { ((FragmentSend) fragment).DebitCardSelected(cardID); }
                            break;
                            // Missing extras read as false and null, and SubmitTransactionProper
                            // does nothing when goAhead is false.
                            case 6: boolean allGood = data.getBooleanExtra("REVTRANSALLGOOD", false);
                                String recipientMessage = data.getStringExtra("REVTRANSRECMESSSTR");
                                if (fragmentOn == FragmentType.Send) { ((FragmentSend) fragment).SubmitTransactionProper(allGood, recipientMessage); }
                                break;
                            // Codes 7 to 10 share one path: LaunchTransaction fetches the
                            // transaction by reference and ends by showing it through Home.
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                // LAUNCH TRANSACTIONS
                                LaunchTransaction(data.getStringExtra(Base.TransactionReference)); break;
                            // Same path as codes 7 to 10, with an analytics event logged first.
                            case 11:
                                String transRef = data.getStringExtra(Base.TransactionReference);
                                Mixpanel.LogToMixpanel(Base.this, "Send Money Wiz>> 3D Response Received");
                                LaunchTransaction(transRef);
                                break;
                            // Opening a recipient is honoured only from Home; ChangeFragment(int)
                            // stores the ID for FragmentRecipients to open when it arrives.
                            case 12:
                                int recipientIDCode = data.getIntExtra(LaunchRecipientBeneficiaryID, 0);
                                if (fragmentOn == FragmentType.Home) { ChangeFragment(recipientIDCode); }
                                break;
                            // Moves to the send section whichever section is showing.
                            case 13:
                                ChangeFragment(FragmentType.Send);
                                break;
                            case 14:
                            case 15:
                                // Launch invite page
                                ChangeFragment(FragmentType.Invite);
                                break;
                            // Home recomputes its rate header from the updated user and Me redraws
                            // its sending-to label; other sections ignore the token.
                            case 16:
                                if (fragmentOn == FragmentType.Home) {
                                    ((FragmentHome) fragment).ResetTopSheetValues();
                                } else if (fragmentOn == FragmentType.Me) {
                                    ((FragmentMe) fragment).SetPreferredCountry();
                                }
                                break;
                            // From Invite, PromosFinished selects the first tab and, with a
                            // non-empty code, moves to Send carrying that code.
                            case 17:
                                String code = data.getStringExtra(Base.SendMoneySetPromoCode);
                                if (fragmentOn == FragmentType.Invite) { ((FragmentInvite) fragment).PromosFinished(code); }
                                break;
                        }
                    }
                    // Returning after every OK result means the permissions check below runs only
                    // for results that were not OK.
                    return;
                }
                break;
        }

        switch (requestCode) {
            case (1) :
                // data can be null for a result that was not OK, and calling getStringExtra on it
                // then throws; the empty catch absorbs that, so nothing is done.
                try {
                    String requestString = data.getStringExtra(FunctionalityOnReturn);
                    if (requestString != null) {
                        // A match against this fixed token records the contacts-permission flag in
                        // session.
                        if (requestString.equals("PERMISIONS")) {
                            SessionVariables.Set.PermissionContacts(Base.this);
                        }
                    }
                } catch (Exception e) { }
                break;
        }

    }

    /**
     * On uses DarkBlue for both parts and off uses DarkGrey. image may be null (the Send entry),
     * but textView may not.
     */
    private void SwitchNavColours(boolean on, ImageView image, TextView textView)
    {
        if (on)
        {
            if (image != null) { image.setColorFilter(ContextCompat.getColor(this, R.color.DarkBlue)); }
            textView.setTextColor(ContextCompat.getColorStateList(this, R.color.DarkBlue));
        }
        else
        {
            if (image != null) { image.setColorFilter(ContextCompat.getColor(this, R.color.DarkGrey)); }
            textView.setTextColor(ContextCompat.getColorStateList(this, R.color.DarkGrey));
        }
    }

    /**
     * Stores the recipient before switching, so it is in place when FragmentRecipients builds its
     * view. If Recipients is already showing, no new fragment is made and the ID waits for the
     * next one.
     */
    private void ChangeFragment(int recipientLaunchID)
    {
        // Homepage has launched page with a request to launch the recipient. So recipients page requires passing on information.
        homeLaunchRecipient = recipientLaunchID;
        ChangeFragment(FragmentType.Recipients);
    }

    /**
     * Stores the reference for FragmentHome to open. If Home is already showing, ChangeFragment
     * does not replace it, so the reference waits until a later Home page is built.
     */
    private void ChangeFragment(String transactionReference)
    {
        // Request to launch the transaction. So home page requires passing on information.
        homeLaunchTransRef = transactionReference;
        ChangeFragment(FragmentType.Home);
    }

    /**
     * Resets all nav colours to off, then adapts the menu to the session user and attaches click
     * listeners. A null user leaves both flags false, giving the full menu without swapping Me for
     * Account.
     */
    private void BuildBase()
    {
        // Sets initial values for nav menu.
        SwitchNavColours(false, navImageHome, navTextHome);
        SwitchNavColours(false, navImageInvite, navTextInvite);
        SwitchNavColours(false, navImageMe, navTextMe);
        SwitchNavColours(false, navImageRecs, navTextRecs);
        SwitchNavColours(false, navImageAccount, navTextAccount);
        // The Send image is black rather than the off grey. SwitchNavColours never touches it,
        // because ChangeFragment passes null for Send's image.
        navImageSend.setColorFilter(ContextCompat.getColor(Base.this, R.color.Black));

        // Set up based on user retrieved
        boolean signUpOnly = false;
        // True only when the login country is the GB code and the preferred country is the KE, NG
        // or IN code. For example, login GB with preferred NG swaps Me for Account below.
        boolean diasporaOn = false;
        SpUser user = SessionVariables.Get.User(Base.this);
        if (user != null)
        {
            // An info message on the user is shown as an alert each time the page is built.
            if (!Utility.IsNullOrEmpty(user.infoMessage)) {
                Utility.Alert(Base.this, getString(R.string.Message_InformationMessageHeader), user.infoMessage);
            }
            signUpOnly = user.signUpOnly;
            // Stores the login country code in session, taken from the user before the menu is
            // arranged.
            SessionVariables.Set.LoginCountryCode(Base.this, user.countryCode);
            diasporaOn = user.countryCode.equals(getString(R.string.CountryCode_GB)) && (user.preferredCountryCode.equals(getString(R.string.CountryCode_KE)) || user.preferredCountryCode.equals(getString(R.string.CountryCode_NG)) || user.preferredCountryCode.equals(getString(R.string.CountryCode_IN)));
        }

        // Adjust menu based on whether signup only
        if (signUpOnly)
        {
            // Sign-up-only users keep just Home, Invite and Me, so the menu weight sum drops to 3.
            // Me's image is made invisible rather than gone, so it still keeps its space.
            navRecs.setVisibility(View.GONE);
            navSend.setVisibility(View.GONE);
            navAccount.setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.BaseMenuLayout)).setWeightSum(3);
            navImageMe.setVisibility(View.INVISIBLE);
            navHome.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ChangeFragment(FragmentType.Home); } });
            navInvite.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ChangeFragment(FragmentType.Invite); } });
            navMe.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ChangeFragment(FragmentType.Me); } });
            // In sign-up-only mode the central send image opens Me instead of Send.
            findViewById(R.id.BaseMenuSendImage).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ChangeFragment(FragmentType.Me); } });
        }
        else
        {
            // For diaspora users Account replaces Me in the bar; listeners for both are still
            // attached below.
            if (diasporaOn)
            {
                navAccount.setVisibility(View.VISIBLE);
                navMe.setVisibility(View.GONE);
            }

            navHome.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ChangeFragment(FragmentType.Home); } });
            navInvite.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ChangeFragment(FragmentType.Invite); } });
            navMe.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ChangeFragment(FragmentType.Me); } });
            navRecs.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ChangeFragment(FragmentType.Recipients); } });
            navSend.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ChangeFragment(FragmentType.Send); } });

            navAccount.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ChangeFragment(FragmentType.Account); } });

            // The central send image mirrors the Send entry.
            findViewById(R.id.BaseMenuSendImage).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ChangeFragment(FragmentType.Send); } });

        }
    }

    /**
     * Turns the old section's nav item off and the new one on, then commits a replacement only if
     * the type changed. A new fragment object is built even on a repeat tap but is discarded, so
     * the live fragment keeps its state.
     */
    private void ChangeFragment(FragmentType fragType) {
        switch (fragmentOn)
        {
            case Home: SwitchNavColours(false, navImageHome, navTextHome); break;
            case Recipients: SwitchNavColours(false, navImageRecs, navTextRecs); break;
            case Send: SwitchNavColours(false, null, navTextSend); break;
            case Invite: SwitchNavColours(false, navImageInvite, navTextInvite); break;
            case Me: SwitchNavColours(false, navImageMe, navTextMe); break;
            case Account: SwitchNavColours(false, navImageAccount, navTextAccount); break;
        }

        Fragment newFragment = null;
        switch (fragType)
        {
            case Home: SwitchNavColours(true, navImageHome, navTextHome); newFragment = new FragmentHome(); break;
            case Recipients: SwitchNavColours(true, navImageRecs, navTextRecs); newFragment = new FragmentRecipients(); break;
            case Send: SwitchNavColours(true, null, navTextSend); newFragment = new FragmentSend(); break;
            case Invite: SwitchNavColours(true, navImageInvite, navTextInvite); newFragment = new FragmentInvite(); break;
            case Me: SwitchNavColours(true, navImageMe, navTextMe); newFragment = new FragmentMe(); break;
            case Account: SwitchNavColours(true, navImageAccount, navTextAccount); newFragment = new FragmentDiaspora(); break;
        }

        // A tap on the section already showing only re-colours the nav; fragmentOn and fragment
        // stay as they are.
        if (fragmentOn != fragType)
        {
            fragmentOn =fragType;
            // commitAllowingStateLoss lets the switch happen even after state has been saved, such
            // as when it is called from onActivityResult. The cost is that the change is not
            // restored if the activity is recreated.
            getSupportFragmentManager().beginTransaction().replace(R.id.BaseContent, newFragment).commitAllowingStateLoss();
            // Set fragment. So fragments can be accessed and used between activities.
            fragment = newFragment;
        }
    }

    /**
     * Full display height in pixels, read from the default display's metrics. FragmentHome sizes
     * its bottom sheet from it and FragmentSend picks its text-size ceiling from it.
     */
    public int GetWindowHeight()
    {
        DisplayMetrics windowDisplay = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(windowDisplay);
        return windowDisplay.heightPixels;
    }

    /**
     * Read-once: returns the stored reference and empties it, so a second call gets an empty
     * string.
     */
    public String GetHomeLaunchTransRef() { String value = homeLaunchTransRef; homeLaunchTransRef = ""; return value; }
    public int GetHomeScreenLandsCount() { return homeScreenLandsCount; }
    public void IncreaseHomeScreenLandsCount() { homeScreenLandsCount++; }
    /**
     * Read-once like the reference getter: returns the ID and zeroes it.
     */
    public int GetHomeLaunchRecipientID() { int value = homeLaunchRecipient; homeLaunchRecipient = 0; return value; }
    /**
     * Returns the pending launch action and resets it to Nout, so only the first FragmentMe built
     * after a push launch opens Feedback.
     */
    public FragmentMe.FragmentLaunchFunctionality GetFragmentLaunchFunctionality() { FragmentMe.FragmentLaunchFunctionality funcAction = fragHelpLaunchFunc; fragHelpLaunchFunc = FragmentMe.FragmentLaunchFunctionality.Nout; return funcAction; }

    /**
     * The bar and the central send image are shown or hidden together. Each section chooses this
     * in its own view set-up: Recipients, Send and the referral home hide them.
     */
    public void ShowHideNavBar(boolean show)
    {
        if (show) {
            navBar.setVisibility(View.VISIBLE);
            navImageSend.setVisibility(View.VISIBLE);
        } else {
            navBar.setVisibility(View.GONE);
            navImageSend.setVisibility(View.GONE);
        }
    }

    /**
     * Public route to the Send section, used by FragmentHome's send button.
     */
    public void LaunchSendMoney()
    {
        ChangeFragment(FragmentType.Send);
    }

    /**
     * Shows a progress dialog and posts the logout in the background. The local session is cleared
     * in LogoutUserResult whether or not the server call succeeds.
     */
    public void Logout()
    {
        Utility.ProgressDialogShow(Base.this, Base.this, getString(R.string.Message_LoggingOut));
        new LogoutUser(Base.this).execute();
    }

    /**
     * result is empty when the request threw. A null deserialised response just skips the toast.
     * The session is cleared, the flag dropped and CapoActivity started in every case, before
     * Utility.FinishActivity is called on this activity.
     */
    private void LogoutUserResult(String result)
    {
        Utility.ProgressDialogHide();
        ApiResponse response = ApiResponse.DeserializeFromJson(result);
        if (response != null && !Utility.IsNullOrEmpty(response.message))
            { Utility.ToastMessage(Base.this, response.message); }

        SessionVariables.Clear.SessionValuesLogout(Base.this, true);
        loggedIn = false;
        Intent intent = new Intent(Base.this, CapoActivity.class);
        startActivity(intent);
        Utility.FinishActivity(Base.this);
    }

    /**
     * Posts to the logout endpoint built from two string resources. Any exception becomes an empty
     * result, so onPostExecute still runs the local logout.
     */
    private class LogoutUser extends AsyncTask<String, Integer, String> {
        private Context context;
        LogoutUser(Context context) { this.context = context; }
        @Override
        protected String doInBackground(String... params) {
            try { return Utility.WebService.PostRequest(context.getString(R.string.ApiUrl) + context.getString(R.string.Api_Logout), context); }
            catch (Exception e) { return ""; }
        }
        @Override
        protected void onPostExecute(String result) { LogoutUserResult(result);  }
    }

    ///////// GET TRANSACTIONS SECTION
    public void LaunchTransaction(String transRef)
    {
        // Shows a progress dialog, then GetLast3Months runs two fetches, first by reference and
        // then with the last-three-months flag, before LaunchTransactionResults looks the
        // reference up. An empty reference opens Home after the first fetch.
        Utility.ProgressDialogShow(Base.this, Base.this, getString(R.string.Message_RetrievingTransactionData));
        new GetLast3Months(Base.this, transRef).execute();
    }

    /**
     * Looks the reference up in the cached recent list, ignoring case. The progress dialog is
     * hidden only when the transaction is found; an alert is shown when either the list or the
     * transaction is missing.
     */
    private void LaunchTransactionResults(String transactionReference)
    {
        ArrayList<Transaction> transactions = SessionVariables.Get.TransactionsMostRecent(Base.this);
        if (transactions == null)
        {
            Utility.Alert(Base.this, getString(R.string.Message_SomethingWentWrong));
        }
        else
        {
            Transaction trans = null;
            if (!Utility.IsNullOrEmpty(transactionReference)) {
                for (int i = 0; i < transactions.size(); i++) {
                    if (transactions.get(i).transRef.equalsIgnoreCase(transactionReference)) {
                        trans = transactions.get(i);
                        break;
                    }
                }
            }

            if (trans == null) { Utility.Alert(Base.this, getString(R.string.Message_SomethingWentWrong)); }
            else { Utility.ProgressDialogHide(); }
        }

        // When another section is showing, Home is opened with the reference and CreateHomePage
        // finds and opens it. This happens even when the lookup above did not match.
        if (fragmentOn != FragmentType.Home)
        {
            ChangeFragment(transactionReference);
        }
    }

    // GET TRANSFERS ASYNC
    private class GetPastTransfers extends GetTransaction {
        /**
         * isLoadingTrans turns true when the task is constructed, which is before CreatePage calls
         * execute.
         */
        GetPastTransfers(Context context) {
            super(context);
            isLoadingTrans = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // The flags change only after the base class has handled the result. The pending push
            // reference is handed over only if Home is the live section.
            isLoadedTrans = true;
            isLoadingTrans = false;

            if (fragmentOn == FragmentType.Home) {
                ((FragmentHome) fragment).PopulateTransactions(true, homeLaunchTransRefPopulatingList);
                homeLaunchTransRefPopulatingList = "";
            }
        }
    }

    /**
     * Runs in two passes for a reference. The first constructor makes a task with the reference,
     * and its onPostExecute starts a second task built with last3months true, whose onPostExecute
     * calls LaunchTransactionResults. update tells the two passes apart.
     */
    private class GetLast3Months extends GetTransaction {
        private Context context;
        private String transRef;
        private boolean update = false;
        GetLast3Months(Context context, String transRef) {
            super(context, null, null, transRef, "", "");
            this.context = context;
            this.transRef = transRef;
        }
        GetLast3Months(Context context, String transRef, boolean last3months) {
            super(context, last3months);
            this.context = context;
            this.update = last3months;
            this.transRef = transRef;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Empty reference: open Home. First pass: chain the second fetch. Second pass: show
            // the result. So LaunchTransaction with a reference runs two fetch tasks before
            // anything is shown.
            if (Utility.IsNullOrEmpty(transRef)) { ChangeFragment(FragmentType.Home); }
            else if (!update) { new GetLast3Months(context, transRef, true).execute(); }
            else { LaunchTransactionResults(transRef); }
        }
    }

    ////////////////////// HOME FRAGMENT
    public static class FragmentHome extends Fragment {
        /**
         * Set from the inflated view in both page builders. The async tasks and helpers below use
         * it, so they rely on onCreateView having run.
         */
        private Context context = null;
        private RateRecyclerView adapter = null;
        private LinearLayout layoutTransaction = null;
        private ProgressBar progressTransaction = null;
        private ArrayList<Transaction> transactions = null;
        private BaseTransactionsRepeater transRepeater = null;
        private BottomSheetBehavior bottomSheetBehavior = null;
        private SwipeRefreshLayout swipeLayout = null;
        /**
         * Set for the referral layout, which has no transaction views; PopulateTransactions
         * returns at once while it is true.
         */
        private boolean isReferPage = false;
        /**
         * Taken once from Base in CreateHomePage and emptied after the lookup, whether or not a
         * match was found.
         */
        private String launchTransRef = "";

        /**
         * Swipe-to-refresh fetch. It repopulates from the list the task returned, not from
         * session, and leaves turning off the swipe spinner to RefreshRates.
         */
        private class RefreshTransactions extends GetTransaction {
            RefreshTransactions(Context context) {
                super(context);
            }
            @Override
            protected void onPreExecute() { super.onPreExecute(); }
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                // Assigns the returned list directly, so PopulateTransactions(false, ...) shows it
                // without re-reading the cache.
                FragmentHome.this.transactions = super.GetReturnedTransactions();
                PopulateTransactions(false, "");
            }
        }

        /**
         * Requires a session user. Sign-up-only users get the referral page and everyone else the
         * full home page.
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Check which home page required
            SpUser user = SessionVariables.Get.User(getActivity());

            if (user.signUpOnly) {
                isReferPage = true;
                return CreateHomeReferralPage(inflater, container, user);
            }

            return CreateHomePage(inflater, container, user);
        }

        /**
         * Consumes Base's pending reference and bumps the visit count first, then wires the send
         * button and swipe refresh. It fills the rate header, balance, bottom sheet and
         * transactions, and finally opens the pending transaction if the cached list contains it.
         */
        private View CreateHomePage(final LayoutInflater inflater, final ViewGroup container, SpUser user) {
            View myView = inflater.inflate(R.layout.base_home, container, false);
            context = myView.getContext();

            // Set fields needed by other pages
            if (getActivity() instanceof Base) {
                Base base = (Base) getActivity();
                // Read before the page is filled, which clears it in Base, so a later Home page
                // does not reopen it.
                launchTransRef = base.GetHomeLaunchTransRef();
                base.IncreaseHomeScreenLandsCount();
                ((Base) getActivity()).ShowHideNavBar(true);
            }

            myView.findViewById(R.id.HomeButtonSendMoney).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoadSendMoney();
                }
            });

            swipeLayout = (SwipeRefreshLayout) myView.findViewById(R.id.HomeSwipeContainer);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            swipeLayout.setRefreshing(true);
                            // Rates and transactions are fetched in parallel; RefreshRates turns
                            // the spinner off when it finishes.
                            new RefreshRates(FragmentHome.this.context).execute();
                            new RefreshTransactions(FragmentHome.this.context).execute();
                        }
                    }
            );

            SetTopSheet(myView, user);
            // The balance view may be missing from this layout, which InitiatePrivoRixBalance
            // allows by checking for null.
            InitiatePrivoRixBalance((MaterialTextView) myView.findViewById(R.id.HomeReferBalanceText), user);
            SetBottomSheet(myView);
            LoadTransactionsSection(myView);

            // Check for launch functionality
            if (!Utility.IsNullOrEmpty(launchTransRef)) {
                // Case-sensitive match against the cached list, unlike LaunchTransactionResults,
                // which ignores case. No match simply opens nothing.
                ArrayList<Transaction> transactions= SessionVariables.Get.TransactionsMostRecent(context);
                Transaction transaction = null;

                if (transactions != null && transactions.size() > 0) {
                    for (int i = 0; i < transactions.size(); i++) {
                        if (transactions.get(i).transRef.equals(launchTransRef)) {
                            transaction = transactions.get(i);
                            break;
                        }
                    }
                }

                if (transaction != null) {
                    LaunchTransaction(transaction);
                }
                launchTransRef = "";
            }

            return myView;
        }

        /**
         * Referral layout for sign-up-only users, with invite text, launching-soon text, balance
         * and two buttons; the nav bar is hidden.
         */
        private View CreateHomeReferralPage(final LayoutInflater inflater, final ViewGroup container, SpUser user)
        {
            View myView = inflater.inflate(R.layout.home_referral, container, false);
            context = myView.getContext();

            MaterialTextView inviteText = (MaterialTextView) myView.findViewById(R.id.HomeReferInviteText);
            // Fills the invite template with the referral amount and the currency of the user's
            // login country.
            inviteText.setText(String.format(context.getString(R.string.Home_ReferInvite), Utility.Formatting.FormatDouble(user.referralAmount, false), Utility.Country.GetCountryFromCountryCode(context, user.countryCode).currency));

            if (user.signUpOnly) {
                MaterialTextView launchingSoon = (MaterialTextView) myView.findViewById(R.id.HomeReferLaunchingSoonText);
                launchingSoon.setText(String.format(context.getString(R.string.Home_LaunchingSoon), Utility.Country.GetCountryFromCountryCode(context, user.countryCode).name));
            } else {
                myView.findViewById(R.id.HomeReferLaunchingSoonText).setVisibility(View.GONE);
            }

            MaterialTextView balanceText = (MaterialTextView) myView.findViewById(R.id.HomeReferBalanceText);
            // Shares the balance logic with the full page; for a sign-up-only user a tap on it
            // opens Earnings.
            InitiatePrivoRixBalance(balanceText, user);

            MaterialButton inviteButton = (MaterialButton) myView.findViewById(R.id.HomeReferInviteButton);
            if (inviteButton != null) {
                inviteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) { LaunchEarnings(); }
                });
            }

            MaterialButton profileButton = (MaterialButton) myView.findViewById(R.id.HomeReferProfileButton);
            if (profileButton != null) {
                profileButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) { LaunchMyProfile(); }
                });
            }

            if (getActivity() instanceof Base) {
                ((Base) getActivity()).ShowHideNavBar(false);
            }

            return myView;
        }

        /**
         * walletBalance is held in hundredths and divided by 100, so 12345 becomes 123.45 before
         * formatting. The text is hidden when the integer balance is 0 or less. A tap opens
         * Earnings for sign-up-only users and the wallet for everyone else.
         */
        private void InitiatePrivoRixBalance(MaterialTextView balanceText, SpUser user)
        {
            if (balanceText != null)
            {
                if (user.walletBalance.intValue() > 0)
                {
                    Double value = (user.walletBalance.doubleValue() / 100);
                    balanceText.setVisibility(View.VISIBLE);
                    balanceText.setText(String.format(getString(R.string.Home_Balance), Utility.Formatting.FormatDouble(value), user.walletCurrency));
                    if (user.signUpOnly) {
                        balanceText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) { LaunchEarnings(); }
                        });
                    }
                    else {
                        balanceText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) { LaunchWallet(); }
                        });
                    }
                }
                else { balanceText.setVisibility(View.GONE); }
            }
        }

        /**
         * Fills the rate header from cached charges for the user's source currency and preferred
         * country. It picks up to two delivery rates from the first matching charge and lets a
         * display-only welcome rate replace them. It then shows two rows or one row, or hides the
         * header.
         */
        private void SetTopSheet(View view, SpUser user) {
            ArrayList<CountryCharge> charges = SessionVariables.Get.CountryCharges(Base.FragmentHome.this.context);
            String currencySource = Utility.Country.GetSourceCurrencyFromCountryCode(context, user.countryCode);
            Country countryDestination = Utility.Country.GetCountryFromCountryCode(context, user.preferredCountryCode);
            // Starts as the preferred country's currency, or empty if that country code does not
            // resolve.
            String currencyDestination = "";
            if (countryDestination != null)
                { currencyDestination = countryDestination.currency; }

            // rate1 with delivery1 and rate2 with delivery2 feed the two rows. rateIN holds a
            // welcome rate only when that delivery is marked display-only.
            SendObject.SelectDelivery delivery1 = SendObject.SelectDelivery.Nout;
            SendObject.SelectDelivery delivery2 = SendObject.SelectDelivery.Nout;
            double rate1 = 0;
            double rate2 = 0;
            double rateIN = 0;
            boolean hasIndiaWelcome = false;

            // Without cached charges and a source currency nothing is looked up: both rates stay 0
            // and the header is hidden.
            if (charges != null && !Utility.IsNullOrEmpty(currencySource))
            {
                boolean hasCurrency = false;

                for (int i = 0; i < charges.size(); i++)
                {
                    CountryCharge charge = charges.get(i);
                    if (charge != null && charge.sourceCurrency.equals(currencySource) && charge.destinationCountry.equals(user.preferredCountryCode))
                    {
                        hasCurrency = true;
                    }
                }

                // With no charge from the source currency to the preferred country, a fixed
                // destination currency is chosen by source currency code.
                if (!hasCurrency)
                {
                    switch (currencySource)
                    {
                        case "KES": currencyDestination = context.getString(R.string.CountryCurrency_IN); break;
                        case "TZS": currencyDestination = context.getString(R.string.CountryCurrency_IN); break;
                        default: currencyDestination = context.getString(R.string.CountryCurrency_KE);
                    }
                }

                for (int i = 0; i < charges.size(); i++)
                {
                    CountryCharge charge = charges.get(i);
                    // All three must match: source currency, preferred country and the chosen
                    // destination currency.
                    if (charge.sourceCurrency.equals(currencySource) && charge.destinationCountry.equals(user.preferredCountryCode) && charge.destinationCurrency.equals(currencyDestination))
                    {
                        if (charge.deliveries != null && charge.deliveries.size() > 0)
                        {
                            for (int ii = 0; ii < charge.deliveries.size(); ii++)
                            {
                                // For the IN currency resource, a single delivery fills row one.
                                // With several, BankSpecial fills row one, Bank fills row two, and
                                // BankWelcome only flags the welcome offer.
                                if (currencyDestination.equals(context.getString(R.string.CountryCurrency_IN)))
                                {
                                    if (charge.deliveries.size() == 1)
                                    {
                                        delivery1 = SendObject.Delivery.Get(charge.deliveries.get(ii).method);
                                        rate1 = charge.deliveries.get(ii).rate;
                                        break;
                                    }
                                    else
                                    {
                                        switch (SendObject.Delivery.Get(charge.deliveries.get(ii).method))
                                        {
                                            // rateIN is set only when the welcome delivery is
                                            // flagged displayOnlyThis; otherwise it stays 0 and
                                            // hasIndiaWelcome alone records the offer.
                                            case BankWelcome: hasIndiaWelcome = true; rateIN = (charge.deliveries.get(ii).displayOnlyThis) ? charge.deliveries.get(ii).rate : 0; break;
                                            case Bank: rate2 = charge.deliveries.get(ii).rate; delivery2 = SendObject.Delivery.Get(charge.deliveries.get(ii).method); break;
                                            case BankSpecial: rate1 = charge.deliveries.get(ii).rate; delivery1 = SendObject.Delivery.Get(charge.deliveries.get(ii).method); break;
                                        }
                                    }
                                }
                                else
                                {
                                    // Other currencies take the first two deliveries in list
                                    // order. With Bank at 0.0123 then MobileMoney at 0.0125, row
                                    // one is Bank and row two is MobileMoney, and the loop stops
                                    // after the second.
                                    if (rate1 == 0) { rate1 = charge.deliveries.get(ii).rate; delivery1 = SendObject.Delivery.Get(charge.deliveries.get(ii).method); }
                                    else if (rate2 == 0) { rate2 = charge.deliveries.get(ii).rate; delivery2 = SendObject.Delivery.Get(charge.deliveries.get(ii).method); break; }
                                }
                            }
                            // Stops at the first matching charge that has deliveries.
                            break;
                        }
                    }
                }
            }

            // Prioritise Welcome rate over bank rate
            if (rateIN > 0) { rate2 = 0; rate1 = rateIN; }

            // A null view, as when ResetTopSheetValues runs before the view exists, skips all
            // display work.
            if (view != null)
            {
                // The welcome banner is decided here, before the rate rows; SetWelcomeMessage only
                // ever shows it.
                SetWelcomeMessage(view, user, hasIndiaWelcome);
                // Three-decimal pattern, used in the single-row case when a welcome rate has
                // replaced the others.
                String welcome = "0.000";

                // Two rates: both rows show with labels, and the flag opens the preferred-country
                // picker.
                if (rate2 > 0 && rate1 > 0) {
                    ImageView countryImage = (ImageView) view.findViewById(R.id.HomeRateImage);
                    if (countryImage != null) {
                        countryImage.setImageDrawable(Utility.Formatting.GetDrawableFlag(context, user.preferredCountryCode));
                        countryImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { PreferredCountryClick(); } });
                    }

                    // A BankSpecial and Bank pair uses three decimals and the special and regular
                    // labels; any other pair uses two decimals and the delivery names.
                    if (delivery1 == SendObject.SelectDelivery.BankSpecial && delivery2 == SendObject.SelectDelivery.Bank) {
                        DecimalFormat df = new DecimalFormat("0.000");
                        ((MaterialTextView) view.findViewById(R.id.HomeRateText1B)).setText(GetTopSheetCurrencySpannable(df, rate1, currencyDestination));
                        ((MaterialTextView) view.findViewById(R.id.HomeRateText2B)).setText(GetTopSheetCurrencySpannable(df, rate2, currencyDestination));
                        ((MaterialTextView) view.findViewById(R.id.HomeRateText1A)).setText(context.getString(R.string.Home_DeliverySpecial));
                        ((MaterialTextView) view.findViewById(R.id.HomeRateText2A)).setText(context.getString(R.string.Home_DeliveryRegular));
                    } else {
                        DecimalFormat df = new DecimalFormat("0.00");
                        ((MaterialTextView) view.findViewById(R.id.HomeRateText1B)).setText(GetTopSheetCurrencySpannable(df, rate1, currencyDestination));
                        ((MaterialTextView) view.findViewById(R.id.HomeRateText2B)).setText(GetTopSheetCurrencySpannable(df, rate2, currencyDestination));
                        ((MaterialTextView) view.findViewById(R.id.HomeRateText1A)).setText(GetDeliveryMethodName(delivery1));
                        ((MaterialTextView) view.findViewById(R.id.HomeRateText2A)).setText(GetDeliveryMethodName(delivery2));
                    }

                    view.findViewById(R.id.HomeRateText1A).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.HomeRateText2A).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.HomeHeader).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.HomeHeaderShadow).setVisibility(View.VISIBLE);
                } else if (rate1 > 0) {

                    ImageView countryImage = (ImageView) view.findViewById(R.id.HomeRateImage);
                    if (countryImage != null) {
                        countryImage.setImageDrawable(Utility.Formatting.GetDrawableFlag(context, user.preferredCountryCode));
                        countryImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { PreferredCountryClick(); } });
                    }

                    // One rate: row one reads 1 in the source currency and row two the converted
                    // rate. With a welcome rate, three decimals are used.
                    DecimalFormat df = new DecimalFormat((rateIN > 0) ? welcome : "0.00");
                    ((MaterialTextView) view.findViewById(R.id.HomeRateText1B)).setText(GetTopSheetCurrencySpannable(df, 1, currencySource));
                    ((MaterialTextView) view.findViewById(R.id.HomeRateText2B)).setText(GetTopSheetCurrencySpannable(df, rate1, currencyDestination));
                    view.findViewById(R.id.HomeRateText1A).setVisibility(View.GONE);
                    view.findViewById(R.id.HomeRateText2A).setVisibility(View.GONE);
                    view.findViewById(R.id.HomeHeader).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.HomeHeaderShadow).setVisibility(View.VISIBLE);
                } else {
                    // No usable rate hides the header and its shadow.
                    view.findViewById(R.id.HomeHeader).setVisibility(View.GONE);
                    view.findViewById(R.id.HomeHeaderShadow).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Formats a rate as "amount currency". Exactly 1 gives "1 CUR". Below 1 it shows the
         * inverse, so 0.0125 with "0.00" gives "80.00". Above 1 it shows the rate itself, so 129.5
         * gives "129.50". The number part, up to the first space, is enlarged 1.3 times.
         */
        private SpannableString GetTopSheetCurrencySpannable(DecimalFormat df, double rate, String currency)
        {
            String rateString = "";

            if (rate == 1) {
                rateString = String.format("1 %1$s", currency);
            } else if (rate < 1) {
                rateString = String.format("%1$s %2$s", df.format(1.0d / rate), currency);
            } else {
                rateString = String.format("%1$s %2$s", df.format(rate), currency);
            }

            SpannableString spannableString = new SpannableString(rateString);
            // The format always puts a space after the number, so indexOf(' ') finds the end of
            // the number even when the currency is empty.
            spannableString.setSpan(new RelativeSizeSpan(1.3f), 0, rateString.indexOf(' '), 0); // set size
            return spannableString;
        }

        /**
         * Re-reads the session user and charges and redraws the header. getView() is null before
         * the view exists, in which case SetTopSheet does no display work.
         */
        public void ResetTopSheetValues()
        {
            SetTopSheet(getView(), SessionVariables.Get.User(context));
        }

        /**
         * Bank and BankWelcome share one label; deliveries not listed return an empty string.
         */
        private String GetDeliveryMethodName(SendObject.SelectDelivery deliveryMethod)
        {
            switch (deliveryMethod)
            {
                case Bank: case BankWelcome: return context.getString(R.string.Home_DeliveryBank);
                case CashPickup: return context.getString(R.string.Home_DeliveryCashPickup);
                case MobileMoney: return context.getString(R.string.Home_DeliveryMobile);
                case BankSpecial: return context.getString(R.string.Home_DeliverySpecial);
                case WeChat: return context.getString(R.string.Home_DeliveryWeChat);
                case Alipay: return context.getString(R.string.Home_DeliveryAlipay);
            }

            return "";
        }

        /**
         * The collapsed sheet peeks 25 percent of the window and is at least 70 percent tall, so a
         * 2000 px window gives a 500 px peek and a 1400 px minimum. Tapping the sheet toggles
         * between expanded and collapsed.
         */
        private void SetBottomSheet(View view)
        {
            final int peekHeightPercentage = 25; // % of window heights value

            final View bottomSheet = view.findViewById(R.id.HomeBottomSheet);
            bottomSheet.setBackgroundResource(R.color.White);
            // 50 is a fallback height used when the activity is not a Base, giving a 12 px peek.
            final int windowHeight = (getActivity() instanceof  Base) ? ((Base) getActivity()).GetWindowHeight() : 50;

            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheet.setMinimumHeight((int) (windowHeight * 0.7));
            bottomSheetBehavior.setPeekHeight((int) (windowHeight * ((double) peekHeightPercentage / 100)));
            bottomSheet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
                    {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                    else
                    {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            });

            ImageView sliderImage = (ImageView) view.findViewById(R.id.HomeBottomSheetSlider);
            sliderImage.setColorFilter(ContextCompat.getColor(context, R.color.DarkGrey));
        }

        /**
         * Shows the welcome banner only for users who have not transacted when a welcome delivery
         * exists. It never hides it, so a later header refresh leaves it visible.
         */
        private void SetWelcomeMessage(View view, SpUser user, boolean hasIndiaWelcome)
        {
            if (!user.hasTransacted && hasIndiaWelcome) {
                // Display welcome rates
                view.findViewById(R.id.HomeSpecialRateLayout).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.HomeSpecialRateIcon)).setColorFilter(ContextCompat.getColor(context, R.color.DarkGreen));
            }
        }

        /**
         * Goes through Base.LaunchSendMoney and does nothing when the fragment is hosted
         * elsewhere.
         */
        private void LoadSendMoney() { if (getActivity() instanceof Base) { ((Base) getActivity()).LaunchSendMoney(); } }

        /**
         * With no cached list, the progress bar stays visible until GetPastTransfers or a refresh
         * calls PopulateTransactions.
         */
        private void LoadTransactionsSection(View view)
        {
            layoutTransaction = (LinearLayout) view.findViewById(R.id.HomeBottomSheetLinear);
            progressTransaction = (ProgressBar) view.findViewById(R.id.HomeProgress);

            transactions = SessionVariables.Get.TransactionsMostRecent(context);
            if (transactions != null) { PopulateTransactions(false, ""); }
        }

        /**
         * refresh true re-reads the cached list first. The repeater is rebuilt on each call and
         * its rows get click listeners. A matching transactionRef opens its details and an empty
         * result collapses the sheet. Any global progress dialog, such as the one from a push
         * launch, is then hidden.
         */
        public void PopulateTransactions(boolean refresh, String transactionRef)
        {
            // The referral page has none of these views, so there is nothing to fill.
            if (isReferPage) { return; }

            if (refresh) { transactions = SessionVariables.Get.TransactionsMostRecent(context); }

            progressTransaction.setVisibility(View.GONE);
            transRepeater = new BaseTransactionsRepeater(context, layoutTransaction, transactions, SessionVariables.Get.Recipients(context));
            transRepeater.BuildPage(transactions);

            if (transRepeater.HasTransactions())
            {
                // Rows are looked up with findViewById(i), so this relies on row IDs matching
                // positions. The loop stops before the last child, so only the first childCount -
                // 1 IDs get listeners.
                for (int i = 0; i < transRepeater.layoutContainer.getChildCount() - 1; i++) {
                    View transactionView = transRepeater.layoutContainer.findViewById(i);
                    if (transactionView != null) {
                        transactionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The row's ID maps back to its transaction through the repeater.
                                LaunchTransaction(transRepeater.GetTransaction(view.getId()));
                            }
                        });
                    }
                }

                // A push-launched reference opens the matching transaction once the list is
                // present; matching is case-sensitive.
                if (!Utility.IsNullOrEmpty(transactionRef)) {
                    for (int i = 0; i < transactions.size(); i++) {
                        if (transactions.get(i).transRef.equals(transactionRef)) {
                            LaunchTransaction(transactions.get(i));
                            break;
                        }
                    }
                }
            }
            else
            {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            Utility.ProgressDialogHide();
        }

        private void LaunchTransaction(Transaction transaction)
        {
            Intent intent = new Intent(context, TransactionDetails.class);
            Bundle extras = new Bundle();
            // The transaction travels as JSON under TRANSACTION. It is started from the activity
            // with code 1, so any result goes to Base.onActivityResult rather than to this
            // fragment.
            extras.putString("TRANSACTION", Transaction.SerializeToJson(transaction));
            intent.putExtras(extras);

            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 1);
            }
        }

        private void LaunchEarnings()
        {
            if (getActivity() != null) {
                getActivity().startActivityForResult(new Intent(context, Earnings.class), 1);
            }
        }

        private void LaunchWallet()
        {
            if (getActivity() != null) {
                getActivity().startActivityForResult(new Intent(context, Wallet.class), 1);
            }
        }

        /**
         * Started from the activity with code 1. A returned PreferredCountryUpdated token comes
         * back as action 16, which calls ResetTopSheetValues.
         */
        public void PreferredCountryClick()
        {
            if (getActivity() != null && (getActivity() instanceof Base)) {
                getActivity().startActivityForResult(new Intent(context, PreferredCountry.class), 1);
            }
        }

        /**
         * Plain startActivity, so no result comes back to Base.
         */
        private void LaunchMyProfile() { startActivity(new Intent(context, MyProfile.class)); }

        ///////// GET RATES ASYNC
        private class RefreshRates extends CountryCharges {
            /**
             * The updating toast shows when the task is constructed, just before execute.
             */
            RefreshRates(Context context) {
                super(context);
                Utility.ToastMessage(context, FragmentHome.this.getString(R.string.Message_RatesUpdating));
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                // Stops the spinner started by the swipe and redraws the header from the refreshed
                // charges.
                swipeLayout.setRefreshing(false);
                ResetTopSheetValues();

                // getString throws if the fragment is no longer attached when the task ends; the
                // catch drops the toast in that case.
                try { Utility.ToastMessage(FragmentHome.this.context, FragmentHome.this.getString(R.string.Message_RatesUpdated)); }
                catch (Exception error) { }
            }
        }
    }

    ////////////////////// RECIPIENTS FRAGMENT
    public static class FragmentRecipients extends Fragment {
        private Context context = null;
        /**
         * Taken from Base once when the view is built; a positive ID opens that recipient straight
         * away.
         */
        private int launchRecipientID;

        private RecipientsRepeater recipientsRepeater = null;
        private SwipeRefreshLayout swipeLayout = null;

        /**
         * fam is the floating actions menu. famBackground is shown while fam is expanded, and
         * tapping it collapses fam.
         */
        private FloatingActionsMenu fam = null;
        private RelativeLayout famBackground = null;

        /**
         * Frequent-recipient strip, filled by BuildFrequentsList.
         */
        private LinearLayout frequentsWrapper = null;
        private LinearLayout frequentsLayout = null;

        private LayoutInflater layoutInflater = null;
        private TextView noRecipientsLabel = null;

        /**
         * Fetches the recipient list. PostExecute rebuilds the rows from session, hides the
         * progress dialog and stops the swipe spinner.
         */
        private class RecipientsList extends RecipientList {
            RecipientsList(Context context) { super(context); }
            @Override
            protected void onPreExecute() { super.onPreExecute(); }
            @Override
            public void PostExecute(String result) {
                // The base class finishes with the result before the rows are rebuilt.
                super.PostExecute(result);
                BuildRepeater();
                Utility.ProgressDialogHide();
                swipeLayout.setRefreshing(false);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Order matters: the launch ID is read from Base before the list is built, and the
            // recipient is opened last.
            View myView = inflater.inflate(R.layout.recipients, container, false);
            Mixpanel.LogToMixpanel(myView.getContext(), "Recipient>> List");
            context = myView.getContext();

            if (getActivity() instanceof Base) {
                // Reading the ID also clears it in Base, so coming back to Recipients later does
                // not reopen the same recipient.
                launchRecipientID = ((Base) getActivity()).GetHomeLaunchRecipientID();
                ((Base) getActivity()).ShowHideNavBar(false);
            }

            noRecipientsLabel = (TextView) myView.findViewById(R.id.NoRecipientsLabel);
            context = myView.getContext();
            // The repeater fills RecsLayout; its rows are built later, in BuildRepeater.
            recipientsRepeater = new RecipientsRepeater(myView.getContext(), (LinearLayout) myView.findViewById(R.id.RecsLayout));
            swipeLayout = (SwipeRefreshLayout) myView.findViewById(R.id.RecipientsSwipeContainer);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeLayout.setRefreshing(true);
                    new RecipientsList(context).execute();
                }
            });

            fam = (FloatingActionsMenu) myView.findViewById(R.id.RecipientsFam);
            famBackground = (RelativeLayout) myView.findViewById(R.id.RecipientsFamBackground);
            famBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fam.toggle();
                }
            });

            fam.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public void onMenuExpanded() { famBackground.setVisibility(View.VISIBLE); }
                @Override
                public void onMenuCollapsed() { famBackground.setVisibility(View.GONE); }
            });

            frequentsWrapper = (LinearLayout) myView.findViewById(R.id.RecsFrequent);
            frequentsLayout = (LinearLayout) myView.findViewById(R.id.RecsFrequentLayout);

            // The add button opens RecipientDetails with ID 0 and then collapses the menu.
            myView.findViewById(R.id.RecipientsAddBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { LaunchRecipient(0); fam.toggle(); }
            });

            // A cached list is shown at once. Otherwise a progress dialog covers the fetch, and
            // RecipientsList builds the rows when it ends.
            ArrayList<Recipient> recipients = SessionVariables.Get.Recipients(myView.getContext());
            if (recipients != null)
            {
                BuildRepeater();
            }
            else
            {
                Utility.ProgressDialogShow(context, getActivity(), context.getString(R.string.Message_RecipientsRetrieving));
                new RecipientsList(context).execute();
            }

            // Launch recipient if required
            if (launchRecipientID > 0) { LaunchRecipient(launchRecipientID);  }
            else
            {
                // With no recipient to open, RecipientDetails opens with ID -1 if the cached list
                // exists but is empty. A null list, meaning the fetch is still running, skips
                // this.
                recipients = SessionVariables.Get.Recipients(context);
                if (recipients != null && recipients.size() == 0) { LaunchRecipient(-1); }
            }

            return myView;
        }

        /**
         * Builds rows with flag images, shows the empty label when there are no rows, and wires
         * each row to its recipient before building the frequents strip. The inflater must be set
         * before BuildFrequentsList uses it.
         */
        private void BuildRepeater() {
            if (recipientsRepeater != null)
            {
                recipientsRepeater.BuildPage(DetailsRepeater.ImageStyle.Flag);
                if (noRecipientsLabel != null) { noRecipientsLabel.setVisibility((recipientsRepeater.layoutContainer.getChildCount() > 0) ? View.GONE : View.VISIBLE); }
                for (int i = 0; i < recipientsRepeater.layoutContainer.getChildCount(); i++) {
                    // Each row's ID is taken as its index into recList, which the click handler
                    // uses to find the recipient's recID.
                    recipientsRepeater.layoutContainer.findViewById(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { LaunchRecipient(recipientsRepeater.recList.get(view.getId()).recID); }
                    });
                }

                layoutInflater = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                BuildFrequentsList();
            }
        }

        /**
         * Shown only with more than two recipients and at least one recent transaction.
         * Transactions are counted per recipient ID, the map is ordered by SortHashMapByValues,
         * and up to three recipients still in the list are added.
         */
        private void BuildFrequentsList() {
            ArrayList<Recipient> recipients = SessionVariables.Get.Recipients(context);
            ArrayList<Transaction> transactions = SessionVariables.Get.TransactionsMostRecent(context);

            if (recipients != null && transactions != null && recipients.size() > 2 && transactions.size() > 0) {
                frequentsWrapper.setVisibility(View.VISIBLE);
                frequentsLayout.removeAllViews();

                Transaction currentTransaction;
                HashMap<Integer, Integer> frequentValues = new HashMap<>();

                for (int i = 0; i < transactions.size(); i++) {
                    currentTransaction = transactions.get(i);
                    if (currentTransaction != null) {
                        // Counts transactions per recipient: three transfers to ID 7 and one to ID
                        // 9 give {7=3, 9=1}.
                        int currentCount = (frequentValues.containsKey(currentTransaction.recID)) ? frequentValues.get(currentTransaction.recID) : 0;
                        frequentValues.put(currentTransaction.recID, currentCount + 1);
                    }
                }
                // The display order below is the iteration order of the map this call returns.
                frequentValues = Utility.Formatting.SortHashMapByValues(frequentValues, true);

                // Build display
                int amountToDisplay = 3;
                // Each item's weight out of 12: one distinct recipient spans the row, two take
                // half each, and three or more take a third each.
                int weight = (frequentValues.size() == 1) ? 12 : (frequentValues.size() == 2) ? 6 : 4;
                frequentsLayout.setWeightSum(12);

                int index = 0;
                for (Map.Entry<Integer, Integer> entry : frequentValues.entrySet()) {
                    // Recipients no longer in the list give null and are skipped without using up
                    // one of the three slots.
                    View view = CreateFrequentContact(recipients, entry.getKey(), weight);
                    if (view != null) {
                        frequentsLayout.addView(view);
                        index++;

                        if (index >= amountToDisplay) {
                            break;
                        }
                    }
                }
            }
            else
            {
                frequentsWrapper.setVisibility(View.GONE);
            }
        }

        /**
         * Linear search by recID; returns null when the recipient is gone.
         */
        private View CreateFrequentContact(ArrayList<Recipient> recipients, int recipientID, int weight) {
            for (int i = 0; i < recipients.size(); i++) {
                if (recipients.get(i).recID == recipientID) {
                    return CreateFrequentContact(recipients.get(i), weight);
                }
            }
            return null;
        }

        private View CreateFrequentContact(Recipient recipient, int weight) {
            // Setup view display.
            View item = layoutInflater.inflate(R.layout.repeateritem_contact_frequent, null);
            MaterialTextView circleText = (MaterialTextView) item.findViewById(R.id.RepeaterItemContactFrequentCircle);
            MaterialTextView contactName = (MaterialTextView) item.findViewById(R.id.RepeaterItemContactFrequentText);

            // A name of exactly two words gives two initials, so "ab cd" gives "AB". Any other
            // word count uses the first letter of the whole name, so "ab cd ef" gives "A". The
            // label below shows the first word.
            String[] splitName = recipient.name.split(" ");
            if (splitName.length == 2) {
                circleText.setText(String.format("%1$s%2$s", splitName[0].substring(0, 1).toUpperCase(), splitName[1].substring(0, 1).toUpperCase()));
            } else {
                circleText.setText(recipient.name.substring(0, 1).toUpperCase());
            }

            contactName.setText(splitName[0]);

            LinearLayout layout = new LinearLayout(context);
            // The wrapper carries the weight, so it takes weight/12 of the strip's width.
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setClickable(true);
            layout.addView(item);
            // Copied into a final local for use in the click listener.
            final int recipientID = recipient.recID;
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LaunchRecipient(recipientID);
                }
            });

            return layout;
        }

        /**
         * Opens RecipientDetails with the given ID: 0 from the add button, -1 for an empty list.
         * It is started from the activity with code 1, so Base handles any token it returns;
         * ReloadRecsRepeater, for example, maps to action 2, which rebuilds this list.
         */
        private void LaunchRecipient(int recipientID)
        {
            Intent intent = new Intent(getActivity(), RecipientDetails.class);
            Bundle extras = new Bundle();
            extras.putInt("RECIPIENTID", recipientID);
            intent.putExtras(extras);

            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 1);
            }
        }
    }

    ////////////////////// INVITE FRAGMENT
    public static class FragmentInvite extends Fragment {

        private Context context = null;
        private TabLayout tabLayout;

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View myView = inflater.inflate(R.layout.invite1, container, false);
            context = myView.getContext();

            // Selecting the second tab (position 1) opens the promo popup; PromosFinished selects
            // the first tab again when the popup reports back.
            tabLayout = (TabLayout) myView.findViewById(R.id.Invite1TabLayout);
            if (tabLayout != null)
            {
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        if (tab.getPosition() == 1)
                        {
                            PromosClick();
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) { }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) { }
                });
            }

            if (getActivity() instanceof Base) { ((Base) getActivity()).ShowHideNavBar(true); }

            MaterialButton button = (MaterialButton) myView.findViewById(R.id.Invite1Button0);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ShareCodeClick();
                    }
                });
            }

            MaterialButton button1 = (MaterialButton) myView.findViewById(R.id.Invite1Button1);
            if (button1 != null) {
                button1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        CopyCodeClick();
                    }
                });
            }

            return myView;
        }

        private void PromosClick()
        {
            Intent intent = new Intent(context, PopupPromoCode.class);
            Bundle data = new Bundle();
            // Flag passed to the popup. A result carrying the PopupPromoCodeFromInvite token is
            // routed by Base as action 17 to PromosFinished.
            data.putBoolean("POPUPPROMOFROMINVITE", true);
            intent.putExtras(data);

            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 1);
            }
        }

        /**
         * Shares the referral code through the system chooser, using the share template.
         */
        private void ShareCodeClick()
        {
            SpUser user = SessionVariables.Get.User(context);
            String inviteText = String.format(getString(R.string.Message_Share), user.referralCode);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, inviteText);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.Message_ShareHeader)));
        }

        /**
         * Copies the code, formatted with its own template, to the clipboard and confirms with a
         * toast.
         */
        private void CopyCodeClick()
        {
            SpUser user = SessionVariables.Get.User(context);
            String inviteText = String.format(getString(R.string.Message_ShareCode), user.referralCode);
            Utility.SaveTextToClipboard(context, inviteText);
            Utility.ToastMessage(context, getString(R.string.Message_CopiedToClipboard));
        }

        /**
         * Called for action 17. Returns the tabs to the first one. With a non-empty code it stores
         * a fresh SendObject holding only that promo code and opens Send, which reads it from
         * session in onCreateView.
         */
        public void PromosFinished(String promoCode)
        {
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) { tab.select(); }

            if (!Utility.IsNullOrEmpty(promoCode) && getActivity() instanceof Base)
            {
                SendObject selObject = new SendObject();
                selObject.details.promoCode = promoCode;
                SessionVariables.Set.SendMoney(context, selObject);
                ((Base) getActivity()).ChangeFragment(FragmentType.Send);
            }
        }
    }

    //////////////// DIASPORA (ACCOUNT) FRAGMENT
    public static class FragmentDiaspora extends Fragment {
        private Context context = null;

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Account page for diaspora users, with links plus a header and text personalised from
            // the session user.
            View myView = inflater.inflate(R.layout.diaspora_base, container, false);
            context = myView.getContext();
            if (getActivity() instanceof Base) {
                ((Base) getActivity()).ShowHideNavBar(true);
            }

            myView.findViewById(R.id.DiasporaSubHeader).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, Me.class));
                }
            });

            myView.findViewById(R.id.DiasporaLearn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, DiasporaInfo.class));
                }
            });

            myView.findViewById(R.id.DiasporaJoin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, DiasporaInfo.class));
                }
            });

            MaterialTextView headerText = (MaterialTextView) myView.findViewById(R.id.DiasporaHeader);
            if (headerText != null) {
                SpUser user = SessionVariables.Get.User(context);
                if (user != null) {
                    // The header shows first and last name only when a first name is set.
                    if (!Utility.IsNullOrEmpty(user.firstName)) {
                        headerText.setText(String.format("%1$s %2$s", user.firstName, user.lastName));
                        headerText.setVisibility(View.VISIBLE);
                    }

                    MaterialTextView text = (MaterialTextView) myView.findViewById(R.id.DiasporaText);

                    if (text != null) {
                        // The body text switches for the NG and IN preferred countries; other
                        // countries keep the layout's text.
                        if (user.preferredCountryCode.equals(getString(R.string.CountryCode_NG))) {
                            text.setText(R.string.DiasporaWL_TextNG);
                        } else if (user.preferredCountryCode.equals(getString(R.string.CountryCode_IN))) {
                            text.setText(R.string.DiasporaWL_TextIN);
                        }
                    }
                }
            }

            return myView;
        }
    }

    ////////////////////// ME FRAGMENT
    public static class FragmentMe extends Fragment {
        private Context context = null;
        private MaterialTextView preferredCountryText = null;
        private ImageView preferredCountryFlag = null;

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View accountView = inflater.inflate(R.layout.me, container, false);
            context = accountView.getContext();

            if (getActivity() instanceof Base) {
                // Consumes Base's pending launch action. Feedback opens the feedback screen with
                // an extra marking it as coming from a push notification.
                if (((Base) getActivity()).GetFragmentLaunchFunctionality() == FragmentLaunchFunctionality.Feedback) {
                    Intent intent = new Intent(context, Feedback.class);
                    intent.putExtra("FRAGHASCOMEFROMPUSHNOTIF", true);
                    startActivity(intent);
                }
                ((Base) getActivity()).ShowHideNavBar(true);
            }

            Country preferredCountry = null;
            SpUser user = SessionVariables.Get.User(context);
            if (user != null)
            {
                preferredCountry = Utility.Country.GetCountryFromCountryCode(context, user.preferredCountryCode);
                // The debit-card entry stays only when the user's payment methods include "CARD";
                // with no session user it also stays.
                if (user.paymentMethods != null && user.paymentMethods.contains("CARD"))
                {
                    // Do nothing to show button
                }
                else
                {
                    accountView.findViewById(R.id.MeDebitCards).setVisibility(View.GONE);
                }
            }

            preferredCountryText = (MaterialTextView) accountView.findViewById(R.id.MeSendingToText);
            preferredCountryFlag = (ImageView) accountView.findViewById(R.id.MeSendingToIcon);
            SetPreferredCountry(preferredCountry);
            // With no preferred country, the sending-to row is hidden.
            if (preferredCountry == null) { accountView.findViewById(R.id.MeSendingToLayout).setVisibility(View.GONE); }

            accountView.findViewById(R.id.MeProfile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, MyProfile.class));
                }
            });

            accountView.findViewById(R.id.MeDebitCards).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, DebitCards.class));
                }
            });

            // Started from the activity with code 1, so the update returns as action 16 and calls
            // SetPreferredCountry().
            accountView.findViewById(R.id.MeSendingToLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null && (getActivity() instanceof Base)) {
                        getActivity().startActivityForResult(new Intent(context, PreferredCountry.class), 1);
                    }
                }
            });

            accountView.findViewById(R.id.MeSupport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, Help.class));
                }
            });

            accountView.findViewById(R.id.MeCompany).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, CompanyProfile.class));
                }
            });

            accountView.findViewById(R.id.MeApp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, LocalAppSettings.class));
                }
            });

            accountView.findViewById(R.id.MeSignOut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogOut();
                }
            });

            return accountView;
        }

        private void LogOut()
        {
            if (getActivity() instanceof Base) { ((Base) getActivity()).Logout(); }
        }

        /**
         * A null country leaves the label and flag unchanged.
         */
        private void SetPreferredCountry(Country country) {
            if (country != null) {
                if (preferredCountryText != null) {
                    preferredCountryText.setText(String.format(getString(R.string.Profile_SendingTo), country.name));
                }
                if (preferredCountryFlag != null) { Utility.Formatting.SetFlagImage(context, preferredCountryFlag, country.code); }
            }
        }

        /**
         * Re-reads the session user, so a country chosen in the picker shows without rebuilding
         * the fragment.
         */
        public void SetPreferredCountry() {
            SpUser user = SessionVariables.Get.User(context);
            if (user != null) { SetPreferredCountry(Utility.Country.GetCountryFromCountryCode(context, user.preferredCountryCode)); }
        }

        /**
         * Nout is the resting value; Feedback is the only launch action FragmentMe reacts to.
         */
        public enum FragmentLaunchFunctionality { Nout, Feedback }
    }

    //////////////////////// SEND MONEY FRAGMENT
    public static class FragmentSend extends Fragment {
        private Context context;
        /**
         * The send in progress. It is loaded from session in onCreateView and removed from session
         * in onDestroyView, and Base replaces it directly for action 2.
         */
        private SendObject selValues = null;
        private SpUser user = null;
        private MaterialTextView headerText = null;

        /**
         * These inputs are set to TYPE_NULL and act as buttons: gaining focus opens the matching
         * picker.
         */
        private TextInputEditText recipientInput = null, deliveryInput = null, paymentInput = null;
        private ImageView recipientCheckImage = null, deliveryCheckImage = null, paymentCheckImage = null, exchangeRateCheckImage = null;
        private TextInputEditText sourceInput = null, destInput = null, airtimeInput = null, exchangeRateInput = null;
        private MaterialTextView sourceText = null, destText = null, airtimeText = null;
        private ImageView sourceImage = null, destImage = null, airtimeImage = null;
        private RelativeLayout airtimeLayout = null, destLayout = null, exchangeRateLayout = null;
        private LinearLayout indiaFirstTimeLayout = null;
        private ScrollView scrollView = null;
        private MaterialTextView totalToPayText = null, balanceText = null;

        private RelativeLayout detailsLayout = null;
        private MaterialButton sendButton = null;

        /**
         * Built by SetAvailablePaymentAndDeliveries for the current destination country and source
         * currency; the pickers offer only these.
         */
        private ArrayList<SendObject.SelectDelivery> availableDeliveries = new ArrayList<>();
        private ArrayList<SendObject.SelectPayment> availablePayments = new ArrayList<>();
        /**
         * The user's own payment methods mapped to enum values; a charge's payment is offered only
         * if it appears here.
         */
        private ArrayList<SendObject.SelectPayment> userPayments = null;
        private ArrayList<String> sourceCurrencies = new ArrayList<>();
        private ArrayList<String> destCurrencies = new ArrayList<>();
        private ArrayList<Country> destCountries = null;

        /**
         * fee and exchangeRate are recomputed by UpdateExchangeRate. selValuesInitialAmount holds
         * a stored amount until SetPageValues can place it in the source field.
         */
        private double fee = 0, exchangeRate = 0, selValuesInitialAmount = 0;
        /**
         * When softMaximum is positive, source amounts above it convert at softMaximumNextRate;
         * AmountChanged shows the arithmetic.
         */
        private double softMaximum = 0, softMaximumNextRate = 0;
        /**
         * Starts from the session cache and is replaced when GetLatestRates returns.
         */
        private ArrayList<CountryCharge> rates = null;

        /**
         * Pixel bounds that TextResize clamps to.
         */
        private int textResizeMax = 0, textResizeMin = 0;
        /**
         * sendButtonOn mirrors whether a payment is set. initialLoad is true only during BuildPage
         * and stops the airtime picker opening then. amountsBeenOn makes the one-unit prefill
         * happen once. blockOn stays true until fresh rates arrive.
         */
        private boolean sendButtonOn = false, initialLoad = true, amountsBeenOn = false, blockOn = false;
        /**
         * sourceEnabled and destEnabled remember the wanted state so it can be applied when the
         * blocker lifts. usdNgnShown limits the USD-to-NG alert to once per fragment.
         */
        private boolean sourceEnabled = false, destEnabled = false, usdNgnShown = false;

        private TransactionSubmit transSubmit = null;
        private PromoCode selectedPromoCode = null;
        /**
         * userUpdated keeps the wallet refresh to once. exchangeRateSelectedIfNeeded records that
         * a bank rate option was picked while the exchange-rate row was showing.
         */
        private boolean userUpdated = false, exchangeRateSelectedIfNeeded = false;
        private ShimmerFrameLayout sourceBlock = null;
        private ShimmerFrameLayout destBlock = null;

        /**
         * Removes the stored send object when the view is destroyed, so the next Send page does
         * not pick up this one's choices from session.
         */
        @Override
        public void onDestroyView() {
            SessionVariables.Clear.SendMoneyObject(context);
            super.onDestroyView();
        }

        /**
         * Loads the stored send, starts the rate fetch, sets text-size bounds, then builds the
         * page and applies its state. The amount fields stay blocked until GetLatestRates returns.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View myView = inflater.inflate(R.layout.send_money, container, false);

            context = myView.getContext();
            selValues = SessionVariables.Get.SendMoney(context);
            new GetLatestRates(context).execute();
            user = SessionVariables.Get.User(context);
            // Windows taller than 800 px get the larger text ceiling.
            if (getActivity() instanceof Base && ((Base) getActivity()).GetWindowHeight() > 800) { textResizeMax = (int) getResources().getDimension(R.dimen.SignUp_TextSizeInsane); }
            else { textResizeMax = (int) getResources().getDimension(R.dimen.SignUp_TextSizeLarge); }
            textResizeMin = (int) getResources().getDimension(R.dimen.SignUp_TextSize);

            BuildPage(myView);
            SetPageValues();
            if (getActivity() instanceof Base) { ((Base) getActivity()).ShowHideNavBar(false); }

            return myView;
        }

        /**
         * Sets the time to Instant and wires the pickers and amount fields. It then replays any
         * stored choices (recipient, delivery, payment, airtime) through the same methods the
         * pickers use, with initialLoad true throughout.
         */
        private void BuildPage(View view) {

            ////// INITIALISE EXPRESS PAY VALUE
            selValues.time = SendObject.SelectTime.Instant;

            ////// SETUP VIEW ACCESS
            headerText = (MaterialTextView) view.findViewById(R.id.SendHeader);

            recipientInput = (TextInputEditText) view.findViewById(R.id.SendRecipientInput);
            // TYPE_NULL keeps the keyboard away; a tap only moves focus, which the listener turns
            // into a picker.
            recipientInput.setInputType(InputType.TYPE_NULL);
            recipientInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        RecipientSelect();
                        // Focus moves to the header so the next tap on the field fires
                        // onFocusChange again; the other pickers clear focus instead.
                        headerText.requestFocus();
                    }
                }
            });

            deliveryInput = (TextInputEditText) view.findViewById(R.id.SendDeliveryInput);
            deliveryInput.setInputType(InputType.TYPE_NULL);
            deliveryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        DeliveryMethodSelect();
                        view.clearFocus();
                    }
                }
            });

            paymentInput = (TextInputEditText) view.findViewById(R.id.SendPaymentInput);
            paymentInput.setInputType(InputType.TYPE_NULL);
            paymentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        PaymentMethodSelect();
                        view.clearFocus();
                    }
                }
            });

            exchangeRateInput = (TextInputEditText) view.findViewById(R.id.SendExchangeRateInput);
            exchangeRateInput.setInputType(InputType.TYPE_NULL);
            exchangeRateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        BankSpecialRateSelect();
                        view.clearFocus();
                    }
                }
            });

            airtimeInput = (TextInputEditText) view.findViewById(R.id.SendAirtimeInput);
            airtimeInput.setInputType(InputType.TYPE_NULL);
            airtimeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        AirtimeAmountSelect();
                        airtimeInput.clearFocus();
                    }
                }
            });

            recipientCheckImage = (ImageView) view.findViewById(R.id.SendRecipientImage);
            deliveryCheckImage = (ImageView) view.findViewById(R.id.SendDeliveryImage);
            paymentCheckImage = (ImageView) view.findViewById(R.id.SendPaymentImage);
            exchangeRateCheckImage = (ImageView) view.findViewById(R.id.SendExchangeRateImage);

            sourceInput = (TextInputEditText) view.findViewById(R.id.SendSourceInput);
            destInput = (TextInputEditText) view.findViewById(R.id.SendDestInput);

            sourceText = (MaterialTextView) view.findViewById(R.id.SendSourceText);
            destText = (MaterialTextView) view.findViewById(R.id.SendDestText);
            airtimeText = (MaterialTextView) view.findViewById(R.id.SenAirtimeText);

            sourceImage = (ImageView) view.findViewById(R.id.SendSourceImage);
            destImage = (ImageView) view.findViewById(R.id.SendDestImage);
            airtimeImage = (ImageView) view.findViewById(R.id.SendAirtimeImage);

            sourceBlock = (ShimmerFrameLayout) view.findViewById(R.id.SendSourceBlock);
            destBlock = (ShimmerFrameLayout) view.findViewById(R.id.SendDestBlock);
            totalToPayText = (MaterialTextView) view.findViewById(R.id.SendTotalText);

            ////// CHANGE INITIAL UI FIELDS
            recipientInput.setEnabled(true);
            // Only the recipient field starts enabled; SetPageValues enables later fields as
            // earlier choices are made.
            deliveryInput.setEnabled(false);
            paymentInput.setEnabled(false);
            sourceInput.setEnabled(false);
            destInput.setEnabled(false);

            // The shimmer blocks the amount fields and hides the total until GetLatestRates lifts
            // it.
            MakeTextsBlocker(true);
            SetImageOn(recipientCheckImage, false);
            SetImageOn(deliveryCheckImage, false);
            SetImageOn(paymentCheckImage, false);
            SetImageOn(exchangeRateCheckImage, false);
            sourceImage.setVisibility(View.GONE);
            destImage.setVisibility(View.GONE);

            //////////// SETUP AMOUNT SECTION CHANGES
            sourceImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { SourceCurrencySelect(); } });
            sourceText.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { SourceCurrencySelect(); } });

            destImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { DestCurrencySelect(); } });
            destText.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { DestCurrencySelect(); } });

            airtimeImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { DestCurrencySelect(); } });
            airtimeText.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { DestCurrencySelect(); } });

            airtimeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    TextResize(airtimeInput);

                    // Keeps the bottom of the form in view while the amount changes.
                    scrollView.scrollTo(0, scrollView.getHeight());
                }
            });

            sourceInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    TextResize(sourceInput);
                    // Only typing in a focused field recalculates. The programmatic setText on the
                    // other field fires that field's watcher without focus, so the two fields do
                    // not update each other in a loop.
                    if (sourceInput.hasFocus())
                    {
                        AmountChanged(true);
                        scrollView.scrollTo(0, scrollView.getHeight());
                    }
                }
            });

            destInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override
                public void afterTextChanged(Editable editable) {
                    // Wechat handles its own resize
                    if (selValues.delivery != SendObject.SelectDelivery.WeChat) { TextResize(destInput); }
                    // Mirror of the source watcher: it converts destination to source only when
                    // the destination field has focus.
                    if (destInput.hasFocus())
                    {
                        AmountChanged(false);
                        scrollView.scrollTo(0, scrollView.getHeight());
                    }
                }
            });

            view.findViewById(R.id.SendDetailsText).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { SendDetailsChange(); }
            });

            //////////// SETUP DETAILS SECTION
            scrollView = (ScrollView) view.findViewById(R.id.SendScrollView);
            indiaFirstTimeLayout = (LinearLayout) view.findViewById(R.id.SendSpecialRateLayout);
            exchangeRateLayout = (RelativeLayout) view.findViewById(R.id.SendExchangeRateLayout);

            airtimeLayout = (RelativeLayout) view.findViewById(R.id.SendAirtimeLayout);
            destLayout = (RelativeLayout) view.findViewById(R.id.SendDestLayout);
            detailsLayout = (RelativeLayout) view.findViewById(R.id.SendDetailsLayout);
            sendButton = (MaterialButton) view.findViewById(R.id.SendContinueButton);
            sendButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { SendButtonClicked(); } });

            balanceText = (MaterialTextView) view.findViewById(R.id.SendBalanceText);

            // Maps each of the user's payment method strings to the enum.
            userPayments = new ArrayList<>();
            if (user != null) {
                if (user.paymentMethods != null && user.paymentMethods.size() > 0) {
                    for (int i = 0; i < user.paymentMethods.size(); i++) {
                        userPayments.add(SendObject.Payment.Get(user.paymentMethods.get(i)));
                    }
                }
                // With no stored source currency, the login country's source currency is used when
                // one exists.
                if (Utility.IsNullOrEmpty(selValues.sourceCurrency))
                {
                    String currency = Utility.Country.GetSourceCurrencyFromCountryCode(context, user.countryCode);
                    if (!Utility.IsNullOrEmpty(currency))
                    {
                        selValues.sourceCurrency = currency;
                    }
                }
            }
            destCountries = SessionVariables.Get.DestinationCountries(context);
            rates = SessionVariables.Get.CountryCharges(context);

            // Holds the submit flow used by SendButtonClicked, PreSubmitTrans and
            // SubmitTransactionProper.
            transSubmit = new TransactionSubmit(context, getActivity(), user, TransactionSubmit.CalledFrom.SendMoney);

            // Kept aside because the amount field is still disabled; SetPageValues puts it in once
            // payment is set.
            if (selValues.amount > 0)
            {
                selValuesInitialAmount = selValues.amount;
            }

            // Default payment: the method of the first cached transaction, otherwise Mobile,
            // otherwise Card, if the user has them.
            if (selValues.payment == SendObject.SelectPayment.Nout)
            {
                ArrayList<Transaction> transactions = SessionVariables.Get.TransactionsMostRecent(context);
                if (transactions != null && transactions.size() > 0) {
                    selValues.payment = SendObject.Payment.Get(transactions.get(0).paymentMethodCode);
                }
                else if (userPayments.size() > 0)
                {
                    if (userPayments.contains(SendObject.SelectPayment.Mobile)) { selValues.payment = SendObject.SelectPayment.Mobile; }
                    else if (userPayments.contains(SendObject.SelectPayment.Card)) { selValues.payment = SendObject.SelectPayment.Card; }
                }
            }

            // Replays a stored recipient, which also rebuilds the available deliveries and
            // payments.
            if (selValues.recipientID > 0)
            {
                RecipientSelected(selValues.recipientID);
            }

            if (selValues.delivery != SendObject.SelectDelivery.Nout)
            {
                switch (selValues.delivery)
                {
                    // All bank variants replay as the Bank title; DeliveryMethodSelected then
                    // decides whether the exchange-rate row shows.
                    case Bank: case BankSpecial: case BankWelcome: DeliveryMethodSelected(getString(R.string.Send_DeliveryMethodBank), false); break;
                    case CashPickup: DeliveryMethodSelected(getString(R.string.Send_DeliveryMethodCashPickup), false); break;
                    case MobileMoney: DeliveryMethodSelected(getString(R.string.Send_DeliveryMethodMobile), false); break;
                    case WeChat: DeliveryMethodSelected(getString(R.string.Send_DeliveryMethodWeChat), false); break;
                    case Alipay: DeliveryMethodSelected(getString(R.string.Send_DeliveryMethodAlipay), false); break;
                    case Airtime: DeliveryMethodSelected(getString(R.string.Send_DeliveryMethodAirtime), false); break;
                    case Paytm: DeliveryMethodSelected(getString(R.string.Send_DeliveryMethodPaytm), false); break;
                    case Wallet: DeliveryMethodSelected(getString(R.string.Send_DeliveryMethodWallet), false); break;
                }
            }

            if (selValues.payment != SendObject.SelectPayment.Nout)
            {
                switch (selValues.payment)
                {
                    case Bank: PaymentMethodSelected(getString(R.string.Send_PaymentMethodBank)); break;
                    case Card: PaymentMethodSelected(getString(R.string.Send_PaymentMethodDebitCard)); break;
                    // The Mobile title depends on the source currency, matching the choice made in
                    // GetPaymentMethodTitle.
                    case Mobile: if (selValues.sourceCurrency.equals(getString(R.string.CountryCurrency_KE))) { PaymentMethodSelected(getString(R.string.Send_PaymentMethodMobileKenya)); }
                                 else if (selValues.sourceCurrency.equals(getString(R.string.CountryCurrency_UG))) { PaymentMethodSelected(getString(R.string.Send_PaymentMethodMobileUganda)); }
                                 else { PaymentMethodSelected(getString(R.string.Send_PaymentMethodMobile)); }
                        break;
                    case PayBill: PaymentMethodSelected(getString(R.string.Send_PaymentMethodPayBill)); break;
                    case Sofort: PaymentMethodSelected(getString(R.string.Send_PaymentMethodSofort)); break;
                    case Wallet: PaymentMethodSelected(getString(R.string.Send_PaymentMethodWallet)); break;
                    case WeChat: PaymentMethodSelected(getString(R.string.Send_PaymentMethodWeChat)); break;
                    case Orange: PaymentMethodSelected(getString(R.string.Send_PaymentMethodOrange)); break;
                }
            }

            // A stored airtime amount is replayed into the amount fields.
            if (selValues.airtimeAmount > 0) {
                AirtimeAmountSelected(Utility.Formatting.FormatDouble(selValues.airtimeAmount,false));
            }

            // SET WELCOME BACK IMAGE
            ImageView image = ((ImageView) view.findViewById(R.id.SendSpecialRateIcon));
            image.setColorFilter(ContextCompat.getColor(context, R.color.DarkGreen));

            // From here on, choosing a payment may open the airtime picker automatically.
            initialLoad = false;
        }

        /**
         * Applies the step-by-step state. A recipient enables delivery; recipient plus delivery
         * enables payment; payment enables the amounts, with a chosen rate also needed when the
         * exchange-rate row shows. The send button follows payment.
         */
        private void SetPageValues() {
            boolean recipientOn = false;
            boolean paymentOn = false;

            if(selValues.recipientID > 0) {
                deliveryInput.setEnabled(true);
                SetImageOn(recipientCheckImage, true);
                recipientOn = true;
            }
            else
            {
                SetImageOn(recipientCheckImage, false);
            }

            // Establish whether rate details can be displayed
            if (recipientOn && selValues.delivery != SendObject.SelectDelivery.Nout)
            {
                // Both recipient and delivery are needed before payment can be chosen.
                paymentInput.setEnabled(true);
                SetImageOn(deliveryCheckImage, true);
            }
            else
            {
                SetImageOn(deliveryCheckImage, false);
                deliveryInput.setText("");
                // recipientOn now also means a delivery is set, so the payment check below needs
                // both.
                recipientOn = false;
            }

            // Set payment check image on
            if (recipientOn && selValues.payment != SendObject.SelectPayment.Nout)
            {
                SetImageOn(paymentCheckImage, true);
                paymentOn = true;
            }
            else
            {
                SetImageOn(paymentCheckImage, false);
                // A missing earlier step clears this later field's text.
                paymentInput.setText("");
            }

            // The exchange-rate row is visible only when DeliveryMethodSelected found a welcome or
            // special bank option.
            boolean exchangeOn = (exchangeRateLayout.getVisibility() == View.VISIBLE);

            // Enabled or disable relevant fields
            if ((exchangeOn && exchangeRateSelectedIfNeeded && paymentOn) || (!exchangeOn && paymentOn))
            {
                // Reached only with payment set and, when the exchange-rate row shows, a rate
                // chosen. The destination is enabled first, then the source unless the delivery is
                // WeChat, where the amount comes from the airtime picker.
                SetAmountInputEnabled(false, true);
                detailsLayout.animate().alpha(1f).setDuration(1500);
                detailsLayout.setVisibility(View.VISIBLE);
                sourceInput.requestFocus();
                sourceInput.setSelection((sourceInput.getText() == null) ? 0 : sourceInput.getText().length());
                SetImageOn(exchangeRateCheckImage, true);

                if (selValues.delivery != SendObject.SelectDelivery.WeChat) { SetAmountInputEnabled(true, true); TextResize(sourceInput); TextResize(destInput); }

                // The stored amount is placed once and then forgotten.
                if (selValuesInitialAmount > 0)
                {
                    sourceInput.setText(Utility.Formatting.FormatDouble(selValuesInitialAmount, false));
                    selValuesInitialAmount = 0;
                }

                // Builds the currency lists and recalculates rate and fees.
                SetCurrencies(true);

                // Pop the rates into the page
                if (!amountsBeenOn && selValues.delivery != SendObject.SelectDelivery.WeChat)
                {
                    amountsBeenOn = true;
                    // First time only, and not for WeChat: if the destination is below 1, the
                    // source is set to 1 / exchangeRate so the destination works out to about one
                    // unit. With a rate of 0.5, the source becomes 2.
                    if (Utility.Formatting.StringToDoubleLocal(Utility.Page.GetTextInputEditTextValue(destInput)) < 1)
                    {
                        sourceInput.setText(Utility.Formatting.FormatDouble((1 / exchangeRate),true));
                    }
                }
            }
            else
            {
                // Disables both amounts, hides the details and clears rate and fee through
                // SetCurrencies(false).
                SetAmountInputEnabled(true, false);
                SetAmountInputEnabled(false, false);
                detailsLayout.setVisibility(View.GONE);
                detailsLayout.animate().alpha(0f).setDuration(1500);
                SetCurrencies(false);
                SetImageOn(exchangeRateCheckImage, false);
            }

            // Enabled/disabled send button
            sendButtonOn = paymentOn;
            // The button is enabled on payment alone; amounts and limits are checked in
            // SendButtonClicked.
            if (sendButtonOn) { Utility.Formatting.SetButtonTintDarkBlue(context, sendButton); }
            else { Utility.Formatting.SetButtonTintGrey(context, sendButton); }
        }

        /**
         * On blocks the amount fields and hides the total while rates load. Off lifts the block
         * and re-applies the enabled states recorded while blocked.
         */
        private void MakeTextsBlocker(boolean blockerOn)
        {
            // For initial loading of values this blocks editing of the source and destination text fields
            if (blockerOn) {
                blockOn = true;
                sourceBlock.startShimmer();
                destBlock.startShimmer();
                totalToPayText.setVisibility(View.INVISIBLE);
            }
            else {
                blockOn = false;
                SetInputEnabledAndBlocked(true, sourceEnabled);
                SetInputEnabledAndBlocked(false, destEnabled);
                totalToPayText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Records the requested state first, so MakeTextsBlocker(false) can apply it later.
         */
        private void SetAmountInputEnabled(boolean source, boolean on)
        {
            if (source) {
                sourceEnabled = on;
                SetInputEnabledAndBlocked(true, on);
            }
            else {
                destEnabled = on;
                SetInputEnabledAndBlocked(false, on);
            }
        }

        /**
         * While blocked, fields stay disabled whatever is asked. Enabling hides the shimmer and
         * shows the surrounding TextInputLayout, the field's grandparent. For the source it also
         * resizes the text to the payment field's width.
         */
        private void SetInputEnabledAndBlocked(boolean source, boolean enable)
        {
            TextInputEditText textInput = (source) ? sourceInput : destInput;

            if (!blockOn && enable)
            {
                ShimmerFrameLayout block = (source) ? sourceBlock : destBlock;
                block.setVisibility(View.GONE);
                textInput.setEnabled(true);
                ((TextInputLayout) textInput.getParent().getParent()).setVisibility(View.VISIBLE);
                if (source) { TextResize(sourceInput, paymentInput.getWidth()); }
            }
            else
            {
                textInput.setEnabled(false);
            }
        }

        private void SetImageOn (ImageView image, boolean on) {
            if (on) { image.setColorFilter(ContextCompat.getColor(context, R.color.SpBlue)); }
            else { image.setColorFilter(ContextCompat.getColor(context, R.color.White)); }
        }

        private void TextResize(TextInputEditText input) { TextResize(input, 0); }
        /**
         * Fits text to the width, treating each character as about textSize pixels wide. It
         * shrinks in 5 px steps until under 95 percent, grows until over 85 percent, then clamps
         * to the bounds. With width 1000, 8 characters and size 140, it shrinks to 115 (920 px),
         * stops, and is then clamped.
         */
        private void TextResize(TextInputEditText input, double width)
        {
            // 0 means use the field's own width. An unmeasured field has width 0, and then nothing
            // changes.
            if (width <= 0) { width = input.getWidth(); }
            int charCount = (input.getText() == null) ? 0 : input.getText().toString().length();

            if (charCount > 0  && width > 0)
            {
                float textSize = input.getTextSize();
                while (textSize * charCount >= width * 0.95)
                {
                    textSize -= 5;
                }

                while (textSize * charCount <= width * 0.85)
                {
                    textSize += 5;
                }

                if (textSize > textResizeMax) { input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textResizeMax); }
                else if (textSize < textResizeMin) { input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textResizeMin); }
                else input.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) textSize);
            }
        }

        /**
         * Passes the current recipient so the picker can mark it, and adds a country limit when
         * withdrawing from an alternative wallet with a known country. The pick returns as action
         * 0.
         */
        private void RecipientSelect() {
            Intent intent = new Intent(context, SendSelectRecipient.class);
            Bundle extras = new Bundle();
            extras.putInt("SELBENID", selValues.recipientID);

            if (selValues.withdrawFromAltWallet && selValues.destCountry != null) {
                extras.putString("RECLIMCOUNTRYCODE", selValues.destCountry.code);
            }
            intent.putExtras(extras);

            if (getActivity() != null) { getActivity().startActivityForResult(intent, 1); }
        }

        /**
         * Sets the recipient, destination country and currency, the transfer reason from the
         * recipient, and the header, then rebuilds the available options. A recipient that is not
         * found resets the ID to 0.
         */
        private void RecipientSelected(int recipientID) {
            Recipient recipient = SessionVariables.Get.Recipient(context, recipientID);
            selValues.recipientID = recipientID;

            if (recipient != null) {
                recipientInput.setText(recipient.name);
                // The recipient's country code is expected to resolve, since the country's
                // currency and name are read straight away.
                Country destCountry = Utility.Country.GetCountryFromCountryCode(context, recipient.countryCode);
                selValues.destCountry = destCountry;
                selValues.destCurrency = destCountry.currency;
                selValues.details.transferReason = Utility.Settings.GetReasonMessageFromCode(context, recipient.reasonForSending);
                headerText.setText(String.format(getString(R.string.Send_HeaderCountry), destCountry.name));

                // A recipient whose phone number resolves to the CN code gets that country's
                // currency as the destination currency.
                Country debitingCountry = Utility.Country.GetCountryFromPhoneNumber(context, recipient.mobile);
                if (debitingCountry != null && debitingCountry.code.equalsIgnoreCase(getString(R.string.CountryCode_CN))) { selValues.destCurrency = debitingCountry.currency; }

                SetAvailablePaymentAndDeliveries();

                // For an NG recipient, USD is chosen when destCurrencies, the list from the last
                // BuildDestList run, contains it.
                if (destCountry.code.equals(getString(R.string.CountryCode_NG)))
                {
                    String dollarCurrency = getString(R.string.CountryCurrency_US);
                    if (destCurrencies.contains(dollarCurrency))
                    {
                        selValues.destCurrency = dollarCurrency;
                    }
                }
            } else {
                selValues.recipientID = 0;
            }

            SetPageValues();

            // With no delivery yet, focusing the delivery field opens its picker.
            if (selValues.delivery == SendObject.SelectDelivery.Nout) {
                deliveryInput.requestFocus();
            }
        }

        /**
         * Collects every delivery offered from the source currency to the destination country,
         * across destination currencies and without duplicates, plus the payments the user also
         * has. Wallet counts only with a positive balance. It then auto-selects when there is one
         * option or when the current choice is still offered.
         */
        private void SetAvailablePaymentAndDeliveries()
        {
            availableDeliveries.clear();
            availablePayments.clear();
            if (rates != null)
            {
                for (int i = 0; i < rates.size(); i++)
                {
                    CountryCharge rate = rates.get(i);
                    if (rate.destinationCountry.equals(selValues.destCountry.code) && rate.sourceCurrency.equals(selValues.sourceCurrency))
                    {
                        // Add deliveries if not already present
                        for (int ii = 0; ii < rate.deliveries.size(); ii++)
                        {
                            SendObject.SelectDelivery delivery = SendObject.Delivery.Get(rate.deliveries.get(ii).method);
                            if (!availableDeliveries.contains(delivery)) { availableDeliveries.add(delivery); }
                        }

                        // Add payments if not already present and user has
                        for (int ii = 0; ii < rate.payments.size(); ii++)
                        {
                            SendObject.SelectPayment payment = SendObject.Payment.Get(rate.payments.get(ii).method);
                            // Wallet is offered only with a positive balance.
                            if (!availablePayments.contains(payment) && userPayments.contains(payment)) {
                                if (payment == SendObject.SelectPayment.Wallet) {
                                    if (user.walletBalance.intValue() > 0)
                                    {
                                        availablePayments.add(payment);
                                    }
                                }
                                else
                                {
                                    availablePayments.add(payment);
                                }
                            }
                        }
                    }
                }
            }

            // A single delivery is picked automatically; otherwise the current one is replayed if
            // it is still offered.
            if (availableDeliveries.size() == 1) { DeliveryMethodSelected(GetDeliveryMethodTitle(availableDeliveries.get(0)), false); }
            else if (selValues.delivery != SendObject.SelectDelivery.Nout && availableDeliveries.contains(selValues.delivery)) { DeliveryMethodSelected(GetDeliveryMethodTitle(selValues.delivery), false); }

            if (availablePayments.size() == 1) { PaymentMethodSelected(GetPaymentMethodTitle(availablePayments.get(0))); }
            else if (selValues.payment != SendObject.SelectPayment.Nout && availablePayments.contains(selValues.payment)) { PaymentMethodSelected(GetPaymentMethodTitle(selValues.payment)); }
        }

        /**
         * Lists only Bank, MobileMoney, WeChat, Alipay and CashPickup. Other deliveries in the
         * list get no entry, so bank variants appear once, as Bank. The current delivery is
         * pre-checked; -1 checks nothing.
         */
        private void DeliveryMethodSelect() {
            ArrayList<CharSequence> deliveryChoicesList = new ArrayList<>();
            int checkedItem = -1;
            for (int i = 0; i < availableDeliveries.size(); i++) {
                SendObject.SelectDelivery delivery = availableDeliveries.get(i);
                switch (delivery)
                {
                    case Nout: continue;
                    case Bank: deliveryChoicesList.add(GetDeliveryMethodTitle(delivery)); if (selValues.delivery == SendObject.SelectDelivery.Bank) { checkedItem = deliveryChoicesList.size() - 1; } break;
                    case MobileMoney: deliveryChoicesList.add(GetDeliveryMethodTitle(delivery)); if (selValues.delivery == SendObject.SelectDelivery.MobileMoney) { checkedItem = deliveryChoicesList.size() - 1; } break;
                    case WeChat: deliveryChoicesList.add(GetDeliveryMethodTitle(delivery)); if (selValues.delivery == SendObject.SelectDelivery.WeChat) { checkedItem = deliveryChoicesList.size() - 1; } break;
                    case Alipay: deliveryChoicesList.add(GetDeliveryMethodTitle(delivery)); if (selValues.delivery == SendObject.SelectDelivery.Alipay) { checkedItem = deliveryChoicesList.size() - 1; } break;
                    case CashPickup: deliveryChoicesList.add(GetDeliveryMethodTitle(delivery)); if (selValues.delivery == SendObject.SelectDelivery.CashPickup) { checkedItem = deliveryChoicesList.size() - 1; } break;
                }
            }
            // Titles are mapped back to deliveries by their text in DeliveryMethodSelected.
            final CharSequence[] deliveryChoices = deliveryChoicesList.toArray(new CharSequence[deliveryChoicesList.size()]);

            new MaterialAlertDialogBuilder(context)
                    .setTitle(getString(R.string.Send_HeaderDelivery))
                    .setCancelable(true)
                    .setSingleChoiceItems(deliveryChoices, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInt, int itemIndex) {
                            DeliveryMethodSelected(deliveryChoices[itemIndex], true);
                            dialogInt.dismiss();
                        }
                    })
                    .show();
        }

        private String GetDeliveryMethodTitle(SendObject.SelectDelivery delivery)
        {
            switch (delivery)
            {
                case Bank: case BankSpecial: case BankWelcome: return context.getString(R.string.Send_DeliveryMethodBank);
                case MobileMoney: return context.getString(R.string.Send_DeliveryMethodMobile);
                case WeChat: return context.getString(R.string.Send_DeliveryMethodWeChat);
                case CashPickup: return context.getString(R.string.Send_DeliveryMethodCashPickup);
                case Alipay: return context.getString(R.string.Send_DeliveryMethodAlipay);
            }

            return "";
        }

        /**
         * Maps a title back to a delivery by substring, in a fixed order, and only if that
         * delivery is offered. Any bank title sets Bank and shows the exchange-rate row when a
         * welcome or special option exists, plus the welcome banner for welcome. Unmatched text
         * sets Nout and clears the field.
         */
        private void DeliveryMethodSelected(CharSequence deliveryItem, boolean moveOn)
        {
            String selValue = deliveryItem.toString();

            if (selValue.contains(context.getString(R.string.Send_DeliveryMethodMobile)) && availableDeliveries.contains(SendObject.SelectDelivery.MobileMoney)) { selValues.delivery = SendObject.SelectDelivery.MobileMoney; }
            else if (selValue.contains(context.getString(R.string.Send_DeliveryMethodWeChat)) && availableDeliveries.contains((SendObject.SelectDelivery.WeChat))) { selValues.delivery = SendObject.SelectDelivery.WeChat; }
            else if (selValue.contains(context.getString(R.string.Send_DeliveryMethodAlipay)) && availableDeliveries.contains(SendObject.SelectDelivery.Alipay)) { selValue = deliveryItem.toString(); selValues.delivery = SendObject.SelectDelivery.Alipay; }
            else if (selValue.contains(context.getString(R.string.Send_DeliveryMethodBank))) {
                // When a welcome option exists, the banner fades in over three seconds.
                if (availableDeliveries.contains(SendObject.SelectDelivery.BankWelcome)) {
                    selValues.delivery = SendObject.SelectDelivery.Bank;
                    indiaFirstTimeLayout.setVisibility(View.VISIBLE);
                    indiaFirstTimeLayout.animate().alpha(1f).setDuration(3000);
                    exchangeRateLayout.setVisibility(View.VISIBLE);
                }
                else if (availableDeliveries.contains(SendObject.SelectDelivery.BankSpecial)) {
                    selValues.delivery = SendObject.SelectDelivery.Bank;
                    exchangeRateLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    selValues.delivery = SendObject.SelectDelivery.Bank;
                    exchangeRateLayout.setVisibility(View.GONE);
                }
            }
            else if (selValue.contains(getString(R.string.Send_DeliveryMethodWallet)) && availableDeliveries.contains(SendObject.SelectDelivery.Wallet)) { selValue = deliveryItem.toString(); selValues.delivery = SendObject.SelectDelivery.Wallet; }
            else if (selValue.contains(context.getString(R.string.Send_DeliveryMethodCashPickup)) && availableDeliveries.contains(SendObject.SelectDelivery.CashPickup)) { selValue = deliveryItem.toString(); selValues.delivery = SendObject.SelectDelivery.CashPickup; }
            else { selValues.delivery = SendObject.SelectDelivery.Nout; selValue = ""; }

            // Always calculate exchange rates again
            deliveryInput.setText(selValue);
            // Runs before the airtime switch, so the amount fields are enabled or disabled first
            // and then adjusted for WeChat.
            SetPageValues();

            // Show airtime amounts
            if (selValues.delivery == SendObject.SelectDelivery.WeChat) {
                // Only on the switch into WeChat: the airtime row replaces the destination row,
                // and the source field is shown but disabled.
                if (airtimeLayout.getVisibility() == View.GONE) {
                    airtimeLayout.setVisibility(View.VISIBLE);
                    destLayout.setVisibility(View.GONE);
                    sourceBlock.setVisibility(View.GONE);
                    ((TextInputLayout) sourceInput.getParent().getParent()).setVisibility(View.VISIBLE);
                    SetAmountInputEnabled(true, false);
                }
            }
            // Hide airtime amounts
            else if (airtimeLayout.getVisibility() == View.VISIBLE)
            {
                // Only on the switch away from WeChat: the destination row returns and the source
                // is enabled again.
                airtimeLayout.setVisibility(View.GONE);
                destLayout.setVisibility(View.VISIBLE);
                SetAmountInputEnabled(true, true);
            }

            // From the picker, move on: open payment if none is set, or replay the stored payment
            // if SetPageValues cleared its text.
            if (moveOn) {
                if (selValues.payment == SendObject.SelectPayment.Nout) {
                    paymentInput.requestFocus();
                }
                else if (Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(paymentInput))){
                    PaymentMethodSelected(GetPaymentMethodTitle(selValues.payment));
                }
            }
        }

        private void PaymentMethodSelect() {
            ArrayList<CharSequence> paymentChoicesList = new ArrayList<>();
            int checkedItem = -1;

            for (int i = 0; i < availablePayments.size(); i++) {
                SendObject.SelectPayment payment = availablePayments.get(i);
                switch (payment)
                {
                    case Nout: continue;
                    case Bank: paymentChoicesList.add(GetPaymentMethodTitle(payment)); if (selValues.payment == SendObject.SelectPayment.Bank) { checkedItem = paymentChoicesList.size() - 1; } break;
                    case Card: paymentChoicesList.add(GetPaymentMethodTitle(payment)); if (selValues.payment == SendObject.SelectPayment.Card) { checkedItem = paymentChoicesList.size() - 1; } break;
                    case Mobile: paymentChoicesList.add(GetPaymentMethodTitle(payment)); if (selValues.payment == SendObject.SelectPayment.Mobile) { checkedItem = paymentChoicesList.size() - 1; } break;
                    case PayBill: paymentChoicesList.add(GetPaymentMethodTitle(payment)); if (selValues.payment == SendObject.SelectPayment.PayBill) { checkedItem = paymentChoicesList.size() - 1; } break;
                    case Sofort: paymentChoicesList.add(GetPaymentMethodTitle(payment)); if (selValues.payment == SendObject.SelectPayment.Sofort) { checkedItem = paymentChoicesList.size() - 1; } break;
                    case Wallet: paymentChoicesList.add(GetPaymentMethodTitle(payment)); if (selValues.payment == SendObject.SelectPayment.Wallet) { checkedItem = paymentChoicesList.size() - 1; } break;
                    case WeChat: paymentChoicesList.add(GetPaymentMethodTitle(payment)); if (selValues.payment == SendObject.SelectPayment.WeChat) { checkedItem = paymentChoicesList.size() - 1; } break;
                    case Orange: paymentChoicesList.add(GetPaymentMethodTitle(payment)); if (selValues.payment == SendObject.SelectPayment.Orange) { checkedItem = paymentChoicesList.size() - 1; } break;
                }
            }

            final CharSequence[] paymentChoices = paymentChoicesList.toArray(new CharSequence[paymentChoicesList.size()]);
            new MaterialAlertDialogBuilder(context)
                    .setTitle(context.getString(R.string.Send_HeaderPayment))
                    .setCancelable(true)
                    .setSingleChoiceItems(paymentChoices, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInt, int itemIndex) {
                            PaymentMethodSelected(paymentChoices[itemIndex]);
                            dialogInt.dismiss();
                        }
                    })
                    .show();
        }

        /**
         * The Mobile title depends on the source currency code, so the same method reads
         * differently for KES, UGX and other currencies.
         */
        private String GetPaymentMethodTitle(SendObject.SelectPayment payment)
        {
            switch (payment)
            {
                case Bank: return context.getString(R.string.Send_PaymentMethodBank);
                case Card: return context.getString(R.string.Send_PaymentMethodDebitCard);
                case Mobile:
                    if (selValues.sourceCurrency.equals("KES")) { return context.getString(R.string.Send_PaymentMethodMobileKenya); }
                    else if (selValues.sourceCurrency.equals("UGX")) { return context.getString(R.string.Send_PaymentMethodMobileUganda); }
                    else { return context.getString(R.string.Send_PaymentMethodMobile); }
                case PayBill: return context.getString(R.string.Send_PaymentMethodPayBill);
                case Sofort: return context.getString(R.string.Send_PaymentMethodSofort);
                case Wallet: return context.getString(R.string.Send_PaymentMethodWallet);
                case WeChat: return context.getString(R.string.Send_PaymentMethodWeChat);
                case Orange: return context.getString(R.string.Send_PaymentMethodOrange);
            }

            return "";
        }

        /**
         * Maps a title back to a payment by substring, in a fixed order, and only if it is
         * offered; choosing wallet also refreshes the user once. No match sets Nout and clears the
         * text when options exist, and leaves the payment unchanged when there are none. The page
         * is then refreshed, the wallet balance shown, and the rate or airtime picker opened if
         * still needed.
         */
        private void PaymentMethodSelected(CharSequence paymentItem)
        {
            String selValue = paymentItem.toString();

            // Any of the three mobile titles counts, because the title shown depends on the source
            // currency.
            if ((selValue.contains(getString(R.string.Send_PaymentMethodMobile)) || selValue.contains(getString(R.string.Send_PaymentMethodMobileKenya)) || selValue.contains(getString(R.string.Send_PaymentMethodMobileUganda)))
                    && availablePayments.contains(SendObject.SelectPayment.Mobile))
            {
                selValues.payment = SendObject.SelectPayment.Mobile;
            }
            else if (selValue.contains(getString(R.string.Send_PaymentMethodBank)) && availablePayments.contains(SendObject.SelectPayment.Bank)) { selValue = paymentItem.toString(); selValues.payment = SendObject.SelectPayment.Bank; }
            else if (selValue.contains(getString(R.string.Send_PaymentMethodDebitCard)) && availablePayments.contains(SendObject.SelectPayment.Card)) { selValue = paymentItem.toString(); selValues.payment = SendObject.SelectPayment.Card; }
            else if (selValue.contains(getString(R.string.Send_PaymentMethodPayBill)) && availablePayments.contains(SendObject.SelectPayment.PayBill)) { selValue = paymentItem.toString(); selValues.payment = SendObject.SelectPayment.PayBill; }
            else if (selValue.contains(getString(R.string.Send_PaymentMethodSofort)) && availablePayments.contains(SendObject.SelectPayment.Sofort)) { selValue = paymentItem.toString(); selValues.payment = SendObject.SelectPayment.Sofort; }
            else if (selValue.contains(getString(R.string.Send_PaymentMethodWallet)) && availablePayments.contains(SendObject.SelectPayment.Wallet)) { selValue = paymentItem.toString(); selValues.payment = SendObject.SelectPayment.Wallet; if (!userUpdated) { new RefreshUser(context).execute(); userUpdated = true; } }
            else if (selValue.contains(getString(R.string.Send_PaymentMethodWeChat)) && availablePayments.contains(SendObject.SelectPayment.WeChat)) { selValue = paymentItem.toString(); selValues.payment = SendObject.SelectPayment.WeChat;}
            else if (selValue.contains(getString(R.string.Send_PaymentMethodOrange)) && availablePayments.contains((SendObject.SelectPayment.Orange))) { selValue = paymentItem.toString(); selValues.payment = SendObject.SelectPayment.Orange; }
            else if (availablePayments.size() > 0) { selValue = ""; selValues.payment = SendObject.SelectPayment.Nout; }

            paymentInput.setText(selValue);
            SetPageValues();

            // Display balance
            if (selValues.payment == SendObject.SelectPayment.Wallet)
            {
                balanceText.setVisibility(View.VISIBLE);
                // The balance is held in hundredths and divided by 100, so 5000 becomes 50 before
                // formatting.
                balanceText.setText(String.format(getString(R.string.Message_SendMoney_PaymentMethodWalletAmount), Utility.Formatting.FormatDouble(Utility.Formatting.IntToDouble(user.walletBalance.intValue()) / 100, true), user.walletCurrency));
            }
            else
            {
                balanceText.setVisibility(View.GONE);
            }

            // Focusing the rate field opens BankSpecialRateSelect when a rate still has to be
            // chosen.
            if (exchangeRateLayout.getVisibility() == View.VISIBLE && !exchangeRateSelectedIfNeeded) { exchangeRateInput.requestFocus(); }
            // After the initial load, an empty airtime amount opens the airtime picker.
            if (!initialLoad &&  airtimeLayout.getVisibility() == View.VISIBLE && Utility.IsNullOrEmpty(Utility.Page.GetTextInputEditTextValue(airtimeInput))) {
                AirtimeAmountSelect();
            }
        }

        /**
         * Builds up to three rate options (welcome, regular and jumbo) from the charges for the
         * destination country and source currency. Each shows 1 / rate to three decimals, so
         * 0.0125 shows 80.000. An option flagged displayOnlyThis clears the others and ends the
         * scan of that charge's deliveries.
         */
        private void BankSpecialRateSelect() {
            ArrayList<CharSequence> bankSpecialChoicesList = new ArrayList<>();
            int checkedItem = -1;

            String amountStringRegular = "";
            String amountStringJumbo = "";
            String amountStringWelcome = "";

            for (int i = 0; i < rates.size(); i++) {
                CountryCharge rate = rates.get(i);

                if (rate.destinationCountry.equals(selValues.destCountry.code) && rate.sourceCurrency.equals(selValues.sourceCurrency)) {
                    for (int ii = 0; ii < rate.deliveries.size(); ii++) {
                        CountryCharge.DeliveryMethod deliveryMethod = rate.deliveries.get(ii);
                        SendObject.SelectDelivery delivery = SendObject.Delivery.Get(deliveryMethod.method);

                        if (delivery == SendObject.SelectDelivery.Bank){
                            double amount = 1 / deliveryMethod.rate;
                            amountStringRegular = String.format(getString(R.string.SendDetails_BankSpecialRegular), Utility.Formatting.FormatDoubleToThreeDecimal(amount), rate.destinationCurrency);
                            if (deliveryMethod.displayOnlyThis) { amountStringJumbo = ""; amountStringWelcome = ""; break; }
                        }
                        else if (delivery == SendObject.SelectDelivery.BankSpecial) {
                            double amount = 1 / deliveryMethod.rate;
                            amountStringJumbo = String.format(getString(R.string.SendDetails_BankSpecialJumbo), Utility.Formatting.FormatDoubleToThreeDecimal(amount), rate.destinationCurrency);
                            if (deliveryMethod.displayOnlyThis) { amountStringRegular = ""; amountStringWelcome = ""; break; }
                        }
                        else if (delivery == SendObject.SelectDelivery.BankWelcome) {
                            double amount = 1 / deliveryMethod.rate;
                            // With a soft maximum, the welcome option also states the cap in the
                            // source currency.
                            if (deliveryMethod.softMaximum > 0) { amountStringWelcome = String.format(getString(R.string.SendDetails_BankSpecialWelcomeSoftMaximum), Utility.Formatting.FormatDoubleToThreeDecimal(amount), rate.destinationCurrency, Utility.Formatting.FormatDouble(deliveryMethod.softMaximum, false), rate.sourceCurrency); }
                            else { amountStringWelcome = String.format(getString(R.string.SendDetails_BankSpecialWelcome), Utility.Formatting.FormatDoubleToThreeDecimal(amount), rate.destinationCurrency); }
                            if (deliveryMethod.displayOnlyThis) { amountStringRegular = ""; amountStringJumbo = ""; break; }
                        }
                    }
                }
            }

            // Add welcome message
            if (!Utility.IsNullOrEmpty(amountStringWelcome))
            {
                // The dialog lists welcome, regular, then jumbo. An option is pre-checked only
                // once a rate exists and it matches the current delivery.
                bankSpecialChoicesList.add(amountStringWelcome);
                if (exchangeRate > 0 && selValues.delivery == SendObject.SelectDelivery.BankWelcome) { checkedItem = bankSpecialChoicesList.size() - 1; }
            }

            // Add regular
            if (!Utility.IsNullOrEmpty(amountStringRegular))
            {
                bankSpecialChoicesList.add(amountStringRegular);
                if (exchangeRate > 0 && selValues.delivery == SendObject.SelectDelivery.Bank) { checkedItem = bankSpecialChoicesList.size() - 1; }
            }

            // Add jumbo
            if (!Utility.IsNullOrEmpty(amountStringJumbo))
            {
                bankSpecialChoicesList.add(amountStringJumbo);
                if (exchangeRate > 0 && selValues.delivery == SendObject.SelectDelivery.BankSpecial) { checkedItem = bankSpecialChoicesList.size() - 1; }
            }

            final CharSequence[] bankSpecialChoices = bankSpecialChoicesList.toArray(new CharSequence[bankSpecialChoicesList.size()]);
            new MaterialAlertDialogBuilder(context)
                    .setTitle(getString(R.string.SendDetails_HeaderExchangeRate))
                    .setCancelable(true)
                    .setSingleChoiceItems(bankSpecialChoices, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInt, int itemIndex) {
                            BankSpecialRateSelected(bankSpecialChoices[itemIndex]);
                            dialogInt.dismiss();
                        }
                    })
                    .show();
        }

        /**
         * Identifies the option by its first five characters against the regular and welcome
         * templates, treating anything else as jumbo. This needs those templates to be at least
         * five characters long and to differ in that prefix. It then finds the rate, sets the
         * source to 1 / rate and recalculates.
         */
        private void BankSpecialRateSelected(CharSequence bankSpecialItem)
        {
            if (bankSpecialItem.toString().startsWith(getString(R.string.SendDetails_BankSpecialRegular).substring(0, 5))) {
                selValues.delivery = SendObject.SelectDelivery.Bank;
            } else if (bankSpecialItem.toString().startsWith(getString(R.string.SendDetails_BankSpecialWelcome).substring(0, 5))) {
                selValues.delivery = SendObject.SelectDelivery.BankWelcome;
            } else {
                selValues.delivery = SendObject.SelectDelivery.BankSpecial;
            }

            // Establish exchange rate
            for (int i = 0; i < rates.size(); i++) {
                CountryCharge charge = rates.get(i);
                if (charge.destinationCountry.equals(selValues.destCountry.code) && charge.sourceCurrency.equals(selValues.sourceCurrency)) {
                    for (int ii = 0; ii < charge.deliveries.size(); ii++) {
                        SendObject.SelectDelivery deliveryMethod = SendObject.Delivery.Get(charge.deliveries.get(ii).method);
                        if (deliveryMethod == selValues.delivery) {
                            // For example, a rate of 0.0125 gives a source amount of 80, so the
                            // destination shows about one unit.
                            exchangeRate = charge.deliveries.get(ii).rate;
                            selValues.amount = (1 / charge.deliveries.get(ii).rate);
                            sourceInput.setText(Utility.Formatting.FormatDouble(selValues.amount, true));
                            AmountChanged(true);
                            exchangeRateSelectedIfNeeded = true;
                            // Ends the scan of this charge only; later charges for the same
                            // country and currency are still checked.
                            break;
                        }
                    }
                }
            }

            SetImageOn(paymentCheckImage, true);
            // Only the option's first line goes into the field.
            exchangeRateInput.setText(bankSpecialItem.toString().split("\n")[0]);
            // Cleared here; the next UpdateExchangeRate recomputes it.
            fee = 0;

            SetPageValues();

            if (!blockOn) {
                // Delayed 50 ms so the scroll happens after the layout changes made by
                // SetPageValues.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        sourceInput.requestFocus();
                    }
                }, 50);
            }
        }

        /**
         * On shows the currency flags and codes, rebuilds both lists and recalculates. Off hides
         * them and zeroes rate and fee.
         */
        private void SetCurrencies(boolean on)
        {
            if (on) {
                sourceImage.setVisibility(View.VISIBLE);
                sourceText.setVisibility(View.VISIBLE);
                destImage.setVisibility(View.VISIBLE);
                destText.setVisibility(View.VISIBLE);
                BuildSourceList();
                BuildDestList();
                UpdateExchangeRate();
            } else {
                sourceImage.setVisibility(View.GONE);
                sourceText.setVisibility(View.GONE);
                destImage.setVisibility(View.GONE);
                destText.setVisibility(View.GONE);
                exchangeRate = 0;
                fee = 0;
            }
        }

        private void UpdateExchangeRate() { UpdateExchangeRate(true); }
        /**
         * Finds the charge for the destination country and the two currency codes shown. It takes
         * the rate, delivery fee and soft maximum from the chosen delivery, adds the payment fee
         * band for the amount and time, and applies any promo discount. A matching charge that
         * lacks the delivery resets delivery to Nout.
         */
        private void UpdateExchangeRate(boolean updateAmounts) {
            // fee is rebuilt from 0 each time, and both fee lookups add to it.
            fee = 0;

            if (selValues.delivery != SendObject.SelectDelivery.Nout && selValues.payment != SendObject.SelectPayment.Nout && selValues.destCountry != null && rates != null) {
                // The currencies come from the labels set by SourceCurrencySelected and
                // DestCurrencySelected, so those must run first.
                String currencySource = sourceText.getText().toString();
                String currencyDest = destText.getText().toString();
                boolean deliveryFound = false;
                boolean paymentFound = false;

                if (!Utility.IsNullOrEmpty(currencySource) && !Utility.IsNullOrEmpty(currencyDest)) {
                    for (int i = 0; i < rates.size(); i++) {
                        CountryCharge rate = rates.get(i);
                        if (rate.destinationCountry.equals(selValues.destCountry.code) && currencySource.equals(rate.sourceCurrency) && currencyDest.equals(rate.destinationCurrency)) {
                            for (int ii = 0; ii < rate.deliveries.size(); ii++) {
                                CountryCharge.DeliveryMethod deliveryMethod = rate.deliveries.get(ii);
                                if (SendObject.Delivery.Get(deliveryMethod.method) == selValues.delivery) {
                                    exchangeRate = deliveryMethod.rate;
                                    if (deliveryMethod.fees != null && deliveryMethod.fees.size() > 0) {
                                        for (int iii = 0; iii < deliveryMethod.fees.size(); iii++) {
                                            CountryCharge.DeliveryMethod.DeliveryFee deliveryFee = deliveryMethod.fees.get(iii);
                                            // The first band holding the amount in the source
                                            // currency wins, and an upper bound of 0 is
                                            // open-ended. With bands 0-100 at 2 and 100-0 at 5, an
                                            // amount of 150 gives a fee of 5.
                                            if (selValues.amount >= deliveryFee.lowerBound && (selValues.amount < deliveryFee.upperBound || deliveryFee.upperBound == 0) && selValues.sourceCurrency.equalsIgnoreCase(deliveryFee.currency)) { fee += deliveryFee.amount; break; }
                                        }
                                    }

                                    // Establish the SoftMaximum for calculating fee
                                    if (deliveryMethod.softMaximum > 0) {
                                        // Above the soft maximum, the next rate is the highest
                                        // rate among the charge's other deliveries.
                                        softMaximum = deliveryMethod.softMaximum;
                                        double nextRate = 0;
                                        for (int iii = 0; iii < rate.deliveries.size();iii++) {
                                            CountryCharge.DeliveryMethod deliveryMethod2 = rate.deliveries.get(iii);
                                            if (!deliveryMethod2.method.equals(deliveryMethod.method) && deliveryMethod2.rate > nextRate) {
                                                nextRate = deliveryMethod2.rate;
                                            }
                                        }
                                        softMaximumNextRate = nextRate;
                                    }
                                    else
                                    {
                                        // Zero turns off the tiered conversion in AmountChanged.
                                        softMaximum = 0;
                                    }

                                    deliveryFound = true;
                                    break;
                                }
                            }

                            // Establish fee for each payment type
                            for (int ii = 0; ii < rate.payments.size() && !paymentFound; ii++) {
                                CountryCharge.PaymentMethod paymentMethod = rate.payments.get(ii);

                                if (SendObject.Payment.Get(paymentMethod.method) == selValues.payment) {
                                    if (paymentMethod.fees != null && paymentMethod.fees.size() > 0)  {
                                        for (int iii = 0; iii < paymentMethod.fees.size(); iii++) {
                                            CountryCharge.PaymentMethod.PaymentFee paymentFee = paymentMethod.fees.get(iii);
                                            // Payment bands also need their delivery time, mapped
                                            // through GetDeliveryTimeForFee, to equal
                                            // selValues.time.
                                            if (selValues.amount >= paymentFee.lowerBound && (selValues.amount < paymentFee.upperBound || paymentFee.upperBound == 0) && selValues.time == GetDeliveryTimeForFee(paymentFee)) {
                                                fee += paymentFee.amount;
                                                // The discount applies to the running fee, which
                                                // already includes any delivery fee found above.
                                                if (selectedPromoCode != null) {
                                                    // Both promo currencies are set, so both must match.
                                                    if (!Utility.IsNullOrEmpty(selectedPromoCode.sourceCurrency) && !Utility.IsNullOrEmpty(selectedPromoCode.destCurrency))
                                                    {
                                                        if (selValues.sourceCurrency.equalsIgnoreCase(selectedPromoCode.sourceCurrency) && selValues.destCurrency.equalsIgnoreCase(selectedPromoCode.destCurrency))
                                                        {
                                                            // amount is a fraction of the fee, and the result is
                                                            // rounded up to cents: a fee of 4.99 with 0.5 gives
                                                            // 2.495, which becomes 2.50.
                                                            fee = Math.ceil((fee - (selectedPromoCode.amount * fee)) * 100) / 100;
                                                        }
                                                    }
                                                    else if (!Utility.IsNullOrEmpty(selectedPromoCode.sourceCurrency))
                                                    {
                                                        // Only a source currency is set: it must match, and
                                                        // the transfer must change currency.
                                                        if (selValues.sourceCurrency.equalsIgnoreCase(selectedPromoCode.sourceCurrency) && !selValues.sourceCurrency.equalsIgnoreCase(selValues.destCurrency))
                                                        {
                                                            fee = Math.ceil((fee - (selectedPromoCode.amount * fee)) * 100) / 100;
                                                        }
                                                    }
                                                    else if (!Utility.IsNullOrEmpty(selectedPromoCode.destCurrency))
                                                    {
                                                        // Only a destination currency is set: it must match,
                                                        // and the transfer must change currency.
                                                        if (selValues.destCurrency.equalsIgnoreCase(selectedPromoCode.destCurrency) && !selValues.sourceCurrency.equalsIgnoreCase(selValues.destCurrency))
                                                        {
                                                            fee = Math.ceil((fee - (selectedPromoCode.amount * fee)) * 100) / 100;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // No currency restriction: any transfer that changes
                                                        // currency qualifies.
                                                        if (!selValues.sourceCurrency.equalsIgnoreCase(selValues.destCurrency))
                                                        {
                                                            fee = Math.ceil((fee - (selectedPromoCode.amount * fee)) * 100) / 100;
                                                        }
                                                    }
                                                }
                                                paymentFound = true;
                                                break;
                                            }
                                        }
                                        // After scanning a matching method's bands, the loop goes
                                        // on to later payments; it ends once a band is found.
                                        continue;
                                    }
                                    // A matching method with no fee bands ends the search with no
                                    // payment fee.
                                    break;
                                }
                            }

                            // The charge matched but the delivery did not, so the delivery is
                            // cleared and the page refreshed, skipping the amount update.
                            if (!deliveryFound) {
                                selValues.delivery = SendObject.SelectDelivery.Nout;
                                exchangeRate = 0;
                                fee = 0;
                                SetPageValues();
                                return;
                            }
                            // Only the first matching charge is used.
                            break;
                        }
                    }
                }
            }

            // Update amounts if required
            if (updateAmounts) { AmountChanged(true); }
        }

        /**
         * "EXP" maps to Instant and "ECO" to ThreeDay; any other value or a null band gives Nout.
         * BuildPage sets the time to Instant, so bands match on "EXP" unless a reloaded send
         * object brings another time.
         */
        private SendObject.SelectTime GetDeliveryTimeForFee(CountryCharge.PaymentMethod.PaymentFee fee) {
            if (fee != null && !Utility.IsNullOrEmpty(fee.deliveryTime)) {
                String time = fee.deliveryTime;

                switch (time) {
                    case "EXP":
                        return SendObject.SelectTime.Instant;
                    case "ECO":
                        return SendObject.SelectTime.ThreeDay;
                }
            }

            return SendObject.SelectTime.Nout;
        }

        /**
         * Lists the source currencies of charges to the destination country that accept the
         * current payment method. A non-empty current source that is not listed is replaced by the
         * first listed one. The source label and flag are then updated.
         */
        private void BuildSourceList() {
            sourceCurrencies.clear();
            if (selValues.destCountry != null && rates != null) {
                for (int i = 0; i < rates.size(); i++) {
                    CountryCharge rate = rates.get(i);
                    if (rate.destinationCountry.equals(selValues.destCountry.code) && !sourceCurrencies.contains(rate.sourceCurrency)) {

                        String paymentMethod = selValues.GetPaymentMethodString();
                        if (!Utility.IsNullOrEmpty(paymentMethod)) {
                            for (int ii = 0; ii < rate.payments.size(); ii++) {
                                if (rate.payments.get(ii).method.equals(paymentMethod)) {
                                    sourceCurrencies.add(rate.sourceCurrency);
                                }
                            }
                        }
                    }
                }
            }

            // An empty source currency is left for SourceCurrencySelected, which takes the first
            // entry.
            if (!Utility.IsNullOrEmpty(selValues.sourceCurrency) && sourceCurrencies.size() > 0 && sourceCurrencies.contains(selValues.sourceCurrency) == false) { selValues.sourceCurrency = sourceCurrencies.get(0); }

            SourceCurrencySelected(selValues.sourceCurrency);
        }

        /**
         * Lists the destination currencies for the destination country and current source
         * currency, then keeps the current one if it is listed or takes the first.
         */
        private void BuildDestList() {
            destCurrencies.clear();
            if (selValues.destCountry != null && destCountries != null && selValues.sourceCurrency != null && rates != null) {
                for (int i = 0; i < rates.size(); i++) {
                    CountryCharge rate = rates.get(i);

                    if (rate.destinationCountry.equals(selValues.destCountry.code) && selValues.sourceCurrency.equals(rate.sourceCurrency) && !destCurrencies.contains(rate.destinationCurrency)) {
                        destCurrencies.add(rate.destinationCurrency);
                    }
                }
            }

            DestCurrencySelected(selValues.destCurrency);
        }

        private void SourceCurrencySelected(String sourceCurrency) {
            if (Utility.IsNullOrEmpty(sourceCurrency)) { sourceCurrency = sourceCurrencies.get(0); }
            selValues.sourceCurrency = sourceCurrency;
            sourceText.setText(sourceCurrency);

            String sourceCountryCode = Utility.Country.GetSourceCountryCodeFromCurrency(context, sourceCurrency);
            Drawable flag = Utility.Formatting.GetDrawableFlag(context, sourceCountryCode);
            if (flag == null) { sourceImage.setVisibility(View.GONE); }
            else { sourceImage.setVisibility(View.VISIBLE); sourceImage.setImageDrawable(flag); }
        }

        private void DestCurrencySelected(String destCurrency) {
            // Empty or unlisted currencies fall back to the first listed entry.
            if (Utility.IsNullOrEmpty(destCurrency) || (destCurrencies.size() > 0 && !destCurrencies.contains(destCurrency))) { destCurrency = destCurrencies.get(0); }
            selValues.destCurrency = destCurrency;
            destText.setText(destCurrency);
            // The airtime label shows the same currency as the destination.
            airtimeText.setText(destCurrency);

            // USD maps straight to the US flag instead of going through a currency lookup.
            String destCountryCode = (destCurrency.equals("USD")) ? "US" : Utility.Country.GetDestinationCountryCodeFromCurrency(context, destCurrency);
            Drawable flag = Utility.Formatting.GetDrawableFlag(context, destCountryCode);
            if (flag == null) { destImage.setVisibility(View.GONE); airtimeImage.setVisibility(View.GONE); }
            else {
                destImage.setVisibility(View.VISIBLE); destImage.setImageDrawable(flag);
                airtimeImage.setVisibility(View.VISIBLE); airtimeImage.setImageDrawable(flag);
            }
        }

        private void SourceCurrencySelect() {

            // The current currency is pre-checked by index; -1 checks nothing.
            final CharSequence[] sourceCurrencyChoices = sourceCurrencies.toArray(new CharSequence[sourceCurrencies.size()]);

            new MaterialAlertDialogBuilder(context)
                    .setTitle(getString(R.string.Send_HeaderSourceCurrency))
                    .setCancelable(true)
                    .setSingleChoiceItems(sourceCurrencyChoices, sourceCurrencies.indexOf(selValues.sourceCurrency), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInt, int itemIndex) {
                            SourceCurrencySelected(sourceCurrencyChoices[itemIndex].toString());
                            // A new currency changes which charge applies, so rate and amounts are
                            // recomputed.
                            UpdateExchangeRate();
                            dialogInt.dismiss();
                        }
                    })
                    .show();
        }

        private void DestCurrencySelect() {

            final CharSequence[] destCurrencyChoices = destCurrencies.toArray(new CharSequence[destCurrencies.size()]);

            new MaterialAlertDialogBuilder(context)
                    .setTitle(getString(R.string.Send_HeaderDestCurrency))
                    .setCancelable(true)
                    .setSingleChoiceItems(destCurrencyChoices, destCurrencies.indexOf(selValues.destCurrency), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInt, int itemIndex) {
                            DestCurrencySelected(destCurrencyChoices[itemIndex].toString());
                            UpdateExchangeRate();
                            dialogInt.dismiss();
                        }
                    })
                    .show();
        }

        /**
         * Converts between the two fields, with tiers when softMaximum is set, then takes the
         * source as the amount, recomputes fees without recursing and shows amount plus fee. With
         * soft maximum 500, rate 90 and next rate 85, a source of 600 gives 500 × 90 + 100 × 85 =
         * 53500. A destination of 53500 gives back 500 + 8500 / 85 = 600.
         */
        private void AmountChanged(boolean sourceChanged) {
            if (sourceChanged) {

                double amount = Utility.Formatting.StringToDoubleLocal(Utility.Page.GetTextInputEditTextValue(sourceInput));
                if (softMaximum == 0) {
                    // No tier: destination = source × rate.
                    destInput.setText(Utility.Formatting.FormatDouble((amount * exchangeRate), true));
                }
                else
                {
                    if (amount < softMaximum) {
                        destInput.setText(Utility.Formatting.FormatDouble((amount * exchangeRate), true));
                    }
                    else {
                        destInput.setText(Utility.Formatting.FormatDouble(((softMaximum * exchangeRate) + ((amount - softMaximum) * softMaximumNextRate)), true));
                    }
                }
            } else {
                double amount = Utility.Formatting.StringToDoubleLocal(Utility.Page.GetTextInputEditTextValue(destInput));
                if (softMaximum == 0) {
                    sourceInput.setText(Utility.Formatting.FormatDouble((amount / exchangeRate),true));
                }
                else {

                    // On the destination side the tier boundary is softMaximum × rate.
                    if (amount < softMaximum * exchangeRate) {
                        sourceInput.setText(Utility.Formatting.FormatDouble((amount / exchangeRate),true));
                    }
                    else {
                        sourceInput.setText(Utility.Formatting.FormatDouble(((softMaximum * exchangeRate / exchangeRate) + ((amount - (softMaximum * exchangeRate)) / softMaximumNextRate)), true));
                    }
                }
            }

            // Calculate fees
            selValues.amount = Utility.Formatting.StringToDoubleLocal(Utility.Page.GetTextInputEditTextValue(sourceInput));
            // false stops UpdateExchangeRate from calling AmountChanged again.
            UpdateExchangeRate(false);
            // The total is amount plus fee in the source currency; for example 100 with a fee of
            // 2.50 totals 102.5 before formatting.
            totalToPayText.setText(String.format("%1$s %2$s", Utility.Formatting.FormatDouble((selValues.amount + fee), true), selValues.sourceCurrency));
        }

        /**
         * Offers the fixed amounts of the first charge for the destination country and source
         * currency whose delivery matches; the current whole amount is pre-checked.
         */
        private void AirtimeAmountSelect() {

            ArrayList<CharSequence> airtimeAmountChoicesList = new ArrayList<>();
            int checkedItem = -1;
            int amount = (int) Utility.Formatting.StringToDoubleLocal(Utility.Page.GetTextInputEditTextValue(airtimeInput));

            if (rates != null) {
                for (int i = 0; i < rates.size(); i++) {
                    CountryCharge rate = rates.get(i);

                    if (rate.destinationCountry.equals(selValues.destCountry.code) && rate.sourceCurrency.equals(selValues.sourceCurrency)) {
                        for (int ii = 0; ii < rate.deliveries.size(); ii++) {
                            CountryCharge.DeliveryMethod deliveryMethod = rate.deliveries.get(ii);
                            if (SendObject.Delivery.Get(deliveryMethod.method) == selValues.delivery) {
                                for (int iii = 0; iii < deliveryMethod.amounts.size(); iii++) {
                                    airtimeAmountChoicesList.add(deliveryMethod.amounts.get(iii).toString());
                                    if (amount == deliveryMethod.amounts.get(iii).longValue()) {
                                        checkedItem = iii;
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // Stops at the first charge that gave any amounts.
                    if (airtimeAmountChoicesList.size() > 0) { break; }
                }
            }

            final CharSequence[] airtimeAmountChoices = airtimeAmountChoicesList.toArray(new CharSequence[airtimeAmountChoicesList.size()]);

            new MaterialAlertDialogBuilder(context)
                    .setTitle(getString(R.string.Send_HeaderDest))
                    .setCancelable(true)
                    .setSingleChoiceItems(airtimeAmountChoices, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInt, int itemIndex) {
                            AirtimeAmountSelected(airtimeAmountChoices[itemIndex].toString());
                            AmountChanged(false);
                            dialogInt.dismiss();
                        }
                    })
                    .show();
        }

        /**
         * Puts the raw value in the destination field and a formatted copy in the airtime field,
         * then converts to the source.
         */
        private void AirtimeAmountSelected(String value) {
            double amount = Utility.Formatting.StringToDoubleLocal(value);
            destInput.setText(value);
            airtimeInput.setText(Utility.Formatting.FormatDouble(amount, false));
            AmountChanged(false);
        }

        /**
         * Copies the current rate, fee and the user's occupation into details before serialising,
         * so the details screen sees them; its result returns as action 1.
         */
        private void SendDetailsChange() {
            selValues.details.exchangeRate = exchangeRate;
            selValues.details.fee = fee;
            selValues.details.occupation = user.occupation;
            Intent intent = new Intent(context, SendDetails.class);
            Bundle extras = new Bundle();
            extras.putString("SENDDETSSENDOBJ", SendObject.SerializeToJson(selValues));
            intent.putExtras(extras);
            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 1);
            }
        }

        /**
         * Copies reason and occupation back. An empty promo clears the code. A different code is
         * looked up among the user's promo codes and, if found, becomes selectedPromoCode and fees
         * are recomputed.
         */
        private void SendDetailsChanged(String jsonString)
        {
            if (!Utility.IsNullOrEmpty(jsonString))
            {
                SendObject sendObject = SendObject.DeserializeFromJson(jsonString);
                if (sendObject != null && sendObject.details != null)
                {
                    selValues.details.transferReason = sendObject.details.transferReason;
                    selValues.details.occupation = sendObject.details.occupation;

                    if (Utility.IsNullOrEmpty(sendObject.details.promoCode)) {
                        selValues.details.promoCode = "";
                    }
                    else if (!selValues.details.promoCode.equals(sendObject.details.promoCode)) {
                        boolean foundPromo = false;
                        // Cleared before the search, so a code that is not in the user's list
                        // leaves no active promo.
                        selectedPromoCode = null;

                        for (int i = 0; i < user.promoCodes.size(); i++) {
                            PromoCode promoCode = user.promoCodes.get(i);
                            if (promoCode.code.equals(sendObject.details.promoCode)) {
                                selectedPromoCode = promoCode;
                                foundPromo = true;
                                selValues.details.promoCode = promoCode.code;
                                break;
                            }
                        }

                        if (foundPromo) { UpdateExchangeRate(); }
                    }
                }
            }
        }

        /**
         * Checks in order: a card chosen (otherwise the card picker opens), a charge for the exact
         * currencies, payment limits on the source amount, delivery limits on the destination
         * amount, user readiness, a transfer reason, and for Bank an account number. Only then
         * does it call SubmitInitial.
         */
        private void SendButtonClicked()
        {
            if (sendButtonOn)
            {
                // Card payments need a card first; the picker's result (action 5) calls back here
                // with the ID set.
                if (selValues.payment == SendObject.SelectPayment.Card && selValues.cardID == 0) { DebitCardSelect(); }
                else
                {
                    boolean validationSuccessful = false;

                    // Determine which currency values to use
                    CountryCharge selectedRate = null;
                    for (int i = 0; i < rates.size(); i++) {
                        CountryCharge charge = rates.get(i);
                        // All three must match; without such a charge a toast is shown and nothing
                        // else happens.
                        if (charge.destinationCountry.equals(selValues.destCountry.code) && charge.sourceCurrency.equals(selValues.sourceCurrency) && charge.destinationCurrency.equals(selValues.destCurrency))
                        {
                            selectedRate = charge;
                            break;
                        }
                    }

                    // Abort if charge couldn't be found
                    if (selectedRate == null) { Utility.ToastMessage(context, getString(R.string.Message_InvalidFieldsDetail)); return; }

                    double sourceValue = Utility.Formatting.StringToDoubleLocal(Utility.Page.GetTextInputEditTextValue(sourceInput));
                    double destValue = Utility.Formatting.StringToDoubleLocal(Utility.Page.GetTextInputEditTextValue(destInput));

                    // Check amounts input against payment methods and delivery method minimums
                    for (int i = 0; i < selectedRate.payments.size(); i ++)
                    {
                        CountryCharge.PaymentMethod payment = selectedRate.payments.get(i);
                        if (payment.method.equals(selValues.GetPaymentMethodString()))
                        {
                            // A maximum of 0 means no maximum: with minimum 10 and maximum 0, a
                            // source of 5 fails and 15 passes.
                            if (sourceValue >= payment.minimum) {
                                if (!(payment.maximum > 0 && sourceValue > payment.maximum)) {
                                    validationSuccessful = true;
                                }
                                else { Utility.ToastMessage(context, String.format(getString(R.string.Message_SendMoney_PaymentMethodChangedAmount), String.valueOf(payment.minimum), selValues.sourceCurrency, String.valueOf(payment.maximum), selValues.sourceCurrency)); }
                            }
                            else { Utility.ToastMessage(context, String.format(getString(R.string.Message_SendMoney_SendMinimumAmountByMinimum), String.valueOf(payment.minimum))); }
                            break;
                        }
                    }

                    // Reached only when the payment method was found and passed; a method missing
                    // from the charge fails with no message.
                    if (validationSuccessful)
                    {
                        validationSuccessful = false;
                        for (int i = 0; i < selectedRate.deliveries.size(); i ++)
                        {
                            CountryCharge.DeliveryMethod delivery = selectedRate.deliveries.get(i);
                            if (delivery.method.equals(selValues.GetDeliveryMethodString()))
                            {
                                // Same rule for the delivery, checked against the destination
                                // amount.
                                if (destValue >= delivery.minimum) {
                                    if (!(delivery.maximum > 0 && destValue > delivery.maximum)) {
                                        validationSuccessful = true;
                                    }
                                    else { Utility.ToastMessage(context, String.format(getString(R.string.Message_SendMoney_SendDestinationMinimumMaximumAmount), String.valueOf(delivery.minimum), selValues.destCurrency, String.valueOf(delivery.maximum), selValues.destCurrency)); }
                                }
                                else { Utility.ToastMessage(context, String.format(getString(R.string.Message_SendMoney_SendDestinationMinimumAmount), String.valueOf(delivery.minimum), selValues.destCurrency)); }
                                break;
                            }
                        }
                    }

                    if (validationSuccessful) {
                        // The source field's value becomes the submitted amount.
                        selValues.amount = sourceValue;
                        // Users not ready for transactions are sent to Verify instead.
                        boolean proceed = Utility.User.UserIsReadyForTransactions(context);
                        if (proceed) {
                            // Without a reason the reason picker opens, and the user presses send
                            // again after choosing.
                            if (Utility.IsNullOrEmpty(selValues.details.transferReason)) { ReasonSelect(); }
                            else {
                                // Only plain Bank checks for an account number; BankSpecial and
                                // BankWelcome submit directly.
                                if (selValues.delivery == SendObject.SelectDelivery.Bank) {
                                    Recipient recipient = SessionVariables.Get.Recipient(context, selValues.recipientID);
                                    // A recipient missing an account number gets an offer to edit
                                    // it instead of a submission.
                                    if (recipient != null && Utility.IsNullOrEmpty(recipient.bankDetails.accountNumber)) {
                                        final Integer benefID = selValues.recipientID;
                                        new MaterialAlertDialogBuilder(context)
                                                .setTitle("")
                                                .setMessage(getString(R.string.Message_SendMoney_RecipientHasNoBank))
                                                .setCancelable(true)
                                                .setPositiveButton(getString(R.string.Gen_Edit), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInt, int id) {
                                                        LaunchRecipient(benefID);
                                                    }
                                                })
                                                .show();
                                    } else {
                                        transSubmit.SubmitInitial(selValues);
                                    }
                                } else {
                                    transSubmit.SubmitInitial(selValues);
                                }
                            }
                        } else { LaunchVerifyPage(); }
                    }
                }
            }
        }

        /**
         * Pre-checks the stored reason by case-insensitive match; a null list shows nothing.
         */
        private void ReasonSelect()
        {
            int checkedItem = -1;
            ArrayList<String> list = Utility.Settings.CreateReasonsForSendingList(context, false);
            if (list != null)
            {
                if (!Utility.IsNullOrEmpty(selValues.details.transferReason))
                {
                    String compare = selValues.details.transferReason.toLowerCase();
                    for (int i = 0; i < list.size(); i ++)
                    {
                        if (list.get(i).toLowerCase().equals(compare))
                        {
                            checkedItem = i;
                            break;
                        }
                    }
                }

                final CharSequence[] reasonsForBankTransferChoices = list.toArray(new CharSequence[list.size()]);
                new MaterialAlertDialogBuilder(context)
                        .setTitle(getString(R.string.SendDetails_TransferReasonForce))
                        .setCancelable(true)
                        .setSingleChoiceItems(reasonsForBankTransferChoices, checkedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInt, int itemIndex) {
                                ReasonSelected(reasonsForBankTransferChoices[itemIndex]);
                                dialogInt.dismiss();
                            }
                        })
                        .show();
            }
        }

        /**
         * An empty choice leaves the stored reason unchanged.
         */
        private void ReasonSelected(CharSequence reason)
        {
            if (!Utility.IsNullOrEmpty(reason.toString()))
            {
                selValues.details.transferReason = reason.toString();
            }
        }

        /**
         * Saves selValues to session before opening the editor. The editor is started without a
         * result, so nothing returns to Base from it.
         */
        private void LaunchRecipient(Integer recipientID) {
            SessionVariables.Set.SendMoney(context, selValues);
            Intent intent = new Intent(getActivity(), RecipientDetails.class);
            Bundle extras = new Bundle();
            extras.putInt("RECIPIENTID", recipientID);
            extras.putBoolean("PAGEINEDIT", true);
            extras.putBoolean("RECFROMSENDMONEY", true);
            intent.putExtras(extras);
            if (getActivity() != null) { getActivity().startActivity(intent); }
        }

        /**
         * Opens the card picker with the current card ID and shows the no-payment-method toast as
         * it opens.
         */
        private void DebitCardSelect() {
            Intent intent = new Intent(context, SendSelectPaymentMethod.class);
            Bundle extras = new Bundle();
            extras.putInt("SELUSEPID", selValues.cardID);
            intent.putExtras(extras);

            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 1);
            }

            Utility.ToastMessage(context, getString(R.string.Message_SendMoney_NoPaymentMethod));
        }

        /**
         * Stores the card; a positive ID resumes SendButtonClicked, which now passes the card
         * check.
         */
        private void DebitCardSelected(int selectedCardID)
        {
            selValues.cardID = selectedCardID;
            if (selectedCardID > 0) { SendButtonClicked(); }
        }

        private void LaunchVerifyPage()
        {
            Intent verifyIntent = new Intent(context, Verify.class);
            verifyIntent.putExtra("VERIFROMSEND", true);
            startActivity(verifyIntent);
        }

        /**
         * Called for action 4. The amount is sent in hundredths: Math.round(amount × 100)
         * normally, so 123.456 gives 12346, and for Airtime and WeChat the airtime field × 100,
         * truncated. A first USD-to-NG bank send shows an alert and stops; the next call goes
         * ahead.
         */
        private void PreSubmitTrans(String verificationMethod) {
            long amount = (selValues.delivery != SendObject.SelectDelivery.Airtime && selValues.delivery != SendObject.SelectDelivery.WeChat) ? Math.round(selValues.amount * 100) : (int) (Utility.Formatting.StringToDoubleLocal(Utility.Page.GetTextInputEditTextValue(airtimeInput)) * 100);

            if (selValues.destCurrency.equals(context.getString(R.string.CountryCurrency_US)) && !usdNgnShown && selValues.destCountry.code.equals(context.getString(R.string.CountryCode_NG)) && selValues.delivery == SendObject.SelectDelivery.Bank) {
                Utility.Alert(context, context.getString(R.string.Message_NigeriaUSDCheck));
                usdNgnShown = true;
            }
            else {
                // The reason is sent as a code looked up from its message.
                transSubmit.PreSubmit(selValues, verificationMethod, amount, selValues.details.promoCode, Utility.Settings.GetReasonCodeFromMessage(context, selValues.details.transferReason), selValues.details.occupation);
            }
        }

        /**
         * Called for action 6; submits only when the review said go ahead.
         */
        private void SubmitTransactionProper(boolean goAhead, String message) {
            if (goAhead)  {
                transSubmit.Submit(message);
            }
        }

        ///////// GET RATES ASYNC
        private class GetLatestRates extends CountryCharges {
            /**
             * Fetches charges when the Send page opens.
             */
            GetLatestRates(Context context) {
                super(context);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                ArrayList<CountryCharge> rates = super.GetRates();

                // A null result leaves the fields blocked and the cached charges in place.
                if (rates != null)
                {
                    FragmentSend.this.rates = rates;
                    // Lifts the block, then recalculates with amount updates.
                    MakeTextsBlocker(false);
                    UpdateExchangeRate(true);
                }
            }
        }

        ////////// REFRESH USER
        private class RefreshUser extends User {
            /**
             * Refreshes the user once after wallet is chosen, then recalculates rate and amounts
             * when the refresh ends.
             */
            RefreshUser(Context context) { super(context); }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                FragmentSend.this.UpdateExchangeRate();
            }
        }
    }
}
