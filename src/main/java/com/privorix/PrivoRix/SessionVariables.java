/*
 * Caches session data in Android SharedPreferences as strings, mostly JSON built by each SpObjects
 * type's SerializeToJson and read back with its DeserializeFromJson. Two stores are involved: the
 * singleton made by Init keeps an editor on a preferences file named after the package and holds
 * only the API token, while the static Get, Set and Clear classes work on the default shared
 * preferences of whatever Context is passed. Init must run before getInstance, or getInstance
 * throws. Set mostly ignores null input, and Get answers a missing entry with an empty list, null
 * or a fresh object depending on the key. PostLoginGets starts the background loads needed after a
 * login.
 */
package com.privorix.PrivoRix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.privorix.PrivoRix.SpObjects.ApiPublicKey;
import com.privorix.PrivoRix.SpObjects.AppSettingsLocal;
import com.privorix.PrivoRix.SpObjects.BankCountry;
import com.privorix.PrivoRix.SpObjects.CardType;
import com.privorix.PrivoRix.SpObjects.ConfigApps;
import com.privorix.PrivoRix.SpObjects.ConfigCheck;
import com.privorix.PrivoRix.SpObjects.ConfigRecipient;
import com.privorix.PrivoRix.SpObjects.ConfigUserAddress;
import com.privorix.PrivoRix.SpObjects.ConfigUserDetails;
import com.privorix.PrivoRix.SpObjects.Country;
import com.privorix.PrivoRix.SpObjects.CountryCharge;
import com.privorix.PrivoRix.SpObjects.Earning;
import com.privorix.PrivoRix.SpObjects.PaymentMethod;
import com.privorix.PrivoRix.SpObjects.PopupsConfig;
import com.privorix.PrivoRix.SpObjects.Recipient;
import com.privorix.PrivoRix.SpObjects.SendObject;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.SpObjects.WalletCharge;
import com.privorix.PrivoRix.SpTasks.CountryCharges;
import com.privorix.PrivoRix.SpTasks.PaymentMethodsList;
import com.privorix.PrivoRix.SpTasks.RecipientList;

import java.util.ArrayList;

/**
 * Mixes one instance-based store (token) with static per-key accessors; the two use different
 * preference files, so logout clearing does not touch the token.
 */
public class SessionVariables {

    /**
     * Stays null until Init runs; every later Init replaces it.
     */
    private static SessionVariables sessionInstance = null;
    public static SessionVariables getInstance() {
        // Thrown for any call made before Init(Context) has created the instance.
        if (sessionInstance == null) { throw new RuntimeException("Must run init (Application application) before an instance can be obtained"); }
        return sessionInstance;
    }

    /**
     * Opened in the constructor on the package-named file, which is a different file from the
     * default preferences used by Get, Set and Clear.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Created once and reused by every SetToken call.
     */
    private SharedPreferences.Editor prefsEditor;

    private static final String ApiToken = "APITOKEN";

    public void SetToken(String token) {
        // commit() writes synchronously, unlike the apply() used by Set, so the token is on disk
        // when SetToken returns.
        prefsEditor.putString(ApiToken, token);
        prefsEditor.commit();
    }

    public String GetToken() {
        // Returns "" when no token was ever stored.
        return sharedPreferences.getString(ApiToken, "");
    }

    /**
     * Each string is the preference key for one cached value; renaming one leaves data saved under
     * the old key unreachable.
     */
    private final static String
        LaunchScreen = "LAUNCHSCREEN",
        LaunchScreenProperty = "LAUNCHSCREENPROP",
        Banks = "BANKS",
        DestinationCountries = "DESTCOUNTRIES",
        SourceCountries = "SOURCECOUNTRIES",
        ExchangeRates = "EXRATES",
        ReferralEarnings = "REFERRALEARNINGS",
        ConfCards = "CONFCARDS",
        PaymentMethods = "PAYMETHS",
        SendMoney = "SENDMONEY",
        RecipientsKey = "RECIPIENTS",
        TransLast3Months = "TRANSTHREEMONTH",
        AppSetting = "APPSETTINGS",
        AppSettingsLocalKey = "APPSETTSLOC",
        ConfRecipient = "CONFREC",
        ConfCheck = "CONFCHECK",
        ConfUserAddress = "CONFUSRADD",
        ConfUserDetails = "CONFUSRDET",
        User = "SPUSER",
        Popups = "POPUPCONF",
        PublicKey = "APIPUBKEY",
        LoginCountryCode = "LOGINCOUNTRYCODE",
        LastEmailLogin = "LOGINUSER",
        WalletRates = "WALLETRATES",
        HasSeenLastTransactionRepeatPrompt = "HASSEENLASTTRANSACTIONREPEATPROMPT",
        IsoCountries = "ISOCOUNTRIES",
        PermissionCamera = "PERMISSIONCAMERA",
        PermissionPhone = "PERMISSIONPHONE",
        PermissionContacts = "PERMISSIONCONTACTS",
        PermissionStorage = "PERMISSIONSTORAGE";

