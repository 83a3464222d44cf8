/*
 * Turns incoming Firebase data messages into system notifications and decides where a tap on each
 * one leads. SendNotification reads the payload keys in a fixed order. A transaction reference
 * comes first, then an info value of ID, promo or feedback, and anything else falls back to a
 * plain notification with no tap action. The local settings flags gate the transaction and promo
 * kinds. Each builder method wraps its target activity in a PendingIntent and passes it to the
 * shared CreateNotification. That method posts every notification under the same id.
 */
package com.privorix.PrivoRix.Extras;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.privorix.PrivoRix.Base;
import com.privorix.PrivoRix.CapoActivity;
import com.privorix.PrivoRix.Popups.PopupPromo;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.AppSettingsLocal;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.TransactionDetails;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.Map;

public class FirebaseMessaging extends FirebaseMessagingService {

    /**
     * Action of the broadcast sent when a transaction notification matches a cached transaction;
     * the reference travels under the NotifVar_TransRef key.
     */
    public static final String NotificationBroadCast = "NOTIFICATIONBROADCAST";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any exception while reading the payload or posting is swallowed, so a malformed message
        // simply produces no notification.
        try {
            // Title and text come from the data payload's "title" and "message" entries, not from
            // a notification payload.
            SendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("message"), remoteMessage.getData());
        } catch (Exception e) { }
    }

    private void SendNotification(String title, String message, Map<String, String> data) {
        AppSettingsLocal settings = SessionVariables.Get.AppSettingsLocal(this);
        if (data != null) {
            // Transaction messages always stop here, so they never fall through to the plain
            // notification. If the user turned transaction notifications off, nothing is shown.
            if (data.containsKey(getString(R.string.NotifVar_TransRef))){
                if (settings.transactionNotifications) {
                    String transRef = data.get(getString(R.string.NotifVar_TransRef));
                    // The detailed path needs both a non-empty reference and a logged-in session;
                    // otherwise the launcher path is used, even with an empty reference.
                    if (!Utility.IsNullOrEmpty(transRef) && Base.IsLoggedIn()){
                        CreateTransactionNotificationLoggedIn(title,message, transRef);
                    }
                    else {
                        CreateTransactionNotificationLoggedOut(title,message, transRef);
                    }
                }
                return;
            }
            else if (data.containsKey(getString(R.string.NotifVar_Info))){
                String info = data.get(getString(R.string.NotifVar_Info));
                // A null or unrecognised info value falls out of this chain and ends in the plain
                // notification below.
                if (info != null){
                    if (info.equalsIgnoreCase(getString(R.string.NotifVar_InfoID))){
                        CreateIDNotification(title,message,Base.IsLoggedIn());
                        return;
                    }
                    else if (info.equalsIgnoreCase(getString(R.string.NotifVar_InfoPromo))){
                        // Promo messages with promotional notifications disabled return without
                        // posting anything.
                        if (settings.promotionalNotifications) {
                            CreatePromoNotification(title, message);
                        }
                        return;
                    }
                    else if (info.equalsIgnoreCase(getString(R.string.NotifVar_Feedback))) {
                        CreateFeedbackNotification(title,message,Base.IsLoggedIn());
                        return;
                    }
                }
            }
        }
        // Reached for a null payload or one with no recognised key; it posts at default priority
        // with no tap action.
        CreateNotification(title,message);
    }

    private void CreatePromoNotification(String title, String message){
        Intent intent = new Intent(this, PopupPromo.class);
        intent.putExtra(PopupPromo.PromoConfigText, message);
        // The promo popup opens in a fresh task that replaces any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 22 keeps this PendingIntent apart from the others, which use 0.
        // FLAG_UPDATE_CURRENT makes a later promo overwrite the message extra of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 22, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        CreateNotification(title,message, NotificationCompat.PRIORITY_MAX, pendingIntent);
    }

    private void CreateTransactionNotificationLoggedIn(String title, String message, String transRef){
        // The reference is looked up only among the cached most recent transactions; a transaction
        // outside that cache is handled as if logged out.
        ArrayList<Transaction> mostRecent = SessionVariables.Get.TransactionsMostRecent(this);
        Transaction selectedTrans = null;
        if (mostRecent != null && mostRecent.size() > 0) {
            for (int i = 0; i < mostRecent.size(); i++) {
                Transaction t = mostRecent.get(i);
                if (t != null && !Utility.IsNullOrEmpty(t.transRef)) {
                    if (t.transRef.equals(transRef)) {
                        selectedTrans = t;
                        break;
                    }
                }
            }
        }
        if (selectedTrans == null) {
            CreateTransactionNotificationLoggedOut(title,message,transRef);
        }
        else {
            // The broadcast lets any screen that is registered for NotificationBroadCast react to
            // the update while it is open.
            Intent i = new Intent(NotificationBroadCast);
            i.putExtra(getString(R.string.NotifVar_TransRef), transRef);
            sendBroadcast(i);

            Intent tIntent = new Intent(this,TransactionDetails.class);
            tIntent.putExtra(TransactionDetails.TransactionString,Transaction.SerializeToJson(selectedTrans));
            // addNextIntentWithParentStack also places the parent activities declared for
            // TransactionDetails, so Back from the details screen goes up into the app rather than
            // out of it.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(tIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            CreateNotification(title,message, NotificationCompat.PRIORITY_MAX, resultPendingIntent);
        }
    }

    /**
     * Leaves the lookup to CapoActivity, passing the Transaction function code and the reference
     * in LaunchValue0.
     */
    private void CreateTransactionNotificationLoggedOut(String title, String message, String transRef){
        Intent tIntent = new Intent(this, CapoActivity.class);
        tIntent.putExtra(LaunchFunctionality.LaunchFunction, LaunchFunctionality.Function.Transaction);
        tIntent.putExtra(LaunchFunctionality.LaunchValue0,transRef);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(tIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means a newer notification of the same kind
        // rewrites the extras of the earlier pending intent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        CreateNotification(title,message, NotificationCompat.PRIORITY_MAX, resultPendingIntent);
    }

    /**
     * Feedback and ID notifications open Base when logged in and CapoActivity otherwise. The
     * launch function code tells that activity which page to show.
     */
    private void CreateFeedbackNotification(String title, String message, boolean isLoggedIn){
        Intent tIntent;
        if (isLoggedIn){
            tIntent = new Intent(this, Base.class);
        }
        else {
            tIntent = new Intent(this, CapoActivity.class);
        }
        tIntent.putExtra(LaunchFunctionality.LaunchFunction, LaunchFunctionality.Function.Feedback);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(tIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        CreateNotification(title,message, NotificationCompat.PRIORITY_MAX, resultPendingIntent);
    }

    private void CreateIDNotification(String title, String message, boolean isLoggedIn){
        Intent tIntent;
        if (isLoggedIn){
            tIntent = new Intent(this, Base.class);
        }
        else {
            tIntent = new Intent(this, CapoActivity.class);
        }
        tIntent.putExtra(LaunchFunctionality.LaunchFunction, LaunchFunctionality.Function.ID);
        // The notification text itself is handed to the launched screen as the ID launch value.
        tIntent.putExtra(LaunchFunctionality.LaunchValue0, message);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(tIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        CreateNotification(title,message, NotificationCompat.PRIORITY_MAX, resultPendingIntent);
    }

    private void CreateNotification(String title, String message){
        CreateNotification(title, message, NotificationCompat.PRIORITY_DEFAULT, null);
    }

    private void CreateNotification(String title, String message, int priority, PendingIntent pendingIntent){
        // A missing message posts nothing, while a missing title is replaced by the default header
        // string.
        if (Utility.IsNullOrEmpty(message)){
            return;
        }
        if (Utility.IsNullOrEmpty(title)) {
            title = getString(R.string.Message_NotificationDefaultHeader);
        }

        // The channel id comes from resources. setLights takes on and off durations in
        // milliseconds, here 8000 on and 400 off. BigTextStyle shows the full message when
        // expanded, and auto-cancel removes the notification once tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getString(R.string.NotifChannelID))
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(priority)
                .setLights(ContextCompat.getColor(this, R.color.SpBlue), 8000,400)
                .setColor(ContextCompat.getColor(this, R.color.SpBlue))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);

        if (pendingIntent != null){
            builder.setContentIntent(pendingIntent);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (null != notificationManager) {
            // Every notification uses id 3, so each new one replaces the one before it in the
            // shade.
            notificationManager.notify(3, builder.build());
        }
    }

    /**
     * Extra keys and function codes shared with the screens that CapoActivity and Base launch. The
     * three Function values only need to be distinct integers to compare against.
     */
    public class LaunchFunctionality {
        public static final String LaunchFunction = "NOTIFLAUNCHPAGE";
        public static final String LaunchValue0 = "NOTIFLAUNCHVAL0";

        public class Function {
            public static final int Transaction = 67;
            public static final int Feedback = 68;
            public static final int ID = 69;
        }
    }
}
