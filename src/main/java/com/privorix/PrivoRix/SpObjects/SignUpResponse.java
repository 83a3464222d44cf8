package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Sign up class contains details of all required fields for a particular country endpoint managed
 *
 * Contains a Field embedded class to represent the attributes of a requirement for the country
 */
public class SignUpResponse {
    public int signUpID;  // ID of country endpoint sign up requirement instance
    public String header;// Header text for sign up page
    public String message; // Extra message
    public String name; // name
    public String mobile; // mobile
    public String email;  // email
    public int status; // sign up status result
    /**
     * Stays null if the response has no fields key.
     */
    public ArrayList<Field> fields; // required fields

    /**
     * Embedded class Field to represent attributes of a requirement for a country
     *
     * This representation is for a required field of information to perform sign up
     * for transacting in a particular country
     */
    public static class Field {
        public String type; // input type of field
        public String parameterName; // name of field as sent as parameter
        public String displayName; // display name of field
        public boolean required; // Whether field is required or not
        /**
         * The order in which fields are listed here is not used; callers must sort by this value
         * themselves.
         */
        public int order; // order in which field appears on page
    }

    /**
     * Deserialize sign up object from Json string
     * @param json Json string
     * @return SignUpResponse object
     */
    public static SignUpResponse DeserializeFromJson(String json) {
        Gson gson = new Gson();
        // A TypeToken isn't needed for a non-generic class, but it parses the same as
        // SignUpResponse.class. Malformed JSON throws.
        Type type = new TypeToken<SignUpResponse>(){}.getType();
        SignUpResponse signUpResponse = gson.fromJson(json, type);
        return signUpResponse;
    }
}
