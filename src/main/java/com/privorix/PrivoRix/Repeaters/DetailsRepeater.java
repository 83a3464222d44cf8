package com.privorix.PrivoRix.Repeaters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

/**
 * Builds detail rows of up to three text lines with an optional arrow, tick or flag image; each
 * wrapper's view id is its position.
 */
public class DetailsRepeater {

    private Context context;
    public LinearLayout layoutContainer;
    private LayoutInflater layoutInflater;

    public DetailsRepeater(Context context, LinearLayout layoutContainer) {
        this.context = context;
        this.layoutContainer = layoutContainer;
        this.layoutInflater = (LayoutInflater) this.context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Called to create Details layout for display
     * @param firstLine String
     * @param secondLine String
     * @param position int
     * @param imageStyle ImageStyle
     * @param noDivider Boolean
     * @param hideItem Boolean, hides the item when true
     * @return LinearLayout
     */
    public LinearLayout CreateRepeaterItem(String firstLine, String secondLine, int position, ImageStyle imageStyle, Boolean noDivider, Boolean hideItem) {
        // Empty strings for the third line and country code leave that line hidden and give no
        // flag.
        LinearLayout lineItem = CreateRepeaterItem(firstLine, secondLine, "", position, imageStyle, noDivider, "");
        if (hideItem) {
            lineItem.setVisibility(View.GONE);
        }

        return lineItem;
    }

    /**
     * Called to create Details layout for display
     * @param firstLine String
     * @param secondLine String
     * @param position int
     * @param imageStyle ImageStyle
     * @param noDivider Boolean
     * @param hideItem Boolean, hides the item when true
     * @param countryCode String
     * @return LinearLayout
     */
    public LinearLayout CreateRepeaterItem(String firstLine, String secondLine, int position, ImageStyle imageStyle, Boolean noDivider, Boolean hideItem, String countryCode) {
        LinearLayout lineItem = CreateRepeaterItem(firstLine, secondLine, "", position, imageStyle, noDivider, countryCode);
        if (hideItem) {
            lineItem.setVisibility(View.GONE);
        }

        return lineItem;
    }

    /**
     * Called to create Details layout for display
     * @param firstLine String
     * @param position int
     * @param imageStyle ImageStyle
     * @param noDivider Boolean
     * @return LinearLayout
     */
    public LinearLayout CreateRepeaterItem(String firstLine, int position, ImageStyle imageStyle, Boolean noDivider) {
        return CreateRepeaterItem(firstLine, "", "", position, imageStyle, noDivider, "");
    }

    /**
     * Called to create Details layout for display
     * @param firstLine String
     * @param secondLine String
     * @param position int
     * @param imageStyle ImageStyle
     * @param noDivider Boolean
     * @return LinearLayout
     */
    public LinearLayout CreateRepeaterItem(String firstLine, String secondLine, int position, ImageStyle imageStyle, Boolean noDivider) {
        return CreateRepeaterItem(firstLine, secondLine, "", position, imageStyle, noDivider, "");
    }


    /**
     * Called to create Details layout showing the flag of the passed country code next to the list item
     * @param firstLine String
     * @param secondLine String
     * @param position int
     * @param imageStyle ImageStyle
     * @param noDivider Boolean
     * @param countryCode String
     * @return LinearLayout
     */
    public LinearLayout CreateRepeaterItem(String firstLine, String secondLine, int position, ImageStyle imageStyle, Boolean noDivider, String countryCode) {
        return CreateRepeaterItem(firstLine, secondLine, "", position, imageStyle, noDivider, countryCode);
    }

    /**
     * Called to build up a Details repeater item
     * @param firstLine String
     * @param secondLine String
     * @param thirdLine String
     * @param position int
     * @param imageStyle ImageStyle
     * @param noDivider Boolean
     * @return LinearLayout
     */
    public LinearLayout CreateRepeaterItem(String firstLine, String secondLine, String thirdLine, int position, ImageStyle imageStyle, Boolean noDivider) {
        return CreateRepeaterItem(firstLine, secondLine, thirdLine, position, imageStyle, noDivider, "");
    }

    /**
     * Called to build up a Details repeater item
     * @param firstLine String
     * @param secondLine String
     * @param thirdLine String
     * @param position int
     * @param imageStyle ImageStyle
     * @param noDivider Boolean
     * @param countryCode String
     * @return LinearLayout
     */
    public LinearLayout CreateRepeaterItem(String firstLine, String secondLine, String thirdLine, int position, ImageStyle imageStyle, Boolean noDivider, String countryCode) {

        View listItemView = this.layoutInflater.inflate(R.layout.repeateritem_details, null);

        MaterialTextView txtOne = listItemView.findViewById(R.id.RepeaterItemDetails_One);
        MaterialTextView txtTwo = listItemView.findViewById(R.id.RepeaterItemDetails_Two);
        MaterialTextView txtThree = listItemView.findViewById(R.id.RepeaterItemDetails_Three);
        ImageView image = listItemView.findViewById(R.id.RepeaterItemTwoLine_Image);

        if (Utility.IsNullOrEmpty(firstLine)) {
            txtOne.setVisibility(View.GONE);
        }
        else {
            txtOne.setText(firstLine);
        }

        if (Utility.IsNullOrEmpty(secondLine)) {
            txtTwo.setVisibility(View.GONE);
        }
        else {
            txtTwo.setText(secondLine);
        }

        if (Utility.IsNullOrEmpty(thirdLine)) {
            txtThree.setVisibility(View.GONE);
        }
        else {
            txtThree.setText(thirdLine);
        }

        if (noDivider) {
            View divider = listItemView.findViewById(R.id.RepeaterItemDetails_Divider);
            // Uses INVISIBLE instead of GONE so rows keep the same height whether or not the
            // divider shows.
            divider.setVisibility(View.INVISIBLE);
        }

        if (imageStyle == ImageStyle.NextArrow) {
            image.setImageResource(R.drawable.nextarrow);
            image.setColorFilter(ContextCompat.getColor(this.context, R.color.SpBlue), PorterDuff.Mode.SRC_ATOP);
        }
        else if (imageStyle == ImageStyle.Tick) {
            image.setImageResource(R.drawable.tick);
            // The tick starts invisible but still takes up space; OnSelect makes it visible.
            image.setVisibility(View.INVISIBLE);
            image.setColorFilter(ContextCompat.getColor(this.context, R.color.SpBlue), PorterDuff.Mode.SRC_ATOP);
        }
        else if (imageStyle == ImageStyle.Flag && !Utility.IsNullOrEmpty(countryCode)) {

            Drawable myDrawable = Utility.Formatting.GetDrawableFlag(this.context, countryCode);

            if (myDrawable == null) {
                image.setVisibility(View.GONE);
            }
            else {
                image.setImageDrawable(myDrawable);
                // Raw pixels; this changes the inflated params in place before the view is
                // attached.
                image.getLayoutParams().height = 55;
            }
        }
        else {
            // default to no image
            image.setVisibility(View.GONE);
        }

        LinearLayout lineItem = CreateOuterWrapper(this.context, position);
        lineItem.addView(listItemView);

        return lineItem;
    }

    // --------------------------------------------------------------------------------------------------------------------
    // Wrapper
    // --------------------------------------------------------------------------------------------------------------------

    public static LinearLayout CreateOuterWrapper(Context context, int position) {
        return CreateOuterWrapper(context, position, R.dimen.Repeaters_Height);
    }

    /**
     * heightDimenId is a dimension resource id; getDimension converts it to pixels.
     */
    public static LinearLayout CreateOuterWrapper(Context context, int position, int heightDimenId) {

        LinearLayout repeaterItem = new LinearLayout(context);
        repeaterItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utility.Formatting.FloatToInt(context.getResources().getDimension(heightDimenId))));
        repeaterItem.setOrientation(LinearLayout.VERTICAL);
        repeaterItem.setId(position);
        repeaterItem.setClickable(true);

