/*
 * Result of a bank lookup: country, code, name and branches, read from JSON with Gson; ApiResponse
 * carries it in bankVerify. Its Branch type is separate from BankCountry.Branch, though the fields
 * are the same.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BankVerify {

    public String countryCode;
    public String code;
    public String name;
    public ArrayList<Branch> branches;

    public static class Branch {
        public String code;
        public String name;
        public String city;
    }

    public static String SerializeToJson(BankVerify object) {

        return new Gson().toJson(object);
    }

    public static BankVerify DeserializeFromJson(String jsonString) {

        Type type = new TypeToken<BankVerify>() {
        }.getType();

        return new Gson().fromJson(jsonString, type);
    }
}
