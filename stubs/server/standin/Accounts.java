// Part of the API stand-in (see ApiServer): accounts — sign-up in steps, sign-in, activation,
// password reset, logout and the user record. Codes that a real server would text or e-mail are
// random, printed, and kept per number or address (LastCode) so that a test can read them.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps accounts and unfinished sign-ups in in-memory maps, seeds accounts from the users in the
 * server data, and registers the account routes on ApiServer. Sign-up takes three calls tied by
 * signUpID: the mobile number, then the texted code, then the fields. Each later call must replay
 * the header from the last reply, and a resend issues a new code and header.
 */
public class Accounts {

    /** A user: the record the app reads, and what only the server keeps. */
    public static class Account {
        public JsonObject user;
        public String password;
        public String token;
        public String activationCode;
        public String resetCode;
        public String resetResponse;
        public String deviceID;
        /** The referral code the user joined with, or "". */
        public String referredBy = "";
        public final List<String> callBacks = new ArrayList<>();

        public int ID() {
            return user.get("userID").getAsInt();
        }

        public String Get(String field) {
            JsonElement value = user.get(field);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        }
    }

    /** A sign-up under way: the header the client must replay, the texted code, the step reached. */
    private static class SignUp {
        int id;
        String header;
        String mobile;
        String countryCode;
        String code;
        boolean codeChecked;
    }

    private final ApiServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Account> accounts = new HashMap<>();
    private final Map<Integer, SignUp> signUps = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private int nextUserID = 1000;

    Accounts(ApiServer server) {
        this.server = server;
        for (JsonElement seed : server.data.getAsJsonArray("users")) {
            JsonObject s = seed.getAsJsonObject();
            Add(s.get("email").getAsString(), s.get("password").getAsString(), s.get("firstName").getAsString(),
                    s.get("lastName").getAsString(), s.get("mobile").getAsString(), s.get("countryCode").getAsString(),
                    !s.has("verified") || s.get("verified").getAsBoolean());
        }

        server.Route("POST", "Api_SignIn", false, this::SignIn);
        server.Route("POST", "Api_SubmitNewUserStep", false, this::SignUpStep);
        server.Route("POST", "Api_SubmitNewUserStepCallBack", false, call -> {
            SignUp signUp = signUps.get(Integer.parseInt("0" + call.get("signUpID")));
            if (signUp == null || !signUp.header.equals(call.headers.get("simba"))) {
                return ApiServer.Status(0, "This sign-up has expired. Please start again.");
            }
            server.Send(signUp.mobile, "call-back requested");
            return ApiServer.Status(1, "Thank you. We will call you back shortly.");
        });
        server.Route("PUT", "Api_UserActivate", true, call -> {
            Account account = call.user;
            if (account.activationCode == null || !account.activationCode.equals(call.get("mobileVerificationCode"))) {
                return ApiServer.Message("The activation code is not correct.");
            }
            account.activationCode = null;
            account.user.addProperty("verified", true);
            return UserReply(account);
        });
        server.Route("GET", "Api_UserActivate", true, call -> {
            SendActivationCode(call.user);
            return ApiServer.Message("A new code has been sent to " + call.user.Get("mobile") + ".");
        });
        server.Route("POST", "Api_ActivateCallback", true, call -> {
            call.user.callBacks.add(call.get("subject") + ": " + call.get("message") + " (" + call.get("phone") + ")");
            server.Send(call.user.Get("email"), "call-back request recorded");
            return ApiServer.Status(1, "Thank you. We will call you back shortly.");
        });
        server.Route("PUT", "Api_PasswordReset", false, call -> {
            Account account = ByEmail(call.get("email"));
            if (account == null) {
                return ApiServer.Status(0, "There is no account with this e-mail address.");
            }
            account.resetCode = Code(6);
            account.resetResponse = UUID.randomUUID().toString();
            Deliver(account.Get("email"), account.resetCode);
            return ApiServer.Status(1, account.resetResponse);
        });
        server.Route("POST", "Api_PasswordReset", false, call -> {
            Account account = ByEmail(call.get("email"));
            if (account == null || account.resetCode == null || !account.resetCode.equals(call.get("resetCode"))
                    || !account.resetResponse.equals(call.get("responseCode"))) {
                return ApiServer.Status(0, "The reset code is not correct.");
            }
            if (!PasswordIsValid(call.get("password"))) {
                return ApiServer.Status(0, PasswordRule);
            }
            account.password = call.get("password");
            account.resetCode = account.resetResponse = null;
            return ApiServer.Status(1, "Your password has been changed.");
        });
        server.Route("POST", "Api_Logout", true, call -> {
            call.user.token = null;
            return ApiServer.Status(1, "");
        });
        server.Route("GET", "Api_User", true, call -> UserReply(call.user));
        server.Route("PUT", "Api_User", true, this::UpdateUser);
        server.Route("POST", "Api_User", true, this::AddPromoCode);
    }

