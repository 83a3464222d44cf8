package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;

/**
 * Transaction Reference response object received when creating a request transaction
 *
 */
public class TransactionRefResponse {
    public String transRef; // reference of transaction

    /**
     * Create a TransactionRefResponse object from a json string
     * @param json Json string
     * @return TransactionRefResponse object
     */
    public static TransactionRefResponse DeserializeFromJson(String json)
    {
        Gson gson = new Gson();
        // Returns null for empty input, and transRef is null if that key is absent.
        TransactionRefResponse transactionRefResponse = gson.fromJson(json, TransactionRefResponse.class);
        return transactionRefResponse;
    }
}
