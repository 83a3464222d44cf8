/*
 * Country record with name, code, currency and phone prefix, plus flags for source, destination
 * and sign-up use, stored as a JSON list through Gson.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public class Country {
    public String name;
    public String code;
    public String currency;
    public String phonePrefix;
    public boolean isSource;
    public boolean isDest;
    public boolean isSignUp;

    public static String SerializeToJson(ArrayList<Country> object) {

        return new Gson().toJson(object);
    }

    public static ArrayList<Country> DeserializeFromJson(String jsonString) {

        // The token names Collection, and Gson builds an ArrayList for it, which is what this
        // method returns.
        Type type = new TypeToken<Collection<Country>>() {
        }.getType();

        return new Gson().fromJson(jsonString, type);
    }
}
