package com.privorix.PrivoRix;

import static com.privorix.PrivoRix.SendMoneyTest.Enter;
import static com.privorix.PrivoRix.SendMoneyTest.PayOnPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privorix.PrivoRix.Extras.ResponseWebView;
import com.privorix.PrivoRix.Popups.PopupVerifyPaymentMethod;
import com.privorix.PrivoRix.Popups.SendReview;
import com.privorix.PrivoRix.Popups.SendSelectPaymentMethod;
import com.privorix.PrivoRix.Popups.WalletRecipient;

import org.junit.Test;

import java.util.Map;

import standin.Accounts;

/** The wallet: its balance and rates from Home, sending from it, and the top-up and withdrawal screens as Wallet starts them. */
public class WalletTest extends AppDriver {

    /** A user of this country whose record has these fields (walletBalance in minor units). */
    private Accounts.Account Holder(String email, String country, String mobile, String fields) {
        // Creates a verified account with the password Home signs in with. Add gives every record
        // field a default, walletBalance 0 among them, so the fields below only override those
        // defaults.
        Accounts.Account account = server.accounts.Add(email, "Password1", "Sam", "Okoro", mobile, country, true);
        // Gson's parser reads the lenient single-quoted, unquoted-key JSON the tests pass, and
        // JsonObject.add replaces a property that is already present.
        for (Map.Entry<String, JsonElement> field : JsonParser.parseString(fields).getAsJsonObject().entrySet()) {
            account.user.add(field.getKey(), field.getValue());
        }
        return account;
    }

    private Base Home(String email) {
        // Signs in from a fresh launch with the password Holder gives every account, expecting to
        // land on Base.
        return SignIn(Launch(), email, "Password1", Base.class);
    }

    private static String Text(Activity activity, int id) {
        return SendMoneyTest.Text(activity, id);
    }

    private int Balance(String email) {
        // Reads the server's record rather than the screen, so it shows what the server actually
        // debited or credited.
        return Account(email).user.get("walletBalance").getAsInt();
    }

    /** Confirms the payment method on the popup the screen opened. */
    private void Verify(Activity screen) {
        PopupVerifyPaymentMethod verify = Follow(screen, PopupVerifyPaymentMethod.class);
        // The click handler is called directly, with a null view.
        verify.VerifyOk_click(null);
        Return(verify, screen);
    }

    /** Confirms the payment method and returns the review of the server's quote. */
    private SendReview Confirm(Activity screen) {
        Verify(screen);
        return Follow(screen, SendReview.class);
    }

    /** Sends the reviewed transfer and returns the stand-in's record of it. */
    private JsonObject Send(Activity screen, SendReview review, String email) {
        review.Send(null);
        Return(review, screen);
        // Takes the first transfer the server lists for the account. Each test here sends at most
        // one transfer per account, so that is the one just sent.
        return server.transfers.List(Account(email)).get(0).getAsJsonObject();
    }

    @Test
    public void theHomeBalanceOpensTheWalletWhoseCountryRowSendsFromIt() {
        Accounts.Account account = Holder("wallet@example.com", "GB", "+447700900301", "{city: 'Leeds', nationalityCountryCode: 'GB', dateOfBirth: '1985-02-03', walletBalance: 2000}");
        server.recipients.List(account).addAll(JsonParser.parseString("[{recID: 4, name: 'Mary Wanjiru', countryCode: 'KE', mobile: '+254711000111', reasonForSending: 'FS'},"
                + "{recID: 5, name: 'Okello James', countryCode: 'UG', mobile: '+256772000111', reasonForSending: 'FS'}]").getAsJsonArray());
        Base base = Home("wallet@example.com");
        assertEquals("Balance: 20.00 GBP", Text(base, R.id.HomeReferBalanceText));
        // Changed on the server only after Home has shown 20.00, so the 50.00 checked below shows
        // that Wallet fetches the balance again rather than reusing Home's.
        account.user.addProperty("walletBalance", 5000);
        Click(base, R.id.HomeReferBalanceText);

        Wallet wallet = Follow(base, Wallet.class);
        assertEquals("50.00", Text(wallet, R.id.WalletAmountLabel));
        assertEquals(Text(R.string.Wallet_AmountUpdated), Toast());
        // One row per destination of GBP, the preferred country (Uganda) first, valued at the balance first shown.
        ViewGroup rows = wallet.findViewById(R.id.WalletRepeaterLayout);
        assertEquals(5, rows.getChildCount());
        assertEquals("Uganda", Text(wallet, R.id.RepeaterItemWallet_Text));
        // 94,000.00 is 20.00 GBP at 4,700 UGX per GBP, so the row is priced from the earlier
        // balance, not the refreshed 50.00.
        assertEquals("94,000.00", Text(wallet, R.id.RepeaterItemWallet_Amount));
        assertEquals("UGX", Text(wallet, R.id.RepeaterItemWallet_CurrencyDest));
        rows.getChildAt(0).performClick();
        Idle();

        // The recipient picker lists the recipients in that country only.
        WalletRecipient pick = Follow(wallet, WalletRecipient.class);
        // Of the two recipients on the server, only the one in UG is listed.
        assertEquals(1, ((ViewGroup) pick.findViewById(R.id.RecsLayout)).getChildCount());
        // The single row is found by the view id 0 it carries.
        pick.findViewById(0).performClick();
        Return(pick, wallet);
        // Picking a recipient also closes the wallet, handing the choice back to the send form on
        // Base.
        assertTrue(wallet.isFinishing());
        Return(wallet, base);
        assertEquals("Okello James", Text(base, R.id.SendRecipientInput));
        assertEquals(Text(R.string.Send_PaymentMethodWallet), Text(base, R.id.SendPaymentInput));
        assertEquals("Wallet balance: 50.00 GBP", Text(base, R.id.SendBalanceText));
        Enter(base, R.id.SendSourceInput, "20");
        Click(base, R.id.SendContinueButton);
        SendReview review = Confirm(base);
        // A 0.50 GBP fee is added to the 20 entered.
        assertEquals("20.50 GBP", Text(review, R.id.SendReviewTotal));
        JsonObject transfer = Send(base, review, "wallet@example.com");
        assertEquals("WAL", transfer.get("paymentMethodCode").getAsString());
        assertEquals("In Progress", transfer.get("statusFriendly").getAsString());
        // The whole 20.50 total, fee included, leaves the wallet: 5000 - 2050 = 2950 minor units.
        assertEquals(2950, Balance("wallet@example.com"));
    }

