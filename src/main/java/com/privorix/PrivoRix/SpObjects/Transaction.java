package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * The PrivoRix Transaction represents a replica of a privoRix transaction side on the server for integrating
 * apps to load. It includes various custom classes and enums to mimic local transaction record
 * for a customer, also used as the "parcel object" when creating a new transaction record
 */
public class Transaction {

    // transaction details
    public int recID; // recipient ID
    public String sourceCountry; // country we are sending from
    public String sourceCurrency; // source currency code
    public double sourceAmount; // amount in source currency
    public String destCountry;  // destination country name as provided by API
    public String destCurrency; // destination currency code
    public double destAmount; // amount in destination currency
    public String recipientName; // full name of recipient
    public String recipientMobile; // mobile number of recipient with country code as prefix
    public String recipientMessage; // message for recipient
    public String deliveryMethod; // method to send funds
    public String deliveryDate; // date to send funds
    public String paymentMethod; // method to receive funds
    /**
     * This is the code form, unlike paymentMethod, which may be display text.
     */
    public String paymentMethodCode; // payment method code to identify payment method type, e.g. BANK for deposit
    public double fee; // fee applied to this transaction
    public double rate; // exchange rate to convert source to dest
    public double tax; // tax to add on transaction
    public double totalToPay; // the total payable amount to PrivoRix
    public String promoCode; // promo code available
    public String promoCodeMessage; // message about promo code
    public String createdDate; // the date the transaction record was created
    public String status; // transaction status
    public String statusFriendly; // friendly status text, sent from API
    public String errorDetails; // error details, in case this transaction was not successfully processed
    public String transRef; // the reference of the transaction
    /**
     * Null unless the JSON includes a bankPaymentInfo object.
     */
    public BankPaymentInfo bankPaymentInfo; // bank payment details if payment is via bank transfer
    public int cardID; // card ID if this transaction was paid via card
    /**
     * Each map is untyped string key-value data, as sent; the keys are not defined here.
     */
    public ArrayList<HashMap<String, String>> phoneDiallers;  // list of phone diallers to display on interface
    public ArrayList<HashMap<String, String>> phoneInstructions; // list of phone diallers instructions to display on interface


    /**
     * Inner class to hold information related to bank payment information corresponding to this transaction
     */
    public static class BankPaymentInfo
    {
        public String accountName; // account name to pay to
        public String accountNumber; // account number to pay to
        public String bankName; // name of bank to pay to
        public String branchName; // name of branch pay to
        public String sortCode; // sort code to pay to
        public String bic; // BIC code of bank
        public String swift; // swift code of bank
        public String agentName; // agent name to pay to if paying in wallet agent
        public String iban; // Iban of bank account pay to
        public String customerReference; // customer reference when paying via wallet agent
        public String mobileWallet; // mobile wallet agent used to pay via
    }

  /**
   * Serialize a SpTransaction object to json string using gson
   * @param sptransaction Transaction object
   * @return String
   */
  public static String SerializeToJson(Transaction sptransaction)
  {
    Gson gson = new Gson();
    String json = gson.toJson(sptransaction);
    return json;
  }

  /**
   * Create a SpTransaction object from json string using gson
   * @param json Json string
   * @return Transaction object
   */
  public static Transaction DeserializeFromJson(String json)
  {
    Gson gson = new Gson();
    // Unlike the list parser, this one lets parse errors propagate.
    Transaction sptransaction = gson.fromJson(json, Transaction.class);
    return sptransaction;
  }

  /**
   * Transaction List class used to store a list of transactions
   */
  public static class TransactionList {
      /**
       * Serialize SpTransaction object list to json string using gson
       * @param sptransactionArray ArrayList<Transaction> object
       * @return String
       */
      public static String SerializeToJson(ArrayList<Transaction> sptransactionArray)
      {
          Gson gson = new Gson();
          String json = gson.toJson(sptransactionArray);
          return json;
      }

      /**
       * Create a SpTransaction object list from json string using gson class, note list
       * returned is empty if there is any error
       * @param json Json string
       * @return ArrayList<Transaction> object
       */
      public static ArrayList<Transaction> DeserializeFromJson (String json)
      {
          Gson gson = new Gson();
          // Gson turns the Collection type into an ArrayList, which the assignment relies on.
          Type listType = new TypeToken<Collection<Transaction>>(){}.getType();
          try {
              ArrayList<Transaction> sptransactionArray = gson.fromJson(json, listType);
              return sptransactionArray;
          } catch (Exception e) {
              // Any error yields an empty list, so it cannot be told apart from having no
              // transactions.
              return new ArrayList<Transaction>();
          }
      }
  }
}
