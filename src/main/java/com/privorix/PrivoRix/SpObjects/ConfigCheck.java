package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.reflect.TypeToken;
import com.privorix.PrivoRix.Utility;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Update stamps per data set; SetAppConfigs compares them with the stored copy to decide which
 * sections to fetch again.
 */
public class ConfigCheck {

    public Date countries;
    public Date banks;
    public Date recipient;
    public Date userDetails;
    public Date userAddress;
    public Date cardTypes;
    public Date publicKey;
    public Date signUp;
    public Date apps;
    public Date updateTime;

    public static String SerializeToJson(ConfigCheck object) {

        return new Gson().toJson(object);
    }

    public static ConfigCheck DeserializeFromJson(String jsonString) {

        // Server dates carry seven fraction digits, which StringToDateDateTimeTZ reads as a
        // fraction of a second, not as a millisecond count.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> Utility.UtilDate.StringToDateDateTimeTZ(json.getAsString())).create();

        Type type = new TypeToken<ConfigCheck>() {
        }.getType();

        return gson.fromJson(jsonString, type);
    }

    /**
     * For JSON stored by SerializeToJson, which uses Gson's default date format, not the server
     * pattern. Any parse failure yields null.
     */
    public static ConfigCheck DeserializeFromJsonFromSessionStore(String jsonString) {

        Type type = new TypeToken<ConfigCheck>() {
        }.getType();

        ConfigCheck configCheck;

        try {
            configCheck = new Gson().fromJson(jsonString, type);
        } catch (Exception ex) {
            configCheck = null;
        }

        return configCheck;
    }
}
