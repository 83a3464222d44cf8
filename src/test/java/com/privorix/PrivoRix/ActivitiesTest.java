/*
 * Smoke test that builds and sets up every activity of the app's own package listed in the
 * manifest, one at a time, and fails once with the list of all that threw. Before building, it
 * seeds SessionVariables from the server's data file as the start-up sync would. The activities
 * that read intent extras when created get an intent carrying them, and the rest get an empty
 * intent.
 */
package com.privorix.PrivoRix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privorix.PrivoRix.Extras.RequestPermission;
import com.privorix.PrivoRix.Extras.SofortWebView;
import com.privorix.PrivoRix.Popups.PopupCountry;
import com.privorix.PrivoRix.Popups.PopupVerifyPaymentMethod;
import com.privorix.PrivoRix.Repeaters.CountryRepeater;
import com.privorix.PrivoRix.SpObjects.ConfigApps;
import com.privorix.PrivoRix.SpObjects.ConfigRecipient;
import com.privorix.PrivoRix.SpObjects.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /** Builds every activity the manifest declares, with the least its onCreate reads. */
    @Test
    public void everyActivityInTheManifestCanBeCreated() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SessionVariables.Init(app);
        // What the start-up sync has put in place before any of these screens opens.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/standin/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Each section is parsed from the same JSON the server serves, through the app's own
        // deserializers.
        SessionVariables.Set.IsoCountries(app, Country.DeserializeFromJson(data.get("countries").toString()));
        SessionVariables.Set.ConfigRecipient(app, ConfigRecipient.DeserializeFromJson(data.get("recipient").toString()));
        SessionVariables.Set.AppSettings(app, ConfigApps.DeserializeFromJson(data.get("apps").toString()));
        // Charges are stored as an empty list, not left null.
        SessionVariables.Set.CountryCharges(app, new ArrayList<>());
        // Keyed by class name, the same string ActivityInfo.name gives for each activity.
        Map<String, Intent> extras = new HashMap<>();
        extras.put(RequestPermission.class.getName(), new Intent().putExtra(RequestPermission.Permissions, new String[]{RequestPermission.PermissionDefault}));
        extras.put(SofortWebView.class.getName(), new Intent().putExtra(SofortWebView.TransactionReferenceString, "T1").putExtra(SofortWebView.PaymentURLString, "about:blank"));
        extras.put(PopupVerifyPaymentMethod.class.getName(), new Intent().putExtra(PopupVerifyPaymentMethod.VerifyMethod, PopupVerifyPaymentMethod.VerifyBank));
        extras.put(TransactionDetails.class.getName(), new Intent().putExtra(TransactionDetails.TransactionString, "{\"transRef\":\"T1\",\"status\":\"PROCESSED\",\"statusFriendly\":\"Completed\",\"deliveryMethod\":\"Bank\","
                + "\"paymentMethod\":\"Debit card\",\"paymentMethodCode\":\"card\",\"recipientName\":\"Amina Otieno\",\"recipientMobile\":\"+254700000001\","
                + "\"sourceCurrency\":\"GBP\",\"destCurrency\":\"KES\",\"destCountry\":\"Kenya\",\"sourceCountry\":\"GB\",\"createdDate\":\"2026-12-01T10:00:00\",\"deliveryDate\":\"2026-12-01T10:00:00\"}"));
        extras.put(PopupCountry.class.getName(), new Intent().putExtra(PopupCountry.CountryListType, CountryRepeater.ListTypeDest));
        // GET_ACTIVITIES makes the package info carry the activities array.
        ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : activities) {
            // Skips activities whose names lie outside the app's package, such as those of
            // libraries.
            if (!info.name.startsWith(app.getPackageName())) {
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
                Intent intent = extras.containsKey(info.name) ? extras.get(info.name) : new Intent();
                // setup takes the activity through create, start, resume and visible, so any throw
                // in those steps lands in the catch.
                Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
            } catch (Throwable t) {
                failures.add(info.name + ": " + t);
            }
        }
        // The message lists each failing class with its error, one per line.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }
}