    @Test
    public void withNothingKeptTheWalletFetchesItsRatesAndItsPickerClosesWhenNoRecipientsLoad() {
        Holder("empty@example.com", "KE", "+254722000301", "{preferredCountryCode: 'KE'}");
        Home("empty@example.com");
        // Cleared after sign-in, so Wallet has no saved rates or recipients and must ask the
        // server for them.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().remove("EXRATES").remove("RECIPIENTS").commit();
        Wallet wallet = Start(Wallet.class);
        // Two rows for a KES wallet, against five for the GBP wallet in the first test.
        assertEquals(2, ((ViewGroup) wallet.findViewById(R.id.WalletRepeaterLayout)).getChildCount());
        // The preferred row at a rate of 1 shows one KES in KES, whatever the (zero) balance.
        assertEquals("Kenya 1.00", Text(wallet, R.id.RepeaterItemWallet_Text) + " " + Text(wallet, R.id.RepeaterItemWallet_Amount));
        // With the server stopped and no recipients saved, the picker gets none and finishes
        // itself.
        server.Stop();
        assertTrue(Start(WalletRecipient.class, new android.content.Intent().putExtra(WalletRecipient.SelectCountryCode, "UG")).isFinishing());
    }

    @Test
    public void aCardTopUpPaidOnTheCheckoutPageCreditsTheWallet() {
        // The saved VISA card gives SendSelectPaymentMethod a row to pick.
        server.cards.Add(Holder("topup@example.com", "GB", "+447700900302", "{walletBalance: 5000}"), "Sam Okoro", "4111 1111 1111 1111", "2031-01-01", "VISA");
        Home("topup@example.com");
        WalletTopUp topUp = Start(WalletTopUp.class);
        assertEquals("GBP", Text(topUp, R.id.WalletCurrencyLabel));
        // Before any amount is typed, the line already shows 10.00 GBP over the 50.00 balance.
        assertEquals("Balance after top-up: 60.00 GBP", Text(topUp, R.id.WalletAmountAfterTopUp));
        // Neither Sofort nor mobile money is offered to a GB account.
        assertFalse(topUp.findViewById(R.id.SofortButton).isShown() || topUp.findViewById(R.id.MobileMoneyButton).isShown());
        Type(topUp, R.id.WalletAmountField, "25");
        assertEquals("Balance after top-up: 75.00 GBP", Text(topUp, R.id.WalletAmountAfterTopUp));

        Click(topUp, R.id.DebitCardButton);
        SendSelectPaymentMethod cards = Follow(topUp, SendSelectPaymentMethod.class);
        cards.findViewById(0).performClick();
        Return(cards, topUp);
        SendReview review = Confirm(topUp);
        assertEquals("25.00 GBP", Text(review, R.id.SendReviewAmount));
        assertEquals("26.99 GBP", Text(review, R.id.SendReviewTotal));
        // The 1.99 GBP fee is paid on top, and only the 25.00 reaches the wallet: 50.00 + 25.00 =
        // 75.00.
        assertEquals("75.00 GBP", Text(review, R.id.SendReviewNewBalance));
        JsonObject transfer = Send(topUp, review, "topup@example.com");
        // Sending alone leaves the balance unchanged, because the credit waits for the checkout
        // page.
        assertEquals(5000, Balance("topup@example.com"));

        ResponseWebView checkout = Follow(topUp, ResponseWebView.class);
        assertTrue(PayOnPage(checkout));
        // Paying on the checkout page credits 2500 minor units: 5000 + 2500 = 7500.
        assertEquals(7500, Balance("topup@example.com"));
        Return(checkout, topUp);
        // The reference the checkout hands back is passed on to the screen that opened the top-up.
        assertTrue(topUp.isFinishing());
        assertEquals(transfer.get("transRef").getAsString(), shadowOf(topUp).getResultIntent().getStringExtra(Base.TransactionReference));
    }

