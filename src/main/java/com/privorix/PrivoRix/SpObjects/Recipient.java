package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The Recipient class is a custom object class used to represent a "recipient" of any amount
 * of a partner transaction
 */
public class Recipient {
    public String name; // full name of recipient
    public String address1; // first line of address
    public String city; // city
    public String state; // state code
    public String countryCode; // destination country code
    public String mobile; // mobile number with country code as prefix
    public String email; // email address
    public String reasonForSending; // reason for sending
    public String relationship; // relationship to recipient
    public String idNumber; // ID number
    public String nationalityCountryCode; // nationality country code
    public String postCode; // post / zip code
    public int recID; // recipient's ID
    public BankDetails bankDetails; // bank details if this is a bank transaction



    // embedded class for bank details
    public class BankDetails {
        public String accountNumber; // bank account no.
        public String accountName; // account name
        public String bankCode; // bank code
        public String branchCode; // branch code
        public String sortCode; // sort code
        public String iban;
        public String bankName;
        public String swiftCode;
        public String abaRoutingNumber;
        public String bsbNumber;
        public String ifscCode;
    }

    /**
     * Constructor to set variables that can't be null
     */
    public Recipient() {
        // Gives a non-null but empty BankDetails, so callers can set bank fields without a null
        // check.
        bankDetails = new BankDetails();
        // These fields start as empty strings so the object serialises without nulls; idNumber and
        // recID are not set here.
        name = "";
        address1 = "";
        city = "";
        state = "";
        postCode = "";
        countryCode = "";
        mobile = "";
        email = "";
        reasonForSending = "";
        relationship = "";
        nationalityCountryCode = "";
    }

    /**
     * Constructor
     * @param recID Recipient ID
     * @param name Recipient name
     * @param address1 Address line one
     * @param city City
     * @param state State code
     * @param countryCode Country code
     * @param mobile Mobile number incl. country code prefix
     * @param email Email address
     * @param reasonForSending Reason for sending
     * @param relationship Relationship to recipient
     * @param nationalityCountryCode Nationality country code
     * @param accountNumber Account number
     * @param accountName Account name
     * @param bankCode Bank code
     * @param branchCode Branch code
     * @param sortCode Sort code
     * @param iban IBAN
     * @param swiftCode Swift code
     * @param abaRoutingNumber ABA routing code
     * @param bsbNumber BSB number
     * @param ifscCode IFSC code
     * @param postCode Post / zip code
     * @param idNumber ID number
     */
    public Recipient(int recID, String name, String address1, String city, String state,
                     String countryCode, String mobile, String email,
                     String reasonForSending, String relationship, String nationalityCountryCode,
                     String accountNumber, String accountName, String bankCode, String branchCode, String sortCode, String iban,
                     String swiftCode, String abaRoutingNumber, String bsbNumber, String ifscCode, String postCode, String idNumber)
    {
        this.recID = recID;
        this.name = name;
        this.address1 = address1;
        this.city = city;
        this.state = state;
        this.postCode = postCode;
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.email = email;
        this.reasonForSending = reasonForSending;
        this.relationship = relationship;
        this.idNumber = idNumber;
        this.nationalityCountryCode = nationalityCountryCode;

        // bank details
        this.bankDetails = new BankDetails();
        this.bankDetails.abaRoutingNumber = abaRoutingNumber;
        this.bankDetails.accountNumber = accountNumber;
        this.bankDetails.accountName = accountName;
        this.bankDetails.bankCode = bankCode;
        this.bankDetails.branchCode = branchCode;
        this.bankDetails.sortCode = sortCode;
        this.bankDetails.iban = iban;
        this.bankDetails.swiftCode = swiftCode;
        this.bankDetails.bsbNumber = bsbNumber;
        this.bankDetails.ifscCode = ifscCode;
    }

    /**
     * Serialize Recipient object to json string
     * @param recipient Recipient object
     * @return String
     */
    public static String SerializeToJson(Recipient recipient)
    {
        Gson gson = new Gson();
        String json = gson.toJson(recipient);
        return json;
    }

    /**
     * Create Recipient object based on json
     * @param json Json string
     * @return Recipient object
     */
    public static Recipient DeserializeFromJson(String json)
    {
        Gson gson = new Gson();
        // Gson skips this constructor, so fields absent from the JSON stay null despite the
        // defaults in the no-argument constructor.
        Recipient recipient = gson.fromJson(json, Recipient.class);
        return recipient;
    }

    /**
     * Custom class for a list of recipients used for serialising and deserializing a list recipients
     */
    public static class RecipientsList
    {
        /**
         * Serialize an ArrayList of Recipient objects to json string
         * @param recipientsArray ArrayList of Recipient objects
         * @return String
         */
        public static String SerializeToJson(ArrayList<Recipient> recipientsArray)
        {
            Gson gson = new Gson();
            String json = gson.toJson(recipientsArray);
            return json;
        }

        /**
         * Create an ArrayList of Recipient objects from a json string
         * @param json Json string
         * @return ArrayList of Recipient objects
         */
        public static ArrayList<Recipient> DeserializeFromJson (String json)
        {
            Gson gson = new Gson();
            // Collection resolves to an ArrayList in Gson, which satisfies the ArrayList return
            // type.
            Type listType = new TypeToken<Collection<Recipient>>(){}.getType();
            try {
                ArrayList<Recipient> recipientsArray = gson.fromJson(json, listType);
                return recipientsArray;
            } catch (Exception e) {
                // Any parse error gives an empty list. A null or empty input still returns null,
                // since Gson does not throw for it.
                return new ArrayList<Recipient>();
            }
        }
    }
}
