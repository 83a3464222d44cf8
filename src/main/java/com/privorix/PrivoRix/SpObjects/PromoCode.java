package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;

/**
 * Promo Code class
 */
public class PromoCode {
    public String code; // promo code
    public String functionality; // promo code functionality
    public String sourceCurrency; // code of source currency
    public String destCurrency; // code of destination currency
    /**
     * A primitive, so an absent value is indistinguishable from an actual zero.
     */
    public double amount; // amount
    public String expiryDate; // expiry date
    public String friendlyMessage; // friendly message to the user via text

    /**
     * Constructor for PromoCode object
     * @param code code
     * @param functionality functionality
     * @param sourceCurrency source code
     * @param destCurrency dest code
     * @param amount amount
     * @param expiryDate expiry date
     * @param friendlyMessage friendly message
     */
    public PromoCode(String code, String functionality, String sourceCurrency, String destCurrency, double amount, String expiryDate, String friendlyMessage) {
        this.code = code;
        this.functionality = functionality;
        this.sourceCurrency = sourceCurrency;
        this.destCurrency = destCurrency;
        this.amount = amount;
        this.expiryDate = expiryDate;
        this.friendlyMessage = friendlyMessage;
    }

    /**
     * Serialise this PromoCode object to a json string
     * @param promoCode PromoCode object
     * @return String
     */
    public static String SerializeToJson(PromoCode promoCode) {
        Gson gson = new Gson();
        String json = gson.toJson(promoCode);
        return json;
    }

    /**
     * Create a PromoCode object from a json string
     * @param json Json string
     * @return PromoCode object
     */
    public static PromoCode DeserializeFromJson(String json) {
        Gson gson = new Gson();
        // Unknown keys are ignored, and a missing amount stays 0.0 because it is a primitive
        // double.
        PromoCode promoCode = gson.fromJson(json, PromoCode.class);
        return promoCode;
    }
}
