package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Payment method
 */
public class PaymentMethod {

    public int cardID; // card id
    public String number; // card number
    public String name; // card name
    public String expiryDate; // card expiry date
    public String type; // card type, e.g. visa, mastercard

    /**
     * Class constructor
     * @param cardID ID
     * @param number Card number
     * @param name Card name
     * @param expiryDate Card expiry date
     * @param type Card type
     */
    public PaymentMethod(int cardID, String number, String name, String expiryDate, String type) {
        this.cardID = cardID;
        this.number = number;
        this.name = name;
        this.expiryDate = expiryDate;
        this.type = type;
    }

    /**
     * Serialize a PaymentMethod object to json using gson class
     * @param paymentMethod PaymentMethod object
     * @return Json string
     */
    public static String SerializeToJson(PaymentMethod paymentMethod)
    {
        Gson gson = new Gson();
        // Gson writes every field, including the full card number, into the JSON string.
        String json = gson.toJson(paymentMethod);
        return json;
    }

    /**
     * Create a PaymentMethod object from json string using gson class
     * @param json Json string
     * @return PaymentMethod object
     */
    public static PaymentMethod DeserializeFromJson(String json)
    {
        Gson gson = new Gson();
        // Unlike the list version, parse errors propagate as Gson exceptions, and null or empty
        // input returns null.
        PaymentMethod paymentMethod = gson.fromJson(json, PaymentMethod.class);
        return paymentMethod;
    }

    /**
     * Payment Methods List class used for SerializeToJson and DeserializeFromJson
     */
    public static class PaymentMethodsList {
        /**
         * Serialize a ArrayList<PaymentMethod> to json using gson
         * @param paymentMethodsArray ArrayList<PaymentMethod> object
         * @return String of paymentMethodsArray as json
         */
        public static String SerializeToJson(ArrayList<PaymentMethod> paymentMethodsArray)
        {
            Gson gson = new Gson();
            String json = gson.toJson(paymentMethodsArray);
            return json;
        }

        /**
         * Create a ArrayList<PaymentMethod> object from json string using gson class
         * @param json Json string
         * @return ArrayList<PaymentMethod> object
         */
        public static ArrayList<PaymentMethod> DeserializeFromJson (String json)
        {
            Gson gson = new Gson();
            // The requested type is Collection, and Gson builds an ArrayList for that interface,
            // so the cast on assignment holds. A null or empty input makes Gson return null, which
            // is passed through.
            Type listType = new TypeToken<Collection<PaymentMethod>>(){}.getType();
            try
            {
                ArrayList<PaymentMethod> paymentMethodsArray = gson.fromJson(json, listType);
                return paymentMethodsArray;
            } catch (Exception e) {
                return new ArrayList<PaymentMethod>();
            }
        }
    }
}
