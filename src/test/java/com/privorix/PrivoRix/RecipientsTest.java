/*
 * Exercises the Recipients tab end to end against the test API server the driver runs. It covers
 * the list with its frequent-recipients strip, refresh on pull and on failure, adding, editing and
 * deleting, and contact import after the permission prompt. It also covers bank code searches,
 * invitations, and hand-offs to the send and search screens. Most tests start from Rita, whose
 * three recipients the server holds, and change her server-side list through Ritas to simulate
 * edits made elsewhere. The private helpers drive views as a user would, and most end by idling so
 * dialogs and callbacks settle before the next assertion.
 */
package com.privorix.PrivoRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privorix.PrivoRix.Extras.RequestPermission;
import com.privorix.PrivoRix.Popups.BankSearchPopup;
import com.privorix.PrivoRix.SpObjects.Transaction;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import standin.ApiServer;

public class RecipientsTest extends AppDriver {

    @Test
    public void theListIsCachedRefreshedOnPullAndShowsTheFrequentOnes() {
        Base base = SignedIn("rita@example.com");
        // Transfers the home screen has loaded: two to Ravi, one to Amina.
        ArrayList<Transaction> transfers = new ArrayList<>();
        // Only recID is set on each transaction, so the frequent strip has nothing but that id to
        // count by.
        for (int index : new int[]{1, 1, 0}) {
            transfers.add(new Transaction());
            transfers.get(transfers.size() - 1).recID = Ritas(index).get("recID").getAsInt();
        }
        SessionVariables.Set.TransLast3Months(base, transfers);

        Click(base, R.id.BaseMenuRecipientsLayout);
        // Rows follow the server's order (Amina, Ravi, Chidi), which is not alphabetical.
        assertEquals("Amina Otieno|Ravi Kumar|Chidi Okeke", Names(base));
        ViewGroup frequent = base.findViewById(R.id.RecsFrequentLayout);
        // Only the two recipients with transfers appear in the strip; Ravi, with two, comes first
        // and his circle shows his initials.
        assertEquals(2, frequent.getChildCount());
        assertEquals("RK", ((TextView) frequent.getChildAt(0).findViewById(R.id.RepeaterItemContactFrequentCircle)).getText().toString());
        // With a non-empty list, opening the tab must not start another screen; an empty list
        // instead opens the add page, as a later test shows.
        assertNull(shadowOf(base).getNextStartedActivity());

        // Another phone of hers deletes Chidi; a pull brings the list up to date.
        Ritas().remove(2);
        // After the pull Chidi's row is gone and the frequent strip is no longer shown.
        Pull(base.findViewById(R.id.RecipientsSwipeContainer));
        assertEquals("Amina Otieno|Ravi Kumar", Names(base));
        assertFalse(frequent.isShown());

        // performClick works on a view that is not shown, so the strip's first entry still routes
        // to Ravi's details with his id under RecipientIDFinal.
        frequent.getChildAt(0).performClick();
        assertEquals(Ritas(1).get("recID").getAsInt(),
                shadowOf(base).getNextStartedActivity().getIntExtra(RecipientDetails.RecipientIDFinal, 0));
    }

    @Test
    public void aFailedLoadKeepsTheListItHad() {
        Base base = RitasRecipients();
        // Stopping the server makes the refresh fail; the three rows must stay and the spinner
        // must stop rather than keep refreshing.
        server.Stop();
        Pull(base.findViewById(R.id.RecipientsSwipeContainer));
        assertEquals("Amina Otieno|Ravi Kumar|Chidi Okeke", Names(base));
        assertFalse(((SwipeRefreshLayout) base.findViewById(R.id.RecipientsSwipeContainer)).isRefreshing());
    }

