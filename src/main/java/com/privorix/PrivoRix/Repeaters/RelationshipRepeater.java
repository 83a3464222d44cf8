/*
 * Shows the recipient relationship list as selectable rows built by a DetailsRepeater. BuildPage
 * fetches the list and rebuilds both the repeater and the rows. OnSelect forwards to that
 * repeater, so it needs BuildPage first.
 */
package com.privorix.PrivoRix.Repeaters;

import android.content.Context;
import android.widget.LinearLayout;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class RelationshipRepeater {
    private Context context;
    private DetailsRepeater repeater = null;

    public LinearLayout layoutContainer;
    public ArrayList<String> relList = null;

    public RelationshipRepeater(Context context, LinearLayout layoutContainer) {
        this.context = context;
        this.layoutContainer = layoutContainer;
    }

    public void OnSelect(Context context, Integer itemCount, LinearLayout layoutWrapper, int selectedPosition) {
        repeater.OnSelect(context, itemCount, layoutWrapper, selectedPosition);
    }

    public void BuildPage(DetailsRepeater.ImageStyle imageStyle) {
        int i;

        relList = Utility.Settings.CreateRecipientRelationshipsList(context, false);

        repeater = new DetailsRepeater(context, layoutContainer);

        layoutContainer.removeAllViewsInLayout();

        if (relList != null) {
            // An empty list shows an alert in place of rows, while a null list only leaves the
            // container cleared.
            if (relList.size() == 0) {
                Utility.Alert(context, context.getString(R.string.Message_NoRecipientRelationships));
            } else {
                for (i = 0; i < relList.size(); i++) {
                    // The loop index is the row position, and only the last row gets the last-item
                    // flag.
                    layoutContainer.addView(repeater.CreateRepeaterItem(relList.get(i), i, imageStyle, i == relList.size() - 1));

                }
            }
        }
    }
}
