/*
 * Profile hub screen. It reads the session user once in onCreate to show the preferred sending
 * country (text and flag) and to hide the debit-card row unless the user has a "CARD" payment
 * method. It wires each row to its own screen. The country picker is the only screen started for a
 * result. When it reports "PREFCOUNTRYUPDATED", the public no-argument SetPreferredCountry
 * re-reads the session user and redraws the country. The sign-out row is always hidden.
 */
package com.privorix.PrivoRix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.MyProfileActivities.DebitCards;
import com.privorix.PrivoRix.MyProfileActivities.LocalAppSettings;
import com.privorix.PrivoRix.MyProfileActivities.PreferredCountry;
import com.privorix.PrivoRix.SpObjects.Country;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SupportActivities.CompanyProfile;

public class Me extends AppCompatActivity {

    /**
     * These view references are filled in onCreate before the first call to SetPreferredCountry.
     * They stay null until then, which is why the setter checks them.
     */
    private MaterialTextView preferredCountryText = null;
    private ImageView preferredCountryFlag = null;

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        super.onActivityResult( requestCode, resultCode, data );

        // MePage is the request code LaunchSendingTo uses. Results from other screens, or a
        // cancelled country picker, leave the displayed country unchanged.
        if( requestCode == Utility.FunctionalityOnReturnCodes.MePage && resultCode == Activity.RESULT_OK ) {

            // The extra key and the value compared below must match, character for character, what
            // the country picker puts in its result intent.
            String extraData = data.getStringExtra( "HOMEFUNCTONRETURN" );

            if( !Utility.IsNullOrEmpty( extraData ) && extraData.equals( "PREFCOUNTRYUPDATED" ) ) {

                SetPreferredCountry();
            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.me );
        SpUser user = SessionVariables.Get.User( this );
        // This stays null when there is no session user or the user's country code gives no
        // country. Later in the method, that null hides the whole sending-to row.
        Country preferredCountry = null;

        if( user != null ) {

            preferredCountry = Utility.Country.GetCountryFromCountryCode( this, user.preferredCountryCode );

            // The debit-card row is hidden both when the payment-method list is missing and when
            // it has no "CARD" entry.
            if( user.paymentMethods == null || !user.paymentMethods.contains( "CARD" ) ) {

                findViewById( R.id.MeDebitCards ).setVisibility( View.GONE );
            }
        }
        preferredCountryText = findViewById( R.id.MeSendingToText );
        preferredCountryFlag = findViewById( R.id.MeSendingToIcon );
        // This call comes after the two views are looked up. Calling it earlier would make the
        // setter's null checks skip both the text and the flag.
        SetPreferredCountry( preferredCountry );

        if( preferredCountry == null ) {

            // The hidden row can't be tapped, so a user who starts with no country can't reach the
            // picker from this screen.
            findViewById( R.id.MeSendingToLayout ).setVisibility( View.GONE );
        }
        findViewById( R.id.MeHeader ).setVisibility( View.VISIBLE );
        findViewById( R.id.MeProfile ).setOnClickListener( new View.OnClickListener() {

            public void onClick( View view ) {

                LaunchActivity( MyProfile.class );
            }
        } );
        findViewById( R.id.MeDebitCards ).setOnClickListener( new View.OnClickListener() {

            public void onClick( View view ) {

                LaunchActivity( DebitCards.class );
            }
        } );
        findViewById( R.id.MeSendingToLayout ).setOnClickListener( new View.OnClickListener() {

            public void onClick( View view ) {

                LaunchSendingTo();
            }
        } );
        findViewById( R.id.MeSupport ).setOnClickListener( new View.OnClickListener() {

            public void onClick( View view ) {

                LaunchActivity( Help.class );
            }
        } );
        findViewById( R.id.MeCompany ).setOnClickListener( new View.OnClickListener() {

            public void onClick( View view ) {

                LaunchActivity( CompanyProfile.class );
            }
        } );
        findViewById( R.id.MeApp ).setOnClickListener( new View.OnClickListener() {

            public void onClick( View view ) {

                LaunchActivity( LocalAppSettings.class );
            }
        } );
        // Sign-out is hidden unconditionally, so that row never shows here.
        findViewById( R.id.MeSignOut ).setVisibility( View.GONE );
    }

    /**
     * A plain start: any result from these screens is not delivered to onActivityResult.
     */
    private void LaunchActivity( Class<?> className) {

        startActivity( new Intent( this, className ) );
    }

    private void LaunchSendingTo() {

        Intent intent = new Intent( this, PreferredCountry.class );
        // This request code is the one onActivityResult checks. Changing it here without changing
        // it there would stop the country from refreshing.
        startActivityForResult( intent, Utility.FunctionalityOnReturnCodes.MePage );
    }

    /**
     * A null country does nothing, so the text and flag already shown stay as they were.
     */
    private void SetPreferredCountry( Country preferredCountry ) {

        if( preferredCountry != null ) {

            if( preferredCountryText != null ) {

                // The localized Profile_SendingTo pattern receives the country's name as its only
                // argument.
                preferredCountryText.setText( String.format( getString( R.string.Profile_SendingTo ), preferredCountry.name ) );
            }

            if( preferredCountryFlag != null ) {

                Utility.Formatting.SetFlagImage( this, preferredCountryFlag, preferredCountry.code );
            }
        }
    }

    /**
     * This re-fetches the session user instead of using the one read in onCreate, so it shows
     * whatever country code the session holds at the moment of the call. With no session user it
     * leaves the display unchanged.
     */
    public void SetPreferredCountry() {

        SpUser user = SessionVariables.Get.User( this );

        if( user != null ) {

            SetPreferredCountry( Utility.Country.GetCountryFromCountryCode( this, user.preferredCountryCode ) );
        }
    }
}
