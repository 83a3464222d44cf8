/*
 * Per-country user details form layout: each field carries input type, parameter name, label, a
 * required flag and an order. A list of these goes to and from JSON with Gson.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ConfigUserDetails {

    public String countryCode;
    /**
     * Declared as a List, so Gson fills it with its default ArrayList.
     */
    public List<Field> fields;

    public class Field {
        public String inputType;
        public String parameterName;
        public String displayName;
        public boolean isRequired;
        public int order;
    }

    public static String SerializeToJson(ArrayList<ConfigUserDetails> object) {

        return new Gson().toJson(object);
    }

    public static ArrayList<ConfigUserDetails> DeserializeFromJson(String jsonString) {

        Type type = new TypeToken<ArrayList<ConfigUserDetails>>() {
        }.getType();

        return new Gson().fromJson(jsonString, type);
    }
}
