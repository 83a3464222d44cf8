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
            for (JsonObject bank : Banks(call.get("countryCode"))) {
                for (JsonElement branch : bank.getAsJsonArray("branches")) {
                    if (branch.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(call.get("bankCode"))) {
                        JsonObject found = new JsonObject();
                        found.addProperty("countryCode", call.get("countryCode"));
                        found.addProperty("code", branch.getAsJsonObject().get("code").getAsString());
                        found.addProperty("name", bank.get("name").getAsString());
                        JsonArray branches = new JsonArray();
                        branches.add(branch.deepCopy());
                        found.add("branches", branches);
                        return ApiServer.With("bankVerify", found);
                    }
                }
            }
            return ApiServer.Message("No bank was found for the code " + call.get("bankCode") + ".");
        });
        server.Route("POST", "Api_InviteFriends", true, call -> {
            List<String> sent = invitations.computeIfAbsent(call.user.ID(), id -> new ArrayList<>());
            if (sent.contains(call.get("addresses"))) {
                return ApiServer.Status(0, "You have already invited this person.");
            }
            sent.add(call.get("addresses"));
            server.Send(call.get("addresses"), call.user.Get("firstName") + " invites you to join, with the code " + call.user.Get("referralCode"));
            return ApiServer.Status(1, "Your invitation has been sent.");
        });
    }

    /** The user's recipients, as the app reads them. */
    public JsonArray List(Accounts.Account account) {
        return lists.computeIfAbsent(account.ID(), id -> new JsonArray());
    }

    public JsonObject Find(Accounts.Account account, String recID) {
        for (JsonElement element : List(account)) {
            if (element.getAsJsonObject().get("recID").getAsString().equals(recID)) {
                return element.getAsJsonObject();
            }
        }
        return null;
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

    private Object Save(ApiServer.Call call, JsonObject recipient, String countryCode) {
        JsonObject country = Config.Country(server.data, countryCode);
        if (country == null || !country.get("isDest").getAsBoolean()) {
            return ApiServer.Message("We don't send money to this country.");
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
        recipient.add("bankDetails", bank);
        if (!recipient.has("recID")) {
            recipient.addProperty("recID", nextRecID++);
            List(call.user).add(recipient);
        }
        return Reply(call.user);
    }
}
