/*
 * Drives the app's Home, transfer details, receipt, rating, mobile-money payment and past-transfer
 * search screens under Robolectric, against an in-process server whose accounts, recipients and
 * transfers each test seeds directly. A test makes an account with User, lays transfers into its
 * list with Put, signs in through Home and then moves between screens by tapping views and
 * following the activities each tap starts. Put returns the very JSON object it stores in the
 * server's list, so a test can change that object's status, mark it paid or read it back, and the
 * app sees the change on its next fetch. Shown, Names and Opens turn what is on screen into
 * strings that the assertions compare.
 */
package com.privorix.PrivoRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privorix.PrivoRix.Extras.FirebaseMessaging;
import com.privorix.PrivoRix.MyProfileActivities.PreferredCountry;
import com.privorix.PrivoRix.Popups.PopupRateTransaction;
import com.privorix.PrivoRix.Popups.Receipt;
import com.privorix.PrivoRix.Popups.STKPushRequest;
import com.privorix.PrivoRix.Popups.TransactionBankTransferDetails;
import com.privorix.PrivoRix.SupportActivities.ContactUsNew;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import standin.Accounts;
import standin.Transfers;

/** Home and a transfer's pages: the list and rates, details and what each status allows, search, the mobile-money push, a notification's launch. */
public class TransactionsTest extends AppDriver {

    /**
     * Template transfer: 100 GBP sent to Kenya at rate 160.5, so destAmount 100 × 160.5 = 16050
     * KES, and totalToPay is 100 + 1.99 fee + 0 tax = 101.99. Keys are unquoted and strings
     * single-quoted, which Gson's JsonParser.parseString accepts because it parses leniently.
     */
    private static final String TRANSFER = "{recID: 7, recipientName: 'Mary Wanjiru', recipientMobile: '+254711000111', recipientMessage: '', sourceCountry: 'GB', sourceCurrency: 'GBP',"
            + " sourceAmount: 100, destCountry: 'KE', destCurrency: 'KES', destAmount: 16050, fee: 1.99, tax: 0, totalToPay: 101.99, rate: 160.5, deliveryMethod: 'Bank account',"
            + " paymentMethod: 'Bank transfer', paymentMethodCode: 'BANK', cardID: 0, status: 'PENDING_CLEARANCE', statusFriendly: 'In Progress', errorDetails: '', promoCode: '', promoCodeMessage: ''}";
    /**
     * Overlay that turns the template into a transfer still awaiting payment; it replaces both
     * status fields because Put applies overlays after parsing the template.
     */
    private static final String AWAITING = "{status: 'AWAITING_PAYMENT', statusFriendly: '" + Transfers.AWAITING + "'}";

    /**
     * Every account gets the same password and name, and Home signs in with that same "Password1",
     * so the two must change together.
     */
    private Accounts.Account User(String email, String countryCode, String mobile) {
        return server.accounts.Add(email, "Password1", "Sam", "Okoro", mobile, countryCode, true);
    }

    /** Puts a transfer of the user in place at the end of their list: the template with these fields. */
    private JsonObject Put(Accounts.Account account, String ref, String created, String... fields) {
        // Parsed anew on each call so that no two transfers share one object, and changes made to
        // one never leak into another.
        JsonObject transfer = JsonParser.parseString(TRANSFER).getAsJsonObject();
        for (String json : fields) {
            // JsonObject.add replaces an existing key, so a later overlay wins: AWAITING followed
            // by a recipientName overlay keeps the awaiting status and changes only the name.
            JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(field -> transfer.add(field.getKey(), field.getValue()));
        }
        // Set after the overlays, so no overlay can override the reference or the dates; the
        // delivery date is simply the creation date.
        transfer.addProperty("transRef", ref);
        transfer.addProperty("createdDate", created);
        transfer.addProperty("deliveryDate", created);
        // Appended, so the order of Put calls is the server's list order; the tests put newer
        // transfers first, and Home's rows keep that order.
        server.transfers.List(account).add(transfer);
        return transfer;
    }

