// Part of the API stand-in (see ApiServer): referral earnings, the help chatbot (its chat kept for
// the user its mobile names), queries, bug reports, feedback and messages (each recorded per user
// and answered with its thank-you text), and the diaspora waiting list. Texts come from data.json
// "support".
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Support {

    /** What a user sent to one of the message endpoints. */
    public static class Sent {
        public final int userID;
        public final String endpoint;
        public final Map<String, String> body;

        Sent(int userID, String endpoint, Map<String, String> body) {
            this.userID = userID;
            this.endpoint = endpoint;
            this.body = body;
        }
    }

    private static final Set<String> COMMON_WORDS = new HashSet<>(Arrays.asList("what", "does", "have", "with", "your", "that", "this", "from", "when", "want"));

    private final ApiServer server;
    private final JsonObject texts;
    public final List<Sent> sent = new ArrayList<>();
    public final Set<Integer> waitingList = new HashSet<>();
    /** The day each friend first counted as an earning, by the friend's user ID. */
    private final Map<Integer, String> earnedOn = new HashMap<>();

    Support(ApiServer server) {
        this.server = server;
        texts = server.data.getAsJsonObject("support");
        server.Route("POST", "Api_ReferralEarnings", true, call -> ApiServer.With("earnings", Earnings(call.user)));
        server.Route("POST", "Api_ChatbotMessage", true, call -> {
            // The chat is kept for the user its mobile names, for support to read.
            Accounts.Account user = server.accounts.By("mobile", call.get("mobile"));
            if (user != null) {
                sent.add(new Sent(user.ID(), "Api_ChatbotMessage", call.body));
            }
            return ApiServer.Message(Answer(call.get("message")));
        });
        for (String endpoint : new String[]{"Api_UserFeedbackQuery", "Api_UserFeedbackBug", "Api_UserFeedbackFeedback", "Api_MessageRate"}) {
            server.Route("POST", endpoint, true, call -> Record(call, endpoint));
        }
        server.Route("GET", "Api_DiasporaWait", true, call -> {
            String email = call.user.Get("email");
            if (!waitingList.add(call.user.ID())) {
                return ApiServer.Status(0, String.format(Text("diasporaAlready"), email));
            }
            server.Send(email, "you are on the diaspora waiting list");
            return ApiServer.Status(1, String.format(Text("diasporaJoined"), email));
        });
    }

    /** The last body a user sent to an endpoint (Api_ name), or null. */
    public Map<String, String> Last(Accounts.Account account, String endpoint) {
        Map<String, String> last = null;
        for (Sent s : sent) {
            if (s.userID == account.ID() && s.endpoint.equals(endpoint)) {
                last = s.body;
            }
        }
        return last;
    }

    private String Text(String name) {
        return texts.get(name).getAsString();
    }

    /** One earning of the user's referral amount for each friend who joined with the user's code and has made a transfer. */
    private JsonArray Earnings(Accounts.Account user) {
        JsonArray earnings = new JsonArray();
        for (Accounts.Account friend : server.accounts.All()) {
            if (friend.referredBy.equalsIgnoreCase(user.Get("referralCode")) && friend.user.get("hasTransacted").getAsBoolean()) {
                JsonObject earning = new JsonObject();
                earning.addProperty("name", (friend.Get("firstName") + " " + friend.Get("lastName")).trim());
                earning.addProperty("date", earnedOn.computeIfAbsent(friend.ID(), id -> new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
                earning.addProperty("amount", user.user.get("referralAmount").getAsDouble());
                earnings.add(earning);
            }
        }
        return earnings;
    }

    /** The help topic whose header shares the most words with the message, else the fixed reply. */
    private String Answer(String message) {
        JsonObject apps = server.data.getAsJsonObject("apps");
        String answer = String.format(Text("chatbotFallback"), apps.get("infoEmail").getAsString());
        int best = 0;
        for (JsonElement element : apps.getAsJsonArray("helps")) {
            JsonObject help = element.getAsJsonObject();
            Set<String> header = Words(help.get("header").getAsString());
            header.retainAll(Words(message));
            if (header.size() > best) {
                best = header.size();
                answer = help.get("message").getAsString();
            }
        }
        return answer;
    }

    private static Set<String> Words(String text) {
        Set<String> words = new HashSet<>();
        for (String word : text.toLowerCase().split("[^a-z]+")) {
            if (word.length() > 3 && !COMMON_WORDS.contains(word)) {
                words.add(word);
            }
        }
        return words;
    }

    /** Keeps what was sent and thanks the user; a request with nothing in it is refused. */
    private Object Record(ApiServer.Call call, String endpoint) {
        Map<String, String> body = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : call.body.entrySet()) {
            if (!field.getValue().trim().isEmpty()) {
                body.put(field.getKey(), field.getValue().trim());
            }
        }
        if (!body.containsKey("message") && !body.containsKey("mess_field4_value")) {
            return ApiServer.Status(0, Text("emptyMessage"));
        }
        sent.add(new Sent(call.user.ID(), endpoint, body));
        server.Send(server.data.getAsJsonObject("apps").get("infoEmail").getAsString(), endpoint + " from " + call.user.Get("email") + ": " + body);
        return ApiServer.Status(1, String.format(Text("thanks"), call.user.Get("firstName"), call.user.Get("email")));
    }
}
