/*
 * Fills a container with one row per help entry, showing only each entry's header. Build clears
 * the container and calls CreateRepeaterItem for each element of issues. CreateRepeaterItem
 * inflates the issue layout, sets the header and places the view in a holder from
 * CreateOuterWrapper. A null issues list leaves the container empty.
 */
package com.privorix.PrivoRix.Repeaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SpObjects.ConfigApps;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class IssueRepeater {
    private Context context;
    private LayoutInflater layoutInflater;

    public LinearLayout layoutContainer;
    /**
     * Public, and read only when Build runs, so a replacement list takes effect on the next Build
     * call.
     */
    public ArrayList<ConfigApps.Help> issues;

    public IssueRepeater(Context context, LinearLayout layoutContainer, ArrayList<ConfigApps.Help> issues) {
        this.context = context;
        this.layoutContainer = layoutContainer;
        layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.issues = issues;
    }

    public void Build() {
        int i;

        layoutContainer.removeAllViewsInLayout();

        if (issues != null) {
            for (i = 0; i < issues.size(); i++) {
                ConfigApps.Help item = issues.get(i);

                // The loop index becomes the holder's view id, tying each row back to its position
                // in issues.
                layoutContainer.addView(CreateRepeaterItem(item.header, i));
            }

        }
    }

    public LinearLayout CreateRepeaterItem(String header, int position) {
        View cloneView = layoutInflater.inflate(R.layout.repeateritem_issue, null);

        TextView textTitle = (TextView) cloneView.findViewById(R.id.RepeaterItemIssueHeader);
        if (!Utility.IsNullOrEmpty(textTitle)) {textTitle.setText(header);}

        LinearLayout linearLayoutRepeaterHolder = CreateOuterWrapper(context, position);
        linearLayoutRepeaterHolder.addView(cloneView);

        return linearLayoutRepeaterHolder;
    }

    /**
     * Static, so other code can build the same holder without an instance; its height comes from
     * the RepeaterIssue_Height dimension, converted from float pixels to an int.
     */
    public static LinearLayout CreateOuterWrapper(Context context, int position) {
        LinearLayout outerWrapper = new LinearLayout(context);
        outerWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.Formatting.FloatToInt(context.getResources().getDimension(R.dimen.RepeaterIssue_Height))));
        outerWrapper.setOrientation(LinearLayout.VERTICAL);
        outerWrapper.setId(position);
        outerWrapper.setClickable(true);

        return outerWrapper;
    }

}
