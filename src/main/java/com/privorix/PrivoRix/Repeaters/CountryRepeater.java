/*
 * Builds a vertical list of country rows inside a supplied LinearLayout, each inflated row wrapped
 * in a clickable LinearLayout whose view id is that country's index in countryList. The
 * constructor loads countryList from the session store for the given list type and sorts it by
 * name. BuildPage then clears the container and adds the rows; for the separated ISO type it adds
 * destination countries first, then a divider, then the remaining ISO countries. OnSelect and
 * SearchList find rows later by those index ids, so they depend on BuildPage having run against
 * the same countryList. showMobileCode controls both whether the phone prefix is shown and which
 * row height is used.
 */
package com.privorix.PrivoRix.Repeaters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.Country;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CountryRepeater {

    private Context context;
    /**
     * Holds one of the four ListType constants below; BuildPage compares it with equals only after
     * finding countryList non-null.
     */
    private String countryListType;
    public LinearLayout layoutContainer;
    private LayoutInflater layoutInflater;
    /**
     * Per list; CreateOuterWrapper reads it to choose row height.
     */
    private Boolean showMobileCode = false;

    /**
     * These are the list-type keys the constructor accepts. ListTypeIsoSep loads the same ISO list
     * as ListTypeIso, but BuildPage puts the destination countries above a divider.
     */
    public static final String ListTypeSource = "LISTTYPESOURCE";
    public static final String ListTypeDest = "LISTTYPEDEST";
    public static final String ListTypeIso = "LISTTYPEISO";
    public static final String ListTypeIsoSep = "LISTTYPEISOSEP";

    /**
     * Sorted by name in the constructor. Row view ids are indexes into this list, so reordering or
     * replacing it after BuildPage makes OnSelect and SearchList address the wrong rows.
     */
    public ArrayList<Country> countryList = null;

    public CountryRepeater(Context context,
                           LinearLayout layoutContainer,
                           String countryListType,
                           Boolean showMobileCode) {

        this.context = context;
        this.layoutContainer = layoutContainer;
        this.countryListType = countryListType;
        this.layoutInflater = (LayoutInflater) this.context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.showMobileCode = showMobileCode;

        // Create list
        if (!Utility.IsNullOrEmpty(countryListType)) {

            // Maps the type string to a number for the loading switch. An unrecognised non-empty
            // type maps to -1, which no case handles, so no list is loaded for it.
            int listType;
            switch(countryListType) {
                case ListTypeDest:
                    listType = 1;
                    break;
                case ListTypeIso:
                    listType = 2;
                    break;
                case ListTypeIsoSep:
                    listType = 3;
                    break;
                case ListTypeSource:
                    listType = 0;
                    break;
                default:
                    listType = -1;
            }

            switch(listType) {
                case 0:
                    this.countryList = SessionVariables.Get.SourceCountries(this.context);
                    break;
                case 1:
                    this.countryList = SessionVariables.Get.DestinationCountries(this.context);
                    break;
                case 2:
                case 3:
                    this.countryList = SessionVariables.Get.IsoCountries(this.context);
                    break;
            }

            // Sorts in place with String.compareTo, so the order is case-sensitive: "Zambia" sorts
            // before "algeria" because uppercase letters compare lower.
            Collections.sort(countryList, new Comparator<Country>(){
                public int compare(Country country1, Country country2) {
                    // ## Ascending order
                    return country1.name.compareTo(country2.name);
                }
            });
        }
    }



    /**
     * Called to build view - loops through list performing RepeaterItem to append each design
     */
    public void BuildPage() {

        // Clears the old rows so that repeated calls do not duplicate them.
        layoutContainer.removeAllViewsInLayout();

        if (this.countryList != null) {

            if (this.countryList.size() == 0) {
                // An empty list shows an alert and adds no rows. A null list adds nothing and
                // shows no alert.
                Utility.Alert(this.context, this.context.getString(R.string.Message_NoCountries));
            }
            else {

                if (this.countryListType.equals(ListTypeIsoSep)) {

                    // The destination list is sorted on its own so the top section is also
                    // alphabetical.
                    ArrayList<Country> topCountries = SessionVariables.Get.DestinationCountries(this.context);
                    Collections.sort(topCountries, new Comparator<Country>(){
                        public int compare(Country country1, Country country2) {
                            // ## Ascending order
                            return country1.name.compareTo(country2.name);
                        }
                    });

                    // Records, for each top-section row, the index of the same country in
                    // countryList (matched by name). The top row reuses that id, and the lower
                    // loop leaves that country out.
                    ArrayList<Integer> arrIndexes = new ArrayList<>();

                    boolean isFirst = true;
                    for (int i = 0; i < topCountries.size(); i++) {

                        Country countryItem = topCountries.get(i);
                        // Example: destination countries [France, Kenya], with France at index 70
                        // and Kenya at 110 in countryList, give top rows with ids 70 and 110. The
                        // lower loop then skips indexes 70 and 110. A name not found in
                        // countryList gives -1.
                        arrIndexes.add(i, GetIndexByProperty(countryItem.name));

                        this.layoutContainer.addView(CreateRepeaterItem(countryItem.code, countryItem.name, countryItem.phonePrefix, arrIndexes.get(i), isFirst, false));
                        isFirst = false;
                    }

                    // Add divider
                    this.layoutContainer.addView(BuildDivider());

                    isFirst = true;
                    // Adds every countryList entry not already shown above, so each index appears
                    // as a row id at most once across both sections.
                    for (int index = 0; index < this.countryList.size(); index++) {

                        boolean add = true;
                        for(int j = 0; j < arrIndexes.size(); j++) {
                            // Comparing an Integer with an int unboxes it, so this compares
                            // values, not references.
                            if (arrIndexes.get(j) == index) {
                                add = false;
                                break;
                            }
                        }

                        if (add) {
                            Country countryItem = this.countryList.get(index);
                            this.layoutContainer.addView(CreateRepeaterItem(countryItem.code, countryItem.name, countryItem.phonePrefix, index, isFirst, false));
                            isFirst = false;
                        }
                    }
                }
                else {

                    // For the other list types, there is one row per country and the row id equals
                    // the index.
                    boolean isFirst = true;
                    for (int i = 0; i < this.countryList.size(); i++) {
                        Country countryItem = this.countryList.get(i);
                        this.layoutContainer.addView(CreateRepeaterItem(countryItem.code, countryItem.name, countryItem.phonePrefix, i, isFirst, false));
                        isFirst = false;
                    }
                }
            }
        }
    }

    /**
     * Builds a 20 px wrapper holding an 8 px grey bar with 6 px top and bottom margins (6 + 8 + 6
     * = 20). All these sizes are raw pixels, not dp.
     */
    private LinearLayout BuildDivider() {

        LinearLayout dividerItem = new LinearLayout(this.context);
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20);
        dividerItem.setLayoutParams(dividerLayoutParams);
        dividerItem.setOrientation(LinearLayout.VERTICAL);
        // Id -1 keeps the divider from matching any lookup by a non-negative country index.
        dividerItem.setId(-1);

        LinearLayout grey = new LinearLayout(this.context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8);
        params.setMargins(0, 6, 0, 6);
        grey.setLayoutParams(params);
        grey.setBackgroundColor(ContextCompat.getColor(this.context, R.color.DarkGrey));

        dividerItem.addView(grey);

        return dividerItem;
    }

    /**
     * Loops through list to find index for passed value (associated country name)
     * @param countryName String
     * @return int
     */
    private int GetIndexByProperty(String countryName) {

        // Returns -1 when no name matches. Null entries are skipped, and with duplicate names the
        // first match wins.
        int index = -1;

        for (int i = 0; i < this.countryList.size(); i++) {
            Country country = this.countryList.get(i);

            if (country != null) {
                if (country.name.equals(countryName)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }


    /**
     * Depending upon display type - show country name or mobile code
     *
     * @param flagCode - String code
     * @param countryName - String name
     * @param mobileCode - String mcc
     * @param position - Integer
     * @param isFirst - Boolean
     * @param hideItem - Boolean, hides the item when true
     * @return LinearLayout
     */
    public LinearLayout CreateRepeaterItem(String flagCode, String countryName, String mobileCode, int position, Boolean isFirst, Boolean hideItem) {

        // GONE, rather than INVISIBLE, makes a hidden row take up no space in the list.
        LinearLayout outerWrapper = CreateRepeaterItem(flagCode, countryName, mobileCode, position, isFirst);
        if (hideItem) {
            outerWrapper.setVisibility(View.GONE);
        }

        return outerWrapper;
    }


    /**
     * Depending upon display type - show country name or mobile code
     *
     * @param flagCode - String code
     * @param countryName - String name
     * @param mobileCode - String mcc
     * @param position - Integer
     * @param isFirst - Boolean
     * @return LinearLayout
     */
    public LinearLayout CreateRepeaterItem(String flagCode, String countryName, String mobileCode, int position, Boolean isFirst) {

        // Inflating with a null root ignores the layout's own root size; the outer wrapper
        // supplies the row height.
        View listItemView = this.layoutInflater.inflate(R.layout.repeateritem_country, null);

        ImageView imageView = listItemView.findViewById(R.id.RepeaterItemCountry_Flag);
        TextView txtOne = listItemView.findViewById(R.id.RepeaterItemCountry_One);
        TextView txtTwo = listItemView.findViewById(R.id.RepeaterItemCountry_Two);
        ImageView image = listItemView.findViewById(R.id.RepeaterItemTwoLine_Image);

        // If no flag drawable is found, the flag view is left as the layout defines it.
        Drawable myDrawable = Utility.Formatting.GetDrawableFlag(this.context, flagCode);

        if (myDrawable != null) {
            imageView.setImageDrawable(myDrawable);
        }

        if (Utility.IsNullOrEmpty(countryName)) {
            txtOne.setVisibility(View.GONE);
        } else {
            txtOne.setText(countryName);
        }

        // The prefix is shown only when it is present and this list enables mobile codes; for
        // example, "44" is shown as "+44".
        if (Utility.IsNullOrEmpty(mobileCode) || !showMobileCode) {
            txtTwo.setVisibility(View.GONE);
        } else {
            txtTwo.setText(String.format("+%1$s", mobileCode));
            txtTwo.setVisibility(View.VISIBLE);
        }

        // The tick is loaded, tinted and hidden here so that OnSelect only has to toggle its
        // visibility.
        image.setImageResource(R.drawable.tick);
        image.setVisibility(View.GONE);
        image.setColorFilter(ContextCompat.getColor(this.context, R.color.SpBlue), PorterDuff.Mode.SRC_ATOP);

        LinearLayout outerWrapper = CreateOuterWrapper(this.context, position);
        outerWrapper.addView(listItemView);

        return outerWrapper;
    }


    /**
     * Called from activity - loop through all countries and set text color based on if selected
     * @param context - Context
     * @param counter Integer
     * @param countryContainer LinearLayout
     * @param position int
     * @param multiSelect boolean
     */
    public void OnSelect(Context context, Integer counter, LinearLayout countryContainer, int position, boolean multiSelect) {

        // Requires a row with each id from 0 to counter - 1 in countryContainer, and requires each
        // row's first child to be the RelativeLayout root of the inflated row.
        for (int i = 0; i < counter; i++) {

            LinearLayout repeaterItem = countryContainer.findViewById(i);
            RelativeLayout relativeLayout = (RelativeLayout) repeaterItem.getChildAt(0);
            TextView txtOne = relativeLayout.findViewById(R.id.RepeaterItemCountry_One);
            TextView txtTwo = relativeLayout.findViewById(R.id.RepeaterItemCountry_Two);
            ImageView image = relativeLayout.findViewById(R.id.RepeaterItemTwoLine_Image);

            // The chosen row gets the selected styles and a visible tick. Every other row gets the
            // normal styles back, so only one row looks selected after each call.
            if (i == position) {

                Utility.Formatting.SetTextAppearance(context, txtOne, R.style.RepeaterItem_Selected);
                Utility.Formatting.SetTextAppearance(context, txtTwo, R.style.RepeaterItem_Secondary_Selected);
                if (multiSelect) {
                    image.setVisibility(View.VISIBLE);
                } else {
                    image.setVisibility(View.VISIBLE);
                }
            } else {
                Utility.Formatting.SetTextAppearance(context, txtOne, R.style.RepeaterItem);
                Utility.Formatting.SetTextAppearance(context, txtTwo, R.style.RepeaterItem_Secondary);
                if (multiSelect) {
                    image.setVisibility(View.GONE);
                } else {
                    image.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Called when a user enters search term - drives search behaviour
     *
     * @param search String
     */
    public void SearchList(String search) {

        if (countryList != null) {

            // An empty search makes rows 0 to size - 1 visible again.
            if (Utility.IsNullOrEmpty(search)) {

                for (int i = 0; i < countryList.size(); i++) {
                    LinearLayout lineItem = layoutContainer.findViewById(i);
                    lineItem.setVisibility(View.VISIBLE);
                }

            } else {

                // Stop lower case errors
                search = search.toLowerCase();
                // Both the search term and the country name are lowercased, and the term is
                // trimmed, before a substring match. For example, "  ger" becomes "ger" and
                // matches Germany, Algeria and Niger.
                search = search.trim();

                Country countryItem;
                LinearLayout repeaterItem;

                for (int i = 0; i < countryList.size(); i++) {

                    countryItem = countryList.get(i);
                    // Looks up each row by its index id, which reaches rows in both sections of
                    // the separated ISO layout.
                    repeaterItem = layoutContainer.findViewById(i);

                    if (!countryItem.name.toLowerCase().contains(search.toLowerCase())) {
                        repeaterItem.setVisibility(View.GONE);
                    } else {
                        repeaterItem.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------------------------------
    // Wrapper
    // --------------------------------------------------------------------------------------------------------------------

    private LinearLayout CreateOuterWrapper(Context context, int position) {

        LinearLayout repeaterItem = new LinearLayout(context);

        // Row height depends on this list's showMobileCode.
        int height = (showMobileCode) ? R.dimen.RepeaterCountry_HeightMobileCode : R.dimen.RepeaterCountry_Height;
        // height holds a dimension resource id; getDimension turns it into pixels, and FloatToInt
        // converts that for the layout params.
        float layoutHeight = context.getResources().getDimension(height);
        repeaterItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utility.Formatting.FloatToInt(layoutHeight)));
        repeaterItem.setOrientation(LinearLayout.VERTICAL);
        // The id is the index into countryList, and OnSelect and SearchList depend on it matching.
        repeaterItem.setId(position);
        repeaterItem.setClickable(true);

        return repeaterItem;
    }
}