    private Base Home(Accounts.Account account) {
        return SignIn(Launch(), account.Get("email"), "Password1", Base.class);
    }

    /** Taps the row of the transfer at this place of Home's list and opens its details. */
    private TransactionDetails Open(Base base, int index) {
        // Home's rows carry their list index as view id, so row 0 is the first transfer put.
        base.findViewById(R.id.HomeBottomSheetLinear).findViewById(index).performClick();
        Idle();
        return Follow(base, TransactionDetails.class);
    }

    private static String Shown(Activity activity, int id) {
        // Fails with a ClassCastException if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view and returns the class of the activity that it started, or null. */
    private static String Opens(Activity from, int id) {
        Click(from, id);
        // getNextStartedActivity consumes the intent it returns, so each call sees only the
        // activity started since the previous call.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The recipients of Home's rows, in order. */
    private static String Names(Base base) {
        return Names(base.findViewById(R.id.HomeBottomSheetLinear), R.id.RepeaterItemBaseTransLeft);
    }

    /** The recipient names (views of this id) of a list's rows, in order. */
    private static String Names(ViewGroup rows, int nameId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Children with a negative id, such as View.NO_ID (-1), are skipped, and so are rows
            // without a view of nameId; the rest are joined with "|", giving "" for an empty list.
            TextView name = rows.getChildAt(i).getId() < 0 ? null : rows.getChildAt(i).findViewById(nameId);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return String.join("|", names);
    }

    @Test
    public void homeShowsTheRatesAndTransfersAndOpensEach() throws Exception {
        Accounts.Account account = User("home@example.com", "GB", "+447700900601");
        // With Kenya as the preferred country, the rate boxes show the template's 160.5 rate to
        // two decimals for both bank and mobile-money delivery.
        account.user.addProperty("preferredCountryCode", "KE");
        Put(account, "PX1", "2024-03-02T09:00:00");
        // Only the recipient and destination differ, so PX2 differs from PX1 by name alone; being
        // older and put second, it is row 1.
        Put(account, "PX2", "2024-03-01T09:00:00", "{recID: 3, recipientName: 'Ravi Kumar', destCountry: 'IN'}");
        Base base = Home(account);
        assertEquals("Bank 160.50 KES|Mobile money 160.50 KES", Shown(base, R.id.HomeRateText1A) + " " + Shown(base, R.id.HomeRateText1B)
                + "|" + Shown(base, R.id.HomeRateText2A) + " " + Shown(base, R.id.HomeRateText2B));
        assertEquals("Mary Wanjiru|Ravi Kumar", Names(base));
        // The reference line joins the transfer reference and the recipient's initial and surname:
        // "PX2" and "Ravi Kumar" give "PX2 - R. Kumar".
        assertEquals("PX2 - R. Kumar", Shown(Open(base, 1), R.id.TransTransRefInput));

        // A pull fetches the list again.
        Put(account, "PX3", "2024-02-20T09:00:00", "{recipientName: 'Chinedu Eze', destCountry: 'NG'}");
        Pull(base.findViewById(R.id.HomeSwipeContainer));
        assertEquals("Mary Wanjiru|Ravi Kumar|Chinedu Eze", Names(base));

        // The rate flag leads to the screen for choosing the preferred country.
        assertEquals(PreferredCountry.class.getName(), Opens(base, R.id.HomeRateImage));
    }

    @Test
    public void aSignUpOnlyUserSeesTheReferralPage() {
        Accounts.Account account = User("soon@example.com", "GB", "+447700900602");
        // A sign-up-only account gets the referral page; the 500 wallet balance is set only so the
        // account has a balance when the referral balance is tapped.
        account.user.addProperty("signUpOnly", true);
        account.user.addProperty("walletBalance", 500);
        Base base = Home(account);
        assertEquals("Earn 5 GBP for every friend you invite to PrivoRix.", Shown(base, R.id.HomeReferInviteText));
        assertEquals(Earnings.class.getName(), Opens(base, R.id.HomeReferBalanceText));
        assertEquals(Earnings.class.getName(), Opens(base, R.id.HomeReferInviteButton));
        assertEquals(MyProfile.class.getName(), Opens(base, R.id.HomeReferProfileButton));
    }

    @Test
    public void aNotificationOpensItsTransferAfterSignIn() {
        Accounts.Account account = User("notified@example.com", "GB", "+447700900603");
        Put(account, "PX4", "2024-03-02T09:00:00");
        Put(account, "PX5", "2024-03-01T09:00:00", "{recipientName: 'Ravi Kumar'}");
        // The extras say what a tapped notification would launch: the Transaction function with
        // the reference PX5 as its value.
        CapoActivity capo = Start(CapoActivity.class, new Intent(Intent.ACTION_MAIN)
                .putExtra(FirebaseMessaging.LaunchFunctionality.LaunchFunction, FirebaseMessaging.LaunchFunctionality.Function.Transaction)
                .putExtra(FirebaseMessaging.LaunchFunctionality.LaunchValue0, "PX5"));
        // Signing in from this launch carries the request through, so Base opens PX5's details at
        // once.
        Base base = SignIn(capo, "notified@example.com", "Password1", Base.class);
        assertEquals("PX5 - R. Kumar", Shown(Follow(base, TransactionDetails.class), R.id.TransTransRefInput));

        // Signed in, with the list cached: the transfer is fetched, then opened.
        base = Start(Base.class, new Intent().putExtra(FirebaseMessaging.LaunchFunctionality.LaunchFunction, FirebaseMessaging.LaunchFunctionality.Function.Transaction)
                .putExtra(FirebaseMessaging.LaunchFunctionality.LaunchValue0, "PX4"));
        assertEquals("PX4 - M. Wanjiru", Shown(Follow(base, TransactionDetails.class), R.id.TransTransRefInput));
    }

    @Test
    public void onlyATransferAwaitingPaymentCanBeCancelled() {
        Accounts.Account account = User("cancel@example.com", "GB", "+447700900604");
        // Both transfers await payment; PX8 keeps the template's PENDING_CLEARANCE status and is
        // used below for the share case.
        JsonObject first = Put(account, "PX6", "2024-03-02T09:00:00", AWAITING), second = Put(account, "PX7", "2024-03-01T09:00:00", AWAITING);
        Put(account, "PX8", "2024-02-01T09:00:00");
        Base base = Home(account);
        TransactionDetails details = Open(base, 0);
        // For an awaiting transfer, the share button's text becomes Cancel.
        assertEquals("Cancel", Shown(details, R.id.TransShareText));
        // Without payment details there is nothing to pay with.
        assertFalse(details.findViewById(R.id.TransPaymentTryButton).isShown());
        Click(details, R.id.TransShareLayout);
        assertEquals(Text(R.string.Message_TransactionCancelled), Toast());
        // The screen reads "Aborted" while the server's own object now holds CANCELLED, and the
        // button is hidden so the transfer cannot be cancelled twice.
        assertEquals("Aborted", Shown(details, R.id.TransStatusLabel));
        assertEquals("CANCELLED", first.get("status").getAsString());
        assertFalse(details.findViewById(R.id.TransShareLayout).isShown());

        // Paid meanwhile: the server refuses, and says why.
        server.transfers.Paid(second);
        details = Open(base, 1);
        Click(details, R.id.TransShareLayout);
        // The server's refusal is shown as an alert, and the status label stays unchanged because
        // no refresh followed.
        assertEquals("Transfer PX7 is In Progress and can no longer be cancelled.", Alert());
        assertEquals(Transfers.AWAITING, Shown(details, R.id.TransStatusLabel));

        // A transfer under way is shared instead.
        details = Open(base, 2);
        assertEquals(Text(R.string.Gen_Share), Shown(details, R.id.TransShareText));
    }

    @Test
    public void aTransferIsSharedAsText() {
        Accounts.Account account = User("share@example.com", "GB", "+447700900605");
        Put(account, "PX9", "2024-03-02T09:00:00");
        TransactionDetails details = Open(Home(account), 0);
        Click(details, R.id.TransShareLayout);
        // Picks the Copy entry from the share choices the tap opened.
        SendMoneyTest.Choose("Copy");
        assertEquals(Text(R.string.Message_CopiedToClipboard), Toast());
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The date is the creation date written as dd/MMM/yyyy, and "Amount paid" is totalToPay
        // with the source currency, 101.99 GBP.
        assertEquals("Recipient: Mary Wanjiru. Reference: PX9. Date: 02/Mar/2024. Amount paid: 101.99 GBP. Delivery method: Bank account. Status: In Progress. ", copied);
        Click(details, R.id.TransShareLayout);
        SendMoneyTest.Choose("SMS");
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // SMS sharing starts a system chooser wrapping a text intent; in that text each part ends
        // with a line break rather than the space the copied text has.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Reference: PX9. \n"));
    }

    @Test
    public void aRefreshShowsThePaymentAndTheDeliveryAsksForARating() {
        Accounts.Account account = User("rate@example.com", "GB", "+447700900606");
        JsonObject transfer = Put(account, "PX10", "2024-03-02T09:00:00", AWAITING);
        Base base = Home(account);
        TransactionDetails details = Open(base, 0);
        // Paid while the details are open, so only the refresh below reveals the change.
        server.transfers.Paid(transfer);
        Click(details, R.id.TransRefreshLayout);
        assertEquals(Text(R.string.Message_TransUpdated), Toast());
        assertEquals("In Progress", Shown(details, R.id.TransStatusLabel));
        assertEquals("In Progress", Shown(details, R.id.TransStatusText3r));
        // The payout partner reports the delivery.
        transfer.addProperty("status", "PROCESSED");
        transfer.addProperty("statusFriendly", "Completed");
        Click(details, R.id.TransRefreshLayout);
        assertEquals("Completed", Shown(details, R.id.TransStatusLabel));

        // Leaving details of a completed transfer opens the rating popup.
        details.onBackPressed();
        PopupRateTransaction rate = Follow(details, PopupRateTransaction.class);
        Return(details, base);
        Click(rate, R.id.PopupRatingStar2);
        rate.PopupRatingBtnOK_click(null);
        // A two-star rating is refused without a written message.
        assertEquals(Text(R.string.Rate_TransNoMessage), Toast());
        Type(rate, R.id.PopupRatingInputText, "It took two days");
        rate.PopupRatingBtnOK_click(null);
        Idle();
        assertEquals(Text(R.string.Rate_TransSubmitted), Alert());
        // The server keeps the rating as a message built from the reference, the user's email, the
        // star count and the text, sent through Api_MessageRate.
        assertEquals(String.format(Text(R.string.Rate_TransMessage), "PX10", "rate@example.com", "2", "It took two days"),
                server.support.Last(account, "Api_MessageRate").get("message"));
    }

    @Test
    public void theDetailsGiveTheReceiptAndLeadToContactTheRecipientAndARepeat() {
        Accounts.Account account = User("repeat@example.com", "GB", "+447700900607");
        // recID 7 matches the template transfer's recID, which the reference line and Repeat both
        // need to find this recipient.
        server.recipients.List(account).add(JsonParser.parseString("{recID: 7, name: 'Mary Wanjiru', countryCode: 'KE', mobile: '+254711000111', reasonForSending: 'FS', bankDetails: {accountNumber: '1234567', bankCode: '01'}}"));
        Put(account, "PX11", "2024-03-02T09:00:00", "{tax: 0.33, promoCode: 'HALF', promoCodeMessage: 'Half price fees'}");
        Base base = Home(account);
        TransactionDetails details = Open(base, 0);
        Click(details, R.id.TransReceiptLayout);
        Receipt receipt = Follow(details, Receipt.class);
        // The receipt shows the stored figures and does not recompute them: tax 0.33 is shown, yet
        // the total stays the template's 101.99; 16050 appears as "16,050.00 KES" and the promo
        // code as "HALF (Half price fees)".
        assertEquals("100.00 GBP|16,050.00 KES|1.99 GBP|0.33 GBP|HALF (Half price fees)|101.99 GBP|02/Mar/2024 by Bank transfer",
                String.join("|", Shown(receipt, R.id.ReceiptSendAmountInput), Shown(receipt, R.id.ReceiptReceiveAmountInput), Shown(receipt, R.id.ReceiptFeesInput),
                        Shown(receipt, R.id.ReceiptTaxInput), Shown(receipt, R.id.ReceiptPromoCodeInput), Shown(receipt, R.id.ReceiptTotalAmountInput), Shown(receipt, R.id.ReceiptSentDateInput)));
        assertEquals(ContactUsNew.class.getName(), Opens(details, R.id.TransContactButton));

        // The reference line leads to the recipient.
        details.findViewById(R.id.TransTransRefInput).requestFocus();
        Idle();
        Return(details, base);
        // The recipient screen is opened for recID 7, passed under RecipientIDFinal.
        assertEquals(7, Follow(base, RecipientDetails.class).getIntent().getIntExtra(RecipientDetails.RecipientIDFinal, 0));

        base.onBackPressed();
        Idle();
        details = Open(base, 0);
        Click(details, R.id.TransRefreshLayout);
        Click(details, R.id.TransRepeatButton);
        Return(details, base);
        // Repeat fills Home's send form with the recipient's name and the source amount of 100.
        assertEquals("Mary Wanjiru|100", Shown(base, R.id.SendRecipientInput) + "|" + Shown(base, R.id.SendSourceInput));
    }

    @Test
    public void theDetailsFollowANotificationARotationAndAFailedRefresh() {
        Accounts.Account account = User("notice@example.com", "GB", "+447700900609");
        // The leading space in the name is dropped from the reference line, which still shows "M.
        // Wanjiru".
        JsonObject transfer = Put(account, "PX16", "2024-03-02T09:00:00", AWAITING, "{recipientName: ' Mary Wanjiru'}");
        Base base = Home(account);
        base.findViewById(R.id.HomeBottomSheetLinear).findViewById(0).performClick();
        Idle();
        // Built by hand from the intent Base started, so the test holds a controller that can
        // recreate the activity later.
        ActivityController<TransactionDetails> controller = Robolectric.buildActivity(TransactionDetails.class, shadowOf(base).getNextStartedActivity()).setup();
        Idle();
        assertEquals("PX16 - M. Wanjiru", Shown(controller.get(), R.id.TransTransRefInput));

        server.transfers.Paid(transfer);
        // A notification broadcast naming PX16 makes the open details screen fetch the transfer
        // again and show it as paid.
        app.sendBroadcast(new Intent(FirebaseMessaging.NotificationBroadCast).putExtra(Text(R.string.NotifVar_TransRef), "PX16"));
        Idle();
        assertEquals("In Progress", Shown(controller.get(), R.id.TransStatusLabel));

        // Turned sideways: the screen is made anew around the tabs it had.
        TransactionDetails details = controller.recreate().get();
        Idle();
        Click(details, R.id.TransRefreshLayout);
        assertEquals("In Progress", Shown(details, R.id.TransStatusText3r));

        // With the server stopped, a refresh ends in the generic error alert.
        server.Stop();
        Click(details, R.id.TransRefreshLayout);
        assertEquals(Text(R.string.Message_SomethingWentWrong), Alert());
    }

    @Test
    public void aMobileMoneyPaymentIsLockedForAMinuteAfterEachRequest() {
        Accounts.Account account = User("stk@example.com", "KE", "+254722000701");
        // Created now, so the details count the one-minute lock from the creation time: the first
        // tap is refused with 59 seconds left.
        JsonObject transfer = Put(account, "PX12", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")), AWAITING,
                "{sourceCountry: 'KE', sourceCurrency: 'KES', destCountry: 'UG', destCurrency: 'UGX', paymentMethod: 'M-Pesa', paymentMethodCode: 'MOB', deliveryMethod: 'Mobile money',"
                + " bankPaymentInfo: {mobileWallet: 'M-Pesa', agentName: 'PrivoRix', customerReference: 'PX12'}, phoneDiallers: [{Key: 'Pay with M-Pesa', Value: '*334#'}]}");
        TransactionDetails details = Open(Home(account), 0);
        Click(details, R.id.TransPaymentTryButton);
        assertEquals("Please wait 59 seconds before trying again.", Toast());
        // Advancing the main looper's clock by 61 seconds lets the minute pass, so the next tap
        // sends a request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Click(details, R.id.TransPaymentTryButton);
        // The request goes to the account's own mobile number.
        assertEquals("A payment request has been sent to +254722000701. Approve it on your phone.", Toast());
        Click(details, R.id.TransPaymentTryButton);
        assertTrue(Toast().startsWith("Please wait"));

        Click(details, R.id.TransPaymentAnotherButton);
        TransactionSTKPush another = Follow(details, TransactionSTKPush.class);
        Click(another, R.id.PayAnotherWay_DifferentButton);
        STKPushRequest request = Follow(another, STKPushRequest.class);
        Type(request, R.id.PopupSTK_MobileInput, "12345");
        Click(request, R.id.PopupSTK_SendButton);
        // "12345" sent nothing: the one request recorded is the one from the first successful tap.
        assertEquals(1, transfer.getAsJsonArray("paymentRequests").size());
        Type(request, R.id.PopupSTK_MobileInput, "+254733000999");
        Click(request, R.id.PopupSTK_SendButton);
        assertEquals("A payment request has been sent to +254733000999. Approve it on your phone.", Toast());
        // A request from this popup starts a new one-minute lock, just as one from the details
        // does.
        Click(request, R.id.PopupSTK_SendButton);
        assertTrue(Toast().startsWith("Please wait"));
        server.transfers.Paid(transfer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Click(request, R.id.PopupSTK_SendButton);
        // After another minute the server's refusal for a paid transfer is shown, and no third
        // request is recorded.
        assertEquals("This transfer has already been paid.", Toast());
        assertEquals(2, transfer.getAsJsonArray("paymentRequests").size());

        Click(another, R.id.PayAnotherWay_ManualButton);
        TransactionBankTransferDetails manual = Follow(another, TransactionBankTransferDetails.class);
        // Paying by hand shows the wallet and customer reference from bankPaymentInfo.
        assertEquals("M-Pesa|PX12", Shown(manual, R.id.TransBankMobileWalletInput) + "|" + Shown(manual, R.id.TransBankCustomerReferenceInput));
        ((ViewGroup) manual.findViewById(R.id.TransBankMobileDiallerContentLayout)).getChildAt(0).performClick();
        // A dialler row dials its code: the started intent's data has "*334#" as its
        // scheme-specific part.
        assertEquals("*334#", shadowOf(manual).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void aRatingThatCannotBeSentIsNotReportedAsSubmitted() {
        Base base = Home(User("offline@example.com", "GB", "+447700900609"));
        // Opens the rating popup directly for a reference, with no transfer on screen.
        Utility.Page.ShowRateTransactionPopup(base, "PX16");
        PopupRateTransaction rate = Follow(base, PopupRateTransaction.class);
        Click(rate, R.id.PopupRatingStar5);
        server.Stop();
        rate.PopupRatingBtnOK_click(null);
        Idle();
        assertEquals(Text(R.string.Message_SomethingWentWrong), Alert());
        // When sending fails, the popup stays open so the rating can be sent again.
        assertFalse(rate.isFinishing());
    }

    /** Signs in and opens the past transfers of the user's one recipient, Mary Wanjiru (recID 7). */
    private TransactionSearch PastTransfers(Accounts.Account account) {
        // recID 7 is the template transfer's recipient, so the transfers put by the tests belong
        // to this recipient.
        server.recipients.List(account).add(JsonParser.parseString("{recID: 7, name: 'Mary Wanjiru', countryCode: 'KE', mobile: '+254711000111', reasonForSending: 'FS', bankDetails: {}}"));
        Base base = Home(account);
        Click(base, R.id.BaseMenuRecipientsLayout);
        ((ViewGroup) base.findViewById(R.id.RecsLayout)).getChildAt(0).performClick();
        Idle();
        RecipientDetails recipient = Follow(base, RecipientDetails.class);
        recipient.RecipientBtnPastTransfers_click(null);
        return Follow(recipient, TransactionSearch.class);
    }

    @Test
    public void pastTransfersTellHowLongAgoEachWasSent() {
        Accounts.Account account = User("ago@example.com", "GB", "+447700900609");
        // The server's times are UTC: one three hours ago, one k hours ago at 12 o'clock.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // k is the number of hours back to the last 12:00 UTC: at 15:00 k = 3 gives 12:00 today,
        // at 05:00 k = 17 gives 12:00 yesterday, and at 12:00 k = 0 gives now itself.
        int k = (now.getHour() + 12) % 24;
        Put(account, "PX16", now.minusHours(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        Put(account, "PX17", now.minusHours(k).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        ViewGroup rows = PastTransfers(account).findViewById(R.id.TransSearchRepeaterLayout);
        // k of 0 shows the "now" text, k of 1 the singular hour text, and any other k the plural
        // text with k filled in.
        String noon = k == 0 ? Text(R.string.Trans_TimeNow) : String.format(Text(k == 1 ? R.string.Trans_TimeHour : R.string.Trans_TimeHours), k);
        assertEquals("3 hours ago|" + noon, Names(rows, R.id.RepeaterItemTrans_Date));
    }

    @Test
    public void aRecipientsPastTransfersAreSearchedByDates() {
        Accounts.Account account = User("search@example.com", "GB", "+447700900608");
        Put(account, "PX13", "2024-03-05T09:00:00");
        Put(account, "PX14", "2024-03-01T09:00:00", "{recipientName: 'Ravi Kumar'}");
        Put(account, "PX15", "2024-02-10T09:00:00", "{destAmount: 8025}");
        TransactionSearch search = PastTransfers(account);
        ViewGroup rows = search.findViewById(R.id.TransSearchRepeaterLayout);
        assertEquals("Mary Wanjiru|Mary Wanjiru", Names(rows, R.id.RepeaterItemTrans_Name));

        // Months count from 0, so month 2 is March; the field shows the date as dd-MM-yyyy.
        Pick(search, R.id.TransSearchStartDateInput, 2024, 2, 1);
        assertEquals("01-03-2024", Shown(search, R.id.TransSearchStartDateInput));
        search.TransSearchBtn_click(null);
        Idle();
        // From 1 March on, only PX13 (5 March) is left.
        assertEquals("Mary Wanjiru", Names(rows, R.id.RepeaterItemTrans_Name));
        rows.findViewById(0).performClick();
        assertEquals("PX13 - M. Wanjiru", Shown(Follow(search, TransactionDetails.class), R.id.TransTransRefInput));

        // From 1 to 4 March, PX13 falls after the end date, and the search finds nothing.
        Pick(search, R.id.TransSearchEndDateInput, 2024, 2, 4);
        search.TransSearchBtn_click(null);
        Idle();
        assertEquals(Text(R.string.Message_NoTransactionsFound), Alert());
    }

    /** Taps a date field and sets this date (month from 0) in the picker it opens. */
    private static void Pick(Activity activity, int id, int year, int month, int day) {
        // Focusing the date field is what opens the picker; getLatestDialog then returns it.
        activity.findViewById(id).requestFocus();
        Idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // Only the positive button writes the picked date into the field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle();
    }
}
