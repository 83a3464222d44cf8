/*
 * Locally kept settings: a pay bill number, three notification switches that start on, and a count
 * of parameters seen, stored as JSON with Gson.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class AppSettingsLocal {

    public static final int paramsTotal = 4;

    public long payBillNumber = 0;
    public boolean transactionNotifications = true;
    public boolean informationNotifications = true;
    public boolean promotionalNotifications = true;
    public int paramsSeen;

    public AppSettingsLocal() {
        payBillNumber = 0;
        // Gson calls this no-argument constructor, so stored JSON without a paramsSeen value reads
        // back as paramsTotal (4), not 0.
        paramsSeen = paramsTotal;
    }

    public static String SerializeToJson(AppSettingsLocal object) {

        return new Gson().toJson(object);
    }

    public static AppSettingsLocal DeserializeFromJson(String jsonString) {

        Type type = new TypeToken<AppSettingsLocal>() {
        }.getType();

        return new Gson().fromJson(jsonString, type);
    }
}
