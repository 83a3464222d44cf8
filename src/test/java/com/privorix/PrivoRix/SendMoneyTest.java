package com.privorix.PrivoRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privorix.PrivoRix.Extras.ResponseWebView;
import com.privorix.PrivoRix.Popups.PopupVerifyPaymentMethod;
import com.privorix.PrivoRix.Popups.SendDetails;
import com.privorix.PrivoRix.Popups.SendReview;
import com.privorix.PrivoRix.Popups.SendSelectPaymentMethod;
import com.privorix.PrivoRix.Popups.SendSelectRecipient;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Accounts;

public class SendMoneyTest extends AppDriver {

    /** A user taps the screen: the app runs in touch mode, as on a phone. */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    private Accounts.Account Sender(String email, String countryCode) {
        Accounts.Account account = server.accounts.Add(email, "Password1", "Sam", "Okoro", "+4477009" + (10000 + server.accounts.All().size()), countryCode, true);
        account.user.addProperty("city", "London");
        account.user.addProperty("nationalityCountryCode", countryCode);
        account.user.addProperty("dateOfBirth", "1990-05-01");
        return account;
    }

    private void Recipient(Accounts.Account account, String json) {
        server.recipients.List(account).add(JsonParser.parseString(json));
    }

    private static void Choose(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(label)) {
                list.performItemClick(list.getChildAt(i), i, i);
                Idle();
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    private static void Enter(Activity activity, int id, String text) {
        activity.findViewById(id).requestFocus();
        Type(activity, id, text);
    }

    private static String Text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the WebView fetches: a page of the stand-in, by GET or by posting a form. */
    private static String Fetch(String url, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Submits the page's form as a browser does, and returns the page it gets. */
    private static String Submit(String page) {
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page), input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(page, action.find());
        StringBuilder form = new StringBuilder();
        while (input.find()) {
            form.append(form.length() == 0 ? "" : "&").append(input.group(1)).append("=").append(URLEncoder.encode(input.group(2), StandardCharsets.UTF_8));
        }
        return Fetch(action.group(1), form.toString());
    }

    /** Where a page's refresh sends the browser. */
    private static String Refresh(String page) {
        Matcher url = Pattern.compile("url=([^\"]+)\"").matcher(page);
        assertTrue(page, url.find());
        return url.group(1);
    }

    @Test
    public void aCardTransferIsPaidOnTheCheckoutPage() {
        Accounts.Account account = Sender("card@example.com", "GB");
        Recipient(account, "{recID: 7, name: 'Mary Wanjiru', countryCode: 'KE', mobile: '+254711000111', reasonForSending: 'FS', bankDetails: {accountNumber: '1234567', bankCode: '01'}}");
        server.cards.Add(account, "Sam Okoro", "4111 1111 1111 4242", "2031-01-01", "VISA");
        account.user.getAsJsonArray("promoCodes").add(server.data.getAsJsonArray("promoCodes").get(0).deepCopy());
        Base base = SignIn(Launch(), "card@example.com", "Password1", Base.class);
        Click(base, R.id.BaseMenuSendLayout);
        base.findViewById(R.id.SendRecipientInput).requestFocus();
        Idle();
        SendSelectRecipient select = Follow(base, SendSelectRecipient.class);
        select.findViewById(0).performClick();
        Return(select, base);
        Choose("Bank deposit");
        Enter(base, R.id.SendSourceInput, "150");
        assertEquals("24,075.00", Text(base, R.id.SendDestInput));
        assertEquals("151.99 GBP", Text(base, R.id.SendTotalText));

        Click(base, R.id.SendDetailsText);
        SendDetails details = Follow(base, SendDetails.class);
        details.findViewById(R.id.SendDetailsPromoCode).requestFocus();
        Choose("Half price fees on your next transfer to Kenya (expires: 2099-12-31T00:00:00)");
        Click(details, R.id.SendDetailsContinueButton);
        Return(details, base);
        assertEquals("151.00 GBP", Text(base, R.id.SendTotalText));
        Enter(base, R.id.SendDestInput, "32100");
        assertEquals("200.00", Text(base, R.id.SendSourceInput));
        assertEquals("201.75 GBP", Text(base, R.id.SendTotalText));

        Click(base, R.id.SendContinueButton);
        SendSelectPaymentMethod cards = Follow(base, SendSelectPaymentMethod.class);
        cards.findViewById(0).performClick();
        Return(cards, base);
        PopupVerifyPaymentMethod verify = Follow(base, PopupVerifyPaymentMethod.class);
        assertEquals(Text(R.string.Message_SendMoney_Debit3D2), Text(verify, R.id.VerifySimpleLayoutText));
        verify.VerifyOk_click(null);
        Return(verify, base);
        SendReview review = Follow(base, SendReview.class);
        assertEquals("1.75 GBP", Text(review, R.id.SendReviewFee));
        assertEquals("201.75 GBP", Text(review, R.id.SendReviewTotal));
        review.Send(null);
        Return(review, base);

        ResponseWebView checkout = Follow(base, ResponseWebView.class);
        WebView web = checkout.findViewById(R.id.WebView);
        String next = Refresh(Submit(Fetch(shadowOf(web).getLastLoadedUrl(), null)));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
        JsonObject transfer = server.transfers.List(account).get(0).getAsJsonObject();
        assertEquals(transfer.get("transRef").getAsString(), shadowOf(checkout).getResultIntent().getStringExtra(Base.TransactionReference));
        assertEquals("In Progress", transfer.get("statusFriendly").getAsString());
        assertEquals(32100, transfer.get("destAmount").getAsDouble(), 0);
        assertEquals(0, account.user.getAsJsonArray("promoCodes").size());
        Return(checkout, base);
    }
}