    /**
     * Readers for the default preferences; check each method's empty case, since some return empty
     * lists, some null and some new objects.
     */
    public static class Get {

        private static String GetSessionVariable(Context context, String key) {
            // A null context or empty key reads the same as a missing entry, so callers cannot
            // tell these cases apart.
            if (context == null || Utility.IsNullOrEmpty(key)) { return ""; }
            return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        }

        public static ArrayList<Country> DestinationCountries(Context context) { return SourceDestCountries(context, DestinationCountries); }

        public static ArrayList<Country> SourceCountries(Context context) { return SourceDestCountries(context, SourceCountries); }

        /**
         * Shared by the source and destination readers; an empty list comes back when nothing is
         * stored, otherwise whatever Country.DeserializeFromJson returns.
         */
        private static ArrayList<Country> SourceDestCountries(Context context, String key) {
            ArrayList<Country> countries = new ArrayList<>();
            String json = GetSessionVariable(context, key);
            if (!Utility.IsNullOrEmpty(json)) { countries = Country.DeserializeFromJson(json); }
            return countries;
        }

        public static String LastEmail(Context context) {
            return GetSessionVariable(context, LastEmailLogin);
        }

        public static ArrayList<BankCountry> Banks(Context context) {
            ArrayList<BankCountry> returnList = new ArrayList<>();
            // The "" for a missing entry goes straight to the deserializer; a null result is
            // turned into an empty list by the copy below.
            ArrayList<BankCountry> temp = BankCountry.DeserializeFromJson(GetSessionVariable(context, Banks));
            if (temp != null) {
                for (int i = 0; i < temp.size(); i++) {
                    returnList.add(temp.get(i));
                }
            }
            return returnList;
        }

        public static ArrayList<Country> IsoCountries(Context context) {
            ArrayList<Country> isoCountries = new ArrayList<>();
            String json = GetSessionVariable(context, IsoCountries);
            if (!Utility.IsNullOrEmpty(json)) {
                isoCountries = Country.DeserializeFromJson(json);
            }
            return isoCountries;
        }

        public static ArrayList<CountryCharge> CountryCharges(Context context) {
            // No empty check here, so with nothing stored the result is whatever
            // CountryCharge.DeserializeFromJson makes of "".
            return CountryCharge.DeserializeFromJson(GetSessionVariable(context, ExchangeRates));
        }

        public static ArrayList<WalletCharge> WalletCharges(Context context) {
            return WalletCharge.DeserializeFromJson(GetSessionVariable(context, WalletRates));
        }

        /**
         * Returns 0 when nothing is stored; Set.LaunchPage never stores 0 or negative
         * values, so 0 means "no launch page".
         */
        public static Integer LaunchPage(Context context) {
            String s = GetSessionVariable(context, LaunchScreen);
            if (Utility.IsNullOrEmpty(s)) {
                return 0;
            } else {
                // For example a stored "3" gives 3; the value was written by Set.LaunchPage with
                // Integer.toString.
                return Utility.Formatting.StringToInt(s);
            }
        }

        public static String LaunchPageProperty(Context context) {
            return GetSessionVariable(context, LaunchScreenProperty);
        }

        public static String LoginCountryCode(Context context) { return GetSessionVariable(context, LoginCountryCode); }

        public static ArrayList<CardType> CardTypes(Context context) {
            ArrayList<CardType> cardTypes = new ArrayList<>();
            String json = GetSessionVariable(context, ConfCards);
            if (!Utility.IsNullOrEmpty(json)) {
                cardTypes = CardType.DeserializeFromJson(json);
            }
            return cardTypes;
        }

        public static ArrayList<PaymentMethod> PaymentMethods(Context context) {
            String json = GetSessionVariable(context, PaymentMethods);
            // Returns null rather than an empty list when nothing is stored, so callers must
            // null-check.
            if (Utility.IsNullOrEmpty(json)) { return null; }
            return PaymentMethod.PaymentMethodsList.DeserializeFromJson(json);
        }

