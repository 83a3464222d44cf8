/*
 * Shows saved recipients as rows built by a DetailsRepeater, optionally limited to one country and
 * filtered by name. BuildPage loads recList, narrows it by country code, creates the repeater and
 * calls SearchList with no filter. SearchList works on that recList without reloading it, so
 * SearchList, OnSelect and GetRecipientFromID all depend on a prior BuildPage. Row positions match
 * recList indexes, which GetRecipientFromID uses to turn a selected position into a Recipient.
 */
package com.privorix.PrivoRix.Repeaters;

import android.content.Context;
import android.widget.LinearLayout;

import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.Country;
import com.privorix.PrivoRix.SpObjects.Recipient;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class RecipientsRepeater {
    public LinearLayout layoutContainer;
    public ArrayList<Recipient> recList = null;
    private Context context;
    private DetailsRepeater repeater = null;

    public RecipientsRepeater(Context context, LinearLayout layoutContainer) {
        this.context = context;
        this.layoutContainer = layoutContainer;
    }

    public void BuildPage(DetailsRepeater.ImageStyle imagestyle) {
        BuildPage(imagestyle, "");
    }

    public void BuildPage(DetailsRepeater.ImageStyle imagestyle, String countryCode) {
        int i;

        recList = SessionVariables.Get.Recipients(context);

        if (Utility.IsNullOrEmpty(countryCode) == false) {
            if (recList != null && recList.size() > 0) {
                // If the code resolves to no country, the filter is skipped and every recipient
                // stays listed.
                Country country = Utility.Country.GetCountryFromCountryCode(context, countryCode);
                if (country != null) {
                    ArrayList<Recipient> countryRecipients = new ArrayList<Recipient>();

                    for (i = 0; i < recList.size(); i++) {
                        Recipient item = recList.get(i);

                        // The codes are compared ignoring case, so codes stored as "gb" and "GB"
                        // match.
                        if (item.countryCode.equalsIgnoreCase(country.code)) {
                            countryRecipients.add(item);
                        }
                    }

                    // Replacing recList means later index lookups refer to the filtered list,
                    // which matches the rows built from it.
                    recList = countryRecipients;
                }
            }
        }

        repeater = new DetailsRepeater(context, layoutContainer);

        SearchList("", imagestyle);
    }

    public void OnSelect(Context context, Integer itemCount, LinearLayout layoutWrapper, int selectedPosition, DetailsRepeater.ImageFunction imageFunction) {
        repeater.OnSelect(context, itemCount, layoutWrapper, selectedPosition, imageFunction);
    }

    public Recipient GetRecipientFromID(int id) {
        if (recList != null && recList.size() > 0) {
            // Returns null for an id at or past the end of the list, and for a null or empty list.
            if (id < recList.size()) {
                return recList.get(id);
            }
        }

        return null;
    }

    public void SearchList(String searchText, DetailsRepeater.ImageStyle imagestyle) {
        int i;

        layoutContainer.removeAllViewsInLayout();

        if (recList != null) {
            if (Utility.IsNullOrEmpty(searchText)) {

                for (i = 0; i < recList.size(); i++) {
                    Recipient item = recList.get(i);

                    // The Flag style passes the recipient's country code for the image and shows
                    // the mobile number bare; other styles prefix it with "M: ".
                    if (imagestyle == DetailsRepeater.ImageStyle.Flag) {
                        layoutContainer.addView(repeater.CreateRepeaterItem(item.name, item.mobile, i, imagestyle, i == recList.size() - 1, item.countryCode));
                    } else {
                        layoutContainer.addView(repeater.CreateRepeaterItem(item.name, "M: " + item.mobile, i, imagestyle, i == recList.size() - 1));
                    }
                }
            } else {
                searchText = searchText.toLowerCase().trim();   // name match. Lowercase

                for (i = 0; i < recList.size(); i++) {
                    Recipient item = recList.get(i);

                    if (imagestyle == DetailsRepeater.ImageStyle.Flag) {
                        // Only the name is searched; a recipient whose name lacks the text is
                        // still added but hidden, so row positions stay equal to recList indexes.
                        layoutContainer.addView(repeater.CreateRepeaterItem(item.name, item.mobile, i, imagestyle, i == recList.size() - 1, item.name.toLowerCase().contains(searchText.toLowerCase()) == false, item.countryCode));
                    } else {
                        layoutContainer.addView(repeater.CreateRepeaterItem(item.name, "M: " + item.mobile, i, imagestyle, i == recList.size() - 1, item.name.toLowerCase().contains(searchText.toLowerCase()) == false));
                    }
                }
            }
        }
    }
}
