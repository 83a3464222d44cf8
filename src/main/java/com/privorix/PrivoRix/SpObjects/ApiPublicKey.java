/*
 * Holds an RSA public key as exponent and modulus strings under rsaParameters, and converts the
 * whole key to and from JSON with Gson.
 */
package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ApiPublicKey {

    public RSAParameters rsaParameters;

    public class RSAParameters {
        public String exponent;
        public String modulus;
    }

    public static String SerializeToJson(ApiPublicKey object) {

        return new Gson().toJson(object);
    }

    public static ApiPublicKey DeserializeFromJson(String jsonString) {

        Type type = new TypeToken<ApiPublicKey>() {
        }.getType();

        return new Gson().fromJson(jsonString, type);
    }
}
