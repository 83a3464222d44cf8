package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Wallet charge class
 *
 * Similar to CountryCharge class, but for wallets
 */
public class WalletCharge {
    /**
     * Boxed Doubles, so a missing limit is null, not 0.
     */
    public Double minimum; // minimum amount
    public Double maximum; // maximum amount
    public String countryCode; // country code for country to deliver funds to
    /**
     * These elements are CountryCharge.PaymentMethod, not this package's PaymentMethod class.
     */
    public ArrayList<CountryCharge.PaymentMethod> payments; // array of applicable payment methods

    /**
     * Non-null constructor
     * @param minimum Minimum
     * @param maximum Maximum
     * @param countryCode Country code
     * @param payments Payment methods config
     */
    public WalletCharge(Double minimum, Double maximum, String countryCode, ArrayList<CountryCharge.PaymentMethod> payments) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.countryCode = countryCode;
        this.payments = payments;
    }

    /**
     * Serialize WalletCharge object list to json string
     * @param walletCharges ArrayList of WalletCharge objects
     * @return String
     */
    public static String SerializeToJson(ArrayList<WalletCharge> walletCharges) {
        Gson gson = new Gson();
        String json = gson.toJson(walletCharges);
        return json;
    }

    /**
     * Deserialize WalletCharge object list from json string
     * @param json Json string
     * @return ArrayList of WalletCharge objects
     */
    public static ArrayList<WalletCharge> DeserializeFromJson(String json) {
        Gson gson = new Gson();
        Type listType = new TypeToken<Collection<WalletCharge>>(){}.getType();
        // Unlike the other list parsers, this has no try/catch, so malformed JSON throws and null
        // input returns null.
        ArrayList<WalletCharge> walletCharges = gson.fromJson(json, listType);
        return walletCharges;
    }
}
