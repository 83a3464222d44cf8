/*
 * Drives the app's messaging service with hand-built data messages and checks the notification it
 * posts: its title, whether it has a tap target, and which screen that target opens. Each test
 * signs a user in through the shared driver and pushes a message. It then often starts the opened
 * intent to follow it into the app. The cases cover routing through the sign-in screen while
 * signed out, the settings switches that mute transfer and promotion notices, and the feedback and
 * ID prompts.
 */
package com.privorix.PrivoRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.privorix.PrivoRix.Extras.FirebaseInstanceID;
import com.privorix.PrivoRix.Extras.FirebaseMessaging;
import com.privorix.PrivoRix.MyProfileActivities.LocalAppSettings;
import com.privorix.PrivoRix.Popups.IDUploadRequest;
import com.privorix.PrivoRix.Popups.PopupPromo;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.SupportActivities.Feedback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationsTest extends AppDriver {

    /** Hands a data message to the app's messaging service; returns what it posted, or null. */
    private Notification Push(String... keysAndValues) {
        // Cancelling everything first keeps a notification from an earlier push from being read
        // back as this push's result, so null really means nothing was posted.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key then value, so keysAndValues must have an even length or the
        // last key's value lookup throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(FirebaseMessaging.class).onMessageReceived(new RemoteMessage(data));
        // Only the notification posted under id 3 is read; anything posted under another id yields
        // null here.
        return shadowOf(manager).getNotification(3);
    }

    /** The screen a notification opens when tapped. */
    private static Intent Opens(Notification notification) {
        // A content intent can hold several saved intents; the last one is taken as the screen
        // that opens.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private static String Title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void eachRoutingKeyMakesItsNotification() {
        Base base = SignedIn("routes@example.com");
        Transaction transaction = new Transaction();
        transaction.transRef = "T100";
        ArrayList<Transaction> cached = new ArrayList<>();
        cached.add(transaction);
        // Seeding the cached recent transfers with T100 makes that transfer known to the app, so
        // its push is expected to open the details screen directly with the transaction attached.
        SessionVariables.Set.TransLast3Months(base, cached);

        Notification sent = Push("transRef", "T100", "title", "Transfer update", "message", "Your transfer T100 has arrived");
        assertEquals("Transfer update", Title(sent));
        assertEquals(TransactionDetails.class.getName(), Opens(sent).getComponent().getClassName());
        assertTrue(Opens(sent).getStringExtra("TRANSACTION").contains("T100"));
        // Besides posting, a transfer push is expected to send a broadcast carrying the reference;
        // the newest broadcast is the one checked.
        java.util.List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals(FirebaseMessaging.NotificationBroadCast, broadcast.getAction());
        assertEquals("T100", broadcast.getStringExtra("transRef"));

        // A transfer the app has not listed yet opens through the sign-in screen.
        Intent unknown = Opens(Push("transRef", "T200", "message", "Your transfer T200 has arrived"));
        assertEquals(CapoActivity.class.getName(), unknown.getComponent().getClassName());
        // T200 is not in the cache, so the intent instead carries launch page 67 and the reference
        // as the first launch value for the sign-in screen.
        assertEquals(67, unknown.getIntExtra("NOTIFLAUNCHPAGE", 0));
        assertEquals("T200", unknown.getStringExtra("NOTIFLAUNCHVAL0"));

        Intent promo = Opens(Push("info", "promo", "message", "Half price fees this week"));
        assertEquals(PopupPromo.class.getName(), promo.getComponent().getClassName());
        Launch();
        PopupPromo popup = Start(PopupPromo.class, promo);
        assertEquals("Half price fees this week", ((TextView) popup.findViewById(R.id.PopupPromoText)).getText().toString());
        Click(popup, R.id.PopupPromoButton);
        assertTrue(popup.isFinishing());

        // A message with no routing key falls back to the default header and gets no tap target,
        // while a title with no message text posts nothing.
        Notification plain = Push("message", "We have updated our terms");
        assertEquals(Text(R.string.Message_NotificationDefaultHeader), Title(plain));
        assertNull(plain.contentIntent);
        assertNull(Push("title", "Nothing to say"));
    }

    @Test
    public void theNotificationSettingsSilenceTransfersAndPromotions() {
        SignedIn("quiet@example.com");
        // The test expects one click on each switch to mute that kind of notification.
        ActivityController<LocalAppSettings> settings = Robolectric.buildActivity(LocalAppSettings.class).setup();
        ((Switch) settings.get().findViewById(R.id.AppSettingsSwitchTransNotifications)).performClick();
        ((Switch) settings.get().findViewById(R.id.AppSettingsSwitchPromoNotifications)).performClick();
        // Taking the screen all the way to destroy lets whatever it saves on the way out be in
        // place before the pushes below.
        settings.pause().stop().destroy();

        assertNull(Push("transRef", "T300", "message", "Your transfer has arrived"));
        assertNull(Push("info", "promo", "message", "Half price fees this week"));
        // ID requests are muted by neither switch and still route with launch page 69.
        Intent id = Opens(Push("info", "id", "message", "Please upload your ID"));
        assertEquals(69, id.getIntExtra("NOTIFLAUNCHPAGE", 0));
    }

    @Test
    public void aTransferOpenedWhileSignedOutIsLookedUpAfterSignIn() {
        Base base = SignedIn("later@example.com");
        // Signing out through the Me menu leaves no session, so the transfer push below routes
        // through the sign-in screen.
        Click(base, R.id.BaseMenuMeLayout);
        Click(base, R.id.MeSignOut);
        Intent opens = Opens(Push("transRef", "T400", "message", "Your transfer has arrived"));
        assertEquals(CapoActivity.class.getName(), opens.getComponent().getClassName());

        // The device token the messaging service refreshed is the one sign-in hands the server.
        Robolectric.setupService(FirebaseInstanceID.class).onTokenRefresh();
        CapoActivity capo = Start(CapoActivity.class, opens);
        base = SignIn(capo, "later@example.com", "Password1", Base.class);
        // Sign-in must hand the server the refreshed token as the account's device ID.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Account("later@example.com").deviceID);
        // After sign-in the pending transfer is looked up, shown by the retrieving-transaction
        // progress dialog, and the session's launch page is back to 0.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(Text(R.string.Message_RetrievingTransaction), shadowOf(dialog).getMessage().toString());
        assertEquals(0, (int) SessionVariables.Get.LaunchPage(base));
    }

    @Test
    public void aFeedbackNotificationOpensFeedbackFromMe() {
        Base base = SignedIn("asked@example.com");
        Intent opens = Opens(Push("info", "feedback", "message", "How are we doing?"));
        // While signed in, the feedback push opens the main screen directly, which is expected to
        // show the Me tab with Support visible.
        assertEquals(Base.class.getName(), opens.getComponent().getClassName());
        base = Start(Base.class, opens);
        assertTrue(base.findViewById(R.id.MeSupport).isShown());
        Feedback feedback = Follow(base, Feedback.class);
        // Arriving from a notification, the feedback page uses the notification header and has the
        // feedback chip preselected.
        assertEquals(Text(R.string.Feedback_Notification_Header), ((TextView) feedback.findViewById(R.id.FeedbackHeader)).getText().toString());
        assertTrue(((Chip) feedback.findViewById(R.id.FeedbackFeedbackChip)).isChecked());

        // Signed out, it goes through sign-in to the same place.
        Click(base, R.id.MeSignOut);
        opens = Opens(Push("info", "feedback", "message", "How are we doing?"));
        assertEquals(CapoActivity.class.getName(), opens.getComponent().getClassName());
        // Signing in from that intent must land on the main screen and still lead on to Feedback.
        base = SignIn(Start(CapoActivity.class, opens), "asked@example.com", "Password1", Base.class);
        Follow(base, Feedback.class);
    }

    @Test
    public void anIdNotificationAsksForTheUpload() {
        SignedIn("id@example.com");
        // The info value here is upper-case ID, while the settings test pushes lower-case id; both
        // are expected to reach the ID route.
        Base base = Start(Base.class, Opens(Push("info", "ID", "message", "Please upload your ID")));
        Follow(base, IDUploadRequest.class);
    }
}
