package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;

/**
 * Payment response to be opened in a web view
 *
 * Returned when completing a transaction
 */
public class WebViewResponse {
    public String checkoutUrl; // checkout URL to open in web view, e.g. https://payments.example/checkout/abc123
    /**
     * Reaching this URL in the web view signals completion of the payment.
     */
    public String completedUrl; // completed URL that is triggered once redirect to this in web view
    public String transRef; // transaction reference with prefix

    /**
     * Create a WebViewResponse object from a json string
     * @param json Json string
     * @return WebViewResponse object
     */
    public static WebViewResponse DeserializeFromJson(String json)
    {
        Gson gson = new Gson();
        // Returns null for empty input; malformed JSON throws.
        WebViewResponse webViewResponse = gson.fromJson(json, WebViewResponse.class);
        return webViewResponse;
    }
}