    private static final String PasswordRule = "Use at least 6 characters, including a number.";

    /** The app's own rule (Utility.Validations.PasswordIsValid): 6 characters or more once trimmed, one a digit. */
    private static boolean PasswordIsValid(String password) {
        String trimmed = password.trim();
        return trimmed.length() >= 6 && trimmed.chars().anyMatch(Character::isDigit);
    }

    /** Makes an account as a completed sign-up would; an unverified one is sent its activation code. */
    public Account Add(String email, String password, String firstName, String lastName, String mobile, String countryCode, boolean verified) {
        JsonObject country = Config.Country(server.data, countryCode);
        JsonObject user = new JsonObject();
        user.addProperty("userID", nextUserID++);
        user.addProperty("email", email);
        user.addProperty("firstName", firstName);
        user.addProperty("lastName", lastName);
        for (String field : new String[]{"address1", "address2", "postCode", "city", "state", "nationalityCountryCode", "idNumber", "occupation", "dateOfBirth", "infoMessage"}) {
            user.addProperty(field, "");
        }
        user.addProperty("countryCode", countryCode);
        user.addProperty("mobile", mobile);
        user.addProperty("referralCode", (firstName + Code(4)).toUpperCase());
        user.addProperty("preferredCountryCode", server.data.get("defaultDestination").getAsString());
        user.addProperty("hasID", false);
        user.addProperty("hasTransacted", false);
        user.add("paymentMethods", server.data.getAsJsonObject("paymentMethods").get(countryCode).deepCopy());
        user.add("promoCodes", new JsonArray());
        user.addProperty("walletBalance", 0);
        user.addProperty("walletCurrency", country.get("currency").getAsString());
        user.addProperty("walletDepositAvailable", false);
        user.addProperty("verified", verified);
        user.addProperty("loyaltyCount", 0);
        user.addProperty("payBillNumber", 0);
        user.addProperty("signUpOnly", false);
        user.addProperty("referralAmount", 5d);
        user.addProperty("use3DS2", true);
        user.addProperty("referralAmountToCountry", 5d);

        Account account = new Account();
        account.user = user;
        account.password = password;
        accounts.put(account.ID(), account);
        if (!verified) {
            SendActivationCode(account);
        }
        return account;
    }

    public Account ById(int userID) {
        return accounts.get(userID);
    }

    public Account ByEmail(String email) {
        return By("email", email);
    }

    /** The account whose record has this value (in any case) in the field, or null. */
    public Account By(String field, String value) {
        for (Account account : accounts.values()) {
            if (account.Get(field).equalsIgnoreCase(value.trim())) {
                return account;
            }
        }
        return null;
    }

    public List<Account> All() {
        return new ArrayList<>(accounts.values());
    }

    /** The last code sent to this mobile number or e-mail address, or null. */
    public String LastCode(String address) {
        return lastCodes.get(address);
    }

