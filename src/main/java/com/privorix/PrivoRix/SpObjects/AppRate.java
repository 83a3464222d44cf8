package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Gson model of rates with an update stamp. The defaults apply when a field is absent from the
 * JSON.
 */
public class AppRate {

    public String updated = "";
    public ArrayList<Rate> vals = new ArrayList<>();
    /**
     * JSON keys: a is the source currency code, b the destination currency code and c the rate.
     */
    public class Rate {
        public String a = "";
        public String b = "";
        public double c = 0d;
    }

    public static String SerializeToJson(AppRate object) {

        return new Gson().toJson(object);
    }

    public static AppRate DeserializeFromJson(String jsonString) {

        Type type = new TypeToken<AppRate>() {
        }.getType();

        return new Gson().fromJson(jsonString, type);
    }
}
