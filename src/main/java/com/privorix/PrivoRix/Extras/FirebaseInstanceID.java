/*
 * Requests the Firebase instance-ID token whenever it refreshes; the returned value is discarded.
 */
package com.privorix.PrivoRix.Extras;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceID extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
    }
}