    @Test
    public void aWithdrawalToMobileMoneyLeavesTheWalletAtOnce() {
        // 100000 minor units is a balance of 1,000.00 KES.
        Home(Holder("withdraw@example.com", "KE", "+254722000501", "{walletBalance: 100000}").Get("email"));
        Wallet wallet = Start(Wallet.class);
        Click(wallet, R.id.WalletButtonWithdraw);
        WalletWithdraw withdraw = Follow(wallet, WalletWithdraw.class);
        assertEquals("KES", Text(withdraw, R.id.WithdrawWalletCurrencyLabel));
        Type(withdraw, R.id.WithdrawWalletAmountField, "500");
        // 1,000.00 - 500.00 = 500.00, because the after-withdrawal line leaves out the fee.
        assertEquals("Balance after withdrawal: 500.00 KES", Text(withdraw, R.id.WithdrawWalletAmountAfterWithdraw));
        Click(withdraw, R.id.WithdrawDeliveryMobile);
        SendReview review = Confirm(withdraw);
        assertEquals("30.00 KES", Text(review, R.id.SendReviewFee));
        assertEquals("530.00 KES", Text(review, R.id.SendReviewTotal));
        JsonObject transfer = Send(withdraw, review, "withdraw@example.com");
        assertEquals("WSW", transfer.get("paymentMethodCode").getAsString());
        // The whole 530.00 total is debited at once, with no checkout step: 100000 - 53000 =
        // 47000.
        assertEquals(47000, Balance("withdraw@example.com"));
        assertTrue(withdraw.isFinishing());
        // The transfer's reference is handed back as the result of the withdrawal screen as it
        // closes.
        assertEquals(transfer.get("transRef").getAsString(), shadowOf(withdraw).getResultIntent().getStringExtra(Base.TransactionReference));
    }

    /** Types the amount, taps the way to pay or deliver, confirms it, and returns the server's answer. */
    private String Refusal(Activity screen, int field, String amount, int button) {
        Type(screen, field, amount);
        Click(screen, button);
        Verify(screen);
        // Gives the alert text shown after confirming, for cases where the server refuses before
        // any review opens.
        return Alert();
    }

    @Test
    public void topUpAndWithdrawalAmountsAreChecked() {
        Home(Holder("amounts@example.com", "KE", "+254722000502", "{walletBalance: 0}").Get("email"));
        WalletWithdraw withdraw = Start(WalletWithdraw.class);
        Type(withdraw, R.id.WithdrawWalletAmountField, "0");
        Click(withdraw, R.id.WithdrawDeliveryMobile);
        // A zero amount is refused on the device with a toast, before the payment-method popup
        // appears.
        assertEquals(Text(R.string.WalletWithdraw_NoAmount), Toast());
        // 50 KES is under the 100.00 KES minimum.
        assertEquals("The amount must be from 100.00 KES to 150000.00 KES.", Refusal(withdraw, R.id.WithdrawWalletAmountField, "50", R.id.WithdrawDeliveryMobile));
        // Nothing can be taken from an empty wallet: the server answers before any review.
        assertEquals("Your wallet holds 0.00 KES, less than the 530.00 KES to pay.", Refusal(withdraw, R.id.WithdrawWalletAmountField, "500", R.id.WithdrawDeliveryMobile));

        WalletTopUp topUp = Start(WalletTopUp.class);
        // On an empty KES wallet, the line starts at 1,200.00 KES before any amount is typed.
        assertEquals("Balance after top-up: 1,200.00 KES", Text(topUp, R.id.WalletAmountAfterTopUp));
        Type(topUp, R.id.WalletAmountField, "0");
        Click(topUp, R.id.MobileMoneyButton);
        assertEquals(Text(R.string.TopUp_NoAmount), Toast());
        // 2500 KES is above the 2000.00 KES top-up maximum.
        assertEquals("The amount must be from 10.00 KES to 2000.00 KES.", Refusal(topUp, R.id.WalletAmountField, "2500", R.id.MobileMoneyButton));
        // None of the refused attempts leaves a transfer on the server.
        assertEquals(0, server.transfers.List(Account("amounts@example.com")).size());
    }
}