        public static PaymentMethod PaymentMethod(Context context, int cardId) {
            // 0 is treated as "no card" and answered without reading preferences.
            if (cardId == 0) { return null; }
            ArrayList<PaymentMethod> paymentMethods = PaymentMethods(context);
            if (paymentMethods == null || paymentMethods.size() < 1) { return null; }
            // Linear scan that returns the first match; for cardId 7 and stored cardIDs [5, 7] the
            // second entry is returned, and an id absent from the list gives null.
            for (int i = 0; i < paymentMethods.size(); i++) {
                if (paymentMethods.get(i).cardID == cardId) { return paymentMethods.get(i); }
            }
            return null;
        }

        public static Recipient Recipient(Context context, int recipientId) {
            // 0 means "no recipient"; otherwise the cached list is scanned for the first recID
            // match, null if none.
            if (recipientId == 0) {
                return null;
            }
            ArrayList<Recipient> recipients = Recipients(context);
            if (recipients == null || recipients.size() < 1) {
                return null;
            }
            for (int i = 0; i < recipients.size(); i++) {
                if (recipients.get(i).recID == recipientId) {
                    return recipients.get(i);
                }
            }
            return null;
        }

        public static ArrayList<Recipient> Recipients(Context context) {
            String json = GetSessionVariable(context, RecipientsKey);
            if (Utility.IsNullOrEmpty(json)) {
                return null;
            }
            return Recipient.RecipientsList.DeserializeFromJson(json);
        }

        public static SendObject SendMoney(Context context) { return SendMoney(context, false); }

        public static SendObject SendMoney(Context context, Boolean newObject) {
            // true skips the cached draft and gives a blank SendObject; a missing draft also gives
            // a blank one, so this never returns null for an empty store.
            if (newObject) {
                return new SendObject();
            }
            String json = GetSessionVariable(context, SendMoney);
            if (Utility.IsNullOrEmpty(json)) {
                return new SendObject();
            }
            return SendObject.DeserializeFromJson(json);
        }

        public static ArrayList<Transaction> TransactionsMostRecent(Context context) {
            String json = GetSessionVariable(context, TransLast3Months);
            // Also null after Set.TransLast3Months(context), which stores "" rather than removing
            // the key.
            if (Utility.IsNullOrEmpty(json)) {
                return null;
            }
            return Transaction.TransactionList.DeserializeFromJson(json);
        }

        public static ConfigApps AppSettings(Context context) {
            // As with the other config readers below, "" is passed to the deserializer when
            // nothing is stored.
            return ConfigApps.DeserializeFromJson(GetSessionVariable(context, AppSetting));
        }

        public static ConfigRecipient ConfigRecipient(Context context) {
            return ConfigRecipient.DeserializeFromJson(GetSessionVariable(context, ConfRecipient));
        }

        public static ArrayList<ConfigUserAddress> ConfigUserAddress(Context context) {
            return ConfigUserAddress.DeserializeFromJson(GetSessionVariable(context, ConfUserAddress));
        }

        public static ArrayList<ConfigUserDetails> ConfigUserDetails(Context context) {
            return ConfigUserDetails.DeserializeFromJson(GetSessionVariable(context, ConfUserDetails));
        }

        public static ConfigCheck ConfigCheck(Context context) {
            String json = GetSessionVariable(context, ConfCheck);
            if (Utility.IsNullOrEmpty(json)) {
                return null;
            }
            // Uses the session-store variant of the ConfigCheck parser, not DeserializeFromJson.
            return ConfigCheck.DeserializeFromJsonFromSessionStore(json);
        }

        public static ApiPublicKey ApiPublicKey(Context context) {
            String json = GetSessionVariable(context, PublicKey);
            if (Utility.IsNullOrEmpty(json)) { return null; }
            return ApiPublicKey.DeserializeFromJson(json);
        }

