/*
 * Recipient form setup read from JSON with Gson: per-country lists of input fields, and the code
 * and message choices for relationship and reason for sending.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ConfigRecipient {

    public ArrayList<Config> configs;
    public ArrayList<Relationship> relationships;
    public ArrayList<ReasonsForSending> reasonsForSending;

    public class Config {
        public String countryCode;
        public ArrayList<Field> fields;
    }

    /**
     * order is a plain int; nothing in this class sorts fields by it, so any ordering is left to
     * the code that reads them.
     */
    public class Field {
        public String inputType;
        public String parameterName;
        public boolean isBank;
        public String displayName;
        public boolean isRequired;
        public int order;
    }

    public class Relationship {
        public String code;
        public String message;
    }

    public class ReasonsForSending {
        public String code;
        public String message;
    }

    public static String SerializeToJson(ConfigRecipient object) {

        return new Gson().toJson(object);
    }

    public static ConfigRecipient DeserializeFromJson(String jsonString) {

        Type type = new TypeToken<ConfigRecipient>() {
        }.getType();

        return new Gson().fromJson(jsonString, type);
    }
}
