/*
 * Tests the saved-card screens against the server's card store: listing and pull-to-refresh,
 * adding a card through the permission screen and a faked card.io answer, the address step before
 * a first card, editing, deleting, and the refusal of bad numbers, duplicates and expired cards.
 * Owner seeds a user with one card, and Cards signs in and opens the list. Add, Camera and CardIO
 * then walk a new card's screens in that order, while Read skips Camera and so needs the camera
 * granted first. Each screen's result is handed back with Return, and assertions read both the
 * rows on screen and the card JSON on the server.
 */
package com.privorix.PrivoRix;

import static com.privorix.PrivoRix.SendMoneyTest.Choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.privorix.PrivoRix.Extras.RequestPermission;
import com.privorix.PrivoRix.MyProfileActivities.Address;
import com.privorix.PrivoRix.MyProfileActivities.DebitCardDetails;
import com.privorix.PrivoRix.MyProfileActivities.DebitCards;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import standin.Accounts;

/** Saved debit cards: the list from Me or MyProfile, adding one scanned or typed into card.io, editing and deleting, and the checks on a card. */
// card.io's classes come without the stack map frames that the JVM's verifier asks of their class
// version; instrumented by Robolectric, they are written with them and load.
@Config(instrumentedPackages = "io.card.payment")
public class DebitCardsTest extends AppDriver {

    /** A user with a saved Visa card, and an address unless `city` is empty. */
    private Accounts.Account Owner(String email, String city) {
        // The phone number grows with the account count, so each owner's is distinct, and the
        // 20000 base keeps it apart from SignedIn's 10000 base while there are fewer than ten
        // thousand accounts.
        Accounts.Account account = server.accounts.Add(email, "Password1", "Sam", "Okoro", "+4477009" + (20000 + server.accounts.All().size()), "GB", true);
        account.user.addProperty("city", city);
        // This seeded card is the first row of every list below.
        server.cards.Add(account, "Sam Okoro", "4111 1111 1111 1111", "2031-01-01", "VISA");
        return account;
    }

    /** Signs in and opens the card list from Me. */
    private DebitCards Cards(String email) {
        Base base = SignIn(Launch(), email, "Password1", Base.class);
        Click(base, R.id.BaseMenuMeLayout);
        Click(base, R.id.MeDebitCards);
        return Follow(base, DebitCards.class);
    }

