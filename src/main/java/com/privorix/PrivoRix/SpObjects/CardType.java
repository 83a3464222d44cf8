/*
 * Code and name of a card type; a whole list goes to and from a JSON array with Gson.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CardType {

    public String code;
    public String name;

    public static String SerializeToJson(ArrayList<CardType> object) {

        return new Gson().toJson(object);
    }

    public static ArrayList<CardType> DeserializeFromJson(String jsonString) {

        Type type = new TypeToken<ArrayList<CardType>>() {
        }.getType();

        return new Gson().fromJson(jsonString, type);
    }
}
