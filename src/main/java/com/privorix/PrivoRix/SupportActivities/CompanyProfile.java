/*
 * Shows the company profile entries from the stored app settings as a column of styled text views,
 * sorted by their order value. The activity finishes at once if the content layout is missing or
 * the settings hold no entries. Each entry becomes one MaterialTextView appended to
 * CompanyProfileLayout.
 */
package com.privorix.PrivoRix.SupportActivities;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ConfigApps;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CompanyProfile extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_profile);

        LinearLayout linearLayoutContent = findViewById(R.id.CompanyProfileLayout);

        if (linearLayoutContent == null)
            Utility.FinishActivity(this);
        else {
            final ConfigApps app = SessionVariables.Get.AppSettings(this);

            if (app != null && app.companyProfile != null && app.companyProfile.size() != 0) {
                ArrayList<ConfigApps.Content> companyProfile = app.companyProfile;

                // Sorts the list obtained from the settings in place, in ascending order. For
                // example, orders 3 and 1 compare as 2, which puts the entry with order 1 first.
                Collections.sort(companyProfile, new Comparator<ConfigApps.Content>() {
                    @Override
                    public int compare(ConfigApps.Content lhs, ConfigApps.Content rhs) {
                        return lhs.order - rhs.order;
                    }
                });

                int paddingSmall = (int)getResources().getDimension(R.dimen.Generic_SmallRelativeLayoutPadding);
                int paddingInfoText = (int)getResources().getDimension(R.dimen.Generic_InfoTextPadding);
                LinearLayout.LayoutParams layoutParams;
                MaterialTextView textView;

                for (int i = 0; i < companyProfile.size(); i++) {
                    textView = new MaterialTextView(CompanyProfile.this);
                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Sets only a bottom margin, which spaces the entries apart.
                    layoutParams.setMargins(0, 0, 0, paddingSmall);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

                    textView.setLayoutParams(layoutParams);
                    textView.setText(companyProfile.get(i).message);
                    textView.setTextColor(ContextCompat.getColorStateList(CompanyProfile.this, R.color.DarkGrey));
                    // The view id is the list index (0, 1, 2 and so on), which lets findViewById
                    // below find this view again.
                    textView.setId(i);
                    textView.setPadding(paddingInfoText, paddingInfoText, paddingInfoText, paddingInfoText);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);

                    linearLayoutContent.addView(textView);

                    // Applies the InfoText style through the context-taking form of
                    // setTextAppearance. This runs after setTextColor, so if the style defines a
                    // text color it replaces the DarkGrey color set above.
                    MaterialTextView materialTextView = findViewById(i);
                    materialTextView.setTextAppearance(getApplicationContext(), R.style.InfoText);
                }
            } else
                Utility.FinishActivity(this);
        }
    }
}
