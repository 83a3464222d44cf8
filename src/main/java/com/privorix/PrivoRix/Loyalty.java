/*
 * Shows the user's loyalty stamps on a grid of nine image views, one stamp for each transaction up
 * to nine. On every start it gives each shown stamp a random rotation, offset and opacity and
 * animates it in, one after another.
 */
package com.privorix.PrivoRix;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.SpObjects.SpUser;

import java.security.SecureRandom;
import java.util.Random;

public class Loyalty extends AppCompatActivity {


    /**
     * SecureRandom is created in onCreate. onStart, which calls Animate, always runs after
     * onCreate, so the field is set before it is used.
     */
    private Random randomisor = null;

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.loyalty );
        randomisor = new SecureRandom();
        Mixpanel.LogToMixpanel( this, "Loyalty>> Loaded" );
    }
    @Override
    protected void onStart() {

        super.onStart() ;
        // Running the animation from onStart rather than onCreate replays it, with new random
        // values, each time the screen becomes visible again.
        Animate();
    }

    private void Animate() {

        ImageView  TopLeft = findViewById( R.id.TopLeftImage );
        ImageView  TopCenter = findViewById( R.id.TopCenterImage );
        ImageView  TopRight = findViewById( R.id.TopRightImage );
        ImageView  MidLeft = findViewById( R.id.MidLeftImage );
        ImageView  MidCenter = findViewById( R.id.MidCenterImage );
        ImageView  MidRight = findViewById( R.id.MidRightImage );
        ImageView  BottomLeft = findViewById( R.id.BottomLeftImage );
        ImageView  BottomCenter = findViewById( R.id.BottomCenterImage );
        ImageView  BottomRight = findViewById( R.id.BottomRightImage );
        // The order here sets the fill order: stamps fill the top row left to right, then the
        // middle row, then the bottom row.
        ImageView[] loyaltyImages = {TopLeft, TopCenter, TopRight, MidLeft, MidCenter, MidRight, BottomLeft, BottomCenter, BottomRight};



        SpUser user = SessionVariables.Get.User( this );
        int totalNumberOfTransactions = user.loyaltyCount;
        // The grid has only nine views, so the count is capped at nine. Any higher count would
        // index past the array. A count of zero or less skips the loop, so no stamp is animated.
        if( totalNumberOfTransactions > 9 ) {

            totalNumberOfTransactions = 9;
        }

        for( int imageViewIndex = 0; imageViewIndex < totalNumberOfTransactions; imageViewIndex++ ) {

            ImageView imageView = loyaltyImages[imageViewIndex];
            // nextInt(40) returns 0 to 39, so the opacity ranges from 0.60 to 0.99. For example, a
            // draw of 15 gives 75 / 100 = 0.75.
            float alpha = (float) (randomisor.nextInt( 40 ) + 60) / 100;
            // The rotation ranges from -60 to 69 degrees. Each offset below ranges from -20 to 19
            // pixels.
            imageView.setRotation( randomisor.nextInt( 130 ) - 60 );
            imageView.setTranslationY( randomisor.nextInt( 40 ) - 20 );
            imageView.setTranslationX( randomisor.nextInt( 40 ) - 20 );
            // Each stamp starts 300 ms after the one before it, so the fourth stamp (index 3)
            // begins at 900 ms. Opacity and both scale axes run over the same 1000 ms, so each
            // stamp fades and grows to full size together.
            imageView.animate().alpha( alpha ).setDuration( 1000 ).setStartDelay( imageViewIndex * 300 ).start();
            imageView.animate().scaleX( 1 ).setDuration( 1000 ).setStartDelay( imageViewIndex * 300 ).start();
            imageView.animate().scaleY( 1 ).setDuration( 1000 ).setStartDelay( imageViewIndex * 300 ).start();
        }
    }
}
