/*
 * Static wrappers around the Mixpanel library, sharing no state of their own. Each call gets the
 * MixpanelAPI instance for a token picked from the ApiUrl string resource. The helpers cover
 * opt-in and opt-out, resetting identity on launch and logout, flushing on close, identifying on
 * login, aliasing and setting profile properties on sign-up, and tracking events with device and
 * user context. Most helpers swallow every exception. LogToMixpanel catches only JSONException,
 * which it logs.
 */
package com.privorix.PrivoRix;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.privorix.PrivoRix.SpObjects.SpUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Mixpanel {

    private static final String tokenTest = "YOUR_MIXPANEL_TEST_TOKEN";
    private static final String tokenPROD = "YOUR_MIXPANEL_PROD_TOKEN";

    /**
     * The check lowercases ApiUrl, so a URL containing "Internal" or "INTERNAL" also selects the
     * test token. Every other URL selects the production token.
     */
    private static String GetToken( Context context ) {

        if( context.getString( R.string.ApiUrl ).toLowerCase().contains( "internal" ) ) {

            return tokenTest;
        }
        return tokenPROD;
    }

    public static void OptInOut( Context context, boolean optIn ) {

        try {

            MixpanelAPI mixpanel = MixpanelAPI.getInstance( context, GetToken( context ) );

            if( optIn ) {

                // Once tracking is back on, both the people profile and event tracking are
                // identified with the current distinct id.
                mixpanel.optInTracking();
                mixpanel.getPeople().identify( mixpanel.getDistinctId() );
                mixpanel.identify( mixpanel.getDistinctId() );
            } else {

                mixpanel.optOutTracking();
            }
        } catch( Exception ignore ) {}
    }

    public static boolean UserOptedOut( Context context ) {

        try {

            MixpanelAPI mixpanel = MixpanelAPI.getInstance( context, GetToken( context ) );

            return mixpanel.hasOptedOutTracking();
        } catch( Exception ignore ) {}

        // When the lookup throws, this reports the user as not opted out.
        return false;
    }

    public static void LogOut( Context context ) {

        try {

            MixpanelAPI mixpanel = MixpanelAPI.getInstance( context, GetToken( context ) );
            mixpanel.reset();
        } catch( Exception ignore ) {}
    }

    public static void CloseApplication( Context context ) {

        try {

            MixpanelAPI mixpanel = MixpanelAPI.getInstance( context, GetToken( context ) );
            mixpanel.flush();
        } catch( Exception ignore ) {}
    }

    public static void LogToMixpanelApplicationLaunch( Context context ) {

        try {

            MixpanelAPI mixpanel = MixpanelAPI.getInstance( context, GetToken( context ) );
            // reset clears the stored identity first. The identify calls that follow then use the
            // distinct id the library holds after the reset, not the previous user's.
            mixpanel.reset();
            mixpanel.getPeople().identify( mixpanel.getDistinctId() );
            mixpanel.identify( mixpanel.getDistinctId() );
        } catch( Exception ignore ) {}
    }

    public static void LogToMixpanelLogIn( Context context, String userID ) {

        try {

            MixpanelAPI mixpanel = MixpanelAPI.getInstance( context, GetToken( context ) );
            // The people profile and event tracking both get the same user id.
            mixpanel.getPeople().identify( userID );
            mixpanel.identify( userID );
        } catch( Exception ignore ) {}
    }

    public static void LogToMixpanelSignUp( Context context, SpUser user ) {

        try {

            MixpanelAPI mixpanel = MixpanelAPI.getInstance( context, GetToken( context ) );
            // This links the user id to the current distinct id. The people profile is then
            // identified with that distinct id and filled in. The name and email go in twice:
            // under Mixpanel's reserved $-prefixed keys and under plain keys. remitterID is always
            // set to an empty string.
            mixpanel.alias( user.userID.toString(), null );
            mixpanel.getPeople().identify( mixpanel.getDistinctId() );
            mixpanel.getPeople().set( "$distinct_id", mixpanel.getDistinctId() );
            mixpanel.getPeople().set( "$first_name", user.firstName );
            mixpanel.getPeople().set( "$last_name", user.lastName );
            mixpanel.getPeople().set( "$email", user.email );
            mixpanel.getPeople().set( "id", user.userID );
            mixpanel.getPeople().set( "firstName", user.firstName );
            mixpanel.getPeople().set( "lastName", user.lastName );
            mixpanel.getPeople().set( "remitterID", "" );
            mixpanel.getPeople().set( "email", user.email );
        } catch( Exception ignore ) {}
    }

    /**
     * This is the core tracking call that the two shorter overloads delegate to. A null or empty
     * properties map just means only the fixed keys are sent.
     */
    public static void LogToMixpanel( Context context, String eventName, HashMap<String, String> properties, SpUser user ) {

        String token = GetToken( context );

        try {

            MixpanelAPI mixpanel = MixpanelAPI.getInstance( context, token );
            JSONObject eventProperties = new JSONObject();
            String deviceId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

            // Caller entries go in first. JSONObject.put replaces existing keys, so if a caller
            // supplies DeviceID, LoggedOnInd, sp_environ, SpIpAddress or, for a logged-on user,
            // the user keys, the values set below overwrite them.
            if( properties != null && !properties.isEmpty() ) {

                for( Map.Entry<String, String> entry : properties.entrySet() ) {

                    eventProperties.put( entry.getKey(), entry.getValue() );
                }
            }
            eventProperties.put( "DeviceID", deviceId );
            // The default is NO. It flips to YES only for a non-null user whose userID is above
            // zero, so a userID of 0 is tracked as logged out.
            eventProperties.put( "LoggedOnInd", "NO" );
            eventProperties.put( "sp_environ", context.getString( R.string.ApiUrl ) );
            eventProperties.put( "SpIpAddress", Utility.GetIPAddress( true ) );

            if( user != null && user.userID > 0 ) {

                eventProperties.put( "LoggedOnInd", "YES" );
                eventProperties.put( "id", Utility.Formatting.ToString( user.userID ) );
                eventProperties.put( "firstName", user.firstName );
                eventProperties.put( "lastName", user.lastName );
                eventProperties.put( "email", Utility.Formatting.ToString( user.email ) );
            }
            mixpanel.track( eventName, eventProperties );
        } catch( JSONException exception ) {

            Log.e( "MixPanel", "Unable to add properties to JSONObject", exception );
        }
    }

    public static void LogToMixpanel( Context context, String eventName, HashMap<String, String> properties ) {

        // Both short overloads attach the current session user, which may be null, so the tracked
        // event is marked as logged out in that case.
        LogToMixpanel( context, eventName, properties, SessionVariables.Get.User( context ) );
    }

    public static void LogToMixpanel( Context context, String eventName ) {

        LogToMixpanel( context, eventName, null, SessionVariables.Get.User( context ) );
    }
}
