package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;

/**
 * Transaction insert class is used to represent transaction data on the client-side when the user
 * is calculating their transfer and before they hit proceed to create the transaction instance on
 * the server. This class is used as the object parcel to pass the transaction data on the complete screen
 * of the consumer app
 */
public class TransactionInsert {

    // transaction details
    public String transInsertID; // id of temp on server
    public double destAmount; // amount in destination currency
    public double sourceAmount; // amount in source currency
    /**
     * Expected to use the same codes as the Delivery class, for example BANK or MOB.
     */
    public String deliveryMethod; // same structure as Transaction class delivery methods
    public double fee; // fee
    public double tax; // tax on transfer
    public double totalToPay; // the total payable amount to PrivoRix
    public String recipientName; // name of recipient
    public String recipientMobile; // mobile number of recipient incl. country code as prefix
    public String destCurrency; // destination currency code
    public String destCountry; // destination country
    public String sourceCountry;
    public String sourceCurrency;
    public String paymentMethod; // method to receive funds by
    public double rate; // exchange rate to convert source to dest

    /**
     * Serialize a TransactionInsert object to json string using gson class
     * @param transactionInsert TransactionInsert object
     * @return String
     */
    public static String SerializeToJson(TransactionInsert transactionInsert)
    {
        Gson gson = new Gson();
        String json = gson.toJson(transactionInsert);
        return json;
    }

    /**
     * Create a TransactionInsert object from a json string using gson class
     * @param json Json string
     * @return TransactionInsert object
     */
    public static TransactionInsert DeserializeFromJson(String json)
    {
        Gson gson = new Gson();
        // Malformed JSON throws; empty input returns null.
        TransactionInsert transactionInsert = gson.fromJson(json, TransactionInsert.class);
        return transactionInsert;
    }
}
