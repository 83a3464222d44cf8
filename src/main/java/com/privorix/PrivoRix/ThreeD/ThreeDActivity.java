/*
 * Hosts a ThreeDView that runs the 3-D Secure step described by a ThreeDResponse JSON string from
 * the launching intent, then returns to the caller. onCreate parses the extra and hands acsUrl,
 * md, paReq and termUrl to the view. A failed parse, the back button and the view's completion
 * callback all lead to Finish. Finish reports RESULT_OK with a completion marker and a transaction
 * reference cut out of termUrl.
 */
package com.privorix.PrivoRix.ThreeD;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.Base;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ThreeDResponse;
import com.privorix.PrivoRix.Utility;

public class ThreeDActivity extends AppCompatActivity {
    /**
     * Intent extra key under which the caller puts the serialized ThreeDResponse.
     */
    public static final String ThreeDResponseString = "THREEDRESPONSE";

    /**
     * Stays null when parsing fails, which GetTransRefFromResponse checks for.
     */
    private ThreeDResponse response = null;
    private static final String transRefSplitter = "trans_ref=";
    /**
     * Set only after a successful parse, so the null-response path never reads it.
     */
    private String settingsTransRefSplitter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.threed_webview);

        Bundle bundle = getIntent().getExtras();
        String threeDResponse = "";
        if (bundle != null)
            threeDResponse = bundle.getString(ThreeDResponseString, "");

        response = ThreeDResponse.DeserializeFromJson(threeDResponse);
        // Finish still returns a result here, with an empty reference, since
        // GetTransRefFromResponse returns early on a null response.
        if (response == null) {
            Utility.Alert(ThreeDActivity.this, getString(R.string.Message_SomethingWentWrong));
            Finish();
            return;
        }

        // The settings value is turned into a query key, e.g. a property named ref gives "ref=".
        settingsTransRefSplitter = SessionVariables.Get.AppSettings(ThreeDActivity.this).threeDTransRefProperty + "=";

        ThreeDView wvReview = findViewById(R.id.ReviewWebView);
        wvReview.setAuthorizationListener(new ThreeDViewAuthorizationListener() {
            @Override
            public void onAuthorizationStarted(ThreeDView view) {
            }


            @Override
            public void onAuthorizationCompleted(String md, String paRes) {
                // md and paRes are not used here; only the reference taken from termUrl goes back
                // to the caller.
                Finish();
            }

            @Override
            public void onAuthorizationWebPageLoadingProgressChanged(int newProgress) {
            }

            @Override
            public void onAuthorizationWebPageLoadingError(int errorCode, String description, String failingUrl) {

            }
        });
        
        // termUrl is passed as the view's postback URL, so navigation to it is what triggers the
        // view's capture.
        wvReview.authorize(response.acsUrl, response.md, response.paReq, response.termUrl);
    }

    @Override
    public void onBackPressed() {
        Finish();
    }

    private void Finish(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra(Base.FunctionalityOnReturn, Base.ThreeDResponseComplete);
        returnIntent.putExtra(Base.TransactionReference, GetTransRefFromResponse());
        setResult(Activity.RESULT_OK, returnIntent);
        Utility.FinishActivity(this);
    }

    /**
     * Tries the fixed trans_ref= key first, then the key from settings, and keeps the text after
     * the key up to the next &. For example, .../cb?trans_ref=AB12&x=1 splits into .../cb? and
     * AB12&x=1, which gives AB12. A key that is missing, or that sits at index 0, moves on to the
     * next check and finally to an empty result.
     */
    private String GetTransRefFromResponse() {
        String ret = "";
        if (response == null || response.termUrl == null)
            return ret;

        if (response.termUrl.indexOf(transRefSplitter) > 0){
            ret = response.termUrl.split(transRefSplitter)[1].split("&")[0];
            ret = ret.replace(transRefSplitter, "").trim();
            return ret;
        }

        if (response.termUrl.indexOf(settingsTransRefSplitter) > 0){
            ret = response.termUrl.split(settingsTransRefSplitter)[1].split("&")[0];
            ret = ret.replace(settingsTransRefSplitter, "").trim();
            return ret;
        }
        return ret;
    }
}