        public static AppSettingsLocal AppSettingsLocal(Context context) {
            String json = GetSessionVariable(context, AppSettingsLocalKey);
            // A missing entry, or one the parser rejects, yields a default AppSettingsLocal that
            // is not written back.
            if (Utility.IsNullOrEmpty(json)) { return new AppSettingsLocal(); }
            AppSettingsLocal appSettingsLocal = AppSettingsLocal.DeserializeFromJson(json);
            if (appSettingsLocal == null) {
                return new AppSettingsLocal();
            } else if (appSettingsLocal.paramsSeen < 4) {
                // New parameters to add - add here and iterate paramsSeen value
                appSettingsLocal.promotionalNotifications = true;
                // Written back so the default is applied only once: stored paramsSeen 3 becomes
                // promotionalNotifications true and paramsSeen 4, and the next read skips this
                // branch, keeping any later user choice.
                appSettingsLocal.paramsSeen = 4;
                Set.AppSettingsLocal(context, appSettingsLocal);
            }
            return appSettingsLocal;
        }

        public static SpUser User(Context context) {
            String json = GetSessionVariable(context, User);
            // With no stored user a placeholder SpUser of zeros, empty strings, false values and
            // two nulls is returned instead of null, so callers get an object even after logout
            // removes the user.
            if (json.isEmpty()) {
                return new SpUser(0, "", "",
                        "", "", "",
                        "", "", "",
                        "", "", "",
                        "", "", false,
                        false, "", "",
                        null, null, 0,
                        "", false, false,
                        0, 0, false, 0.0,
                        false, 0.0);
            }
            return SpUser.DeserializeFromJson(json);
        }

        public static PopupsConfig PopupConfig(Context context) {
            String json = GetSessionVariable(context, Popups);
            // Null when nothing is stored; PostLoginGets stores a fresh PopupsConfig after each
            // login.
            if (Utility.IsNullOrEmpty(json)) { return null; }
            return PopupsConfig.DeserializeFromJson(json);
        }

        public static Boolean PermissionCamera(Context context) {
            String value = GetSessionVariable(context, PermissionCamera);
            try {
                // parseBoolean is true only for "true" ignoring case, so a missing entry ("")
                // reads as false; the same holds for the other permission readers.
                return Boolean.parseBoolean(value);
            } catch (Exception e) {
                return false;
            }
        }

        public static Boolean PermissionPhone(Context context) {
            String value = GetSessionVariable(context, PermissionPhone);
            try {
                return Boolean.parseBoolean(value);
            } catch (Exception e) {
                return false;
            }
        }

        public static Boolean PermissionStorage(Context context) {
            String value = GetSessionVariable(context, PermissionStorage);
            try {
                return Boolean.parseBoolean(value);
            } catch (Exception e) {
                return false;
            }
        }

        public static Boolean PermissionContacts(Context context) {
            String value = GetSessionVariable(context, PermissionContacts);
            try {
                return Boolean.parseBoolean(value);
            } catch (Exception e) {
                return false;
            }
        }

        public static ArrayList<Earning> Earnings(Context context) {
            // Empty list when nothing is stored; the key is written by Set.ReferralEarnings and
            // removed on logout.
            ArrayList<Earning> earnings = new ArrayList<>();
            String json = GetSessionVariable(context, ReferralEarnings);
            if (!Utility.IsNullOrEmpty(json)) {
                earnings = Earning.DeserializeFromJson(json);
            }
            return earnings;
        }
    }

    /**
     * Writers for the default preferences; most skip null input, which leaves the previous stored
     * value in place.
     */
    public static class Set {

        private static void SetSessionValue(Context context, String key, String value) {
            // A null context or empty key is silently ignored.
            if (context == null || Utility.IsNullOrEmpty(key)) { return; }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // apply() updates the in-memory copy at once, so a following Get sees the value, while
            // the disk write happens in the background.
            editor.apply();
        }

        public static void Banks(Context context, ArrayList<BankCountry> banks) {
            if (banks != null) {
                SetSessionValue(context, Banks, BankCountry.SerializeToJson(banks));
            }
        }

        /**
         * Stores the full list and derives the source and destination lists from each country's
         * flags; a country flagged both ways lands in both.
         */
        public static void IsoCountries(Context context, ArrayList<Country> isoCountries) {
            if (isoCountries != null) {
                SetSessionValue(context, IsoCountries, Country.SerializeToJson(isoCountries));
                ArrayList<Country> destCountries = new ArrayList<>();
                ArrayList<Country> sourceCountries = new ArrayList<>();
                // Example: [A source, B dest, C both] stores source [A, C] and dest [B, C]; an
                // empty input stores the empty full list but leaves the earlier source and
                // destination lists unchanged.
                if (isoCountries.size() > 0) {
                    for (int i = 0; i < isoCountries.size(); i++) {
                        Country iso = isoCountries.get(i);
                        // Each flag is checked with Utility.IsNullOrEmpty before being read as
                        // true, so a country without the flag is skipped.
                        if (!Utility.IsNullOrEmpty(iso.isSource) && iso.isSource) { sourceCountries.add(iso); }
                        if (!Utility.IsNullOrEmpty(iso.isDest) && iso.isDest) { destCountries.add(iso); }
                    }
                    SourceCountries(context, sourceCountries);
                    DestinationCountries(context, destCountries);
                }
            }
        }

