// Part of the API stand-in (see ApiServer): sending money. The routes of a user's country with
// their rates, methods, limits and fee bands (Api_CountryCharge), computed from data.json "rates"
// and "transfers"; the pre-submit that checks a transfer and quotes it (Api_Transaction POST); the
// commit that makes it a transaction of the user (Api_TransactionPostSubmit); the mobile-money
// push (Api_STKPush); the user's transactions, searched (Api_Transaction PUT) and cancelled while
// awaiting payment (Api_Transaction DELETE). The payment provider's pages are plain stand-ins served here on ApiUrl's
// host: a 3-D Secure ACS page with its postback to termUrl, a Sofort page and a checkout page;
// completing one marks the transaction paid. The wallet's own transfers go through the same two
// calls: a top-up (delivery WAL) credits walletBalance once paid; a withdrawal (paid WSW) or a
// transfer paid from the wallet (WAL) is debited, and paid, at the commit.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class Transfers {

    public static final String AWAITING = "Awaiting Sender Payment";

    /** A quote the pre-submit has made, waiting for the commit. */
    private static class Insert {
        Accounts.Account account;
        JsonObject insert, recipient, delivery, payment, promo;
        String cardID, purpose;
    }

    /** A payment page under way: the transaction it pays, and for 3-D Secure its request and answer. */
    private static class Session {
        Accounts.Account account;
        JsonObject transaction;
        String paReq, termUrl, paRes;
    }

    private final ApiServer server;
    private final JsonObject tables;
    private final String base;
    /** Each user's transactions, the most recent first, as the app reads them. */
    public final Map<Integer, JsonArray> transactions = new HashMap<>();
    private final Map<String, Insert> inserts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** What paying a transaction does to its sender's wallet, by transRef. */
    private final Map<String, Runnable> walletMoves = new HashMap<>();
    private int nextInsert = 1, nextRef = 10000001;

    Transfers(ApiServer server) {
        this.server = server;
        tables = server.data.getAsJsonObject("transfers");
        URI api = URI.create(server.strings.get("ApiUrl"));
        base = api.getScheme() + "://" + api.getAuthority() + "/";
        server.data.getAsJsonObject("apps").addProperty("threeDHost", api.getHost());

        server.Route("GET", "Api_CountryCharge", true, call -> {
            JsonObject country = Config.Country(server.data, call.user.Get("countryCode"));
            JsonArray routes = Routes(country.get("currency").getAsString());
            if (routes.size() == 0) {
                return ApiServer.Message("We don't send money from " + country.get("name").getAsString() + " yet.");
            }
            JsonObject wallet = tables.getAsJsonObject("wallet").deepCopy();
            wallet.addProperty("countryCode", country.get("code").getAsString());
            wallet.add("payments", tables.getAsJsonObject("payments").get(country.get("currency").getAsString()).deepCopy());
            JsonObject reply = ApiServer.With("rates", routes);
            JsonArray wallets = new JsonArray();
            wallets.add(wallet);
            reply.add("wallets", wallets);
            return reply;
        });
        server.Route("POST", "Api_Transaction", true, this::Quote);
        server.Route("POST", "Api_TransactionPostSubmit", true, this::Commit);
        server.Route("POST", "Api_STKPush", true, call -> {
            JsonObject transaction = Find(call.user, call.get("transRef"));
            String mobile = call.get("mobile").replaceAll("[^0-9+]", "");
            if (transaction == null || !transaction.get("paymentMethodCode").getAsString().equals("MOB")) {
                return ApiServer.Status(0, "This transfer is not paid by mobile money.");
            }
            if (!transaction.get("statusFriendly").getAsString().equals(AWAITING)) {
                return ApiServer.Status(0, "This transfer has already been paid.");
            }
            if (mobile.replace("+", "").length() < 7) {
                return ApiServer.Status(0, "This mobile number is not valid.");
            }
            JsonObject request = new JsonObject();
            request.addProperty("mobile", mobile);
            request.addProperty("date", Now());
            if (!transaction.has("paymentRequests")) {
                transaction.add("paymentRequests", new JsonArray());
            }
            transaction.getAsJsonArray("paymentRequests").add(request);
            server.Send(mobile, "Pay " + Money(transaction.get("totalToPay").getAsDouble(), transaction.get("sourceCurrency").getAsString())
                    + " to PrivoRix for " + transaction.get("transRef").getAsString() + ": enter your PIN to approve.");
            return ApiServer.Status(1, "A payment request has been sent to " + mobile + ". Approve it on your phone.");
        });
        Pages();
        History();
    }

    /** The user's transactions, the most recent first. */
    public JsonArray List(Accounts.Account account) {
        return transactions.computeIfAbsent(account.ID(), id -> new JsonArray());
    }

    public JsonObject Find(Accounts.Account account, String transRef) {
        return ApiServer.Find(List(account), "transRef", transRef);
    }

    /** The sender's payment has arrived: a transaction awaiting it moves on. */
    public void Paid(JsonObject transaction) {
        if (transaction.get("statusFriendly").getAsString().equals(AWAITING)) {
            transaction.addProperty("status", "PENDING_CLEARANCE");
            transaction.addProperty("statusFriendly", "In Progress");
            Runnable move = walletMoves.remove(transaction.get("transRef").getAsString());
            if (move != null) {
                move.run();
            }
        }
    }

    /** The list the app reads (PUT, always in the "transactions" envelope, filtered by what it sends) and the cancel (DELETE). */
    private void History() {
        server.Route("PUT", "Api_Transaction", true, call -> {
            String ref = call.get("transRef"), name = call.get("name").toLowerCase(Locale.ROOT), from = call.get("fromDate"), to = call.get("toDate");
            List<String> statuses = Arrays.asList(call.get("statuses").toUpperCase(Locale.ROOT).split("\\s*,\\s*"));
            JsonArray found = new JsonArray();
            for (JsonElement element : List(call.user)) {
                JsonObject transaction = element.getAsJsonObject();
                String day = transaction.get("createdDate").getAsString().substring(0, 10);
                if ((ref.isEmpty() || transaction.get("transRef").getAsString().equalsIgnoreCase(ref))
                        && (statuses.get(0).isEmpty() || statuses.contains(transaction.get("status").getAsString().toUpperCase(Locale.ROOT))
                            || statuses.contains(transaction.get("statusFriendly").getAsString().toUpperCase(Locale.ROOT)))
                        && transaction.get("recipientName").getAsString().toLowerCase(Locale.ROOT).contains(name)
                        && (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) {
                    found.add(transaction);
                }
            }
            return ApiServer.With("transactions", found);
        });
        server.Route("DELETE", "Api_Transaction", true, call -> {
            JsonObject transaction = Find(call.user, call.get("transRef"));
            if (transaction == null) {
                return ApiServer.Status(0, "We can't find this transfer.");
            }
            if (!transaction.get("statusFriendly").getAsString().equals(AWAITING)) {
                return ApiServer.Status(0, "Transfer " + call.get("transRef") + " is " + transaction.get("statusFriendly").getAsString() + " and can no longer be cancelled.");
            }
            transaction.addProperty("status", "CANCELLED");
            transaction.addProperty("statusFriendly", "Aborted");
            transaction.addProperty("errorDetails", "Cancelled by the sender");
            return ApiServer.Status(1, "Transfer " + call.get("transRef") + " has been cancelled.");
        });
    }

    /** One route (CountryCharge) per rate from this currency to each destination country that uses its currency. */
    public JsonArray Routes(String sourceCurrency) {
        JsonArray routes = new JsonArray();
        for (JsonElement element : server.data.getAsJsonArray("rates")) {
            JsonObject rate = element.getAsJsonObject();
            JsonArray payments = (JsonArray) tables.getAsJsonObject("payments").get(sourceCurrency);
            if (!rate.get("source").getAsString().equals(sourceCurrency) || payments == null) {
                continue;
            }
            for (JsonElement c : server.data.getAsJsonArray("countries")) {
                JsonObject country = c.getAsJsonObject();
                JsonArray deliveries = (JsonArray) tables.getAsJsonObject("deliveries").get(country.get("code").getAsString());
                if (!country.get("isDest").getAsBoolean() || deliveries == null || !country.get("currency").getAsString().equals(rate.get("dest").getAsString())) {
                    continue;
                }
                JsonObject route = new JsonObject();
                route.addProperty("sourceCurrency", sourceCurrency);
                route.addProperty("destinationCurrency", rate.get("dest").getAsString());
                route.addProperty("destinationCountry", country.get("code").getAsString());
                route.add("payments", payments.deepCopy());
                JsonArray routeDeliveries = new JsonArray();
                for (JsonElement d : deliveries) {
                    JsonObject delivery = d.getAsJsonObject().deepCopy();
                    delivery.addProperty("displayOnlyThis", false);
                    delivery.addProperty("softMaximum", 0);
                    delivery.addProperty("rate", rate.get("rate").getAsDouble());
                    delivery.add("amounts", new JsonArray());
                    delivery.add("fees", tables.getAsJsonObject("deliveryFees").get(delivery.get("method").getAsString()).deepCopy());
                    routeDeliveries.add(delivery);
                }
                route.add("deliveries", routeDeliveries);
                routes.add(route);
            }
        }
        return routes;
    }

    private static JsonObject Method(JsonArray methods, String code) {
        for (JsonElement method : methods) {
            if (method.getAsJsonObject().get("method").getAsString().equals(code)) {
                return method.getAsJsonObject();
            }
        }
        return null;
    }

    /** The amount of the first band holding this amount (lower bound in, upper out, 0 = none) whose key matches. */
    private static double Band(JsonArray fees, double amount, String key, String value) {
        for (JsonElement element : fees) {
            JsonObject fee = element.getAsJsonObject();
            double upper = fee.get("upperBound").getAsDouble();
            if (amount >= fee.get("lowerBound").getAsDouble() && (amount < upper || upper == 0) && fee.get(key).getAsString().equalsIgnoreCase(value)) {
                return fee.get("amount").getAsDouble();
            }
        }
        return 0;
    }

    private static double Round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static String Money(double amount, String currency) {
        return String.format(Locale.ROOT, "%.2f %s", amount, currency);
    }

    private static String Now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** A recipient's field by its record path, e.g. "mobile" or "bankDetails.accountNumber". */
    private static String Field(JsonObject recipient, String path) {
        JsonElement value = recipient;
        for (String part : path.split("\\.")) {
            value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(part) : null;
        }
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    /** The pre-submit: checks the transfer against the route, the recipient and the user, and quotes it. */
    private Object Quote(ApiServer.Call call) {
        if (call.get("deliveryMethod").equals("WAL") || call.get("paymentMethod").equals("WSW")) {
            return WalletQuote(call);
        }
        Accounts.Account account = call.user;
        JsonObject recipient = server.recipients.Find(account, call.get("recID"));
        if (recipient == null) {
            return ApiServer.Message("Please choose a recipient.");
        }
        JsonObject source = Config.Country(server.data, account.Get("countryCode"));
        String sourceCurrency = source.get("currency").getAsString(), destCurrency = call.get("destCurrency");
        if (!call.get("sourceCountry").equalsIgnoreCase(source.get("code").getAsString())) {
            return ApiServer.Message("You can only send money from " + source.get("name").getAsString() + ".");
        }
        JsonObject route = null;
        for (JsonElement r : Routes(sourceCurrency)) {
            if (r.getAsJsonObject().get("destinationCountry").getAsString().equals(recipient.get("countryCode").getAsString())
                    && r.getAsJsonObject().get("destinationCurrency").getAsString().equals(destCurrency)) {
                route = r.getAsJsonObject();
            }
        }
        if (route == null) {
            return ApiServer.Message("We don't send " + destCurrency + " to this recipient's country.");
        }
        Insert insert = new Insert();
        insert.account = account;
        insert.recipient = recipient;
        insert.delivery = Method(route.getAsJsonArray("deliveries"), call.get("deliveryMethod"));
        insert.payment = Method(route.getAsJsonArray("payments"), call.get("paymentMethod"));
        if (insert.delivery == null) {
            return ApiServer.Message("This delivery method is not available for this recipient.");
        }
        double amount = Amount(call);
        String refused = PaymentRefused(call, insert, amount, sourceCurrency);
        if (refused != null) {
            return ApiServer.Message(refused);
        }
        double rate = insert.delivery.get("rate").getAsDouble(), destAmount = Round(amount * rate);
        double minimum = insert.delivery.get("minimum").getAsDouble(), maximum = insert.delivery.get("maximum").getAsDouble();
        if (destAmount < minimum || destAmount > maximum) {
            return ApiServer.Message("The recipient can get from " + Money(minimum, destCurrency) + " to " + Money(maximum, destCurrency) + ".");
        }
        if (account.Get("city").isEmpty() || account.Get("nationalityCountryCode").isEmpty() || account.Get("dateOfBirth").isEmpty()) {
            return ApiServer.Message("Please complete your details before sending money.");
        }
        boolean reasonKnown = false;
        for (JsonElement reason : server.data.getAsJsonObject("recipient").getAsJsonArray("reasonsForSending")) {
            reasonKnown |= reason.getAsJsonObject().get("code").getAsString().equals(call.get("purpose"));
        }
        if (!reasonKnown) {
            return ApiServer.Message("Please choose a reason for sending.");
        }
        JsonArray missing = new JsonArray();
        List<String> names = new ArrayList<>();
        for (JsonElement field : insert.delivery.getAsJsonArray("recipientRequiredFields")) {
            if (Field(recipient, field.getAsString()).isEmpty()) {
                missing.add(field.getAsString());
                names.add(tables.getAsJsonObject("recipientFields").get(field.getAsString()).getAsString());
            }
        }
        if (missing.size() > 0) {
            JsonObject fields = new JsonObject();
            fields.addProperty("recID", recipient.get("recID").getAsInt());
            fields.add("recFields", missing);
            fields.addProperty("recFieldsString", String.join(", ", names));
            return ApiServer.With("transFields", fields);
        }
        double idAbove = tables.getAsJsonObject("idRequiredAbove").get(sourceCurrency).getAsDouble();
        if (!account.user.get("hasID").getAsBoolean() && amount > idAbove) {
            return ApiServer.Message("We need a photo of your ID before you send more than " + Money(idAbove, sourceCurrency) + ". [1]");
        }

        double fee = Band(insert.delivery.getAsJsonArray("fees"), amount, "currency", sourceCurrency)
                + Band(insert.payment.getAsJsonArray("fees"), amount, "deliveryTime", "EXP");
        if (!call.get("promoCode").isEmpty()) {
            for (JsonElement owned : account.user.getAsJsonArray("promoCodes")) {
                if (owned.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(call.get("promoCode"))) {
                    insert.promo = owned.getAsJsonObject();
                }
            }
            if (insert.promo == null || insert.promo.get("expiryDate").getAsString().compareTo(server.startedAt) < 0) {
                return ApiServer.Message("This promo code can't be used.");
            }
            String promoSource = insert.promo.get("sourceCurrency").getAsString(), promoDest = insert.promo.get("destCurrency").getAsString();
            if ((promoSource.isEmpty() || promoSource.equalsIgnoreCase(sourceCurrency)) && (promoDest.isEmpty() || promoDest.equalsIgnoreCase(destCurrency))) {
                fee = Math.ceil((fee - insert.promo.get("amount").getAsDouble() * fee) * 100) / 100;
            } else {
                insert.promo = null;
            }
        }
        // The fee includes the destination's tax on it, shown apart.
        JsonElement taxInFee = tables.getAsJsonObject("taxInFee").get(recipient.get("countryCode").getAsString());
        double tax = taxInFee == null ? 0 : Round(fee * taxInFee.getAsDouble() / (1 + taxInFee.getAsDouble()));
        insert.purpose = call.get("purpose");

        return Quoted(insert, source, amount, rate, fee, tax, destCurrency);
    }

    /** The quote of a checked transfer, kept for the commit; one paid from the wallet must be covered by its balance. */
    private Object Quoted(Insert insert, JsonObject source, double amount, double rate, double fee, double tax, String destCurrency) {
        JsonObject recipient = insert.recipient;
        String sourceCurrency = source.get("currency").getAsString();
        double destAmount = Round(amount * rate), balance = insert.account.user.get("walletBalance").getAsInt() / 100.0;
        if (insert.payment.get("method").getAsString().matches("WAL|WSW") && Round(amount + fee) > balance) {
            return ApiServer.Message("Your wallet holds " + Money(balance, sourceCurrency) + ", less than the " + Money(amount + fee, sourceCurrency) + " to pay.");
        }
        JsonObject quote = new JsonObject();
        quote.addProperty("transInsertID", "TI" + nextInsert++);
        quote.addProperty("sourceAmount", amount);
        quote.addProperty("destAmount", destAmount);
        quote.addProperty("rate", rate);
        quote.addProperty("fee", Round(fee));
        quote.addProperty("tax", tax);
        quote.addProperty("totalToPay", Round(amount + fee));
        quote.addProperty("deliveryMethod", insert.delivery.get("name").getAsString());
        quote.addProperty("paymentMethod", insert.payment.get("name").getAsString());
        quote.addProperty("recipientName", recipient.get("name").getAsString());
        quote.addProperty("recipientMobile", Field(recipient, "mobile"));
        quote.addProperty("sourceCountry", source.get("code").getAsString());
        quote.addProperty("sourceCurrency", sourceCurrency);
        quote.addProperty("destCountry", recipient.get("countryCode").getAsString());
        quote.addProperty("destCurrency", destCurrency);
        insert.insert = quote;
        inserts.put(quote.get("transInsertID").getAsString(), insert);
        return ApiServer.With("transInsert", quote);
    }

    private static double Amount(ApiServer.Call call) {
        return Long.parseLong("0" + call.get("amount").replaceAll("[^0-9]", "")) / 100.0;
    }

    /** Why the transfer can't be paid this way (the method the user holds, its limits, their card), or null. */
    private String PaymentRefused(ApiServer.Call call, Insert insert, double amount, String currency) {
        Accounts.Account account = insert.account;
        if (insert.payment == null || !account.user.getAsJsonArray("paymentMethods").contains(new JsonPrimitive(call.get("paymentMethod")))) {
            return "This payment method is not available for this transfer.";
        }
        double minimum = insert.payment.get("minimum").getAsDouble(), maximum = insert.payment.get("maximum").getAsDouble();
        if (amount < minimum || amount > maximum) {
            return "With " + insert.payment.get("name").getAsString() + " you can send from " + Money(minimum, currency) + " to " + Money(maximum, currency) + ".";
        }
        if (call.get("paymentMethod").equals("CARD")) {
            insert.cardID = call.get("cardID");
            if (server.cards.Find(account, insert.cardID) == null) {
                return "Please choose one of your cards.";
            }
            if (!account.user.get("use3DS2").getAsBoolean() && !call.get("csv").matches("[0-9]{3}")) {
                return "Please enter the 3-digit security code of your card.";
            }
        }
        return null;
    }

    /**
     * The wallet's own transfers, whose recipient is the user: a top-up (delivery WAL), paid as a
     * transfer is, within the wallet's limits; a withdrawal (paid WSW from the wallet) to their
     * mobile money or bank account at home, within that delivery's limits and for its fee.
     */
    private Object WalletQuote(ApiServer.Call call) {
        Accounts.Account account = call.user;
        JsonObject source = Config.Country(server.data, account.Get("countryCode")), limits = tables.getAsJsonObject("wallet");
        String currency = source.get("currency").getAsString();
        double amount = Amount(call), fee = 0;
        Insert insert = new Insert();
        insert.account = account;
        insert.purpose = "";
        insert.recipient = new JsonObject();
        insert.recipient.addProperty("recID", 0);
        insert.recipient.addProperty("name", account.Get("firstName") + " " + account.Get("lastName"));
        insert.recipient.addProperty("mobile", account.Get("mobile"));
        insert.recipient.addProperty("countryCode", source.get("code").getAsString());
        if (call.get("deliveryMethod").equals("WAL")) {
            // The name by which the app's transaction pages know a top-up.
            insert.delivery = ApiServer.With("method", new JsonPrimitive("WAL"));
            insert.delivery.addProperty("name", "PrivoRix Balance");
            insert.payment = Method(tables.getAsJsonObject("payments").getAsJsonArray(currency), call.get("paymentMethod"));
            String refused = PaymentRefused(call, insert, amount, currency);
            if (refused != null) {
                return ApiServer.Message(refused);
            }
            fee = Band(insert.payment.getAsJsonArray("fees"), amount, "deliveryTime", "EXP");
        } else {
            for (JsonElement route : Routes(currency)) {
                if (route.getAsJsonObject().get("destinationCountry").getAsString().equals(source.get("code").getAsString())) {
                    insert.delivery = Method(route.getAsJsonObject().getAsJsonArray("deliveries"), call.get("deliveryMethod"));
                }
            }
            if (insert.delivery == null) {
                return ApiServer.Message("You can't withdraw this way in " + source.get("name").getAsString() + ".");
            }
            insert.payment = ApiServer.With("method", new JsonPrimitive("WSW"));
            insert.payment.addProperty("name", "PrivoRix wallet");
            limits = insert.delivery;
            fee = Band(insert.delivery.getAsJsonArray("fees"), amount, "currency", currency);
        }
        if (amount < limits.get("minimum").getAsDouble() || amount > limits.get("maximum").getAsDouble()) {
            return ApiServer.Message("The amount must be from " + Money(limits.get("minimum").getAsDouble(), currency) + " to " + Money(limits.get("maximum").getAsDouble(), currency) + ".");
        }
        return Quoted(insert, source, amount, 1, fee, 0, currency);
    }

    /** The wallet's part in a committed transfer: a top-up is credited once paid; one paid from the wallet is debited and paid at once. */
    private void WalletMove(Insert insert, JsonObject transaction) {
        JsonObject user = insert.account.user;
        double move = insert.delivery.get("method").getAsString().equals("WAL") ? transaction.get("sourceAmount").getAsDouble()
                : insert.payment.get("method").getAsString().matches("WAL|WSW") ? -transaction.get("totalToPay").getAsDouble() : 0;
        if (move != 0) {
            walletMoves.put(transaction.get("transRef").getAsString(), () -> user.addProperty("walletBalance", user.get("walletBalance").getAsInt() + (int) Math.round(move * 100)));
        }
        if (move < 0) {
            Paid(transaction);
        }
    }

    /** The commit: the quote becomes a transaction awaiting the sender's payment, answered by the way to pay it. */
    private Object Commit(ApiServer.Call call) {
        Insert insert = inserts.get(call.get("transInsertID"));
        if (insert == null || insert.account != call.user) {
            return ApiServer.Message("This transfer has expired. Please start again.");
        }
        inserts.remove(call.get("transInsertID"));
        Accounts.Account account = call.user;
        JsonObject quote = insert.insert, transaction = quote.deepCopy();
        String ref = "PX" + nextRef++, payment = insert.payment.get("method").getAsString();
        transaction.remove("transInsertID");
        transaction.addProperty("transRef", ref);
        transaction.addProperty("recID", insert.recipient.get("recID").getAsInt());
        transaction.addProperty("recipientMessage", call.get("recipientMessage"));
        transaction.addProperty("paymentMethodCode", payment);
        transaction.addProperty("purpose", insert.purpose);
        transaction.addProperty("cardID", insert.cardID == null ? 0 : Integer.parseInt(insert.cardID));
        transaction.addProperty("createdDate", Now());
        transaction.addProperty("deliveryDate", Now());
        transaction.addProperty("status", "AWAITING_PAYMENT");
        transaction.addProperty("statusFriendly", AWAITING);
        transaction.addProperty("errorDetails", "");
        transaction.addProperty("promoCode", insert.promo == null ? "" : insert.promo.get("code").getAsString());
        transaction.addProperty("promoCodeMessage", insert.promo == null ? "" : insert.promo.get("friendlyMessage").getAsString());
        JsonElement bank = tables.getAsJsonObject("collectionAccounts").get(quote.get("sourceCurrency").getAsString());
        JsonObject mobile = tables.getAsJsonObject("mobileMoney").getAsJsonObject(quote.get("sourceCurrency").getAsString());
        if (payment.equals("BANK") && bank != null) {
            transaction.add("bankPaymentInfo", bank.deepCopy());
            transaction.getAsJsonObject("bankPaymentInfo").addProperty("customerReference", ref);
        } else if (payment.equals("MOB") && mobile != null) {
            JsonObject info = new JsonObject();
            info.addProperty("mobileWallet", mobile.get("mobileWallet").getAsString());
            info.addProperty("agentName", mobile.get("agentName").getAsString());
            info.addProperty("customerReference", ref);
            transaction.add("bankPaymentInfo", info);
            transaction.add("phoneDiallers", mobile.get("phoneDiallers").deepCopy());
            transaction.add("phoneInstructions", mobile.get("phoneInstructions").deepCopy());
        }
        JsonArray list = new JsonArray();
        list.add(transaction);
        list.addAll(List(account));
        transactions.put(account.ID(), list);
        WalletMove(insert, transaction);
        account.user.addProperty("hasTransacted", true);
        account.user.addProperty("loyaltyCount", account.user.get("loyaltyCount").getAsInt() + 1);
        if (insert.promo != null) {
            account.user.getAsJsonArray("promoCodes").remove(insert.promo);
        }

        JsonObject commit = new JsonObject(), response = new JsonObject();
        Session session = new Session();
        session.account = account;
        session.transaction = transaction;
        String id = UUID.randomUUID().toString();
        if (payment.equals("CARD") && !account.user.get("use3DS2").getAsBoolean()) {
            // 3-D Secure: the app posts MD, TermUrl and PaReq to the ACS, which posts MD and PaRes back to TermUrl.
            JsonObject apps = server.data.getAsJsonObject("apps");
            session.termUrl = base + apps.get("threeDCompleted").getAsString() + "?" + apps.get("threeDTransRefProperty").getAsString() + "=" + ref;
            // In 3-D Secure the PaReq is a compressed, Base64-encoded XML authentication request.
            // This stub sends only the Base64 text of the transfer's reference and total joined by
            // "|", for example "PX10000001|25.5". The ACS route then compares that text exactly
            // with the value it gets back.
            session.paReq = Base64.getEncoder().encodeToString((ref + "|" + transaction.get("totalToPay").getAsString()).getBytes());
            response.addProperty("acsUrl", base + "pay/acs");
            response.addProperty("md", id);
            response.addProperty("paReq", session.paReq);
            response.addProperty("termUrl", session.termUrl);
            commit.add("cardResponse", response);
        } else if (payment.equals("CARD")) {
            response.addProperty("checkoutUrl", base + "pay/checkout?id=" + id);
            response.addProperty("completedUrl", base + "pay/checkout/checkout_completed?trans_ref=" + ref);
            response.addProperty("transRef", ref);
            commit.add("webViewResponse", response);
        } else if (payment.equals("SOFORT")) {
            response.addProperty("paymentUrl", base + "pay/sofort?id=" + id);
            response.addProperty("transRef", ref);
            commit.add("sofortResponse", response);
        } else {
            response.addProperty("transRef", ref);
            commit.add("transRefResponse", response);
        }
        sessions.put(id, session);
        return ApiServer.With("transCommit", commit);
    }

    private static String Page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /** A form posting these fields to the action, shown with a button or (no label) submitted on load. */
    private static String Form(String action, String button, String... fields) {
        StringBuilder form = new StringBuilder("<form method=\"post\" action=\"" + action + "\">");
        for (int i = 0; i < fields.length; i += 2) {
            form.append("<input type=\"hidden\" name=\"").append(fields[i]).append("\" value=\"").append(fields[i + 1]).append("\">");
        }
        return form + (button == null ? "</form><script>document.forms[0].submit();</script>" : "<button type=\"submit\">" + button + "</button></form>");
    }

    private static String Amount(Session session) {
        return Money(session.transaction.get("totalToPay").getAsDouble(), session.transaction.get("sourceCurrency").getAsString());
    }

    /** A page that pays the session's transaction and sends the browser on to the given URL. */
    private String PayAndGo(Session session, String next) {
        if (session == null) {
            return Page("Payment not found", "<p>This payment has expired.</p>");
        }
        Paid(session.transaction);
        return "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + next + "\"></head><body><p>Payment received.</p></body></html>";
    }

    private void Pages() {
        String refProperty = server.data.getAsJsonObject("apps").get("threeDTransRefProperty").getAsString();
        server.RouteUrl("POST", base + "pay/acs", call -> {
            Session session = sessions.get(call.get("MD"));
            if (session == null || !session.paReq.equals(call.get("PaReq")) || !session.termUrl.equals(call.get("TermUrl"))) {
                return Page("Card check failed", "<p>This payment request is not valid.</p>");
            }
            // A 3-D Secure ACS makes the cardholder authenticate, for example with a password or a
            // one-time code, before it answers. This stub asks for nothing more than a click on
            // Confirm.
            return Page("Confirm your payment", "<p>Pay " + Amount(session) + " to PrivoRix with your card?</p>"
                    + Form(base + "pay/acs/confirm", "Confirm", "MD", call.get("MD"), "TermUrl", call.get("TermUrl")));
        });
        server.RouteUrl("POST", base + "pay/acs/confirm", call -> {
            Session session = sessions.get(call.get("MD"));
            if (session == null || !session.termUrl.equals(call.get("TermUrl"))) {
                return Page("Card check failed", "<p>This payment request is not valid.</p>");
            }
            // In 3-D Secure the PaRes is a signed authentication response that carries the result
            // of the check. This stub uses a random UUID, which is kept on the session so that the
            // TermUrl postback can be matched against it.
            session.paRes = UUID.randomUUID().toString();
            return Page("Returning to the merchant", Form(session.termUrl, null, "MD", call.get("MD"), "PaRes", session.paRes));
        });
        server.RouteUrl("POST", base + server.data.getAsJsonObject("apps").get("threeDCompleted").getAsString(), call -> {
            Session session = sessions.get(call.get("MD"));
            // Here the merchant side accepts the PaRes only if it equals the token saved on the
            // session and the transRef query value names the session's transaction. No signature
            // is checked, as 3-D Secure would require.
            if (session == null || session.paRes == null || !session.paRes.equals(call.get("PaRes"))
                    || !session.transaction.get("transRef").getAsString().equals(call.get(refProperty))) {
                return Page("Payment failed", "<p>The card payment could not be confirmed.</p>");
            }
            Paid(session.transaction);
            return Page("Payment complete", "<p>Thank you.</p>");
        });
        for (String provider : new String[]{"sofort", "checkout"}) {
            server.RouteUrl(base + "pay/" + provider, call -> {
                Session session = sessions.get(call.get("id"));
                return session == null ? Page("Payment not found", "<p>This payment has expired.</p>")
                        : Page("Pay PrivoRix", "<p>Pay " + Amount(session) + " for transfer " + session.transaction.get("transRef").getAsString() + ".</p>"
                        + Form(base + "pay/" + provider + "/confirm", "Pay now", "id", call.get("id")));
            });
        }
        server.RouteUrl("POST", base + "pay/sofort/confirm", call -> {
            Session session = sessions.get(call.get("id"));
            return PayAndGo(session, session == null ? "" : base + "pay/sofort/transfer_details?trans_ref=" + session.transaction.get("transRef").getAsString());
        });
        server.RouteUrl("POST", base + "pay/checkout/confirm", call -> {
            Session session = sessions.get(call.get("id"));
            return PayAndGo(session, session == null ? "" : base + "pay/checkout/checkout_completed?trans_ref=" + session.transaction.get("transRef").getAsString());
        });
        for (String done : new String[]{"pay/sofort/transfer_details", "pay/checkout/checkout_completed"}) {
            server.RouteUrl(base + done, call -> Page("Transfer " + call.get("trans_ref"), "<p>Your payment has been received.</p>"));
        }
    }
}
