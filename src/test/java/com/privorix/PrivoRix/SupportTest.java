/*
 * Exercises the screens around sending: invite sharing and referral codes, promo codes, referral
 * earnings and loyalty badges, the diaspora waiting list, help and the chatbot, contact and
 * feedback forms, the call permission, and popups that return an answer. Each test seeds the
 * `server` object, drives the activities, and checks both the screen text and what the server
 * recorded, through `server.support.Last` for messages sent. `OpenHelp` and `PromoCodes` bring a
 * signed-in user to a starting screen. `Answer` reads what a finished popup returned, as "tag
 * value" or "cancelled tag".
 */
package com.privorix.PrivoRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.privorix.PrivoRix.Extras.RequestPermission;
import com.privorix.PrivoRix.Popups.CompanyInfo;
import com.privorix.PrivoRix.Popups.Popup;
import com.privorix.PrivoRix.Popups.PopupPromoCode;
import com.privorix.PrivoRix.Popups.PopupReasonForTransfer;
import com.privorix.PrivoRix.Popups.PopupRecipientRelationship;
import com.privorix.PrivoRix.Popups.PopupZeroFees;
import com.privorix.PrivoRix.Popups.SenderOccupation;
import com.privorix.PrivoRix.SupportActivities.CallPrivoRix;
import com.privorix.PrivoRix.SupportActivities.CompanyProfile;
import com.privorix.PrivoRix.SupportActivities.ContactUs;
import com.privorix.PrivoRix.SupportActivities.ContactUsNew;
import com.privorix.PrivoRix.SupportActivities.Feedback;
import com.privorix.PrivoRix.SupportActivities.Issue;
import com.privorix.PrivoRix.SupportActivities.Licenses;

import org.junit.Test;

import standin.Accounts;

public class SupportTest extends AppDriver {