    /** The rows of the card list, each as "name: type, ending in digits". */
    private static String Rows(DebitCards cards) {
        ViewGroup rows = cards.findViewById(R.id.PayMethsLayout);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are joined with " | ", each as details one, a colon and details two; an empty
            // list gives the empty string.
            text.append(i == 0 ? "" : " | ").append(((TextView) rows.getChildAt(i).findViewById(R.id.RepeaterItemDetails_One)).getText())
                    .append(": ").append(((TextView) rows.getChildAt(i).findViewById(R.id.RepeaterItemDetails_Two)).getText());
        }
        return text.toString();
    }

    /** Taps Add (a button of the menu that carries no id) and returns the screen it opens. */
    private <T extends Activity> T Add(DebitCards cards, Class<T> next) {
        cards.PayMethsBtnAdd_click(null);
        return Follow(cards, next);
    }

    private static String Text(Activity activity, int id) {
        return SendMoneyTest.Text(activity, id);
    }

    /** Answers the permission screen the card page opened: the camera allowed or refused. */
    private void Camera(DebitCardDetails details, boolean allowed) {
        RequestPermission permission = Follow(details, RequestPermission.class);
        // The first permission the screen was asked for must be the camera one.
        assertEquals(RequestPermission.PermissionCamera, permission.getIntent().getStringArrayExtra("PERMISIONS")[0]);
        permission.PermissionGrant_click(null);
        if (allowed) {
            // The shadow grant happens only when allowed, so a refused camera also fails any later
            // permission check.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // Fakes the system's answer, then Return hands the permission screen's result to the card
        // page.
        permission.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Return(permission, details);
    }

    /** Answers card.io as it does when a card was read (scanned with an image, or typed in): returns whether it ran with the camera. */
    private static boolean CardIO(DebitCardDetails details, CreditCard card, boolean scanned) {
        Intent scan = shadowOf(details).getNextStartedActivity();
        // The card page must have launched CardIOActivity last; its answer is built here in
        // card.io's result form.
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card);
        if (scanned) {
            // A scan also carries the captured image, here an 8 by 5 bitmap compressed to JPEG at
            // quality 80.
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            result.putExtra(CardIOActivity.EXTRA_CAPTURED_CARD_IMAGE, jpeg.toByteArray());
        }
        // Delivered against the scan intent with card.io's card-info result code.
        shadowOf(details).receiveResult(scan, CardIOActivity.RESULT_CARD_INFO, result);
        Idle();
        // False only when the page launched card.io with the noCamera extra set to true.
        return !scan.getBooleanExtra("io.card.payment.noCamera", false);
    }

    private static void Button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Idle();
    }

    @Test
    public void meListsTheCardsAndAPullFetchesThemAgain() throws Exception {
        Accounts.Account account = Owner("list@example.com", "London");
        DebitCards cards = Cards("list@example.com");
        assertEquals("Sam Okoro: VISA, ending in 1111", Rows(cards));

        // A card added on the server only shows after the pull fetches the list again, and the
        // spinner is off afterwards.
        server.cards.Add(account, "Work card", "5555 5555 5555 4444", "2030-06-01", "MC");
        SwipeRefreshLayout swipe = cards.findViewById(R.id.PayMethsSwipeContainer);
        Pull(swipe);
        assertEquals("Sam Okoro: VISA, ending in 1111 | Work card: MC, ending in 4444", Rows(cards));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aCardScannedOnceTheCameraIsAllowedIsSaved() {
        Accounts.Account account = Owner("scan@example.com", "London");
        DebitCards cards = Cards("scan@example.com");
        DebitCardDetails details = Add(cards, DebitCardDetails.class);
        Camera(details, true);
        assertTrue(CardIO(details, new CreditCard("4000056655665556", 3, 2031, null, null, null), true));
        // The scanned number is shown in groups of four, the expiry as month/year, and the type is
        // worked out from the number.
        assertEquals("4000 0566 5566 5556", Text(details, R.id.PaymentMethodNumber));
        assertEquals("03/2031", Text(details, R.id.PaymentMethodExpDate));
        assertEquals("Visa Debit", Text(details, R.id.PaymentMethodType));
        Type(details, R.id.PaymentMethodDescription, "Holiday card");
        Click(details, R.id.PaymentMethodBtnSave);

        JsonObject card = server.cards.List(account).get(1).getAsJsonObject();
        // On the server the number is masked down to its last four digits, the description becomes
        // the name, the expiry becomes the first day of its month and the type is stored as its
        // code; the scanned image is kept under the new card's id.
        assertEquals("{\"cardID\":" + card.get("cardID") + ",\"number\":\"############5556\",\"name\":\"Holiday card\",\"expiryDate\":\"2031-03-01\",\"type\":\"VISA\"}", card.toString());
        assertTrue(server.cards.images.containsKey(card.get("cardID").getAsInt()));
        // The page's result carries the new id under SELUSEPID, and Return then lists the new row
        // after the seeded one.
        assertEquals(card.get("cardID").getAsInt(), shadowOf(details).getResultIntent().getIntExtra("SELUSEPID", 0));
        Return(details, cards);
        assertEquals("Sam Okoro: VISA, ending in 1111 | Holiday card: VISA, ending in 5556", Rows(cards));
    }

    @Test
    public void withoutAnAddressTheAddressComesFirstAndWithoutTheCameraTheCardIsTyped() {
        Accounts.Account account = Owner("noaddress@example.com", "");
        DebitCards cards = Cards("noaddress@example.com");
        // With no city on the account, Add opens Address first.
        Address address = Add(cards, Address.class);
        // The address button is tapped before and after filling the fields, and the server's city
        // shows that the second tap saved them.
        Click(address, R.id.AddressButton);
        Type(address, R.id.AddressLine1, "1 High Street");
        Type(address, R.id.AddressCity, "Leeds");
        Type(address, R.id.AddressPostCode, "LS1 4AP");
        Click(address, R.id.AddressButton);
        assertEquals("Leeds", account.Get("city"));
        address.onBackPressed();
        // Once the address screen's result is back, the list goes on to the card page.
        Return(address, cards);

        DebitCardDetails details = Follow(cards, DebitCardDetails.class);
        Camera(details, false);
        // With the camera refused, card.io was launched without it, and the typed number still
        // gets its type.
        assertFalse(CardIO(details, new CreditCard("5555555555554444", 12, 2030, null, null, null), false));
        assertEquals("MasterCard Debit", Text(details, R.id.PaymentMethodType));
        Type(details, R.id.PaymentMethodDescription, "Typed card");
        Click(details, R.id.PaymentMethodBtnSave);
        assertEquals("MC", server.cards.List(account).get(1).getAsJsonObject().get("type").getAsString());
        // A typed card sends no image, so the server holds none.
        assertTrue(server.cards.images.isEmpty());
    }

    @Test
    public void aCardOpenedFromMyProfileIsEditedThenDeleted() {
        Accounts.Account account = Owner("edit@example.com", "London");
        Base base = SignIn(Launch(), "edit@example.com", "Password1", Base.class);
        Click(base, R.id.BaseMenuMeLayout);
        Click(base, R.id.MeProfile);
        MyProfile profile = Follow(base, MyProfile.class);
        Click(profile, R.id.MyProfilePayMeth);
        DebitCards cards = Follow(profile, DebitCards.class);
        // The row with view id 0 is the seeded card.
        cards.findViewById(R.id.PayMethsLayout).findViewById(0).performClick();
        Idle();

        DebitCardDetails details = Follow(cards, DebitCardDetails.class);
        // A saved card is shown masked as the server keeps it, with its expiry and type.
        assertEquals("############1111", Text(details, R.id.PaymentMethodNumber));
        assertEquals("01/2031", Text(details, R.id.PaymentMethodExpDate));
        assertEquals("Visa Debit", Text(details, R.id.PaymentMethodType));
        Click(details, R.id.PaymentMethodBtnEdit);
        Type(details, R.id.PaymentMethodDescription, "Old card");
        // Choose picks the new type once the type field has taken focus.
        details.findViewById(R.id.PaymentMethodType).requestFocus();
        Choose("MasterCard Debit");
        Click(details, R.id.PaymentMethodBtnSave);
        assertEquals(Text(R.string.Message_PaymentMethodSaved), Toast());
        JsonObject card = server.cards.List(account).get(0).getAsJsonObject();
        // Name and type have changed, and the expiry is kept as saved.
        assertEquals("Old card MC 2031-01-01", card.get("name").getAsString() + " " + card.get("type").getAsString() + " " + card.get("expiryDate").getAsString());
        assertEquals("Old card", Text(details, R.id.PaymentMethodDescription));

        Click(details, R.id.PaymentMethodBtnDelete);
        assertEquals(Text(R.string.Message_PaymentMethodDelete), Alert());
        // Confirming the delete removes the card on the server, and the list is empty once the
        // page's result is back.
        Button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Text(R.string.Message_DeletedSuccessfully), Toast());
        assertEquals(0, server.cards.List(account).size());
        Return(details, cards);
        assertEquals("", Rows(cards));
    }

    /** Taps Add and answers card.io, the camera being allowed, with the card read. */
    private DebitCardDetails Read(DebitCards cards, CreditCard card) {
        // Read opens no permission screen, so it is used only once the camera is granted.
        DebitCardDetails details = Add(cards, DebitCardDetails.class);
        CardIO(details, card, true);
        return details;
    }

    @Test
    public void theCardNumberAndExpiryAreChecked() {
        Accounts.Account account = Owner("checks@example.com", "London");
        // Expires in April of the year before the server's start year, read from the first four
        // characters of startedAt: a start year Y gives Y-1.
        server.cards.Add(account, "Old card", "5555 5555 5555 4444", (Integer.parseInt(server.startedAt.substring(0, 4)) - 1) + "-04-01", "MC");
        // Granted up front, so each Add goes straight to card.io without the permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        DebitCards cards = Cards("checks@example.com");
        // An American Express card is refused as soon as it is read.
        DebitCardDetails details = Read(cards, new CreditCard("378282246310005", 4, 2031, null, null, null));
        assertEquals(Text(R.string.Message_CantScanAmex), Toast());
        assertTrue(details.isFinishing());

        // This number is read and shown, but saving it with no description fails the field check
        // first and then, with one, fails the number check.
        details = Read(cards, new CreditCard("30569309025904", 4, 2031, null, null, null));
        Click(details, R.id.PaymentMethodBtnSave);
        assertEquals(Text(R.string.Message_InvalidFieldsDetail), Alert());
        Type(details, R.id.PaymentMethodDescription, "Diners card");
        Click(details, R.id.PaymentMethodBtnSave);
        assertEquals(Text(R.string.Message_InvalidCardNumber), Alert());
        // The same number as Owner's card is refused as already saved.
        details = Read(cards, new CreditCard("4111111111111111", 4, 2031, null, null, null));
        Type(details, R.id.PaymentMethodDescription, "Same card");
        Click(details, R.id.PaymentMethodBtnSave);
        assertEquals("This card is already saved.", Alert());

        // A saved card that expired in an earlier year is refused by the app's own check.
        cards.findViewById(R.id.PayMethsLayout).findViewById(1).performClick();
        // The row with id 1 is the card added above; saving it unchanged fails the app's expiry
        // check.
        details = Follow(cards, DebitCardDetails.class);
        Click(details, R.id.PaymentMethodBtnEdit);
        Click(details, R.id.PaymentMethodBtnSave);
        assertEquals(Text(R.string.Message_InvalidCardExpiryDate), Alert());
        // Neither refused attempt reached the store, which still holds the two seeded cards.
        assertEquals(2, server.cards.List(account).size());
    }
}
