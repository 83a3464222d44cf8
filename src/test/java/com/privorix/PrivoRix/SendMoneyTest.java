/*
 * Drives the send screen under Robolectric against the `server` object's data. Each test seeds
 * accounts, recipients and cards, signs in, and fills the send form through list dialogs that open
 * when a field takes focus. It then checks quotes, popups and the transfer record the server
 * keeps. The helpers chain: `Sender` seeds a sender, `SendTab` or `BankDeposit` bring the form to
 * Continue, `Confirm` passes the verify popup to reach the review, and the three-argument `Submit`
 * sends and reads back the account's first transfer. Provider pages are walked with plain HTTP by
 * `Fetch` and the form-posting `Submit`, and `PayOnPage` hands the last redirect to the web view's
 * client.
 */
package com.privorix.PrivoRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privorix.PrivoRix.Extras.ResponseWebView;
import com.privorix.PrivoRix.Extras.SofortWebView;
import com.privorix.PrivoRix.MyProfileActivities.DebitCardDetails;
import com.privorix.PrivoRix.Popups.IDUploadRequest;
import com.privorix.PrivoRix.Popups.PopupVerifyPaymentMethod;
import com.privorix.PrivoRix.Popups.SendDetails;
import com.privorix.PrivoRix.Popups.SendReview;
import com.privorix.PrivoRix.Popups.SendSelectPaymentMethod;
import com.privorix.PrivoRix.Popups.SendSelectRecipient;
import com.privorix.PrivoRix.Popups.TransactionBankTransferDetails;
import com.privorix.PrivoRix.SpObjects.ThreeDResponse;
import com.privorix.PrivoRix.ThreeD.ThreeDActivity;
import com.privorix.PrivoRix.ThreeD.ThreeDView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Accounts;
import standin.Transfers;

/** The send-money flow from the Send tab to a transfer, each way to pay, and the rules it checks. */
public class SendMoneyTest extends AppDriver {

    /**
     * A recipient with a mobile number, bank details and a reason code, shared by several tests;
     * `aTransferAboveTheIDLimitAsksForTheID` blanks its reason by replacing `'FS'` with `''`.
     */
    private static final String KENYAN = "{recID: 7, name: 'Mary Wanjiru', countryCode: 'KE', mobile: '+254711000111', reasonForSending: 'FS', bankDetails: {accountNumber: '1234567', bankCode: '01'}}";

    /** A user of this country whose details are complete, so the flow lets them send. */
    private Accounts.Account Sender(String email, String countryCode, String mobile) {
        // The city, nationality and date of birth added below are what
        // `aUserWithoutDetailsCompletesThemInVerifyThenSends` leaves out, and without them
        // Continue opens `Verify` instead of the payment steps.
        Accounts.Account account = server.accounts.Add(email, "Password1", "Sam", "Okoro", mobile, countryCode, true);
        account.user.addProperty("city", "London");
        account.user.addProperty("nationalityCountryCode", countryCode);
        account.user.addProperty("dateOfBirth", "1990-05-01");
        return account;
    }

    private void Recipient(Accounts.Account account, String json) {
        // Appends to the server's list for this account; `PickRecipient` taps the row with id 0,
        // so the first recipient added is the one picked.
        server.recipients.List(account).add(JsonParser.parseString(json));
    }

    /** Signs in and opens the Send tab. */
    private Base SendTab(String email) {
        Base base = SignIn(Launch(), email, "Password1", Base.class);
        Click(base, R.id.BaseMenuSendLayout);
        return base;
    }

    /** Gives the user this recipient, opens Send, picks it, a bank deposit paid by bank transfer and the amount, and taps Continue. */
    private Base BankDeposit(Accounts.Account account, String recipient, String amount) {
        Recipient(account, recipient);
        // `BankDeposit` is the whole form up to Continue; a test that needs another delivery or
        // payment method builds the form itself.
        Base base = SendTab(account.Get("email"));
        PickRecipient(base);
        Choose("Bank deposit");
        // Focusing the payment field opens its list dialog, which `Choose` then answers; without
        // the focus there is no dialog to choose from.
        base.findViewById(R.id.SendPaymentInput).requestFocus();
        Choose("Bank transfer");
        Enter(base, R.id.SendSourceInput, amount);
        Click(base, R.id.SendContinueButton);
        return base;
    }

