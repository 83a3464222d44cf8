/*
 * Code and name of a pay-bill business. Gson helpers read and write a single entry, and the nested
 * PayBillBusinessList does the same for a whole list.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public class PayBillBusiness {

    public String code;
    public String name;

    public static class PayBillBusinessList {

        public static String SerializeToJson(ArrayList<PayBillBusiness> object) {

            return new Gson().toJson(object);
        }

        public static ArrayList<PayBillBusiness> DeserializeFromJson(String jsonString) {

            Gson gson = new Gson();
            Type type = new TypeToken<Collection<PayBillBusiness>>() {
            }.getType();

            ArrayList<PayBillBusiness> billBusinesses;

            // Any parse failure gives an empty list instead of an exception; empty input still
            // makes Gson return null without throwing.
            try {
                billBusinesses = gson.fromJson(jsonString, type);
            } catch (Exception ex) {
                billBusinesses = new ArrayList<>();
            }

            return billBusinesses;
        }
    }

    public PayBillBusiness(String code, String name) {

        this.code = code;
        this.name = name;
    }

    public static String SerializeToJson(PayBillBusiness object) {

        return new Gson().toJson(object);
    }

    /**
     * Unlike the list version, this does not catch errors, so malformed JSON throws.
     */
    public static PayBillBusiness DeserializeFromJson(String jsonString) {

        return new Gson().fromJson(jsonString, PayBillBusiness.class);
    }
}
