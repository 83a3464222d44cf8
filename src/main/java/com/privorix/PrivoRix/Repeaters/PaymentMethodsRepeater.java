/*
 * Lists the stored payment methods through a DetailsRepeater, with an optional text filter.
 * BuildPage is SearchList with no filter. SearchList reloads the list from session storage,
 * creates a new DetailsRepeater and rebuilds every row. OnSelect forwards to that DetailsRepeater,
 * so it needs a prior BuildPage or SearchList call.
 */
package com.privorix.PrivoRix.Repeaters;

import android.content.Context;
import android.widget.LinearLayout;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.PaymentMethod;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class PaymentMethodsRepeater {
    public LinearLayout layoutContainer;
    public ArrayList<PaymentMethod> paymMethsList = null;
    private Context context;
    private DetailsRepeater repeater = null;

    public PaymentMethodsRepeater(Context context, LinearLayout layoutContainer) {
        this.context = context;
        this.layoutContainer = layoutContainer;
    }

    public void BuildPage(DetailsRepeater.ImageStyle imagestyle) {
        SearchList("", imagestyle);
    }

    public void OnSelect(Context context, Integer itemCount, LinearLayout layoutWrapper, int selectedPosition) {
        repeater.OnSelect(context, itemCount, layoutWrapper, selectedPosition);
    }

    public void SearchList(String searchText, DetailsRepeater.ImageStyle imagestyle) {
        int i;

        // The list is reloaded on every search, so filtering always starts from the full stored
        // list.
        paymMethsList = SessionVariables.Get.PaymentMethods(context);

        repeater = new DetailsRepeater(context, layoutContainer);

        layoutContainer.removeAllViewsInLayout();

        if (paymMethsList != null) {
            if (Utility.IsNullOrEmpty(searchText)) {

                for (i = 0; i < paymMethsList.size(); i++) {
                    PaymentMethod item = paymMethsList.get(i);

                    // The last '#'-separated part is shown as the ending: a number of "1111#2222"
                    // shows "2222", while a number without '#' is shown whole.
                    String[] numberParts = item.number.split("#");

                    // The last row is flagged by i == size - 1, and i is also the row position
                    // passed on.
                    layoutContainer.addView(repeater.CreateRepeaterItem(item.name, item.type + ", " + context.getString(R.string.PayMeths_EndingIn) + " " + numberParts[numberParts.length - 1], i, imagestyle, i == paymMethsList.size() - 1));

                }
            } else {
                searchText = searchText.toLowerCase().trim();

                for (i = 0; i < paymMethsList.size(); i++) {
                    PaymentMethod item = paymMethsList.get(i);

                    String[] numberParts = item.number.split("#");

                    // hidden only when neither name nor number matches
                    boolean hideItem = false;
                    if (item.name.toLowerCase().contains(searchText.toLowerCase()) == false && item.number.toLowerCase().contains(searchText.toLowerCase()) == false) {hideItem = true;}

                    // Rows that do not match are still added but hidden, so row positions keep
                    // matching the indexes in paymMethsList; the number is matched in full,
                    // including its '#' separators.
                    layoutContainer.addView(repeater.CreateRepeaterItem(item.name, item.type + ", " + context.getString(R.string.PayMeths_EndingIn) + " " + numberParts[numberParts.length - 1], i, imagestyle, i == paymMethsList.size() - 1, hideItem));

                }
            }
        }
    }
}
