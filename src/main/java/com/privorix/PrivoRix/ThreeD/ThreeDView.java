/*
 * Runs a 3-D Secure challenge inside a WebView. authorize form-posts MD, TermUrl and PaReq to the
 * ACS URL, after which the bank pages navigate on their own. When a navigation reaches the
 * postback URL or a completion or error URL from settings, the client injects JavaScript. That
 * script sends the page's inner HTML back through the D3SJS bridge. completeAuthorization pulls
 * the MD and PaRes input values out of that HTML with regexes and reports them to the listener.
 * The flags reset by each authorize call limit that capture to one per challenge, and progress and
 * load errors are relayed to the listener too.
 */
package com.privorix.PrivoRix.ThreeD;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ConfigApps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ThreeDView extends WebView {

    /**
     * Each finder grabs the first whole input tag whose name attribute is exactly "MD" (or
     * "PaRes") in double quotes and preceded by a space; DOTALL lets the tag span lines.
     */
    private static Pattern mdFinder    = Pattern.compile(".*?(<input[^<>]* name=\\\"MD\\\"[^<>]*>).*?", Pattern.DOTALL);
    private static Pattern paresFinder = Pattern.compile(".*?(<input[^<>]* name=\\\"PaRes\\\"[^<>]*>).*?", Pattern.DOTALL);
    /**
     * Lazily takes the first double-quoted value attribute, e.g. <input type="hidden" name="MD"
     * value="ab1"> gives ab1.
     */
    private static Pattern valuePattern= Pattern.compile(".*? value=\\\"(.*?)\\\"", Pattern.DOTALL);

    /**
     * Name of the bridge object on window; the injected script and addJavascriptInterface must use
     * the same name.
     */
    private static String  JavaScriptNS = "D3SJS";

    /**
     * Set once onPageStarted matches a finished URL. Like postbackHandled, it makes onPageStarted
     * ignore later page starts, without even calling super, until the next authorize.
     */
    private boolean                        urlReturned           = false;
    private boolean                        debugMode             = false;
    /**
     * TermUrl used when authorize gets no postback URL; a URL passed once stays in place for later
     * calls that pass none.
     */
    private String                         postbackUrl           = "https://www.google.com";
    /**
     * Ensures the page HTML is captured once per authorize. Both interception paths set it before
     * injecting the script.
     */
    private boolean                        postbackHandled       = false;
    private ThreeDViewAuthorizationListener authorizationListener= null;

    /**
     * Filled from app settings by SetURLs; onPageStarted tests page URLs against these three.
     */
    private String completeURL = "";
    private String errorURL = "";
    private String hostURL = "";

    public ThreeDView(Context context) {
        super(context);
        initUI();
    }

    public ThreeDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SetURLs(context);
        initUI();
    }

    public ThreeDView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        SetURLs(context);
        initUI();
    }

    public ThreeDView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle);
        SetURLs(context);
        initUI();
    }

    private void initUI() {
        // JavaScript is needed both by the bank pages and by the injected capture script.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        // Android calls JavascriptInterface methods on a background thread, so the listener's
        // completion callback runs off the UI thread.
        addJavascriptInterface(new D3SJSInterface(), JavaScriptNS);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This is a case-insensitive substring test, so the postback URL with extra query
                // parameters also matches. Returning true cancels that navigation, so the script
                // reads the document that is still loaded.
                if (!postbackHandled
                        && url.toLowerCase().contains(postbackUrl.toLowerCase()))
                {
                    postbackHandled = true;
                    view.loadUrl(String.format("javascript:window.%s.processHTML(document.getElementsByTagName('html')[0].innerHTML);", JavaScriptNS));
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!urlReturned && !postbackHandled)
                {

                    url = url.toLowerCase();

                    // A URL counts as finished if it contains seas_completed_url, or if it
                    // contains the configured host together with the completed or error URL.
                    if(!(url.contains("seas_completed_url") ||
                            (url.contains(hostURL) && (url.contains(completeURL) || url.contains(errorURL))))
                    ) {
                        super.onPageStarted(view, url, favicon);
                    }else {
                        postbackHandled = true;
                        view.loadUrl(String.format("javascript:window.%s.processHTML(document.getElementsByTagName('html')[0].innerHTML);", JavaScriptNS));
                        urlReturned = true;
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Failures of URLs starting with the postback URL are not forwarded, so the
                // intercepted postback page doesn't reach the listener as a load error.
                if (!failingUrl.startsWith(postbackUrl) && authorizationListener != null)
                    authorizationListener.onAuthorizationWebPageLoadingError(errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (debugMode)
                    handler.proceed();
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress is WebChromeClient's 0 to 100 scale, passed through unchanged.
                if (authorizationListener != null)
                    authorizationListener.onAuthorizationWebPageLoadingProgressChanged(newProgress);
            }
        });
    }

    /**
     * With no settings available, the three URLs keep their current values.
     */
    private void SetURLs(Context context){
        ConfigApps appSettings = SessionVariables.Get.AppSettings(context);
        if (appSettings != null){
            completeURL = appSettings.threeDCompleted;
            errorURL = appSettings.threeDError;
            hostURL = appSettings.threeDHost;
        }
    }

    /**
     * An inner class, so that its bridge method can reach completeAuthorization on this view.
     */
    class D3SJSInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            completeAuthorization(html);
        }
    }

    private void completeAuthorization(String threeDhtml) {    		
    	Matcher  md_m   = mdFinder.matcher(threeDhtml);
        Matcher  pares_m= paresFinder.matcher(threeDhtml);
        
        // A tag that isn't found becomes an empty string, and the listener is still called with
        // it.
        String md_html = md_m.find() ? md_m.group(1) : ""
             , pares_html= pares_m.find() ? pares_m.group(1) : "";

        // Without a value attribute the whole input tag is passed on
        String md = md_html;

        if (!TextUtils.isEmpty(md_html)) {
            Matcher val_m = valuePattern.matcher(md_html);
            md = val_m.find() ? val_m.group(1) : md_html;
        }

        String pares = pares_html;
        
        if (!TextUtils.isEmpty(pares_html)) {
          	Matcher val_m = valuePattern.matcher(pares_html);
           	pares = val_m.find() ? val_m.group(1) : pares_html;
        }

        // With no listener set, the parsed values are dropped.
        if(authorizationListener != null)
            authorizationListener.onAuthorizationCompleted(md, pares);
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setAuthorizationListener(ThreeDViewAuthorizationListener authorizationListener) {
        this.authorizationListener = authorizationListener;
    }

    public void authorize(String acsUrl, String md, String paReq) {
        authorize(acsUrl, md, paReq, null);
    }

    /**
     * Resets both capture flags on every call, so the same view can run a new challenge.
     */
    public void authorize(String acsUrl, String md, String paReq, String postbackUrl) {
        if (authorizationListener != null)
            authorizationListener.onAuthorizationStarted(this);

        if (!TextUtils.isEmpty(postbackUrl))
            this.postbackUrl = postbackUrl;

        this.urlReturned = false;
        this.postbackHandled = false;

        List<NameValuePair> parameters = new LinkedList<>();
        parameters.add(new BasicNameValuePair("MD", md));
        // TermUrl tells the ACS where to send the result, and it is the same URL that
        // shouldOverrideUrlLoading watches for.
        parameters.add(new BasicNameValuePair("TermUrl", this.postbackUrl));
        parameters.add(new BasicNameValuePair("PaReq", paReq));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        UrlEncodedFormEntity formEntity = null;

        try {
            // The body is application/x-www-form-urlencoded in UTF-8, e.g. a space in PaReq
            // becomes +, and postUrl sends it as a POST.
            formEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
            formEntity.writeTo(baos);
        } catch (IOException e) { /* ignore */ }

        postUrl(acsUrl, baos.toByteArray());
    }
}
