/*
 * Shows a popup list of recipient relationships, preselects and scrolls to the value passed in,
 * and returns the tapped relationship to the caller as an activity result. onCreate reads the
 * current value, sets the header texts, builds the RelationshipRepeater rows and only then wires
 * their clicks. A tap on a row marks it and finishes with RESULT_OK. Back, a touch outside the
 * window or the Close handler finish with RESULT_CANCELED. Both results carry a HOMEFUNCTONRETURN
 * extra so the caller can tell which popup answered.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Repeaters.DetailsRepeater;
import com.privorix.PrivoRix.Repeaters.RelationshipRepeater;
import com.privorix.PrivoRix.Utility;

public class PopupRecipientRelationship extends AppCompatActivity {

    public static final String RecipientRelationship = "RECPIENTRELAT";
    /**
     * The value key is used both for the incoming preselected relationship and for the chosen one
     * sent back.
     */
    public static final String RecipientRelationshipValue = "RECPIENTRELATVAL";

    private RelationshipRepeater relationshipRepeater = null;
    private ScrollView scrollView = null;
    private String selectedValue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.reason_for_transfer);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key gives an empty string, which BuildReasonRepeater treats as nothing to
            // preselect.
            selectedValue = extras.getString(RecipientRelationshipValue, "");
        }

        Utility.Page.MakePagePopupStyle(this);

        TextView reasonHeader = findViewById(R.id.ReasonHeader);
        reasonHeader.setText(getString(R.string.RecipientRelationship_Header));

        TextView reasonSubHeader = findViewById(R.id.ReasonSubHeader);
        reasonSubHeader.setText(getString(R.string.RecipientRelationship_Message));

        relationshipRepeater = new RelationshipRepeater(this, (LinearLayout) findViewById(R.id.ReasonsLayout));
        scrollView = (ScrollView) findViewById(R.id.ReasonScrollLayout);

        // Receive touches outside the popup so it can be closed
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // Runs last because it needs both relationshipRepeater and scrollView assigned above.
        BuildReasonRepeater();
    }

    @Override
    public void onBackPressed() {

        CloseActivityNegative();
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_OUTSIDE:
                CloseActivityNegative();
                return true;
        }

        return super.onTouchEvent(event);
    }

    private void CloseActivityNegative() {

        Intent returnIntent = new Intent();

        returnIntent.putExtra("HOMEFUNCTONRETURN", "SENDMONEYREASEL");
        setResult(RESULT_CANCELED, returnIntent);
        Utility.FinishActivity(this);
    }

    private void BuildReasonRepeater() {

        relationshipRepeater.BuildPage(DetailsRepeater.ImageStyle.Tick);

        AddClicks();

        // Clicks are attached before this return, so rows stay selectable when no value was
        // passed.
        if (Utility.IsNullOrEmpty(selectedValue)) return;

        for (int i = 0; i < relationshipRepeater.relList.size(); i++) {
            if (relationshipRepeater.relList.get(i).equals(selectedValue)) {
                relationshipRepeater.OnSelect(this, relationshipRepeater.layoutContainer.getChildCount(), relationshipRepeater.layoutContainer, i);

                if (scrollView != null) {
                    // Scrolls so that one row stays above the match: with a row height of 60 px
                    // and the match at index 3, the target is 60 × 2 = 120 px.
                    final int height = (Utility.Formatting.FloatToInt(getResources()
                            .getDimension(R.dimen.Repeaters_Height)) * (i - 1));
                    // Posted so the scroll runs after layout has measured the rows.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.smoothScrollTo(0, height);
                        }
                    });
                }

                break;
            }
        }
    }

    private void AddClicks() {

        // Each row is looked up with its index as the view id, and the handler later uses that id
        // as the relList index, so row ids must run 0..n-1 in relList order.
        for (int i = 0; i < relationshipRepeater.layoutContainer.getChildCount(); i++) {

            relationshipRepeater.layoutContainer.findViewById(i).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    relationshipRepeater.OnSelect(v.getContext(), relationshipRepeater.layoutContainer.getChildCount(), relationshipRepeater.layoutContainer, v.getId());
                    SelectRelationship(relationshipRepeater.relList.get(v.getId()));
                }
            });
        }
    }

    /**
     * Finishes with RESULT_OK, tags the result with RecipientRelationship and carries the chosen
     * text under RecipientRelationshipValue.
     */
    private void SelectRelationship(String relationship) {

        Intent returnIntent = new Intent();

        returnIntent.putExtra("HOMEFUNCTONRETURN", RecipientRelationship);
        returnIntent.putExtra(RecipientRelationshipValue, relationship);
        setResult(RESULT_OK, returnIntent);
        Utility.FinishActivity(this);
    }

    /**
     * Public and taking a View, the signature an XML onClick attribute needs; it cancels the same
     * way back does.
     */
    public void Close(View view) {

        CloseActivityNegative();
    }
}
