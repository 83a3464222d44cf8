/*
 * App-wide configuration read from JSON with Gson. It holds the minimum Android version, help
 * topics, per-country phone numbers, ordered content for the company profile and licences, the
 * threeD settings and an info email.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ConfigApps {

    public int androidMinimumVersion;
    public ArrayList<Help> helps;
    public ArrayList<Phone> phones;
    public ArrayList<Content> companyProfile;
    public ArrayList<Content> licenses;
    public String threeDHost;
    public String threeDTransRefProperty;
    public String threeDCompleted;
    public String threeDError;
    public String infoEmail;

    /**
     * Help, Phone and Content are inner, non-static classes; Gson still fills them, but any other
     * code needs an enclosing ConfigApps instance to construct one.
     */
    public class Help {
        public String topic;
        public String header;
        public String message;
    }

    public class Phone {
        public String countryCode;
        public String phone;
    }

    public class Content {
        public int order;
        public String message;
    }

    public static String SerializeToJson(ConfigApps object) {

        return new Gson().toJson(object);
    }

    public static ConfigApps DeserializeFromJson(String jsonString) {

        Type type = new TypeToken<ConfigApps>() {
        }.getType();

        return new Gson().fromJson(jsonString, type);
    }
}
