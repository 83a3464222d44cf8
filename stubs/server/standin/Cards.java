// Part of the API stand-in (see ApiServer): each user's saved cards (Api_Cards), seeded from
// data.json "cards". Only the last four digits of a number are kept, behind '#'s as the app shows.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class Cards {

    public final Map<Integer, JsonArray> cards = new HashMap<>();
    private int nextCardID = 1;

    Cards(ApiServer server) {
        for (JsonElement seed : server.data.getAsJsonArray("cards")) {
            JsonObject s = seed.getAsJsonObject();
            Add(server.accounts.ByEmail(s.get("email").getAsString()), s.get("name").getAsString(), s.get("number").getAsString(),
                    s.get("expiryDate").getAsString(), s.get("type").getAsString());
        }
        server.Route("GET", "Api_Cards", true, call -> ApiServer.With("cards", List(call.user)));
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