        /**
         * Private because these lists are only derived inside IsoCountries.
         */
        private static void SourceCountries(Context context, ArrayList<Country> sourceCountries) {
            if (sourceCountries != null) {
                SetSessionValue(context, SourceCountries, Country.SerializeToJson(sourceCountries));
            }
        }

        private static void DestinationCountries(Context context, ArrayList<Country> destCountries) {
            if (destCountries != null) {
                SetSessionValue(context, DestinationCountries, Country.SerializeToJson(destCountries));
            }
        }

        public static void CountryCharges(Context context, ArrayList<CountryCharge> exchangeRates) {
            if (exchangeRates != null) {
                SetSessionValue(context, ExchangeRates, CountryCharge.SerializeToJson(exchangeRates));
            }
        }

        public static void WalletCharges(Context context, ArrayList<WalletCharge> walletCharges) {
            if (walletCharges != null) {
                SetSessionValue(context, WalletRates, WalletCharge.SerializeToJson(walletCharges));
            }
        }

        public static void LaunchPage(Context context, int launchPage) {
            // Zero and negative pages are ignored, which is what lets Get.LaunchPage treat 0 as
            // "none"; use Clear.LaunchPage to remove a stored page.
            if (launchPage > 0) {
                SetSessionValue(context, LaunchScreen, Integer.toString(launchPage));
            }
        }

        public static void LaunchPageProperty(Context context, String value) {
            if (context != null) {
                SetSessionValue(context, LaunchScreenProperty, value);
            }
        }

        public static void CardTypes(Context context, ArrayList<CardType> cardTypes) {
            if (cardTypes != null) { SetSessionValue(context, ConfCards, CardType.SerializeToJson(cardTypes)); }
        }

        public static void PaymentMethods(Context context, ArrayList<PaymentMethod> methods) {
            if (methods != null) { SetSessionValue(context, PaymentMethods, PaymentMethod.PaymentMethodsList.SerializeToJson(methods)); }
        }

        public static void LoginCountryCode(Context context, String countryCode) {
            // An empty code is ignored, keeping the last stored code.
            if (!Utility.IsNullOrEmpty(countryCode)) { SetSessionValue(context, LoginCountryCode, countryCode); }
        }

        public static void Recipients(Context context, ArrayList<Recipient> recs) {
            if (recs != null) { SetSessionValue(context, RecipientsKey, Recipient.RecipientsList.SerializeToJson(recs)); }
        }

        public static void SendMoney(Context context, SendObject sendMoney) {
            if (sendMoney != null) { SetSessionValue(context, SendMoney, SendObject.SerializeToJson(sendMoney)); }
        }

        public static void TransLast3Months(Context context, ArrayList<Transaction> trans) {
            if (trans != null) { SetSessionValue(context, TransLast3Months, Transaction.TransactionList.SerializeToJson(trans)); }
        }

        public static void AppSettings(Context context, ConfigApps apps) {
            if (apps != null) { SetSessionValue(context, AppSetting, ConfigApps.SerializeToJson(apps)); }
        }

        public static void AppSettingsLocal(Context context, AppSettingsLocal appSettingsLocal) {
            if (appSettingsLocal != null) { SetSessionValue(context, AppSettingsLocalKey, AppSettingsLocal.SerializeToJson(appSettingsLocal)); }
        }

        /**
         * Stores "" instead of removing the key; Get.TransactionsMostRecent reads both as null.
         */
        public static void TransLast3Months(Context context) {
            SetSessionValue(context, TransLast3Months, "");
        }

        public static void User(Context context, SpUser user) {
            if (user != null) { SetSessionValue(context, User, SpUser.SerializeToJson(user)); }
        }

        public static void PopupConfig(Context context, PopupsConfig popups) {
            if (popups != null) { SetSessionValue(context, Popups, PopupsConfig.SerializeToJson(popups)); }
        }

        public static void PermissionCamera(Context context) {
            // Permissions can only be recorded as granted here; nothing in Set writes "false".
            SetSessionValue(context, PermissionCamera, Boolean.valueOf(true).toString());
        }

