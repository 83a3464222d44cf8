/*
 * Shows the diaspora information screen, filling its second and third header and content text
 * views with strings chosen by the session user's preferred country code. A Nigeria or India code
 * picks the matching set of string resources, and every other code, including an unknown one,
 * falls through to the Kenya set. The join button hands over to the DiasporaJoin screen, and each
 * visit is logged to Mixpanel under the screen name.
 */
package com.privorix.PrivoRix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.SpObjects.SpUser;

public class DiasporaInfo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diaspora_info);

        Mixpanel.LogToMixpanel(this,"Diaspora Info");

        // The user is read once from the session, and the country branch calls
        // preferredCountryCode.equals, so this screen expects a session user with that field set.
        SpUser user = SessionVariables.Get.User(this);

        // Texts depend on the preferred country; Kenya is the default
        if (user.preferredCountryCode.equals(this.getString(R.string.CountryCode_NG))) {
            ((MaterialTextView) this.findViewById(R.id.DiasporaInfoHeader2)).setText(this.getString(R.string.DiasporaIn_SubHeader2NG));
            ((MaterialTextView) this.findViewById(R.id.DiasporaInfoHeader3)).setText(this.getString(R.string.DiasporaIn_SubHeader3NG));
            ((MaterialTextView) this.findViewById(R.id.DiasporaInfoContent2)).setText(this.getString(R.string.DiasporaIn_Content2NG));
            ((MaterialTextView) this.findViewById(R.id.DiasporaInfoContent3)).setText(this.getString(R.string.DiasporaIn_Content3NG));
        } else if (user.preferredCountryCode.equals(this.getString(R.string.CountryCode_IN))) {
            ((MaterialTextView) this.findViewById(R.id.DiasporaInfoHeader2)).setText(this.getString(R.string.DiasporaIn_SubHeader2IN));
            ((MaterialTextView) this.findViewById(R.id.DiasporaInfoHeader3)).setText(this.getString(R.string.DiasporaIn_SubHeader3IN));
            ((MaterialTextView) this.findViewById(R.id.DiasporaInfoContent2)).setText(this.getString(R.string.DiasporaIn_Content2IN));
            ((MaterialTextView) this.findViewById(R.id.DiasporaInfoContent3)).setText(this.getString(R.string.DiasporaIn_Content3IN));
        } else {
            ((MaterialTextView) this.findViewById(R.id.DiasporaInfoHeader2)).setText(this.getString(R.string.DiasporaIn_SubHeader2KE));
            ((MaterialTextView) this.findViewById(R.id.DiasporaInfoHeader3)).setText(this.getString(R.string.DiasporaIn_SubHeader3KE));
            ((MaterialTextView) this.findViewById(R.id.DiasporaInfoContent2)).setText(this.getString(R.string.DiasporaIn_Content2KE));
            ((MaterialTextView) this.findViewById(R.id.DiasporaInfoContent3)).setText(this.getString(R.string.DiasporaIn_Content3KE));
        }

        this.findViewById(R.id.DiasporaJoinBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LaunchJoin();
            }
        });
    }

    /**
     * Starts the join screen first and then asks Utility.FinishActivity to close this one, so the
     * info screen is not left beneath the join form.
     */
    private void LaunchJoin() {
        this.startActivity(new Intent(this, DiasporaJoin.class));
        Utility.FinishActivity(this);
    }
}