    @Test
    public void addingARecipientSavesWhatTheCountryAsksFor() {
        Base base = RitasRecipients();
        Click(base, R.id.RecipientsAddBtn);
        RecipientDetails add = Follow(base, RecipientDetails.class);
        // The user's preferred destination comes first.
        assertEquals("Uganda", Input(add, R.id.RecipientCountryInput));
        // With Uganda chosen the bank section is hidden; it appears only once Kenya is picked as
        // the country.
        assertFalse(add.findViewById(R.id.RecipientBankLayout).isShown());

        // The mobile code picker and the country field are separate choices: picking Kenya for the
        // code only prefills "+254 " in the mobile field, so the country is picked again on its
        // own.
        Click(add, R.id.RecipientMobileCodeImage);
        PickCountry(add, "Kenya");
        assertEquals("+254 ", Input(add, R.id.RecipientMobileInput));
        Focus(add, R.id.RecipientCountryInput);
        PickCountry(add, "Kenya");
        assertTrue(add.findViewById(R.id.RecipientBankLayout).isShown());
        Type(add, R.id.RecipientNameInput, "Wanjiru Kamau");
        // The number is typed with its code and a space; the server ends up holding 254712345678,
        // with no plus or space.
        Type(add, R.id.RecipientMobileInput, "+254 712345678");
        Pick(add, R.id.RecipientInputReason, "Family support");
        Pick(add, R.id.RecipientInputRelationship, "Friend");
        Pick(add, R.id.RecipientBankInput, "Kenya Commercial Bank");
        Pick(add, R.id.RecipientBranchInput, "Nkrumah Road");
        Type(add, R.id.RecipientBankNumberInput, "5556667778");
        Click(add, R.id.RecipientBtnSave);
        assertEquals(Text(R.string.Message_RecipientSaved), Toast());
        Return(add, base);

        JsonObject saved = Ritas(3);
        // Display labels are saved as codes: Kenya as KE, Family support as FS and Friend as FRI.
        assertEquals("Wanjiru Kamau|254712345678|KE|FS|FRI", saved.get("name").getAsString() + "|" + saved.get("mobile").getAsString() + "|"
                + saved.get("countryCode").getAsString() + "|" + saved.get("reasonForSending").getAsString() + "|" + saved.get("relationship").getAsString());
        JsonObject bank = saved.getAsJsonObject("bankDetails");
        // The chosen bank and branch are saved as codes 01 and 104, alongside the account number
        // and the bank's name.
        assertEquals("01/104/5556667778/Kenya Commercial Bank", bank.get("bankCode").getAsString() + "/" + bank.get("branchCode").getAsString() + "/"
                + bank.get("accountNumber").getAsString() + "/" + bank.get("bankName").getAsString());
        // Back on the list, the new recipient is appended after the existing three.
        assertEquals("Amina Otieno|Ravi Kumar|Chidi Okeke|Wanjiru Kamau", Names(base));
    }

