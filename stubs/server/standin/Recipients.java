// Part of the API stand-in (see ApiServer): each user's recipients, the bank-code lookup and
// invitations.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Recipients {

    /** Request keys that the record keeps under another name, inside bankDetails. */
    private static final String[][] BANK_FIELDS = {{"accountNumber", "accountNumber"}, {"accountName", "accountName"},
            {"bankCode", "bankCode"}, {"branchCode", "branchCode"}, {"sortCode", "sortCode"}, {"iban", "iban"},
            {"swift", "swiftCode"}, {"abaRoutingNumber", "abaRoutingNumber"}, {"bsbNumber", "bsbNumber"}, {"ifsc", "ifscCode"}};
    private static final String[][] FIELDS = {{"name", "name"}, {"address", "address1"}, {"city", "city"}, {"state", "state"},
            {"mobile", "mobile"}, {"email", "email"}, {"reasonForSending", "reasonForSending"}, {"relationship", "relationship"},
            {"idNumber", "idNumber"}, {"nationalityCountryCode", "nationalityCountryCode"}, {"postCode", "postCode"}};

    private final ApiServer server;
    private final Map<Integer, JsonArray> lists = new HashMap<>();
    public final Map<Integer, List<String>> invitations = new HashMap<>();
    private int nextRecID = 1;

    Recipients(ApiServer server) {
        this.server = server;
        server.Route("GET", "Api_Recipient", true, call -> Reply(call.user));
        server.Route("POST", "Api_Recipient", true, call -> Save(call, new JsonObject(), call.get("countryCode")));
        server.Route("PUT", "Api_Recipient", true, call -> {
            JsonObject recipient = Find(call.user, call.get("recID"));
            return recipient == null ? ApiServer.Message("This recipient no longer exists.")
                    : Save(call, recipient, recipient.get("countryCode").getAsString());
        });
        server.Route("DELETE", "Api_Recipient", true, call -> {
            JsonObject recipient = Find(call.user, call.get("recID"));
            if (recipient == null) {
                return ApiServer.Message("This recipient no longer exists.");
            }
            List(call.user).remove(recipient);
            return Reply(call.user);
        });
        server.Route("PUT", "Api_BankVerify", true, call -> {
            JsonObject found = Verify(call.get("countryCode"), call.get("bankCode"));
            return found != null ? ApiServer.With("bankVerify", found)
                    : ApiServer.Message("No bank was found for the code " + call.get("bankCode") + ".");
        });
        server.Route("POST", "Api_InviteFriends", true, call -> {
            List<String> sent = invitations.computeIfAbsent(call.user.ID(), id -> new ArrayList<>());
            if (sent.contains(call.get("addresses"))) {
                return ApiServer.Status(0, "You have already invited this person.");
            }
            sent.add(call.get("addresses"));
            for (String address : call.get("addresses").split(";")) {
                if (!address.trim().isEmpty()) {
                    server.Send(address.trim(), call.user.Get("firstName") + " invites you to join, with the code " + call.user.Get("referralCode"));
                }
            }
            return ApiServer.Status(1, "Your invitation has been sent.");
        });
    }

    /** The user's recipients, as the app reads them; a user named in data.json's "recipients" starts with that list. */
    public JsonArray List(Accounts.Account account) {
        return lists.computeIfAbsent(account.ID(), id -> {
            JsonArray list = new JsonArray();
            for (JsonElement seed : server.data.getAsJsonArray("recipients")) {
                if (seed.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(account.Get("email"))) {
                    for (JsonElement recipient : seed.getAsJsonObject().getAsJsonArray("list")) {
                        JsonObject copy = recipient.getAsJsonObject().deepCopy();
                        copy.addProperty("recID", nextRecID++);
                        list.add(copy);
                    }
                }
            }
            return list;
        });
    }

    public JsonObject Find(Accounts.Account account, String recID) {
        return ApiServer.Find(List(account), "recID", recID);
    }

    private JsonObject Reply(Accounts.Account account) {
        return ApiServer.With("recipients", List(account));
    }

    private List<JsonObject> Banks(String countryCode) {
        List<JsonObject> banks = new ArrayList<>();
        for (JsonElement country : server.data.getAsJsonArray("banks")) {
            if (country.getAsJsonObject().get("countryCode").getAsString().equalsIgnoreCase(countryCode)) {
                for (JsonElement bank : country.getAsJsonObject().getAsJsonArray("banks")) {
                    banks.add(bank.getAsJsonObject());
                }
            }
        }
        return banks;
    }

    /** The bank and branch that a branch code (IFSC, SWIFT, ...) names in a country, as Api_BankVerify answers it; else null. */
    private JsonObject Verify(String countryCode, String code) {
        for (JsonObject bank : Banks(countryCode)) {
            for (JsonElement branch : bank.getAsJsonArray("branches")) {
                if (!code.isEmpty() && branch.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) {
                    JsonObject found = new JsonObject();
                    found.addProperty("countryCode", countryCode);
                    found.addProperty("code", branch.getAsJsonObject().get("code").getAsString());
                    found.addProperty("name", bank.get("name").getAsString());
                    JsonArray branches = new JsonArray();
                    branches.add(branch.deepCopy());
                    found.add("branches", branches);
                    return found;
                }
            }
        }
        return null;
    }

    private Object Save(ApiServer.Call call, JsonObject recipient, String countryCode) {
        JsonObject country = Config.Country(server.data, countryCode);
        if (country == null || !country.get("isDest").getAsBoolean()) {
            return ApiServer.Message("We don't send money to this country.");
        }
        if (!call.get("version").equals("2")) {
            return ApiServer.Message("Please update the app to save recipients.");
        }
        List<String> missing = new ArrayList<>();
        if (call.get("name").isEmpty()) {
            missing.add("Name");
        }
        for (JsonElement config : server.data.getAsJsonObject("recipient").getAsJsonArray("configs")) {
            if (config.getAsJsonObject().get("countryCode").getAsString().equals(country.get("code").getAsString())) {
                for (JsonElement field : config.getAsJsonObject().getAsJsonArray("fields")) {
                    JsonObject f = field.getAsJsonObject();
                    if (f.get("isRequired").getAsBoolean() && call.get(f.get("parameterName").getAsString()).isEmpty()) {
                        missing.add(f.get("displayName").getAsString());
                    }
                }
            }
        }
        if (!missing.isEmpty()) {
            return ApiServer.Message("Please fill in: " + String.join(", ", missing) + ".");
        }

        for (String[] field : FIELDS) {
            recipient.addProperty(field[1], call.get(field[0]));
        }
        recipient.addProperty("mobile", call.get("mobile").replaceAll("[^0-9]", ""));
        recipient.addProperty("countryCode", country.get("code").getAsString());
        JsonObject bank = new JsonObject();
        for (String[] field : BANK_FIELDS) {
            bank.addProperty(field[1], call.get(field[0]));
        }
        bank.addProperty("bankName", "");
        for (JsonObject known : Banks(countryCode)) {
            if (known.get("code").getAsString().equals(call.get("bankCode"))) {
                bank.addProperty("bankName", known.get("name").getAsString());
            }
        }
        for (String code : new String[]{call.get("ifsc"), call.get("swift")}) {
            JsonObject branch = Verify(countryCode, code);
            if (branch != null) {
                bank.addProperty("bankName", branch.get("name").getAsString());
            }
        }
        recipient.add("bankDetails", bank);
        if (!recipient.has("recID")) {
            recipient.addProperty("recID", nextRecID++);
            List(call.user).add(recipient);
        }
        return Reply(call.user);
    }
}
