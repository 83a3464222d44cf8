// Part of the API stand-in (see ApiServer): each user's saved cards (Api_Cards), seeded from
// data.json "cards": listed, added from what the app's card page sends (a valid, unexpired card of
// a known type, not saved before), edited and deleted, each answered with the whole list. Only
// the last four digits of a number are kept, behind '#'s as the app shows; a scanned card's image
// is kept apart, by card.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class Cards {

    public final Map<Integer, JsonArray> cards = new HashMap<>();
    /** The image (Base64 JPEG) sent with a scanned card, by cardID. */
    public final Map<Integer, String> images = new HashMap<>();
    private final ApiServer server;
    private int nextCardID = 1;

    Cards(ApiServer server) {
        this.server = server;
        for (JsonElement seed : server.data.getAsJsonArray("cards")) {
            JsonObject s = seed.getAsJsonObject();
            Add(server.accounts.ByEmail(s.get("email").getAsString()), s.get("name").getAsString(), s.get("number").getAsString(),
                    s.get("expiryDate").getAsString(), s.get("type").getAsString());
        }
        server.Route("GET", "Api_Cards", true, call -> ApiServer.With("cards", List(call.user)));
        server.Route("POST", "Api_Cards", true, call -> {
            String digits = call.get("accountNumber").replaceAll("[ -]", "");
            String refused = digits.matches("[0-9]{16}") && Luhn(digits) ? Refused(call) : "This card number is not valid.";
            for (JsonElement saved : List(call.user)) {
                if (refused == null && saved.getAsJsonObject().get("number").getAsString().endsWith(digits.substring(12))
                        && saved.getAsJsonObject().get("type").getAsString().equals(call.get("cardType"))) {
                    refused = "This card is already saved.";
                }
            }
            if (refused != null) {
                return ApiServer.Message(refused);
            }
            JsonObject card = Add(call.user, call.get("name"), digits, call.get("expiryDate"), call.get("cardType"));
            if (!call.get("image").isEmpty()) {
                images.put(card.get("cardID").getAsInt(), call.get("image"));
            }
            return ApiServer.With("cards", List(call.user));
        });
        server.Route("PUT", "Api_Cards", true, call -> {
            JsonObject card = Find(call.user, call.get("cardID"));
            String refused = card == null ? "This card is no longer saved." : Refused(call);
            if (refused != null) {
                return ApiServer.Message(refused);
            }
            card.addProperty("name", call.get("name"));
            card.addProperty("expiryDate", call.get("expiryDate"));
            card.addProperty("type", call.get("cardType"));
            return ApiServer.With("cards", List(call.user));
        });
        server.Route("DELETE", "Api_Cards", true, call -> {
            JsonObject card = Find(call.user, call.get("cardID"));
            if (card == null) {
                return ApiServer.Message("This card is no longer saved.");
            }
            List(call.user).remove(card);
            images.remove(card.get("cardID").getAsInt());
            return ApiServer.With("cards", List(call.user));
        });
    }

    /** Why the card's name, type or expiry date (yyyy-MM-dd) can't be saved, or null. */
    private String Refused(ApiServer.Call call) {
        if (call.get("name").isEmpty()) {
            return "Please give the card a name.";
        }
        if (ApiServer.Find(server.data.getAsJsonArray("cardTypes"), "code", call.get("cardType")) == null) {
            return "Please choose the card type.";
        }
        if (!call.get("expiryDate").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || call.get("expiryDate").substring(0, 7).compareTo(server.startedAt.substring(0, 7)) < 0) {
            return "This card has expired.";
        }
        return null;
    }

    /** The Luhn check digit test that every card number passes. */
    private static boolean Luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : (d * 2 > 9 ? d * 2 - 9 : d * 2);
        }
        return sum % 10 == 0;
    }

    /** The user's cards, as the app reads them. */
    public JsonArray List(Accounts.Account account) {
        return cards.computeIfAbsent(account.ID(), id -> new JsonArray());
    }

    public JsonObject Find(Accounts.Account account, String cardID) {
        return ApiServer.Find(List(account), "cardID", cardID);
    }

    /** Saves a card for the user; the number is kept masked. */
    public JsonObject Add(Accounts.Account account, String name, String number, String expiryDate, String type) {
        String digits = number.replaceAll("[^0-9]", "");
        JsonObject card = new JsonObject();
        card.addProperty("cardID", nextCardID++);
        card.addProperty("number", digits.substring(0, digits.length() - 4).replaceAll(".", "#") + digits.substring(digits.length() - 4));
        card.addProperty("name", name);
        card.addProperty("expiryDate", expiryDate);
        card.addProperty("type", type);
        List(account).add(card);
        return card;
    }
}
