package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;

/**
 * Custom class for Sofort response when calling complete transaction API
 */
public class SofortResponse {
    public String paymentUrl; // payment URL to open in browser
    /**
     * The reference carries a prefix, so it is not a bare ID.
     */
    public String transRef; // transaction reference with prefix, e.g. S-XXX

    /**
     * Create a SofortResponse object from a json string
     * @param json Json string
     * @return SofortResponse object
     */
    public static SofortResponse DeserializeFromJson(String json)
    {
        Gson gson = new Gson();
        // Returns null for empty input; malformed JSON throws.
        SofortResponse sofortResponse = gson.fromJson(json, SofortResponse.class);
        return sofortResponse;
    }
}
