/*
 * Shows the reasons-for-sending list as selectable rows built by a DetailsRepeater. BuildPage
 * fetches the list and replaces both the repeater and the rows. OnSelect forwards to that
 * repeater, so BuildPage must run first.
 */
package com.privorix.PrivoRix.Repeaters;

import android.content.Context;
import android.widget.LinearLayout;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class ReasonRepeater {
    private Context context;
    private DetailsRepeater repeater = null;

    public LinearLayout layoutContainer;
    public ArrayList<String> reaList = null;

    public ReasonRepeater(Context context, LinearLayout layoutContainer) {
        this.context = context;
        this.layoutContainer = layoutContainer;
    }

    public void OnSelect(Context context, Integer itemCount, LinearLayout layoutWrapper, int selectedPosition) {
        repeater.OnSelect(context, itemCount, layoutWrapper, selectedPosition);
    }

    public void BuildPage(DetailsRepeater.ImageStyle imageStyle) {
        int i;

        reaList = Utility.Settings.CreateReasonsForSendingList(context, false);

        repeater = new DetailsRepeater(context, layoutContainer);

        layoutContainer.removeAllViewsInLayout();

        if (reaList != null) {
            // An empty list raises an alert instead of rows, while a null list leaves the
            // container empty with no alert.
            if (reaList.size() == 0) {
                Utility.Alert(context, context.getString(R.string.Message_NoReasons));
            } else {
                for (i = 0; i < reaList.size(); i++) {
                    // Only the last row gets the last-item flag, and i is the row position.
                    layoutContainer.addView(repeater.CreateRepeaterItem(reaList.get(i), i, imageStyle, i == reaList.size() - 1));

                }
            }
        }
    }
}
