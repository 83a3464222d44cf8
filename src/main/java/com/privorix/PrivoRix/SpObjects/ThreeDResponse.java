package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;

/**
 * 3DS response class
 */
public class ThreeDResponse {
    /**
     * These fields hold the values for a 3DS redirect; they are passed as-is and not checked here.
     */
    public String termUrl; // term URL
    public String acsUrl; // ACS URL
    public String md; // MD attribute
    public String paReq; // PAReq attribute

    /**
     * Serialize ThreeDResponse object to json string
     * @param threeDResponse ThreeDResponse object
     * @return Json string
     */
    public static String SerializeToJson(ThreeDResponse threeDResponse)
    {
        Gson gson = new Gson();
        String json = gson.toJson(threeDResponse);
        return json;
    }

    /**
     * Deserialize ThreeDResponse object from Json string
     * @param json Json string
     * @return ThreeDResponse object
     */
    public static ThreeDResponse DeserializeFromJson(String json)
    {
        Gson gson = new Gson();
        // Returns null for empty input; malformed JSON throws a Gson exception.
        ThreeDResponse threeDResponse = gson.fromJson(json, ThreeDResponse.class);
        return threeDResponse;
    }
}
