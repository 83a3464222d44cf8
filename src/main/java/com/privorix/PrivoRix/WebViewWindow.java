/*
 * Shows the URL passed under WebViewURL in a WebView with JavaScript on, and sets the text passed
 * under WebViewHeader as the header if one is given. The screen closes at once if there are no
 * extras, the URL is empty or the layout has no WebView.
 */
package com.privorix.PrivoRix;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textview.MaterialTextView;

public class WebViewWindow extends AppCompatActivity{

    public static final String WebViewURL = "WEBVIEWURL";
    public static final String WebViewHeader = "WEBVIEWHEADER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        Bundle extras = getIntent().getExtras();

        if(extras == null ) {
            Utility.FinishActivity(this);
        } else {

            String openURL = extras.getString(WebViewURL);
            String header = extras.getString(WebViewHeader);

            // A missing or empty URL closes the screen without loading anything.
            if(Utility.IsNullOrEmpty(openURL))	{
                Utility.FinishActivity(this);
            } else {

                WebView wv = findViewById(R.id.WebViewWV);
                MaterialTextView wvHeader = findViewById(R.id.WebViewWVHeader);

                if(wv == null) {
                    Utility.FinishActivity(this);
                } else {

                    // The header is optional; without it, the header view keeps its layout text.
                    if (wvHeader != null && header != null) {
                        wvHeader.setText(header);
                    }

                    // JavaScript is switched on before loadUrl, so scripts on the first page run.
                    wv.getSettings().setJavaScriptEnabled(true);

                    wv.loadUrl(openURL);

                }

            }

        }

    }
}
