/*
 * Earning entry with a date string, a name and an amount, stored as a JSON list through Gson.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public class Earning {
    public String date;
    public String name;
    /**
     * Boxed, so it stays null when the JSON has no amount, and unboxing it then would throw.
     */
    public Double amount;

    public Earning(Double amount, String date, String name) {
        this.amount = amount;
        this.date = date;
        this.name = name;
    }

    public static String SerializeToJson(ArrayList<Earning> object) {

        return new Gson().toJson(object);
    }

    public static ArrayList<Earning> DeserializeFromJson(String jsonString) {

        Type type = new TypeToken<Collection<Earning>>() {
        }.getType();

        return new Gson().fromJson(jsonString, type);
    }
}
