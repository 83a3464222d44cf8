/*
 * Banks and their branches grouped by country code, stored as a JSON list through Gson. One
 * constructor takes a whole bank list; the other wraps a single bank in a new list.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BankCountry {

    public String countryCode;
    public ArrayList<BankInfo> banks;

    public static class BankInfo {
        public String code;
        public String name;
        public ArrayList<Branch> branches;
    }

    public static class Branch {
        public String code;
        public String name;
        public String city;
    }

    public BankCountry(String countryCode, ArrayList<BankInfo> banks) {
        this.countryCode = countryCode;
        this.banks = banks;
    }

    public BankCountry(String countryCode, BankInfo bank) {
        this.countryCode = countryCode;
        this.banks = new ArrayList<>();
        // The new list is mutable, so more banks can be appended after building with one.
        banks.add(bank);
    }

    public static String SerializeToJson(ArrayList<BankCountry> object) {

        return new Gson().toJson(object);
    }

    public static ArrayList<BankCountry> DeserializeFromJson(String jsonString) {

        Type type = new TypeToken<ArrayList<BankCountry>>() {
        }.getType();

        // Gson returns null here for empty input, not an empty list.
        return new Gson().fromJson(jsonString, type);
    }
}
