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
import com.privorix.PrivoRix.Popups.PopupPromoCode;

import org.junit.Test;

import standin.Accounts;

public class SupportTest extends AppDriver {

    private static String Shown(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void inviteSharesAndCopiesTheReferralCode() {
        Base base = SignedIn("invite@example.com");
        String code = Account("invite@example.com").Get("referralCode");
        Click(base, R.id.BaseMenuInviteLayout);
        Click(base, R.id.Invite1Button0);
        Intent chooser = shadowOf(base).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(String.format(Text(R.string.Message_Share), code), share.getStringExtra(Intent.EXTRA_TEXT));

        Click(base, R.id.Invite1Button1);
        assertEquals(Text(R.string.Message_CopiedToClipboard), Toast());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(String.format(Text(R.string.Message_ShareCode), code), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aPromoCodeAddedFromInviteOpensSendWithIt() {
        Base base = SignedIn("promo@example.com");
        Click(base, R.id.BaseMenuInviteLayout);
        ((TabLayout) base.findViewById(R.id.Invite1TabLayout)).getTabAt(1).select();
        Idle();
        PopupPromoCode popup = Follow(base, PopupPromoCode.class);
        assertEquals(Text(R.string.PromoCodes_EmptyList), Shown(popup, R.id.PromoCodeTextInfo));

        Click(popup, R.id.PromoCodeAddButton);
        for (String[] refused : new String[][]{{"NOSUCH1", "This promo code is not known."}, {"spring10", "This promo code has expired."}}) {
            Type(popup, R.id.PromoCodeAddInput, refused[0]);
            Click(popup, R.id.PromoCodeAddButton);
            assertEquals(refused[1], Toast());
        }
        Type(popup, R.id.PromoCodeAddInput, "welcome50");
        Click(popup, R.id.PromoCodeAddButton);
        assertEquals("Promo code WELCOME50 added", Toast());
        assertEquals("WELCOME50", Account("promo@example.com").user.getAsJsonArray("promoCodes").get(0).getAsJsonObject().get("code").getAsString());
        ViewGroup list = popup.findViewById(R.id.PromoCodeLayout);
        assertEquals(1, list.getChildCount());

        list.findViewById(0).performClick();
        Idle();
        assertTrue(popup.isFinishing());
        Return(popup, base);
        assertTrue(base.getSupportFragmentManager().findFragmentById(R.id.BaseContent) instanceof Base.FragmentSend);
        assertEquals("WELCOME50", SessionVariables.Get.SendMoney(base).details.promoCode);
    }

    @Test
    public void earningsCountFriendsWhoJoinedWithTheCodeAndTransferred() {
        Accounts.Account me = server.accounts.Add("earner@example.com", "Password1", "Ann", "Mensah", "+447700900301", "GB", true);
        me.user.addProperty("signUpOnly", true);
        String code = me.Get("referralCode");
        Accounts.Account friend = Friend("Kofi", code, false);
        Friend("Ama", code, false);
        Friend("Yaw", "OTHER1", true);
        Base base = SignIn(Launch(), "earner@example.com", "Password1", Base.class);
        assertEquals("Earn 5 GBP for every friend you invite to PrivoRix.", Shown(base, R.id.HomeReferInviteText));

        Click(base, R.id.HomeReferInviteButton);
        Earnings earnings = Follow(base, Earnings.class);
        assertTrue(earnings.findViewById(R.id.EarningsEmptyLabel).isShown());
        assertEquals(Text(R.string.Invite_Header), Shown(earnings, R.id.EarningsButton));

        // The friend's first transfer makes the referral count.
        friend.user.addProperty("hasTransacted", true);
        Click(base, R.id.HomeReferInviteButton);
        earnings = Follow(base, Earnings.class);
        assertEquals(1, ((ViewGroup) earnings.findViewById(R.id.EarningsLayout)).getChildCount());
        assertEquals("Total earned: 5 GBP", Shown(earnings, R.id.EarningsHeader));
        assertEquals("Kofi Boateng", Shown(earnings, R.id.RepeaterItemEarning_Name));

        Click(earnings, R.id.EarningsButton);
        Return(earnings, base);
        assertTrue(base.getSupportFragmentManager().findFragmentById(R.id.BaseContent) instanceof Base.FragmentInvite);
    }

    private Accounts.Account Friend(String name, String referredBy, boolean transacted) {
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
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        int shown = 0;
        for (int id : new int[]{R.id.TopLeftImage, R.id.TopCenterImage, R.id.TopRightImage, R.id.MidLeftImage, R.id.MidCenterImage,
                R.id.MidRightImage, R.id.BottomLeftImage, R.id.BottomCenterImage, R.id.BottomRightImage}) {
            shown += loyalty.findViewById(id).getAlpha() >= 0.6f ? 1 : 0;
        }
        assertEquals(3, shown);
    }

    @Test
    public void aDiasporaUserJoinsTheWaitingListOnce() {
        Accounts.Account account = server.accounts.Add("dias@example.com", "Password1", "Ngozi", "Eze", "+447700900303", "GB", true);
        account.user.addProperty("preferredCountryCode", "NG");
        Base base = SignIn(Launch(), "dias@example.com", "Password1", Base.class);
        assertFalse(base.findViewById(R.id.BaseMenuMeLayout).isShown());
        Click(base, R.id.BaseMenuAccountLayout);
        assertEquals("Ngozi Eze", Shown(base, R.id.DiasporaHeader));
        assertEquals(Text(R.string.DiasporaWL_TextNG), Shown(base, R.id.DiasporaText));

        Click(base, R.id.DiasporaJoin);
        DiasporaInfo info = Follow(base, DiasporaInfo.class);
        assertEquals(Text(R.string.DiasporaIn_SubHeader2NG), Shown(info, R.id.DiasporaInfoHeader2));
        Click(info, R.id.DiasporaJoinBtn);
        DiasporaJoin join = Follow(info, DiasporaJoin.class);
        assertTrue(info.isFinishing());
        assertEquals("dias@example.com", Shown(join, R.id.DiasporaEmailInput));
        Click(join, R.id.DiasporaSubmit);
        assertEquals("You are on the waiting list. We will e-mail dias@example.com as soon as the service opens.", Shown(join, R.id.DiasporaJoinSub1));
        assertEquals(Text(R.string.Gen_Close), Shown(join, R.id.DiasporaSubmit));
        Click(join, R.id.DiasporaSubmit);
        assertTrue(join.isFinishing());

        join = Start(DiasporaJoin.class);
        Click(join, R.id.DiasporaSubmit);
        assertEquals("You are already on the waiting list. We will e-mail dias@example.com as soon as the service opens.", Alert());
        assertFalse(join.findViewById(R.id.DiasporaJoinWrapper1).isShown());
    }

    private Help OpenHelp(String email) {
        Base base = SignedIn(email);
        Click(base, R.id.BaseMenuMeLayout);
        Click(base, R.id.MeSupport);
        return Follow(base, Help.class);
    }

    @Test
    public void theChatbotAnswersFromTheHelpTopics() {
        Help help = OpenHelp("chat@example.com");
        Click(help, R.id.SendDetailsContinueButton);
        assertEquals(Text(R.string.Message_ChatbotSendEmpty), Toast());
        ViewGroup messages = help.findViewById(R.id.HelpChatMessagesLayout);
        assertEquals(0, messages.getChildCount());

        Type(help, R.id.HelpChatInput, "How long will my transfer take?");
        Click(help, R.id.SendDetailsContinueButton);
        assertEquals("", Shown(help, R.id.HelpChatInput));
        assertEquals("How long will my transfer take?", ((TextView) messages.getChildAt(0)).getText().toString());
        assertEquals("Most transfers arrive within minutes. Bank transfers can take up to one working day.", ((TextView) messages.getChildAt(1)).getText().toString());

        Type(help, R.id.HelpChatInput, "Hello there");
        Click(help, R.id.SendDetailsContinueButton);
        assertEquals("Thanks for your message. We will get back to you soon; you can also write to us at support@privorix.example.",
                ((TextView) messages.getChildAt(3)).getText().toString());
    }

    @Test
    public void theHelpCardsOpenTheirPages() {
        Help help = OpenHelp("cards@example.com");
        Object[][] cards = {{R.id.HelpContact, "SupportActivities.ContactUsNew"}, {R.id.HelpFeedback, "SupportActivities.Feedback"},
                {R.id.HelpFCA, "SupportActivities.Licenses"}, {R.id.HelpAgreement, Text(R.string.Url_UserAgreement)},
                {R.id.HelpPrivacy, Text(R.string.Url_PrivacyPolicy)}};
        for (Object[] card : cards) {
            Click(help, (Integer) card[0]);
            Intent next = shadowOf(help).getNextStartedActivity();
            String opened = next.hasExtra(WebViewWindow.WebViewURL) ? next.getStringExtra(WebViewWindow.WebViewURL) : next.getComponent().getClassName();
            assertTrue(opened, opened.endsWith((String) card[1]));
        }
        Click(help, R.id.HelpShare);
        Intent share = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(Account("cards@example.com").Get("referralCode")));
    }
}