        return repeaterItem;
    }

    /**
     * Called from activity - loop through all and set text color based on if selected
     * @param context - Context
     * @param counter Integer
     * @param container LinearLayout
     * @param position int
     */
    public void OnSelect(Context context, Integer counter, LinearLayout container, int position) {
        this.OnSelect(context, counter, container, position, ImageFunction.ShowSelected);
    }

    /**
     * Called from activity - loop through all and set text color based on if selected
     * @param context Context
     * @param counter Integer
     * @param container LinearLayout
     * @param position int
     * @param imageFunction ImageFunction
     */
    public void OnSelect(Context context, Integer counter, LinearLayout container, int position, ImageFunction imageFunction) {

        for (int i = 0; i < counter; i++) {

            LinearLayout repeaterItem = container.findViewById(i);
            RelativeLayout relativeLayout = (RelativeLayout) repeaterItem.getChildAt(0);
            MaterialTextView txtOne = relativeLayout.findViewById(R.id.RepeaterItemDetails_One);
            MaterialTextView txtTwo = relativeLayout.findViewById(R.id.RepeaterItemDetails_Two);
            ImageView image = relativeLayout.findViewById(R.id.RepeaterItemTwoLine_Image);

            if (i == position) {

                Utility.Formatting.SetTextAppearance(context, txtOne, R.style.RepeaterItem_Selected);
                Utility.Formatting.SetTextAppearance(context, txtTwo, R.style.RepeaterItem_Secondary_Selected);

                switch(imageFunction) {
                    case ShowAll:
                    case ShowSelected:
                        image.setVisibility(View.VISIBLE);
                        break;
                    case ShowUnselected:
                        image.setVisibility(View.INVISIBLE);
                        break;
                }

            }
            else {

                Utility.Formatting.SetTextAppearance(context, txtOne, R.style.RepeaterItem);
                Utility.Formatting.SetTextAppearance(context, txtTwo, R.style.RepeaterItem_Secondary);

                switch(imageFunction) {
                    case ShowAll:
                    case ShowUnselected:
                        image.setVisibility(View.VISIBLE);
                        break;
                    case ShowSelected:
                        image.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }
    }

    /**
     * Enum - used for style of image next to container item
     */
    public enum ImageStyle {
        NextArrow,
        Tick,
        Flag,
        Nothing
    }

    /**
     * Chooses which rows show their image after a selection in OnSelect.
     */
    public enum ImageFunction {
        ShowSelected,
        ShowUnselected,
        ShowAll,
    }

}