    /** The user record as the app reads it, with the current token. */
    public JsonObject UserJson(Account account) {
        JsonObject user = account.user.deepCopy();
        user.addProperty("token", account.token);
        return user;
    }

    public JsonObject UserReply(Account account) {
        return ApiServer.With("user", UserJson(account));
    }

    private void Deliver(String address, String code) {
        lastCodes.put(address, code);
        server.Send(address, "your code is " + code);
    }

    private void SendActivationCode(Account account) {
        account.activationCode = Code(5);
        Deliver(account.Get("mobile"), account.activationCode);
    }

    private String Code(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    private Object SignIn(ApiServer.Call call) {
        if (call.body == null) {
            // The request was sealed with a key this server does not hold: ask for the new one.
            JsonObject reply = ApiServer.Message("Please try again.");
            reply.addProperty("conf", "pubKey");
            return reply;
        }
        Account account = ByEmail(call.get("email"));
        if (account == null || !account.password.equals(call.get("password"))) {
            return ApiServer.Message("The e-mail address or password is not correct.");
        }
        account.token = UUID.randomUUID().toString();
        account.deviceID = call.get("googleMessagingDeviceID");
        return UserReply(account);
    }

    private Object SignUpStep(ApiServer.Call call) {
        if (call.body == null) {
            return ApiServer.Message("Please try again.");
        }
        JsonObject join = new JsonObject();
        SignUp signUp = signUps.get(Integer.parseInt("0" + call.get("signUpID")));
        if (signUp != null && !signUp.header.equals(call.headers.get("simba"))) {
            return ApiServer.Message("This sign-up has expired. Please start again.");
        }

        if (signUp == null) {
            // Step one: the mobile number and its country.
            JsonObject country = Config.Country(server.data, call.get("mobileCode"));
            String mobile = call.get("mobile").replaceAll("[^0-9+]", "");
            if (country == null || !country.get("isSignUp").getAsBoolean()) {
                join.addProperty("message", "We can't sign up numbers from this country yet.");
            } else if (mobile.replace("+", "").length() < 7) {
                join.addProperty("message", "This mobile number is not valid.");
            } else {
                String prefix = country.get("phonePrefix").getAsString();
                String digits = mobile.replace("+", "");
                mobile = "+" + (digits.startsWith(prefix) ? digits : prefix + digits.replaceFirst("^0", ""));
                for (Account account : accounts.values()) {
                    if (account.Get("mobile").equals(mobile)) {
                        join.addProperty("message", "This mobile number is already registered. Please log in.");
                        return ApiServer.With("join", join);
                    }
                }
                signUp = new SignUp();
                signUp.id = signUps.size() + 1;
                signUp.mobile = mobile;
                signUp.countryCode = country.get("code").getAsString();
                signUps.put(signUp.id, signUp);
                SendSignUpCode(signUp, join);
                join.addProperty("signUpID", signUp.id);
                join.addProperty("mobile", mobile);
            }
        } else if (call.get("codeResend").equals("TRUE")) {
            SendSignUpCode(signUp, join);
        } else if (!signUp.codeChecked) {
            // Step two: the texted code.
            if (!signUp.code.equals(call.get("code"))) {
                join.addProperty("status", 0);
                join.addProperty("message", "The code is not correct.");
            } else {
                signUp.codeChecked = true;
                signUp.header = UUID.randomUUID().toString();
                join.addProperty("status", 1);
                join.addProperty("header", signUp.header);
                join.add("fields", server.data.get("signUpFields"));
            }
        } else {
            // Step three: the fields step two asked for.
            List<String> missing = new ArrayList<>();
            for (JsonElement element : server.data.getAsJsonArray("signUpFields")) {
                JsonObject field = element.getAsJsonObject();
                if (field.get("required").getAsBoolean() && call.get(field.get("parameterName").getAsString()).isEmpty()) {
                    missing.add(field.get("displayName").getAsString());
                }
            }
            String[] names = call.get("name").split("\\s+", 2);
            if (!missing.isEmpty()) {
                join.addProperty("message", "Please fill in: " + String.join(", ", missing) + ".");
            } else if (ByEmail(call.get("email")) != null) {
                join.addProperty("message", "This e-mail address is already registered. Please log in.");
            } else if (!PasswordIsValid(call.get("password"))) {
                join.addProperty("message", PasswordRule);
            } else if (!call.get("referralCode").isEmpty() && By("referralCode", call.get("referralCode")) == null) {
                join.addProperty("message", "This referral code is not known.");
            } else {
                Account account = Add(call.get("email"), call.get("password"), names[0], names.length > 1 ? names[1] : "",
                        signUp.mobile, signUp.countryCode, true);
                if (!call.get("preferredCountryCode").isEmpty()) {
                    account.user.addProperty("preferredCountryCode", call.get("preferredCountryCode"));
                }
                account.referredBy = call.get("referralCode");
                account.token = UUID.randomUUID().toString();
                signUps.remove(signUp.id);
                return UserReply(account);
            }
            join.addProperty("status", 0);
        }
        return ApiServer.With("join", join);
    }

    private void SendSignUpCode(SignUp signUp, JsonObject join) {
        signUp.code = Code(5);
        signUp.header = UUID.randomUUID().toString();
        Deliver(signUp.mobile, signUp.code);
        join.addProperty("status", 1);
        join.addProperty("header", signUp.header);
    }

    private Object UpdateUser(ApiServer.Call call) {
        Account account = call.user;
        if (call.body.containsKey("passwordNew")) {
            if (!account.password.equals(call.get("passwordOld"))) {
                return ApiServer.Message("The current password is not correct.");
            }
            if (!PasswordIsValid(call.get("passwordNew"))) {
                return ApiServer.Message(PasswordRule);
            }
            account.password = call.get("passwordNew");
            return UserReply(account);
        }
        if (call.body.containsKey("email") && call.get("email").isEmpty()) {
            return ApiServer.Message("Please fill in your e-mail address.");
        }
        if (call.body.containsKey("email")) {
            Account other = ByEmail(call.get("email"));
            if (other != null && other != account) {
                return ApiServer.Message("This e-mail address is already registered.");
            }
        }
        if (!call.get("dateOfBirth").isEmpty()) {
            try {
                if (java.time.LocalDate.parse(call.get("dateOfBirth")).plusYears(18).isAfter(java.time.LocalDate.now())) {
                    return ApiServer.Message("You must be 18 or over to send money with PrivoRix.");
                }
            } catch (java.time.format.DateTimeParseException e) {
                return ApiServer.Message("The date of birth is not valid.");
            }
        }
        for (Map.Entry<String, String> field : call.body.entrySet()) {
            if (account.user.has(field.getKey()) && !field.getKey().equals("userID") && !field.getKey().equals("mobileCountryCode")) {
                account.user.addProperty(field.getKey(), field.getValue().trim());
            }
        }
        return UserReply(account);
    }

    private Object AddPromoCode(ApiServer.Call call) {
        Account account = call.user;
        String code = call.get("promoCode");
        for (JsonElement element : server.data.getAsJsonArray("promoCodes")) {
            JsonObject promo = element.getAsJsonObject();
            if (promo.get("code").getAsString().equalsIgnoreCase(code)) {
                if (promo.get("expiryDate").getAsString().compareTo(server.startedAt) < 0) {
                    return ApiServer.Message("This promo code has expired.");
                }
                for (JsonElement owned : account.user.getAsJsonArray("promoCodes")) {
                    if (owned.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) {
                        return ApiServer.Message("You already have this promo code.");
                    }
                }
                account.user.getAsJsonArray("promoCodes").add(promo.deepCopy());
                return UserReply(account);
            }
        }
        return ApiServer.Message("This promo code is not known.");
    }
}
