/*
 * Callbacks a ThreeDView makes during one challenge: start, completion with MD and PaRes values,
 * page progress and load errors.
 */
package com.privorix.PrivoRix.ThreeD;

public interface ThreeDViewAuthorizationListener {
    void onAuthorizationStarted(ThreeDView view);
    void onAuthorizationCompleted(String md, String paRes);
    void onAuthorizationWebPageLoadingProgressChanged(int progress);
    void onAuthorizationWebPageLoadingError(int errorCode, String description, String failingUrl);
}