    private static String Shown(android.app.Activity activity, int id) {
        // Fails with a `ClassCastException` if the view is not a `TextView`.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void inviteSharesAndCopiesTheReferralCode() {
        Base base = SignedIn("invite@example.com");
        String code = Account("invite@example.com").Get("referralCode");
        Click(base, R.id.BaseMenuInviteLayout);
        Click(base, R.id.Invite1Button0);
        // The share button starts a chooser whose `EXTRA_INTENT` is the share intent, so the text
        // is read one level down.
        Intent chooser = shadowOf(base).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(String.format(Text(R.string.Message_Share), code), share.getStringExtra(Intent.EXTRA_TEXT));

        Click(base, R.id.Invite1Button1);
        assertEquals(Text(R.string.Message_CopiedToClipboard), Toast());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the code in `Message_ShareCode`, a different text from the share
        // message.
        assertEquals(String.format(Text(R.string.Message_ShareCode), code), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Opens the promo codes from Invite's second tab. */
    private PopupPromoCode PromoCodes(Base base) {
        Click(base, R.id.BaseMenuInviteLayout);
        ((TabLayout) base.findViewById(R.id.Invite1TabLayout)).getTabAt(1).select();
        Idle();
        return Follow(base, PopupPromoCode.class);
    }

    @Test
    public void aPromoCodeThatDoesNotReachTheServerIsNotShownAsAdded() {
        PopupPromoCode popup = PromoCodes(SignedIn("promo.down@example.com"));
        Click(popup, R.id.PromoCodeAddButton);
        // With the server stopped, adding a code fails and the popup shows the general error
        // toast.
        server.Stop();
        Type(popup, R.id.PromoCodeAddInput, "welcome50");
        Click(popup, R.id.PromoCodeAddButton);
        assertEquals(Text(R.string.Message_SomethingWentWrong), Toast());
    }

    @Test
    public void aPromoCodeAddedFromInviteOpensSendWithIt() {
        Base base = SignedIn("promo@example.com");
        PopupPromoCode popup = PromoCodes(base);
        assertEquals(Text(R.string.PromoCodes_EmptyList), Shown(popup, R.id.PromoCodeTextInfo));

        Click(popup, R.id.PromoCodeAddButton);
        // Each pair is a code and the toast its refusal shows: one unknown, one expired.
        for (String[] refused : new String[][]{{"NOSUCH1", "This promo code is not known."}, {"spring10", "This promo code has expired."}}) {
            Type(popup, R.id.PromoCodeAddInput, refused[0]);
            Click(popup, R.id.PromoCodeAddButton);
            assertEquals(refused[1], Toast());
        }
        Type(popup, R.id.PromoCodeAddInput, "welcome50");
        Click(popup, R.id.PromoCodeAddButton);
        // The code is typed in lower case and stored and shown in upper case.
        assertEquals("Promo code WELCOME50 added", Toast());
        assertEquals("WELCOME50", Account("promo@example.com").user.getAsJsonArray("promoCodes").get(0).getAsJsonObject().get("code").getAsString());
        ViewGroup list = popup.findViewById(R.id.PromoCodeLayout);
        assertEquals(1, list.getChildCount());

        // Tapping the code, the list's first row with id 0, finishes the popup and sets it on the
        // session's send details.
        list.findViewById(0).performClick();
        Idle();
        assertTrue(popup.isFinishing());
        Return(popup, base);
        // `Base` shows its send fragment on return, carrying the promo code just tapped.
        assertTrue(base.getSupportFragmentManager().findFragmentById(R.id.BaseContent) instanceof Base.FragmentSend);
        assertEquals("WELCOME50", SessionVariables.Get.SendMoney(base).details.promoCode);
    }

    @Test
    public void earningsCountFriendsWhoJoinedWithTheCodeAndTransferred() throws Exception {
        Accounts.Account me = server.accounts.Add("earner@example.com", "Password1", "Ann", "Mensah", "+447700900301", "GB", true);
        // The sign-up-only flag gives Home the refer-a-friend card that the test taps.
        me.user.addProperty("signUpOnly", true);
        String code = me.Get("referralCode");
        Accounts.Account friend = Friend("Kofi", code, false);
        Accounts.Account ama = Friend("Ama", code, false);
        // A friend with another code counts for nobody here, though it has transacted.
        Friend("Yaw", "OTHER1", true);
        Base base = SignIn(Launch(), "earner@example.com", "Password1", Base.class);
        assertEquals("Earn 5 GBP for every friend you invite to PrivoRix.", Shown(base, R.id.HomeReferInviteText));

        Click(base, R.id.HomeReferInviteButton);
        Earnings earnings = Follow(base, Earnings.class);
        // Two friends joined with the code but neither has transacted, so the list is empty.
        assertTrue(earnings.findViewById(R.id.EarningsEmptyLabel).isShown());
        assertEquals(Text(R.string.Invite_Header), Shown(earnings, R.id.EarningsButton));

        // The friend's first transfer makes the referral count.
        friend.user.addProperty("hasTransacted", true);
        Click(base, R.id.HomeReferInviteButton);
        earnings = Follow(base, Earnings.class);
        assertEquals(1, ((ViewGroup) earnings.findViewById(R.id.EarningsLayout)).getChildCount());
        // One friend has transacted, at 5 GBP each.
        assertEquals("Total earned: 5 GBP", Shown(earnings, R.id.EarningsHeader));
        // Pulling the list down reloads it; the total stays that of the list.
        ama.user.addProperty("hasTransacted", true);
        Pull(earnings.findViewById(R.id.EarningsSwipeContainer));
        assertEquals(2, ((ViewGroup) earnings.findViewById(R.id.EarningsLayout)).getChildCount());
        // Two friends at 5 GBP give 10 GBP.
        assertEquals("Total earned: 10 GBP", Shown(earnings, R.id.EarningsHeader));
        // `findViewById` returns the first match, the row of the friend added first.
        assertEquals("Kofi Boateng", Shown(earnings, R.id.RepeaterItemEarning_Name));

        Click(earnings, R.id.EarningsButton);
        Return(earnings, base);
        // The earnings button returns to `Base` showing its invite fragment.
        assertTrue(base.getSupportFragmentManager().findFragmentById(R.id.BaseContent) instanceof Base.FragmentInvite);
    }

    private Accounts.Account Friend(String name, String referredBy, boolean transacted) {
        // Every friend shares the surname and mobile; the email comes from the lower-cased first
        // name.
        Accounts.Account friend = server.accounts.Add(name.toLowerCase() + "@example.com", "Password1", name, "Boateng", "+447700900400", "GB", true);
        friend.referredBy = referredBy;
        friend.user.addProperty("hasTransacted", transacted);
        return friend;
    }

    @Test
    public void loyaltyShowsOneBadgePerTransferUpToNine() {
        Accounts.Account account = server.accounts.Add("loyal@example.com", "Password1", "Lee", "Ade", "+447700900302", "GB", true);
        account.user.addProperty("loyaltyCount", 3);
        SignIn(Launch(), "loyal@example.com", "Password1", Base.class);
        Loyalty loyalty = Start(Loyalty.class);
        // Four seconds of looper time let the badges' fade finish before their alpha is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        int shown = 0;
        for (int id : new int[]{R.id.TopLeftImage, R.id.TopCenterImage, R.id.TopRightImage, R.id.MidLeftImage, R.id.MidCenterImage,
                R.id.MidRightImage, R.id.BottomLeftImage, R.id.BottomCenterImage, R.id.BottomRightImage}) {
            // A badge counts as shown at alpha 0.6 or more; with a count of 3, three of the nine
            // are.
            shown += loyalty.findViewById(id).getAlpha() >= 0.6f ? 1 : 0;
        }
        assertEquals(3, shown);
    }

    @Test
    public void aDiasporaUserJoinsTheWaitingListOnce() {
        Accounts.Account account = server.accounts.Add("dias@example.com", "Password1", "Ngozi", "Eze", "+447700900303", "GB", true);
        // A preferred country of NG makes this a diaspora user: Me is hidden and Account shows the
        // diaspora screen.
        account.user.addProperty("preferredCountryCode", "NG");
        Base base = SignIn(Launch(), "dias@example.com", "Password1", Base.class);
        assertFalse(base.findViewById(R.id.BaseMenuMeLayout).isShown());
        Click(base, R.id.BaseMenuAccountLayout);
        assertEquals("Ngozi Eze", Shown(base, R.id.DiasporaHeader));
        assertEquals(Text(R.string.DiasporaWL_TextNG), Shown(base, R.id.DiasporaText));

        Click(base, R.id.DiasporaSubHeader);
        Follow(base, Me.class);
        Click(base, R.id.DiasporaJoin);
        DiasporaInfo info = Follow(base, DiasporaInfo.class);
        assertEquals(Text(R.string.DiasporaIn_SubHeader2NG), Shown(info, R.id.DiasporaInfoHeader2));
        Click(info, R.id.DiasporaJoinBtn);
        DiasporaJoin join = Follow(info, DiasporaJoin.class);
        // Opening the join form finishes the info page behind it.
        assertTrue(info.isFinishing());
        assertEquals("dias@example.com", Shown(join, R.id.DiasporaEmailInput));
        Click(join, R.id.DiasporaSubmit);
        assertEquals("You are on the waiting list. We will e-mail dias@example.com as soon as the service opens.", Shown(join, R.id.DiasporaJoinSub1));
        // After joining, the submit button becomes Close, and tapping it again finishes the form.
        assertEquals(Text(R.string.Gen_Close), Shown(join, R.id.DiasporaSubmit));
        Click(join, R.id.DiasporaSubmit);
        assertTrue(join.isFinishing());

        // A second join for the same user is refused with an alert, and the form's first part
        // stays hidden.
        join = Start(DiasporaJoin.class);
        Click(join, R.id.DiasporaSubmit);
        assertEquals("You are already on the waiting list. We will e-mail dias@example.com as soon as the service opens.", Alert());
        assertFalse(join.findViewById(R.id.DiasporaJoinWrapper1).isShown());
    }

    private Help OpenHelp(String email) {
        // Help opens from Me, then Support.
        Base base = SignedIn(email);
        Click(base, R.id.BaseMenuMeLayout);
        Click(base, R.id.MeSupport);
        return Follow(base, Help.class);
    }

    @Test
    public void theChatbotAnswersFromTheHelpTopics() {
        Help help = OpenHelp("chat@example.com");
        // The chat's send button has the id `SendDetailsContinueButton`. With the input empty it
        // shows a toast and adds no message.
        Click(help, R.id.SendDetailsContinueButton);
        assertEquals(Text(R.string.Message_ChatbotSendEmpty), Toast());
        ViewGroup messages = help.findViewById(R.id.HelpChatMessagesLayout);
        assertEquals(0, messages.getChildCount());

        Type(help, R.id.HelpChatInput, "How long will my transfer take?");
        Click(help, R.id.SendDetailsContinueButton);
        // Sending clears the input; messages alternate question and answer, so child 3 answers the
        // second question.
        assertEquals("", Shown(help, R.id.HelpChatInput));
        assertEquals("How long will my transfer take?", ((TextView) messages.getChildAt(0)).getText().toString());
        assertEquals("Most transfers arrive within minutes. Bank transfers can take up to one working day.", ((TextView) messages.getChildAt(1)).getText().toString());
        // The mobile sent with it tells the chatbot who asks.
        assertEquals("How long will my transfer take?", server.support.Last(Account("chat@example.com"), "Api_ChatbotMessage").get("message"));

        Type(help, R.id.HelpChatInput, "Hello there");
        Click(help, R.id.SendDetailsContinueButton);
        // A question that matches no help topic gets the general reply.
        assertEquals("Thanks for your message. We will get back to you soon; you can also write to us at support@privorix.example.",
                ((TextView) messages.getChildAt(3)).getText().toString());
    }

    @Test
    public void theHelpCardsOpenTheirPages() {
        Help help = OpenHelp("cards@example.com");
        // Each card pairs a view id with the expected end of what it opens: a class name or a URL.
        Object[][] cards = {{R.id.HelpContact, "SupportActivities.ContactUsNew"}, {R.id.HelpFeedback, "SupportActivities.Feedback"},
                {R.id.HelpFCA, "SupportActivities.Licenses"}, {R.id.HelpAgreement, Text(R.string.Url_UserAgreement)},
                {R.id.HelpPrivacy, Text(R.string.Url_PrivacyPolicy)}};
        for (Object[] card : cards) {
            Click(help, (Integer) card[0]);
            Intent next = shadowOf(help).getNextStartedActivity();
            // A page shown in `WebViewWindow` is known by its URL extra, the others by the
            // activity started.
            String opened = next.hasExtra(WebViewWindow.WebViewURL) ? next.getStringExtra(WebViewWindow.WebViewURL) : next.getComponent().getClassName();
            assertTrue(opened, opened.endsWith((String) card[1]));
        }
        Click(help, R.id.HelpShare);
        Intent share = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(Account("cards@example.com").Get("referralCode")));
    }

    @Test
    public void aQueryAboutAHelpTopicIsSentFromContact() {
        Help help = OpenHelp("query@example.com");
        Click(help, R.id.HelpContact);
        ContactUsNew contact = Follow(help, ContactUsNew.class);
        ViewGroup list = contact.findViewById(R.id.ContactUsList);
        // The list has two topics; id 1 is the second row.
        assertEquals(2, list.getChildCount());
        list.findViewById(1).performClick();
        Issue issue = Follow(contact, Issue.class);
        assertEquals("How do I change my password?", Shown(issue, R.id.IssueHeader));

        // With the field empty nothing reaches the server.
        issue.TransBtnFeedback_click(null);
        Idle();
        assertNull(server.support.Last(Account("query@example.com"), "Api_UserFeedbackQuery"));
        Type(issue, R.id.IssueFeedback, "The option is not there");
        issue.TransBtnFeedback_click(null);
        Idle();
        // After sending, the thanks replace the form; the subject sent is the topic's heading.
        assertEquals("Thank you, Sam. We have received your message and will reply to query@example.com within one working day.", Shown(issue, R.id.IssueThanks));
        assertFalse(issue.findViewById(R.id.IssueFeedbackLayout).isShown());
        java.util.Map<String, String> sent = server.support.Last(Account("query@example.com"), "Api_UserFeedbackQuery");
        assertEquals("How do I change my password?", sent.get("subject"));
        assertEquals("The option is not there", sent.get("message"));
    }

    @Test
    public void feedbackNeedsAKindAndAMessage() {
        Help help = OpenHelp("feedback@example.com");
        Click(help, R.id.HelpFeedback);
        Feedback feedback = Follow(help, Feedback.class);
        Accounts.Account account = Account("feedback@example.com");
        Type(feedback, R.id.FeedbackMessage, "The rates page is slow");
        Click(feedback, R.id.FeedbackSubmitButton);
        // A message alone is refused until a kind is chosen.
        assertEquals(Text(R.string.Feedback_PleaseSelect), Toast());
        assertTrue(server.support.sent.isEmpty());

        Click(feedback, R.id.FeedbackBugChip);
        // Choosing the bug chip relabels the button; an empty message still sends nothing.
        assertEquals(Text(R.string.Feedback_SubmitBug), Shown(feedback, R.id.FeedbackSubmitButton));
        Type(feedback, R.id.FeedbackMessage, "");
        Click(feedback, R.id.FeedbackSubmitButton);
        assertTrue(server.support.sent.isEmpty());

        Type(feedback, R.id.FeedbackMessage, "The rates page is slow");
        Click(feedback, R.id.FeedbackSubmitButton);
        assertEquals("The rates page is slow", server.support.Last(account, "Api_UserFeedbackBug").get("message"));
        assertTrue(Shown(feedback, R.id.FeedbackThanks).startsWith("Thank you, Sam."));
        // The message goes out as a bug report only, not also as feedback.
        assertNull(server.support.Last(account, "Api_UserFeedbackFeedback"));
    }

    @Test
    public void callUsAsksForThePhonePermissionThenDials() {
        Help help = OpenHelp("call@example.com");
        Click(help, R.id.HelpContact);
        ContactUsNew contact = Follow(help, ContactUsNew.class);
        contact.ContactUsBtnCallUs_click(null);
        CallPrivoRix call = Follow(contact, CallPrivoRix.class);
        // The number's row: the first child of the layout's root.
        android.view.View row = ((ViewGroup) ((ViewGroup) call.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The number's row is passed to the click handler as its view.
        call.CallBtnCall_click(row);
        // Closed with no answer, the permission screen hands back no intent; the next tap asks again.
        RequestPermission closed = Follow(call, RequestPermission.class);
        closed.finish();
        Return(closed, call);
        call.CallBtnCall_click(row);
        RequestPermission permission = Follow(call, RequestPermission.class);
        permission.PermissionGrant_click(null);
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // The shadow application is granted the permission before the result callback, so a later
        // check finds it granted; 206 is the request code passed with the result.
        permission.onRequestPermissionsResult(206, new String[]{android.Manifest.permission.CALL_PHONE}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Return(permission, call);
        Intent dial = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // With the permission, the row dials its number directly with `ACTION_CALL`.
        assertEquals("tel:+254200000000", dial.getDataString());
    }

    @Test
    public void theInstaSendPopupLeadsToTheContactForm() {
        Accounts.Account account = server.accounts.Add("contact@example.com", "Password1", "Ada", "Obi", "+447700900304", "GB", true);
        SignIn(Launch(), "contact@example.com", "Password1", Base.class);
        com.privorix.PrivoRix.SpObjects.AppSettingsLocal settings = SessionVariables.Get.AppSettingsLocal(app);
        // The pay bill number set in the local settings is the one the popup's text shows.
        settings.payBillNumber = 525900;
        SessionVariables.Set.AppSettingsLocal(app, settings);
        Popup popup = Start(Popup.class, new Intent().putExtra(Popup.PopupTypeString, "instasend"));
        assertTrue(Shown(popup, R.id.PopupTextSecond).startsWith("Pay Bill business no.: 525900"));
        Click(popup, R.id.PopupBtnOk);
        // OK toggles the popup's longer text, and its label becomes "less info".
        assertEquals(Text(R.string.Gen_LessInfo), Shown(popup, R.id.PopupBtnOk));
        Click(popup, R.id.PopupTextFifth);
        ContactUs contact = Follow(popup, ContactUs.class);
        assertTrue(popup.isFinishing());
        // The contact form opens with the sixth category as its subject and the user's name filled
        // in.
        assertEquals(Text(R.string.Contact_CategoryItem_6), Shown(contact, R.id.ContactSubjectInput));
        assertEquals("Ada Obi", Shown(contact, R.id.ContactNameInput));

        contact.ContactSend_click(null);
        Idle();
        // Sending with an empty body shows the invalid-fields alert and leaves the form open.
        assertEquals(Text(R.string.Message_InvalidFieldsDetail), Alert());
        Type(contact, R.id.ContactBodyInput, "How do I use InstaSend?");
        contact.ContactSend_click(null);
        Idle();
        assertEquals(Text(R.string.Message_ContactUsSubmitted), Toast());
        assertTrue(contact.isFinishing());
        java.util.Map<String, String> sent = server.support.Last(account, "Api_MessageRate");
        assertEquals("How do I use InstaSend?", sent.get("mess_field4_value"));
        // The server receives the body in field 4 and the name, prefixed, in field 1.
        assertEquals("Name - Ada Obi", sent.get("mess_field1_value"));
    }

    @Test
    public void theSignUpInvitePopupsButtonActsAsTheInvitePopups() {
        // Started without signing in, the popup's OK opens `Base` and finishes the popup.
        Popup popup = Start(Popup.class, new Intent().putExtra(Popup.PopupTypeString, "InviteSignUp"));
        Click(popup, R.id.PopupBtnOk);
        assertEquals(Base.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void companyInformationFromTheSignInScreen() {
        // Company information opens from the sign-in screen, with no user signed in.
        CapoActivity capo = Launch();
        Click(capo, R.id.CapoInfoLayout);
        CompanyInfo info = Follow(capo, CompanyInfo.class);
        Click(info, R.id.PopupCompanyInfoProfile);
        CompanyProfile profile = Follow(info, CompanyProfile.class);
        ViewGroup texts = profile.findViewById(R.id.CompanyProfileLayout);
        assertEquals("PrivoRix sends money from Europe to Africa and Asia.", ((TextView) texts.getChildAt(0)).getText().toString());
        Click(info, R.id.PopupCompanyInfoFCA);
        Licenses licenses = Follow(info, Licenses.class);
        assertEquals(2, ((ViewGroup) licenses.findViewById(R.id.LicensesLayout)).getChildCount());
        Click(info, R.id.PopupCompanyInfoPrivacy);
        WebViewWindow page = Follow(info, WebViewWindow.class);
        assertEquals(Text(R.string.Name_PrivacyPolicy), Shown(page, R.id.WebViewWVHeader));
        // The privacy page loads its URL in `WebViewWindow` under the privacy-policy heading.
        assertEquals(Text(R.string.Url_PrivacyPolicy), shadowOf((android.webkit.WebView) page.findViewById(R.id.WebViewWV)).getLastLoadedUrl());
    }

    /** The return tag and the answer a finished popup hands back, or its result code when cancelled. */
    private static String Answer(android.app.Activity popup, String key) {
        // Both branches read the return tag from the result intent, so the popup must have set
        // one. The answer is read only on `RESULT_OK`.
        assertTrue(popup.isFinishing());
        Intent result = shadowOf(popup).getResultIntent();
        return shadowOf(popup).getResultCode() == android.app.Activity.RESULT_OK
                ? result.getStringExtra(Base.FunctionalityOnReturn) + " " + result.getStringExtra(key) : "cancelled " + result.getStringExtra(Base.FunctionalityOnReturn);
    }

    @Test
    public void thePopupsNothingOpensHandBackTheirAnswers() {
        Launch();
        // The preset "Gift" does not stop the tap on row 0 from returning "Education".
        PopupReasonForTransfer reason = Start(PopupReasonForTransfer.class, new Intent().putExtra(PopupReasonForTransfer.RecipientTransferReason, "Gift"));
        ViewGroup reasons = reason.findViewById(R.id.ReasonsLayout);
        assertEquals(4, reasons.getChildCount());
        reasons.findViewById(0).performClick();
        assertEquals("SENDMONEYREASEL Education", Answer(reason, PopupReasonForTransfer.RecipientTransferReason));
        reason = Start(PopupReasonForTransfer.class);
        reason.Close(null);
        // The cancelled answer ignores `key`, so an empty key is passed.
        assertEquals("cancelled SENDMONEYREASEL", Answer(reason, ""));

        PopupRecipientRelationship relationship = Start(PopupRecipientRelationship.class);
        ((ViewGroup) relationship.findViewById(R.id.ReasonsLayout)).findViewById(1).performClick();
        assertEquals("RECPIENTRELAT Family", Answer(relationship, PopupRecipientRelationship.RecipientRelationshipValue));

        SenderOccupation occupation = Start(SenderOccupation.class);
        // "Dr" is refused as missing and the popup stays open; "Teacher" is accepted.
        Type(occupation, R.id.InputOccupation, "Dr");
        occupation.OccupationBtnOK_click(null);
        assertEquals(Text(R.string.SenderOccupation_Missing), Toast());
        assertFalse(occupation.isFinishing());
        Type(occupation, R.id.InputOccupation, "Teacher");
        occupation.OccupationBtnOK_click(null);
        assertEquals("SENDMONEYREOCCCOMP Teacher", Answer(occupation, SenderOccupation.OccupationOfSender));

        // In the bank configuration the second rates layout starts hidden, and its arrow returns
        // "BankTransfer" as the selected type.
        PopupZeroFees fees = Start(PopupZeroFees.class, new Intent().putExtra(PopupZeroFees.ConfigTypeString, PopupZeroFees.GetConfigType(PopupZeroFees.ConfigType.Bank)));
        assertFalse(fees.findViewById(R.id.PopupRatesLayout2).isShown());
        Click(fees, R.id.PopupRatesArrow2);
        assertEquals("SENDZEROFEES BankTransfer", Answer(fees, PopupZeroFees.SelectedTypeString));
    }
}