    @Test
    public void anEmptyListOpensAddAndImportsAContactAfterThePermission() {
        // Registering the Contacts provider below under the contacts authority makes every
        // contacts query the app makes read Grace's single row.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        Base base = SignedIn("new@example.com");
        Click(base, R.id.BaseMenuRecipientsLayout);
        // With no recipients, opening the tab goes straight to the add page.
        RecipientDetails add = Follow(base, RecipientDetails.class);

        // The add page first shows the app's own permission screen; after Allow, the system grant
        // is simulated, the result is delivered with 0 (PERMISSION_GRANTED), and control returns
        // to the add page.
        RequestPermission permission = Follow(add, RequestPermission.class);
        Tap(permission, "Allow");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        permission.onRequestPermissionsResult(206, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        Return(permission, add);

        // With the permission in place the add page launches a pick intent for a result.
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The contact's URI ends in 7, matching the _id the provider returns.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        Idle();
        // The spaced number "+254 722 000111" arrives compacted to +254722000111, and the country
        // field reads Kenya, matching that +254 code.
        assertEquals("Grace Achieng|+254722000111|grace@example.com|Kenya", Input(add, R.id.RecipientNameInput) + "|" + Input(add, R.id.RecipientMobileInput)
                + "|" + Input(add, R.id.RecipientEmailInput) + "|" + Input(add, R.id.RecipientCountryInput));
    }

    @Test
    public void aRecipientIsEditedKeepingItsCountryThenDeleted() {
        Base base = RitasRecipients();
        RecipientDetails details = OpenRow(base, 1);
        // The details page shows the number with its plus, and the bank line as bank name then
        // account number.
        assertEquals("+919810012345", Input(details, R.id.RecipientMobileText));
        assertEquals("State Bank of India 30012345678", Input(details, R.id.RecipientBankText));

        Tap(details, "Edit");
        // In edit mode the name stays locked while other fields, such as the account number, can
        // change.
        assertFalse(details.findViewById(R.id.RecipientNameInput).isEnabled());
        Type(details, R.id.RecipientBankNumberInput, "30099990000");
        Click(details, R.id.RecipientBtnSave);
        assertEquals(Text(R.string.Message_RecipientSaved), Toast());
        assertEquals("State Bank of India 30099990000", Input(details, R.id.RecipientBankText));
        JsonObject ravi = Ritas(1);
        // The edit keeps country IN and the stored IFSC code, changing only the account number.
        assertEquals("IN 30099990000 SBIN0000691", ravi.get("countryCode").getAsString() + " "
                + ravi.getAsJsonObject("bankDetails").get("accountNumber").getAsString() + " " + ravi.getAsJsonObject("bankDetails").get("ifscCode").getAsString());

        Tap(details, "Delete");
        assertEquals(Text(R.string.Message_RecipientDelete), Alert());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle();
        assertEquals(Text(R.string.Message_RecipientDeletedSuccess), Toast());
        Return(details, base);
        // Ravi, the deleted row, is gone from the list.
        assertEquals("Amina Otieno|Chidi Okeke", Names(base));
    }

    @Test
    public void theBankSearchFillsTheIfscOrSwiftOrSaysWhyNot() {
        Base base = RitasRecipients();
        RecipientDetails add = Add(base, "India");
        // For an Indian recipient, focusing the IFSC field opens the bank search popup.
        Focus(add, R.id.RecipientBankIFSCInput);
        BankSearchPopup search = Follow(add, BankSearchPopup.class);
        Type(search, R.id.BankSearchSearchInput, "SBIN0009999");
        Click(search, R.id.SubmitBankSearchButton);
        // An unknown code is reported in a toast naming it, and the popup stays open for another
        // try.
        assertEquals("No bank was found for the code SBIN0009999.", Toast());
        // The lower-case code still finds the branch, and the IFSC field below receives it in
        // upper case.
        Type(search, R.id.BankSearchSearchInput, "sbin0001792");
        Click(search, R.id.SubmitBankSearchButton);
        assertEquals("Fort, Mumbai", Input(search, R.id.BankSearchBranchNameInput) + ", " + Input(search, R.id.BankSearchCityInput));
        Click(search, R.id.SubmitBankDetails);
        Return(search, add);
        assertEquals("SBIN0001792", Input(add, R.id.RecipientBankIFSCInput));

        Focus(add, R.id.RecipientCountryInput);
        // After switching to China the SWIFT field is the one shown, and it opens the same popup.
        PickCountry(add, "China");
        Focus(add, R.id.RecipientBankSwiftInput);
        search = Follow(add, BankSearchPopup.class);
        Type(search, R.id.BankSearchSearchInput, "BKCHCNBJ");
        Click(search, R.id.SubmitBankSearchButton);
        Click(search, R.id.SubmitBankDetails);
        Return(search, add);
        assertEquals("BKCHCNBJ", Input(add, R.id.RecipientBankSwiftInput));
    }

    @Test
    public void anInvitationIsSentOnceAndTheServerSaysSo() {
        Base base = RitasRecipients();
        RecipientDetails details = OpenRow(base, 0);
        Tap(details, "Invite");
        // The first invite shows a success alert, and the server records the recipient's mobile
        // and e-mail under Rita's account id.
        assertEquals("Your invitation has been sent.", Alert());
        assertEquals("[254700100200;amina@example.com]", server.recipients.invitations.get(Account("rita@example.com").ID()).toString());
        Tap(details, "Invite");
        // A second tap on the same page is refused in the app with a toast.
        assertEquals(Text(R.string.Message_InvitationSubmitAlreadySent), Toast());

        // Reopening the recipient gives a fresh page, so the third invite reaches the server,
        // whose refusal is shown as an alert.
        details.onBackPressed();
        Return(details, base);
        details = OpenRow(base, 0);
        Tap(details, "Invite");
        assertEquals("You have already invited this person.", Alert());
    }

    @Test
    public void sendToOpensTheSendTabWithTheRecipient() {
        Base base = RitasRecipients();
        RecipientDetails details = OpenRow(base, 2);
        Tap(details, "Send money");
        Return(details, base);
        // Send money goes back to the main screen with the recipient's name filled in and its id
        // stored in the session's send data.
        assertEquals("Chidi Okeke", Input(base, R.id.SendRecipientInput));
        assertEquals(Ritas(2).get("recID").getAsInt(),
                SessionVariables.Get.SendMoney(base).recipientID);
    }

    @Test
    public void pastTransfersSearchesByTheRecipientsName() {
        Base base = RitasRecipients();
        RecipientDetails details = OpenRow(base, 1);
        Tap(details, "Past transfers");
        TransactionSearch search = Follow(details, TransactionSearch.class);
        // The transaction search opens filtered by the recipient's full name.
        assertEquals("Ravi Kumar", Input(search, R.id.TransSearchRecipientInput));
    }

    @Test
    public void thePageRefusesMissingOrBadFieldsBeforeSaving() {
        Base base = RitasRecipients();
        RecipientDetails add = Add(base, "Kenya");
        Click(add, R.id.RecipientBtnSave);
        // All missing required fields are joined into a single alert, in the order shown here.
        assertEquals(String.format(Text(R.string.Message_InvalidFieldsList), "Reason for sending, Account number, Bank"), Alert());

        Pick(add, R.id.RecipientInputReason, "Gift");
        Pick(add, R.id.RecipientBankInput, "Cooperative Bank of Kenya");
        Click(add, R.id.RecipientBtnSave);
        // With only one field left, the singular message is used instead.
        assertEquals(String.format(Text(R.string.Message_InvalidFieldsListOne), "Account number"), Alert());

        Type(add, R.id.RecipientBankNumberInput, "1234");
        Type(add, R.id.RecipientNameInput, "Wanjiru");
        Click(add, R.id.RecipientBtnSave);
        // Once the required fields are filled, a single-word name still fails the names check.
        assertEquals(Text(R.string.Message_InvalidNames), Alert());
        Type(add, R.id.RecipientNameInput, "Wanjiru Kamau");
        Type(add, R.id.RecipientEmailInput, "wanjiru.example.com");
        Click(add, R.id.RecipientBtnSave);
        // An e-mail without an at sign is refused as well.
        assertEquals(Text(R.string.Message_SignUpStepsEmail), Alert());
        // None of the refused attempts reached the server, which still holds three recipients.
        assertEquals(3, Ritas().size());
    }

    @Test
    public void theServerRefusesWhatTheAppLetThrough() {
        Base base = RitasRecipients();
        // Since the app synced its configuration, Kenya has come to require the relationship.
        server.data.getAsJsonObject("recipient").getAsJsonArray("configs").get(0).getAsJsonObject()
                .getAsJsonArray("fields").get(2).getAsJsonObject().addProperty("isRequired", true);
        RecipientDetails add = Add(base, "Kenya");
        Type(add, R.id.RecipientNameInput, "Baraka Mwangi");
        Pick(add, R.id.RecipientInputReason, "Family support");
        Pick(add, R.id.RecipientBankInput, "Kenya Commercial Bank");
        Type(add, R.id.RecipientBankNumberInput, "7778889990");
        Click(add, R.id.RecipientBtnSave);
        // The app's own checks passed, so this message is the server's refusal.
        assertEquals("Please fill in: Relationship.", Alert());
        Pick(add, R.id.RecipientInputRelationship, "Family");
        Click(add, R.id.RecipientBtnSave);
        assertEquals(Text(R.string.Message_RecipientSaved), Toast());
        Return(add, base);
        // The Family label is saved as code FAM.
        assertEquals("FAM", Ritas(3).get("relationship").getAsString());

        RecipientDetails details = OpenRow(base, 0);
        Tap(details, "Edit");
        Pick(details, R.id.RecipientInputReason, "Education");
        // Another phone of hers has deleted Amina meanwhile.
        Ritas().remove(0);
        Click(details, R.id.RecipientBtnSave);
        // Saving an edit to a recipient the server no longer has shows the server's message as an
        // alert.
        assertEquals("This recipient no longer exists.", Alert());
    }

    @Test
    public void aBankWithoutBranchesDropsTheBranchChosenBefore() {
        server.data.getAsJsonObject("recipient").getAsJsonArray("configs").get(0).getAsJsonObject().getAsJsonArray("fields")
                .add(JsonParser.parseString("{inputType: 'numeric', parameterName: 'sortCode', isBank: true, displayName: 'Sort code', isRequired: false, order: 7}"));
        server.data.getAsJsonArray("banks").get(0).getAsJsonObject().getAsJsonArray("banks").add(JsonParser.parseString("{code: '68', name: 'Equity Bank'}"));
        RecipientDetails add = Add(RitasRecipients(), "Kenya");
        // After typing 12, then 12-3, then 12-, the field must still not have input type
        // TYPE_NULL.
        Type(add, R.id.RecipientSortCodeInput, "12");
        Type(add, R.id.RecipientSortCodeInput, "12-3");
        Type(add, R.id.RecipientSortCodeInput, "12-");
        assertNotEquals(InputType.TYPE_NULL, ((TextView) add.findViewById(R.id.RecipientSortCodeInput)).getInputType());

        Type(add, R.id.RecipientNameInput, "Baraka Mwangi");
        Pick(add, R.id.RecipientInputReason, "Gift");
        Pick(add, R.id.RecipientBankInput, "Kenya Commercial Bank");
        Pick(add, R.id.RecipientBranchInput, "Moi Avenue");
        // Equity Bank replaces Kenya Commercial Bank after a branch was picked; focusing the
        // branch field opens a dialog, which is dismissed without a choice.
        Pick(add, R.id.RecipientBankInput, "Equity Bank");
        Focus(add, R.id.RecipientBranchInput);
        ShadowDialog.getLatestDialog().dismiss();
        Type(add, R.id.RecipientBankNumberInput, "7778889990");
        // The server takes it but answers with no list.
        String[] branch = {null};
        // The route records the branchCode the app posts and answers with status 1 and an empty
        // message.
        server.Route("POST", "Api_Recipient", true, call -> { branch[0] = call.get("branchCode"); return ApiServer.Status(1, ""); });
        Click(add, R.id.RecipientBtnSave);
        // The branch chosen for the earlier bank is sent as an empty string, and the progress
        // dialog is closed even though the reply carries no list.
        assertEquals("", branch[0]);
        assertFalse(Utility.dialog.isShowing());
    }

    // ---- helpers

    /** Rita, whom the stand-in knows with three recipients, signed in on the Recipients tab. */
    private Base RitasRecipients() {
        Base base = SignedIn("rita@example.com");
        Click(base, R.id.BaseMenuRecipientsLayout);
        return base;
    }

    /**
     * Returns the server's own array for Rita, so removing an entry changes what the next load or
     * save sees.
     */
    private JsonArray Ritas() {
        return server.recipients.List(Account("rita@example.com"));
    }

    private JsonObject Ritas(int index) {
        return Ritas().get(index).getAsJsonObject();
    }

    /** The add button, then the destination country. */
    private RecipientDetails Add(Base base, String country) {
        Click(base, R.id.RecipientsAddBtn);
        RecipientDetails add = Follow(base, RecipientDetails.class);
        Focus(add, R.id.RecipientCountryInput);
        PickCountry(add, country);
        return add;
    }

    /** The names in the list's rows, in order. */
    private static String Names(Base base) {
        ViewGroup rows = base.findViewById(R.id.RecsLayout);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Names are joined with a bar and no trailing separator; for example, three rows give
            // Amina Otieno|Ravi Kumar|Chidi Okeke.
            names.append(i == 0 ? "" : "|").append(((TextView) rows.getChildAt(i).findViewById(R.id.RepeaterItemDetails_One)).getText());
        }
        return names.toString();
    }

