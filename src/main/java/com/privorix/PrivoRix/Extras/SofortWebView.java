/*
 * Shows the payment page from the PaymentURLString extra in a WebView and finishes once a
 * navigation URL contains "transfer_details", in any letter case. The back key finishes the same
 * way. Either way the caller gets RESULT_OK with FunctionalityOnReturn set to
 * SofortResponseComplete and the transaction reference from the TransactionReferenceString extra.
 */
package com.privorix.PrivoRix.Extras;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.Base;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

public class SofortWebView extends AppCompatActivity {
    public static final String TransactionReferenceString = "TRANSREFSTRING";
    public static final String PaymentURLString = "PAYMURLSTRING";
    private String transRef = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sofort_webview);

        Bundle extras = getIntent().getExtras();
        // Unlike ResponseWebView, the extras are read without a null check, so both keys are
        // expected to be supplied.
        transRef = extras.getString(TransactionReferenceString);
        String paymentUrl = extras.getString(PaymentURLString);

        WebView webView = findViewById(R.id.WebView);
        webView.loadUrl(paymentUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The URL is lowercased before matching, so "Transfer_Details" also matches;
                // returning true keeps that page from loading.
                if (url.toLowerCase().contains("transfer_details")){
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
        // Back is reported as a completed response, the same as reaching the marker.
        Finish();
    }

    private void Finish(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra(Base.FunctionalityOnReturn, Base.SofortResponseComplete);
        returnIntent.putExtra(Base.TransactionReference, transRef);

        this.setResult(Activity.RESULT_OK, returnIntent);
        Utility.FinishActivity(this);
    }
}