        public static void PermissionPhone(Context context) {
            SetSessionValue(context, PermissionPhone, Boolean.valueOf(true).toString());
        }

        public static void PermissionContacts(Context context) {
            SetSessionValue(context, PermissionContacts, Boolean.valueOf(true).toString());
        }

        public static void HasSeenLastTransactionRepeatPrompt(Context context, Boolean hasSeen) {
            // Stored as "true" or "false".
            SetSessionValue(context, HasSeenLastTransactionRepeatPrompt, hasSeen.toString());
        }

        public static void ReferralEarnings(Context context, ArrayList<Earning> earnings) {
            if (earnings != null) {
                SetSessionValue(context, ReferralEarnings, Earning.SerializeToJson(earnings));
            }
        }

        public static void ApiPublicKey(Context context, ApiPublicKey apiPublicKey) {
            // No null check on the input, unlike most writers; whatever the serializer returns for
            // it is stored, and the config writers below behave the same.
            SetSessionValue(context, PublicKey, ApiPublicKey.SerializeToJson(apiPublicKey));
        }

        public static void ConfigRecipient(Context context, ConfigRecipient configRecipient) {
            SetSessionValue(context, ConfRecipient, ConfigRecipient.SerializeToJson(configRecipient));
        }

        public static void ConfigUserAddress(Context context, ArrayList<ConfigUserAddress> configUserAddress) {
            SetSessionValue(context, ConfUserAddress, ConfigUserAddress.SerializeToJson(configUserAddress));
        }

        public static void ConfigUserDetails(Context context, ArrayList<ConfigUserDetails> configUserDetails) {
            SetSessionValue(context, ConfUserDetails, ConfigUserDetails.SerializeToJson(configUserDetails));
        }

        public static void ConfigCheck(Context context, ConfigCheck configCheck) {
            SetSessionValue(context, ConfCheck, ConfigCheck.SerializeToJson(configCheck));
        }

        public static void LastEmail(Context context, String email) {
            // Stored as given, including empty strings.
            SetSessionValue(context, LastEmailLogin, email);
        }

    }

    /**
     * Removes keys from the default preferences.
     */
    public static class Clear {

        private static void ClearSessionValue(Context context, String key) {
            // No null check on context, unlike Get and Set.
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
        }

        public static void LaunchPage(Context context) {
            ClearSessionValue(context, LaunchScreen);
        }

        public static void LaunchPageProperty(Context context) {
            ClearSessionValue(context, LaunchScreenProperty);
        }

        /**
         * Removes only per-user data; the token (in the other file), countries, banks, charges,
         * configs, local settings, permissions, last email and login country code stay stored, and
         * the launch page goes only when asked.
         */
        public static void SessionValuesLogout(Context context, boolean clearLaunchPage) {
            ClearSessionValue(context, PaymentMethods);
            ClearSessionValue(context, RecipientsKey);
            ClearSessionValue(context, ReferralEarnings);
            ClearSessionValue(context, SendMoney);
            ClearSessionValue(context, TransLast3Months);
            ClearSessionValue(context, User);
            if (clearLaunchPage) {
                ClearSessionValue(context, LaunchScreen);
                ClearSessionValue(context, LaunchScreenProperty);
            }
        }

        public static void SendMoneyObject(Context context) {
            // Discards the cached send draft, so the next Get.SendMoney returns a blank
            // SendObject.
            ClearSessionValue(context, SendMoney);
        }

    }

    /**
     * Called after login: starts loading charges and recipients, loads payment methods only when
     * the user's paymentMethods contains "CARD", then replaces the cached popup config with a
     * fresh PopupsConfig.
     */
    public static void PostLoginGets(Context context, SpUser spUser) {

        new CountryCharges(context).execute();
        new RecipientList(context).execute();
        if (spUser.paymentMethods.contains("CARD")) {
            new PaymentMethodsList(context).execute();
        }

        Set.PopupConfig(context, new PopupsConfig());

    }

    private SessionVariables(Context context) {

        // MODE_PRIVATE file named after the package; only the token is kept here.
        this.sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        this.prefsEditor = this.sharedPreferences.edit();
        this.prefsEditor.apply();

    }

    public static void Init(Context context) {

        // Must be called before getInstance; each call replaces the previous instance and its
        // editor.
        sessionInstance = new SessionVariables(context);

    }

}