    private RecipientDetails OpenRow(Base base, int row) {
        ((ViewGroup) base.findViewById(R.id.RecsLayout)).getChildAt(row).performClick();
        // Idle lets the click's work finish before Follow looks for the started details screen.
        Idle();
        return Follow(base, RecipientDetails.class);
    }

    private static String Input(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A tap on a field that opens a picker: it takes the focus. */
    private static void Focus(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails with the field's resource entry name when the field is hidden, because a hidden
        // field could not be tapped.
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view.isShown());
        view.requestFocus();
        Idle();
    }

    /** A tap on the shown button with this label. */
    private static void Tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text case-insensitively and by containment, so the loop takes
        // the first shown Button and skips any other kind of view with the same text.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && view instanceof android.widget.Button) {
                view.performClick();
                Idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** A tap on a field that opens a choice dialog, then on one of its items. */
    private static void Pick(Activity activity, int id, String item) {
        Focus(activity, id);
        // Takes the latest dialog as an AndroidX AlertDialog with a list; any other latest dialog
        // fails the cast.
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                // performItemClick needs a row view, so one is built from the adapter for that
                // position, and the position doubles as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Idle();
                return;
            }
        }
        throw new AssertionError("no " + item + " to choose");
    }

    /** The phone's contacts: one, Grace, with a number and an e-mail address. */
    private static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "has_phone_number", "display_name", "data1"});
            // Queries on a path containing "phones" get the phone number in data1, and every other
            // query, e-mail lookups included, gets the e-mail address.
            cursor.addRow(new Object[]{"7", "1", "Grace Achieng", uri.getPath().contains("phones") ? "+254 722 000111" : "grace@example.com"});
            return cursor;
        }
        /**
         * Writes and type lookups do nothing, because the app only reads contacts here.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
