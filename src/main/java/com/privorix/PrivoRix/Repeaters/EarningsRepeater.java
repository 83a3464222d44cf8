/*
 * Renders a list of earnings into a container, one inflated row per entry, and keeps a running sum
 * for a total label. BuildPage clears the container, builds each row through CreateRepeaterItem
 * and adds each amount to total. CreateRepeaterItem wraps each inflated view in a fixed-height
 * clickable holder. GetTotal reads that sum, so it reflects only the most recent BuildPage call
 * and reads zero before one.
 */
package com.privorix.PrivoRix.Repeaters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SpObjects.Earning;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.Random;

public class EarningsRepeater {
    public LinearLayout layoutContainer;
    private Context context;
    private LayoutInflater layoutInflater;
    private String currency = "";
    /**
     * Running sum of the amounts from the last BuildPage call; it is reset there so that
     * rebuilding does not double count.
     */
    private Double total = 0.0;

    public EarningsRepeater(Context context, LinearLayout layoutContainer, String currency) {
        this.context = context;
        this.layoutContainer = layoutContainer;
        layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.currency = currency;
    }

    public void BuildPage(ArrayList<Earning> earList) {
        int i;

        // Clearing first lets BuildPage run again with a fresh list without leaving old rows
        // behind.
        layoutContainer.removeAllViewsInLayout();
        total = 0.0;

        if (earList != null && earList.size() > 0) {
            for (i = 0; i < earList.size(); i++) {
                Earning item = earList.get(i);

                // Only the first row (i == 0) hides its divider, and the loop index also becomes
                // the holder's view id.
                layoutContainer.addView(CreateRepeaterItem(item.name, item.amount, item.date, i, i == 0));

                total += item.amount;
            }
        }
    }

    public String GetTotal() {
        return String.format("%1$s %2$s", Utility.Formatting.FormatDouble(total, false), currency);
    }

    public LinearLayout CreateRepeaterItem(String header, Double amount, String date, int position, Boolean hideDivider) {
        View cloneView = layoutInflater.inflate(R.layout.repeateritem_earning, null);

        ImageView imageView = (ImageView) cloneView.findViewById(R.id.RepeaterItemEarning_Image);
        TextView textViewHeader = (TextView) cloneView.findViewById(R.id.RepeaterItemEarning_Name);
        TextView textViewAmount = (TextView) cloneView.findViewById(R.id.RepeaterItemEarning_Amount);
        TextView textViewDate = (TextView) cloneView.findViewById(R.id.RepeaterItemEarning_Date);

        // A fresh random icon name is drawn for each row, so icons vary between rows and between
        // rebuilds; when no drawable is found, the layout's own image stays.
        Drawable icon = Utility.Formatting.GetDrawableFlag(context, GetIconName());
        if (icon != null) {imageView.setImageDrawable(icon);}

        if (hideDivider) {
            cloneView.findViewById(R.id.RepeaterItemEarning_Divider).setVisibility(View.INVISIBLE);
        }

        textViewHeader.setText(header);

        textViewAmount.setText(String.format("%1$s %2$s", Utility.Formatting.FormatDouble(amount, false), currency));

        textViewDate.setText(date);

        LinearLayout linearLayoutRepeaterHolder = CreateOuterWrapper(context, position);
        linearLayoutRepeaterHolder.addView(cloneView);

        return linearLayoutRepeaterHolder;
    }

    private LinearLayout CreateOuterWrapper(Context context, int position) {
        LinearLayout outerWrapper = new LinearLayout(context);
        outerWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.Formatting.FloatToInt(context.getResources().getDimension(R.dimen.RepeaterTransaction_Height))));
        outerWrapper.setOrientation(LinearLayout.VERTICAL);
        // The id equals the row's index in the list passed to BuildPage, so a click handler can
        // map the view back to its entry.
        outerWrapper.setId(position);
        outerWrapper.setClickable(true);

        return outerWrapper;
    }

    // random icon name from earn001 to earn011
    private String GetIconName() {
        Random rand = new Random();

        int rnd = rand.nextInt(11) + 1;
        // Values 1 to 9 get two zero digits and 10 or 11 get one, so names always end in three
        // digits: 7 gives earn007 and 11 gives earn011.
        if (rnd < 10) {
            return "earn00" + rnd;
        } else {
            return "earn0" + rnd;
        }
    }

}
