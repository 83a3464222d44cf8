// Part of the API stand-in (see ApiServer): the configuration the app syncs at start-up, served
// from data.json, and the documents and pages outside the API.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Config {

    static void Register(ApiServer server) {
        JsonObject data = server.data;
        server.Route("GET", "Api_AppConfigs", false, call -> {
            JsonObject check = new JsonObject();
            for (String section : new String[]{"countries", "banks", "recipient", "userDetails", "userAddress", "cardTypes", "publicKey", "signUp", "apps", "updateTime"}) {
                check.addProperty(section, server.startedAt);
            }
            return check;
        });
        server.Route("GET", "Api_ConfigApps", false, call -> data.get("apps"));
        server.Route("GET", "Api_ConfigBanks", false, call -> data.get("banks"));
        server.Route("GET", "Api_ConfigCardTypes", false, call -> data.get("cardTypes"));
        server.Route("GET", "Api_ConfigCountries", false, call -> data.get("countries"));
        server.Route("GET", "Api_ConfigPublicKey", false, call -> server.PublicKey());
        server.Route("GET", "Api_ConfigRecipient", false, call -> data.get("recipient"));
        server.Route("GET", "Api_ConfigUserAddress", false, call -> data.get("userAddress"));
        server.Route("GET", "Api_ConfigUserDetails", false, call -> data.get("userDetails"));

        // The public rate table: one {a: source currency, b: destination currency, c: rate} per route.
        server.RouteUrl(server.strings.get("DocsUrl") + server.strings.get("Doc_AppRates"), call -> {
            JsonArray vals = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("rates")) {
                JsonObject rate = element.getAsJsonObject(), val = new JsonObject();
                val.addProperty("a", rate.get("source").getAsString());
                val.addProperty("b", rate.get("dest").getAsString());
                val.addProperty("c", rate.get("rate").getAsDouble());
                vals.add(val);
            }
            JsonObject appRates = new JsonObject();
            appRates.addProperty("updated", server.startedAt);
            appRates.add("vals", vals);
            return appRates;
        });
        for (String page : new String[]{"Url_PrivacyPolicy", "Url_UserAgreement"}) {
            String text = data.getAsJsonObject("pages").get(page).getAsString();
            server.RouteUrl(server.strings.get(page), call -> "<html><body><h1>" + text + "</h1></body></html>");
        }
    }

    /** The country record of an ISO code, or null. */
    static JsonObject Country(JsonObject data, String code) {
        return ApiServer.Find(data.getAsJsonArray("countries"), "code", code);
    }
}