    /** Taps the recipient field and the first recipient of the picker. */
    private void PickRecipient(Base base) {
        // Focus on the recipient field opens the picker activity, and `Idle` runs the posted work
        // so that `Follow` finds it started.
        base.findViewById(R.id.SendRecipientInput).requestFocus();
        Idle();
        SendSelectRecipient select = Follow(base, SendSelectRecipient.class);
        // The picker's rows carry ids from 0, so id 0 is the first recipient in the server's list.
        select.findViewById(0).performClick();
        Return(select, base);
    }

    /** Taps the first card of the card picker that Send opened. */
    private void PickCard(Base base) {
        // Send opens the card picker itself once Continue finds no payment method, so this follows
        // an activity already started.
        SendSelectPaymentMethod cards = Follow(base, SendSelectPaymentMethod.class);
        cards.findViewById(0).performClick();
        Return(cards, base);
    }

    /** Taps a choice of the list dialog shown last. */
    static void Choose(String label) {
        // `Choose` searches the list of the dialog shown last, matching each adapter item's
        // `toString` exactly against `label`.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(label)) {
                // `getChildAt(i)` assumes row `i` is laid out, as it is for the short lists these
                // dialogs show.
                list.performItemClick(list.getChildAt(i), i, i);
                Idle();
                return;
            }
        }
        // Fails the test when no item matches, rather than going on with the dialog still open.
        throw new AssertionError("no choice " + label);
    }

    static void Button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Idle();
    }

    static void Enter(Activity activity, int id, String text) {
        // Focus comes first because fields on this screen act on focus (the pickers open this
        // way). The amount fields are also recomputed from whichever one holds focus.
        activity.findViewById(id).requestFocus();
        Type(activity, id, text);
    }

    static String Text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Confirms the payment method (with this card code, if any) and returns the review of the server's quote. */
    private SendReview Confirm(Base base, String cardCode) {
        PopupVerifyPaymentMethod verify = Follow(base, PopupVerifyPaymentMethod.class);
        // A null code means the popup needs no card code and its OK button is tapped. Otherwise
        // the code is typed and the keyboard's Done action submits it.
        if (cardCode == null) {
            verify.VerifyOk_click(null);
        } else {
            Type(verify, R.id.VerifyCardCode, cardCode);
            ((TextView) verify.findViewById(R.id.VerifyCardCode)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        Return(verify, base);
        // The review opens only once the server has quoted the transfer, so a test that expects a
        // refusal reads an alert instead of calling `Confirm`.
        return Follow(base, SendReview.class);
    }

    /** Sends the reviewed transfer and returns the stand-in's record of it. */
    private JsonObject Submit(Base base, SendReview review, Accounts.Account account) {
        review.Send(null);
        Return(review, base);
        // Reads index 0, which is the new transfer only because each test makes at most one
        // transfer per account.
        return server.transfers.List(account).get(0).getAsJsonObject();
    }

    /** What the WebView fetches: a page of the stand-in, by GET or (with fields) by posting a form. */
    static String Fetch(String url, String... fields) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (fields.length > 0) {
                StringBuilder form = new StringBuilder();
                for (int i = 0; i < fields.length; i += 2) {
                    form.append(i == 0 ? "" : "&").append(fields[i]).append("=").append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
                }
                // Writing a body makes `HttpURLConnection` send a POST. The form is joined as
                // `a=1&b=2`, with `&` only between pairs.
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any I/O failure fails the test, so callers need no `throws` clause.
            throw new AssertionError(e);
        }
    }

    /** Submits the page's form as a browser does, and returns the page it gets. */
    static String Submit(String page) {
        // The `input` pattern finds only `name="…" value="…"` written in that order with one space
        // between them. Fields written otherwise are not posted.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page), input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        // With no `action` attribute the test fails, and the whole page becomes the assertion
        // message.
        assertTrue(page, action.find());
        List<String> fields = new ArrayList<>();
        while (input.find()) {
            fields.add(input.group(1));
            fields.add(input.group(2));
        }
        return Fetch(action.group(1), fields.toArray(new String[0]));
    }

    /** Pays on the provider's page the web view has loaded; true when the web view then ends the payment. */
    static boolean PayOnPage(Activity activity) {
        WebView web = activity.findViewById(R.id.WebView);
        // The provider's page is fetched from the URL the web view last loaded and its form is
        // posted. The answer must hold a `url=` link, which is the address the provider sends the
        // browser to next.
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(Submit(Fetch(shadowOf(web).getLastLoadedUrl())));
        assertTrue(next.find());
        // The web view's client decides whether that address ends the payment; returning true
        // means it handled the load itself.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1));
    }

    @Test
    public void theVerifyPopupOpensWithoutAMethodOrAUserCountry() {
        // A user whose country code is cleared in the session, checked for the bank-transfer
        // message and for a popup started without any method.
        Base base = SignedIn("nocountry@example.com");
        com.privorix.PrivoRix.SpObjects.SpUser user = SessionVariables.Get.User(base);
        user.countryCode = null;
        SessionVariables.Set.User(base, user);
        PopupVerifyPaymentMethod bank = Start(PopupVerifyPaymentMethod.class, new Intent().putExtra(PopupVerifyPaymentMethod.VerifyMethod, PopupVerifyPaymentMethod.VerifyBank));
        // With no country the bank-transfer message is formatted with an empty string in its
        // place.
        assertEquals(String.format(base.getString(R.string.Message_SendMoney_BankTransfer), ""), Text(bank, R.id.VerifySimpleLayoutText));
        // Started with no method extra, the popup still stays open instead of finishing.
        assertFalse(Start(PopupVerifyPaymentMethod.class).isFinishing());
    }

    @Test
    public void aCardTransferIsPaidOnTheCheckoutPage() {
        Accounts.Account account = Sender("card@example.com", "GB", "+447700900201");
        Recipient(account, KENYAN);
        server.cards.Add(account, "Sam Okoro", "4111 1111 1111 4242", "2031-01-01", "VISA");
        // A deep copy, so that using the promo code removes it from the user (as checked below)
        // without touching the server's shared list.
        account.user.getAsJsonArray("promoCodes").add(server.data.getAsJsonArray("promoCodes").get(0).deepCopy());
        Base base = SendTab("card@example.com");
        PickRecipient(base);
        Choose("Bank deposit");
        Enter(base, R.id.SendSourceInput, "150");
        // 150 GBP gives 24,075.00 at a rate of 160.5; the total of 151.99 means a fee of 1.99.
        assertEquals("24,075.00", Text(base, R.id.SendDestInput));
        assertEquals("151.99 GBP", Text(base, R.id.SendTotalText));

        Click(base, R.id.SendDetailsText);
        SendDetails details = Follow(base, SendDetails.class);
        details.findViewById(R.id.SendDetailsPromoCode).requestFocus();
        Choose("Half price fees on your next transfer to Kenya (expires: 2099-12-31T00:00:00)");
        details.findViewById(R.id.SendDetailsTransferReason).requestFocus();
        Choose("Education");
        Click(details, R.id.SendDetailsContinueButton);
        Return(details, base);
        // After the half-price promo the total is 151.00, so the fee of 1.99 halves to 0.995 and
        // is shown rounded as 1.00.
        assertEquals("151.00 GBP", Text(base, R.id.SendTotalText));
        Enter(base, R.id.SendDestInput, "32100");
        // Typing the destination works backwards: 32100 / 160.5 = 200.00 to send.
        assertEquals("200.00", Text(base, R.id.SendSourceInput));
        // At 200 the fee band is 3.49 (see the next test), and half of it rounds to 1.75, giving
        // 201.75.
        assertEquals("201.75 GBP", Text(base, R.id.SendTotalText));

        Click(base, R.id.SendContinueButton);
        // No card has been chosen yet, so Continue shows this toast and opens the card picker that
        // `PickCard` answers.
        assertEquals(Text(R.string.Message_SendMoney_NoPaymentMethod), Toast());
        PickCard(base);
        PopupVerifyPaymentMethod verify = Follow(base, PopupVerifyPaymentMethod.class);
        assertEquals(Text(R.string.Message_SendMoney_Debit3D2), Text(verify, R.id.VerifySimpleLayoutText));
        verify.VerifyOk_click(null);
        Return(verify, base);
        SendReview review = Follow(base, SendReview.class);
        assertEquals("200.00 GBP -> 32100.00 KES", Text(review, R.id.SendReviewAmount));
        assertEquals("1.75 GBP", Text(review, R.id.SendReviewFee));
        assertEquals("201.75 GBP", Text(review, R.id.SendReviewTotal));
        JsonObject transfer = Submit(base, review, account);
        // The server stores the reason picked as "Education" under the code `ED`.
        assertEquals("ED", transfer.get("purpose").getAsString());
        assertEquals(0, account.user.getAsJsonArray("promoCodes").size());

        ResponseWebView checkout = Follow(base, ResponseWebView.class);
        // The transfer waits for payment until the checkout page is paid, and only then moves to
        // "In Progress".
        assertEquals(Transfers.AWAITING, transfer.get("statusFriendly").getAsString());
        assertTrue(PayOnPage(checkout));
        assertEquals("In Progress", transfer.get("statusFriendly").getAsString());
        // The checkout view hands the transfer reference back in its result, which is how `Base`
        // knows which transfer to open.
        assertEquals(transfer.get("transRef").getAsString(), shadowOf(checkout).getResultIntent().getStringExtra(Base.TransactionReference));
        // Base takes the reference back to Home, which opens the transfer.
        Return(checkout, base);
        assertTrue(base.findViewById(R.id.HomeButtonSendMoney).isShown());
        assertEquals("In Progress", Text(Follow(base, TransactionDetails.class), R.id.TransStatusLabel));
    }

    @Test
    public void aCardWithout3DS2IsCheckedOnThe3DSecurePage() throws Exception {
        Accounts.Account account = Sender("threed@example.com", "GB", "+447700900202");
        // With 3DS2 off, a card payment goes through `ThreeDActivity` and the 3-D Secure form
        // instead of the checkout web view.
        account.user.addProperty("use3DS2", false);
        Recipient(account, "{recID: 3, name: 'Ravi Kumar', countryCode: 'IN', mobile: '+919800000001', reasonForSending: 'MD', bankDetails: {accountNumber: '50100', ifscCode: 'SBIN0000691'}}");
        server.cards.Add(account, "Sam Okoro", "5500 0000 0000 0004", "2031-01-01", "MC");
        Base base = SendTab("threed@example.com");
        PickRecipient(base);
        // India's one delivery and the card are chosen without asking; the fee bands meet at 100 and 200.
        Enter(base, R.id.SendSourceInput, "99.99");
        // Under 100 the fee is 2.99 (99.99 + 2.99 = 102.98). From 100 it is 1.99, and at 200 it is
        // 3.49.
        assertEquals("102.98 GBP", Text(base, R.id.SendTotalText));
        Enter(base, R.id.SendSourceInput, "100");
        assertEquals("101.99 GBP", Text(base, R.id.SendTotalText));
        Enter(base, R.id.SendSourceInput, "200");
        assertEquals("203.49 GBP", Text(base, R.id.SendTotalText));
        Click(base, R.id.SendContinueButton);
        PickCard(base);
        // OK without the card code: the server asks for it.
        PopupVerifyPaymentMethod verify = Follow(base, PopupVerifyPaymentMethod.class);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.VerifyCardLayout).getVisibility());
        verify.VerifyOk_click(null);
        Return(verify, base);
        // The verify popup showed the card-code field, but OK was pressed without a code, so the
        // server refused and the form stays open for another Continue.
        assertEquals("Please enter the 3-digit security code of your card.", Alert());
        Click(base, R.id.SendContinueButton);
        SendReview review = Confirm(base, "123");
        assertEquals("3.49 GBP", Text(review, R.id.SendReviewFee));
        assertEquals("203.49 GBP", Text(review, R.id.SendReviewTotal));
        JsonObject transfer = Submit(base, review, account);

        ThreeDActivity threeD = Follow(base, ThreeDActivity.class);
        // The 3-D Secure request (ACS URL, `MD`, `PaReq`, `TermUrl`) reaches the activity as JSON
        // in an intent extra.
        ThreeDResponse request = ThreeDResponse.DeserializeFromJson(threeD.getIntent().getStringExtra(ThreeDActivity.ThreeDResponseString));
        // The web view posts MD, TermUrl and PaReq to the ACS; its page confirms and posts MD and PaRes back to TermUrl.
        String postback = Submit(Fetch(request.acsUrl, "MD", request.md, "TermUrl", request.termUrl, "PaReq", request.paReq));
        assertTrue(Submit(postback).contains("Payment complete"));
        ThreeDView web = threeD.findViewById(R.id.ReviewWebView);
        // Starting a page at `TermUrl` makes the view load a `javascript:` URL, which is what asks
        // the page for its HTML.
        shadowOf(web).getWebViewClient().onPageStarted(web, request.termUrl, null);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        // The test calls the bridge registered as `D3SJS` itself, handing it the postback page the
        // script would have read.
        Object bridge = shadowOf(web).getJavascriptInterface("D3SJS");
        Method processHTML = bridge.getClass().getMethod("processHTML", String.class);
        // `setAccessible` lets the reflective call go through even when the bridge's class is not
        // public.
        processHTML.setAccessible(true);
        processHTML.invoke(bridge, postback);
        // Reading the postback finishes the 3-D Secure activity with the transfer reference as its
        // result.
        assertTrue(threeD.isFinishing());
        assertEquals(transfer.get("transRef").getAsString(), shadowOf(threeD).getResultIntent().getStringExtra(Base.TransactionReference));
        assertEquals("In Progress", transfer.get("statusFriendly").getAsString());
        Return(threeD, base);
    }

    @Test
    public void aSofortTransferFromHomeIsPaidOnTheSofortPage() {
        Accounts.Account account = Sender("sofort@example.com", "DE", "+4915100000301");
        Recipient(account, "{recID: 4, name: 'Achieng Odhiambo', countryCode: 'KE', mobile: '+254733000222', reasonForSending: 'GI', bankDetails: {}}");
        Base base = SignIn(Launch(), "sofort@example.com", "Password1", Base.class);
        // The same flow starts from the Home button instead of the Send tab.
        Click(base, R.id.HomeButtonSendMoney);
        PickRecipient(base);
        Choose("Mobile money");
        base.findViewById(R.id.SendPaymentInput).requestFocus();
        Choose("Sofort");
        Enter(base, R.id.SendSourceInput, "50");
        // 50 EUR gives 6,900.00 at 138; the total of 51.99 means a fee of 1.99.
        assertEquals("6,900.00", Text(base, R.id.SendDestInput));
        assertEquals("51.99 EUR", Text(base, R.id.SendTotalText));
        Click(base, R.id.SendContinueButton);
        JsonObject transfer = Submit(base, Confirm(base, null), account);

        SofortWebView sofort = Follow(base, SofortWebView.class);
        assertTrue(PayOnPage(sofort));
        assertEquals("In Progress", transfer.get("statusFriendly").getAsString());
        assertEquals(transfer.get("transRef").getAsString(), shadowOf(sofort).getResultIntent().getStringExtra(Base.TransactionReference));
    }

    @Test
    public void aBankTransferShowsWhereToPay() {
        Accounts.Account account = Sender("bank@example.com", "GB", "+447700900204");
        Base base = BankDeposit(account, "{recID: 9, name: 'Chinedu Eze', countryCode: 'NG', mobile: '+2348030000001', reasonForSending: 'FS', bankDetails: {accountNumber: '0123456789', bankCode: '044'}}", "250");
        // A bank transfer needs no card code, so the verify popup is passed with OK.
        JsonObject transfer = Submit(base, Confirm(base, null), account);
        // 250 plus a fee of 0.99; the transfer then waits for the sender's bank payment.
        assertEquals("250.99", transfer.get("totalToPay").getAsString());
        assertEquals(Transfers.AWAITING, transfer.get("statusFriendly").getAsString());

        // Home hands the transfer to its details, whose pay button shows where to pay.
        TransactionDetails details = Start(TransactionDetails.class, new Intent().putExtra(TransactionDetails.TransactionString, transfer.toString()));
        Click(details, R.id.TransPaymentTryButton);
        TransactionBankTransferDetails where = Follow(details, TransactionBankTransferDetails.class);
        // The account number, sort code, reference and total are the details the sender pays to;
        // the reference is the transfer's own `transRef`.
        assertEquals("41234567", Text(where, R.id.TransBankAccountInput));
        assertEquals("04-00-04", Text(where, R.id.TransBankSortCodeInput));
        assertEquals(transfer.get("transRef").getAsString(), Text(where, R.id.TransBankCustomerReferenceInput));
        assertEquals("250.99 GBP", Text(where, R.id.TransBankTotalInput));
    }

    @Test
    public void aMobileMoneyTransferSendsThePaymentRequestToThePhone() {
        Accounts.Account account = Sender("mpesa@example.com", "KE", "+254722000401");
        Recipient(account, "{recID: 5, name: 'Okello James', countryCode: 'UG', mobile: '+256772000111', reasonForSending: 'FS', bankDetails: {}}");
        Base base = SendTab("mpesa@example.com");
        PickRecipient(base);
        // For a KE sender the payment method is filled in without a picker.
        assertEquals(Text(R.string.Send_PaymentMethodMobileKenya), Text(base, R.id.SendPaymentInput));
        Enter(base, R.id.SendSourceInput, "2000");
        assertEquals("57,000.00", Text(base, R.id.SendDestInput));
        // 2000 KES gives 57,000.00 at 28.5, and the total of 2,080.00 means a fee of 80.
        assertEquals("2,080.00 KES", Text(base, R.id.SendTotalText));
        Click(base, R.id.SendContinueButton);
        PopupVerifyPaymentMethod verify = Follow(base, PopupVerifyPaymentMethod.class);
        assertEquals(String.format(Text(R.string.Message_SendMoney_MobileMoney), "+254722000401", "mpesa@example.com"), Text(verify, R.id.VerifySimpleLayoutText));
        verify.VerifyOk_click(null);
        Return(verify, base);
        SendReview review = Follow(base, SendReview.class);
        // Mobile money adds a tax line to the review, here 10.43 KES.
        assertEquals("10.43 KES", Text(review, R.id.SendReviewTax));
        JsonObject transfer = Submit(base, review, account);

        TransactionDetails details = Start(TransactionDetails.class, new Intent().putExtra(TransactionDetails.TransactionString, transfer.toString()));
        // Advances the main looper's clock by 61 seconds, running the work posted for that time,
        // before the pay button is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Click(details, R.id.TransPaymentTryButton);
        assertEquals("A payment request has been sent to +254722000401. Approve it on your phone.", Toast());
        // The server records the request against the sender's own mobile, not the recipient's.
        assertEquals("+254722000401", transfer.getAsJsonArray("paymentRequests").get(0).getAsJsonObject().get("mobile").getAsString());
    }

    @Test
    public void amountsOutsideTheMethodsLimitsAreRefused() {
        Accounts.Account account = Sender("limits@example.com", "GB", "+447700900205");
        Recipient(account, "{recID: 2, name: 'Chinedu Eze', countryCode: 'NG', mobile: '+2348030000001', reasonForSending: 'FS', bankDetails: {accountNumber: '0123456789', bankCode: '044'}}");
        server.cards.Add(account, "Sam Okoro", "4111 1111 1111 1111", "2031-01-01", "VISA");
        Base base = SendTab("limits@example.com");
        PickRecipient(base);
        Choose("Bank deposit");
        Enter(base, R.id.SendSourceInput, "2");
        Click(base, R.id.SendContinueButton);
        PickCard(base);
        // 2 GBP is within the card's limits but gives the recipient too little, so the server's
        // minimum of 5000 NGN is what refuses it.
        assertEquals("The recipient must get at least 5000.0 NGN.", Toast());
        Enter(base, R.id.SendSourceInput, "6000");
        Click(base, R.id.SendContinueButton);
        // 6000 is above the method's upper bound of 5000 GBP.
        assertEquals("With this payment method you can send from 1.0 GBP to 5000.0 GBP.", Toast());
        Enter(base, R.id.SendSourceInput, "0.5");
        Click(base, R.id.SendContinueButton);
        // Below 1.0 the app shows a different message from the range message shown for 6000.
        assertEquals("The minimum amount for this payment method is 1.0.", Toast());
        // No refusal above started an activity: the review never opened.
        assertNull(shadowOf(base).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aDismissedPickerOpensAgainAndTheAmountKeepsItsFontRange() {
        Recipient(Sender("again@example.com", "GB", "+447700900210"), KENYAN);
        Base base = SendTab("again@example.com");
        PickRecipient(base);
        Choose("Bank deposit");
        // Twice, to show that a cancelled picker opens again when the field next takes focus.
        for (int tap = 0; tap < 2; tap++) {
            base.findViewById(R.id.SendDeliveryInput).requestFocus();
            Idle();
            Dialog picker = ShadowDialog.getLatestDialog();
            assertTrue(picker.isShowing());
            picker.cancel();
            Idle();
        }
        Enter(base, R.id.SendSourceInput, "1");
        // At most 14dp, at twice the density.
        assertEquals(28, ((TextView) base.findViewById(R.id.SendSourceInput)).getTextSize(), 0.5);
    }

    @Test
    public void withNoCardOrRecipientThePickersOpenTheirAddPages() {
        Accounts.Account account = Sender("nocard@example.com", "GB", "+447700900206");
        Recipient(account, KENYAN);
        Base base = SendTab("nocard@example.com");
        PickRecipient(base);
        Choose("Bank deposit");
        Enter(base, R.id.SendSourceInput, "20");
        Click(base, R.id.SendContinueButton);
        assertEquals(Text(R.string.Message_SendMoney_NoPaymentMethod), Toast());
        // Continue with no card opens the card picker, and that empty picker opens the add-card
        // page.
        Follow(Follow(base, SendSelectPaymentMethod.class), DebitCardDetails.class);

        // A second sender with no recipients, signed in on the same test.
        Sender("norecipient@example.com", "GB", "+447700900216");
        base = SendTab("norecipient@example.com");
        base.findViewById(R.id.SendRecipientInput).requestFocus();
        Idle();
        SendSelectRecipient select = Follow(base, SendSelectRecipient.class);
        // The add-recipient page gets -1 as the recipient id for a new recipient. The default 0
        // would show that no id was passed.
        assertEquals(-1, Follow(select, RecipientDetails.class).getIntent().getIntExtra("RECIPIENTID", 0));
    }

    @Test
    public void aUserWithoutDetailsCompletesThemInVerifyThenSends() {
        // Added without `Sender`'s city, nationality and date of birth, so Continue sends the user
        // to `Verify` first.
        Accounts.Account account = server.accounts.Add("verify@example.com", "Password1", "Sam", "Okoro", "+447700900207", "GB", true);
        Base base = BankDeposit(account, KENYAN, "20");
        Verify verify = Follow(base, Verify.class);
        assertTrue(verify.getIntent().getBooleanExtra(Verify.FromSendMoney, false));
        Type(verify, R.id.VerifyDoBInput, "01-05-1990");
        Type(verify, R.id.VerifyAddress1, "1 High Street");
        Type(verify, R.id.VerifyCity, "London");
        Type(verify, R.id.VerifyPostcode, "E1 6AN");
        // Hands `Verify` the country as its country picker would, with request code 11 and the
        // picker's extras.
        verify.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("HOMEFUNCTONRETURN", "COUNTRYSELELECTED").putExtra("COUNTRYSELELECTED", "United Kingdom"));
        verify.VerifyBtnSave_click(null);
        Idle();
        assertEquals("London", account.Get("city"));
        // After saving, the dialog's negative button closes `Verify` and leaves the user on Send.
        Button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(verify.isFinishing());

        Click(base, R.id.SendContinueButton);
        SendReview review = Confirm(base, null);
        assertEquals("21.99 GBP", Text(review, R.id.SendReviewTotal));
    }

    @Test
    public void aRecipientMissingWhatTheDeliveryNeedsIsOpenedForEditing() {
        Accounts.Account account = Sender("fields@example.com", "GB", "+447700900208");
        // The recipient's mobile and account number are empty, so a bank deposit is refused before
        // any popup.
        Base base = BankDeposit(account, "{recID: 11, name: 'Mary Wanjiru', countryCode: 'KE', mobile: '', reasonForSending: 'FS', bankDetails: {accountNumber: ''}}", "20");
        assertEquals(Text(R.string.Message_SendMoney_RecipientHasNoBank), Alert());
        Button(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the recipient's own record, by its `recID` of 11.
        assertEquals(11, Follow(base, RecipientDetails.class).getIntent().getIntExtra("RECIPIENTID", 0));

        base.findViewById(R.id.SendDeliveryInput).requestFocus();
        Choose("Mobile money");
        Click(base, R.id.SendContinueButton);
        PopupVerifyPaymentMethod verify = Follow(base, PopupVerifyPaymentMethod.class);
        verify.VerifyOk_click(null);
        Return(verify, base);
        // The server names what the delivery needs that the recipient lacks.
        assertEquals(String.format(Text(R.string.Message_SendMoney_RecipientDetailsRequired), "Mobile number"), Alert());
        Button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(11, Follow(base, RecipientDetails.class).getIntent().getIntExtra("RECIPIENTID", 0));
    }

    @Test
    public void aTransferAboveTheIDLimitAsksForTheID() {
        Accounts.Account account = Sender("id@example.com", "GB", "+447700900209");
        Base base = BankDeposit(account, KENYAN.replace("'FS'", "''"), "1500");
        // The recipient has no reason: Send asks for one, and the one picked in the details serves as well.
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // The recipient has no reason, so Continue opened a list of the four reasons.
        assertEquals(4, reasons.getListView().getAdapter().getCount());
        reasons.cancel();
        Click(base, R.id.SendDetailsText);
        SendDetails details = Follow(base, SendDetails.class);
        details.findViewById(R.id.SendDetailsTransferReason).requestFocus();
        Choose("Gift");
        Click(details, R.id.SendDetailsContinueButton);
        Return(details, base);
        Click(base, R.id.SendContinueButton);
        PopupVerifyPaymentMethod verify = Follow(base, PopupVerifyPaymentMethod.class);
        verify.VerifyOk_click(null);
        Return(verify, base);
        // At 1500 the server asks for ID, and the positive button opens the upload request.
        assertEquals(Text(R.string.Message_UploadTransaction), Alert());
        Button(DialogInterface.BUTTON_POSITIVE);
        Follow(base, IDUploadRequest.class);
        // No transfer was made: the ID request stops the flow before `Send`.
        assertEquals(0, server.transfers.List(account).size());
    }
}
