/*
 * Account menu screen. It fills the name and email from the session user, hides the
 * payment-methods row unless the user has a "CARD" method, tints the row icons and chevrons dark
 * grey, and shows an ID status icon based on user.hasID. Taps reach SelectItemMyProfile_click,
 * which routes by the tapped view's id. The send-limit row opens verification only when no ID
 * number is stored and otherwise shows that number in an alert.
 */
package com.privorix.PrivoRix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.privorix.PrivoRix.MyProfileActivities.Address;
import com.privorix.PrivoRix.MyProfileActivities.ChangePassword;
import com.privorix.PrivoRix.MyProfileActivities.DebitCards;
import com.privorix.PrivoRix.MyProfileActivities.LocalAppSettings;
import com.privorix.PrivoRix.MyProfileActivities.PersonalDetails;
import com.privorix.PrivoRix.SpObjects.SpUser;

public class MyProfile extends AppCompatActivity {

    /**
     * The empty default means that with no session user the send-limit row routes to Verify.
     */
    private String idNumber = "";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.my_profile );
        Mixpanel.LogToMixpanel( this, "My Profile");
        SpUser user = SessionVariables.Get.User( this );

        if( user != null ) {

            ( (TextView)findViewById( R.id.MyProfileName ) ).setText( String.format( "%1$s %2$s", user.firstName , user.lastName ) );
            ( (TextView)findViewById( R.id.MyProfileExtra ) ).setText( user.email.toLowerCase() );

            if( user.paymentMethods == null || !user.paymentMethods.contains( "CARD" ) ) {

                findViewById( R.id.MyProfilePayMeth ).setVisibility( View.GONE );
            }

            idNumber = user.idNumber;
        }
        MakeImageColour( (ImageView)findViewById( R.id.MyProfilePayMethIcon ) );
        MakeImageColour( (ImageView)findViewById( R.id.MyProfileIncreaseSendLimitIcon ) );
        MakeImageColour( (ImageView)findViewById( R.id.MyProfileAddressIcon ) );
        MakeImageColour( (ImageView)findViewById( R.id.MyProfilePersonalDetailsIcon ) );
        MakeImageColour( (ImageView)findViewById( R.id.MyProfileChangePasswordIcon ) );
        MakeImageColour( (ImageView)findViewById( R.id.MyProfileAppSettingsIcon ) );
        MakeImageColour( (ImageView)findViewById( R.id.MyProfileIncreaseSendLimitChevron ) );
        MakeImageColour( (ImageView)findViewById( R.id.MyProfilePayMethChevron ) );
        MakeImageColour( (ImageView)findViewById( R.id.MyProfileAddressChevron ) );
        MakeImageColour( (ImageView)findViewById( R.id.MyProfilePersonalDetailsChevron ) );
        MakeImageColour( (ImageView)findViewById( R.id.MyProfileChangePasswordChevron ) );
        MakeImageColour( (ImageView)findViewById( R.id.MyProfileAppSettingsChevron ) );
        ImageView idImage = findViewById( R.id.MyProfileIncreaseSendLimitStatus );

        // The status icon is made visible whether or not there is a user. It shows id_ok only when
        // the user has hasID set, and id_issue otherwise, including when there is no user.
        if( idImage != null ) {

            idImage.setVisibility( View.VISIBLE );

            if( user != null && user.hasID ) {

                idNumber = user.idNumber;
                idImage.setImageDrawable( Utility.Formatting.GetDrawableResource( this, R.drawable.id_ok ) );
            } else {

                idImage.setImageDrawable( Utility.Formatting.GetDrawableResource( this, R.drawable.id_issue ) );
            }
        }
    }

    private void MakeImageColour( ImageView view ) {

        view.setColorFilter( ContextCompat.getColor( this, R.color.DarkestGrey ) );
    }

    /**
     * Public handler that takes the tapped view and routes on its id. A different id with the same
     * layout would fall through every branch below.
     */
    public void SelectItemMyProfile_click( View button ) {

        SelectItemMyProfile( button.getId() );
    }

    /**
     * At most one of these two intents is set per tap. An unknown id leaves both null, and the tap
     * does nothing.
     */
    private void SelectItemMyProfile( int buttonClickedId ) {

        Intent goTo = null;
        Intent getResult = null;

        if( buttonClickedId == R.id.MyProfileChangePassword ) {

            goTo = new Intent( this, ChangePassword.class );
        } else if( buttonClickedId == R.id.MyProfilePersonalDetails ) {

            goTo = new Intent( this, PersonalDetails.class );
        } else if( buttonClickedId == R.id.MyProfileAddress ) {

            goTo = new Intent( this, Address.class );
        } else if( buttonClickedId == R.id.MyProfilePayMeth ) {

            getResult = new Intent( this, DebitCards.class );
        } else if( buttonClickedId == R.id.MyProfileIncreaseSendLimit ) {

            // An empty or null idNumber sends the user to verification. Otherwise the stored
            // number is inserted into the MyProfile_HasID message and shown, and no screen is
            // opened.
            if( Utility.IsNullOrEmpty( idNumber )) {

                goTo = new Intent( this, Verify.class );
            } else {

                Utility.Alert( this, String.format( getString( R.string.MyProfile_HasID ), idNumber ) );
            }
        } else if( buttonClickedId == R.id.MyProfileAppSettings ) {

            goTo = new Intent( this, LocalAppSettings.class );
        }

        // Every listed row except payment methods and send limit opens a screen with a plain
        // start.
        if( goTo != null ) {

            startActivity( goTo );
        } else if( getResult != null ) {

            // Payment methods is the only row started for a result, with request code 1. This
            // class does not override onActivityResult, so any result is not handled here.
            startActivityForResult( getResult, 1 );
        }
    }
}
