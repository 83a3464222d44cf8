/*
 * Opens a checkout page in a WebView from the CheckoutUrl extra and returns to the caller when
 * navigation reaches the completion marker or the back key is pressed. The marker is the last path
 * segment of the CompletedUrl extra, stripped of its query string, and it is matched
 * case-insensitively anywhere in each later navigation URL. Both exits set RESULT_OK with
 * FunctionalityOnReturn set to WebViewWindowResponseComplete and the transaction reference from
 * the TransactionReferenceString extra.
 */
package com.privorix.PrivoRix.Extras;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.Base;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

public class ResponseWebView extends AppCompatActivity {
    public static final String TransactionReferenceString = "TRANSREFSTRING";
    public static final String CheckoutUrl = "CHECKOUTURL";
    public static final String CompletedUrl = "COMPLETEDURL";
    private String transRef = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sofort_webview);

        String paymentUrl = "";
        String responseUrl = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            transRef = extras.getString(TransactionReferenceString);
            paymentUrl = extras.getString(CheckoutUrl);
            // The default applies only when the key is absent or mapped to null.
            responseUrl = extras.getString(CompletedUrl, "com/id_upload_complete");
        }

        // keep only the last path segment, without its query string
        if (!Utility.IsNullOrEmpty(responseUrl)) {
            // Example: ".../com/id_upload_complete?step=2" splits on "/" to the last part
            // "id_upload_complete?step=2", and the query is then cut to give "id_upload_complete".
            String[] parts = responseUrl.split("/");

            responseUrl = parts[parts.length - 1];
            if (responseUrl.contains("?")) {
                responseUrl = responseUrl.split("\\?")[0];
            }
        }

        WebView webView = findViewById(R.id.WebView);
        webView.loadUrl(paymentUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());

        final String finalCompletedUrl = responseUrl;
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the completion page. With no
                // extras the marker stays "", which every URL contains, so the first navigation
                // finishes.
                if (url.toLowerCase().contains(finalCompletedUrl.toLowerCase())){
                    Finish();
                    return true;
                }else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back returns RESULT_OK through Finish rather than cancelling.
        Finish();
    }

    private void Finish(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra(Base.FunctionalityOnReturn, Base.WebViewWindowResponseComplete);
        returnIntent.putExtra(Base.TransactionReference, transRef);

        this.setResult(Activity.RESULT_OK, returnIntent);
        Utility.FinishActivity(this);
    }
}
