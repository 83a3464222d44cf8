/*
 * Charges and rates for sending from a source currency to a destination country and currency, read
 * from JSON with Gson. Payment methods carry limits and fee bands. Delivery methods carry limits,
 * a rate, preset amounts, fee bands and the recipient field names they need. WalletRepeater
 * matches charges on currencies and country, and reads the rate of the first delivery method.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public class CountryCharge {

    public String sourceCurrency;
    public String destinationCurrency;
    public String destinationCountry;
    public ArrayList<PaymentMethod> payments;
    public ArrayList<DeliveryMethod> deliveries;

    /**
     * Keeps the list references it is given rather than copying them.
     */
    public CountryCharge(String sourceCurrency, String destinationCurrency, String destinationCountry, ArrayList<PaymentMethod> payments, ArrayList<DeliveryMethod> deliveries) {

        this.sourceCurrency = sourceCurrency;
        this.destinationCurrency = destinationCurrency;
        this.destinationCountry = destinationCountry;
        this.payments = payments;
        this.deliveries = deliveries;
    }

    public class PaymentMethod {

        public String method;
        public double minimum;
        public double maximum;
        public ArrayList<PaymentFee> fees;

        public PaymentMethod(String method, double minimum, double maximum, ArrayList<PaymentFee> fees) {
            this.method = method;
            this.minimum = minimum;
            this.maximum = maximum;
            this.fees = fees;
        }

        /**
         * PaymentFee is nested inside the inner PaymentMethod, so building one outside Gson needs
         * a PaymentMethod instance.
         */
        public class PaymentFee {
            public double lowerBound;
            public double upperBound;
            public String deliveryTime;
            public double amount;

            /**
             * The boxed Double arguments are unboxed into primitive fields, so passing null throws
             * NullPointerException.
             */
            public PaymentFee(Double amount, Double lowerBound, Double upperBound, String deliveryTime) {
                this.amount = amount;
                this.lowerBound = lowerBound;
                this.upperBound = upperBound;
                this.deliveryTime = deliveryTime;
            }
        }
    }

    public class DeliveryMethod {

        public boolean displayOnlyThis;
        public String method;
        public double minimum;
        public double maximum;
        public double softMaximum;
        public double rate;
        public ArrayList<Long> amounts;
        public ArrayList<DeliveryFee> fees;
        public ArrayList<String> recipientRequiredFields;
        public ArrayList<String> recipientOptionalFields;

        public class DeliveryFee {
            public double lowerBound;
            public double upperBound;
            public String currency;
            public double amount;
        }
    }

    public static String SerializeToJson(ArrayList<CountryCharge> object) {

        return new Gson().toJson(object);
    }

    public static ArrayList<CountryCharge> DeserializeFromJson(String jsonString) {

        // The Collection token makes Gson build an ArrayList, which matches the return type; empty
        // input returns null.
        Type type = new TypeToken<Collection<CountryCharge>>() {
        }.getType();

        return new Gson().fromJson(jsonString, type);
    }
}
