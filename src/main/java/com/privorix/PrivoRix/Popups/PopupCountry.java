/*
 * Shows a searchable country list as a popup and returns the chosen country to the caller through
 * setResult. Extras set the list variety, a name to preselect and scroll to, whether mobile codes
 * show, and an int that is passed back unchanged. CountryRepeater builds the rows, and AddClicks
 * wires each row so a tap highlights it and calls SelectCountry, which returns RESULT_OK. Back or
 * a touch outside the window returns RESULT_CANCELED instead. Search swaps the label for an edit
 * box that refilters the repeater on every change.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Repeaters.CountryRepeater;
import com.privorix.PrivoRix.SpObjects.Country;
import com.privorix.PrivoRix.Utility;

// Local key-value pairs to Intents

public class PopupCountry extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * Boolean extra. It also selects the taller row height used when scrolling to the preselected
     * country.
     */
    public static final String ShowMobileCode = "SHOWMOBILECODE";
    public static final String CountryListType = "COUNTRYLISTTYPE"; // Pass in what variety of country we are looking for
    /**
     * Int extra from the caller, echoed back unchanged in the RESULT_OK intent.
     */
    public static final String ReturnInt = "COUNTRYRETURNINT";
    /**
     * Used both as the HOMEFUNCTONRETURN value in every result and as the key for the chosen name.
     */
    public static final String CountrySelected = "COUNTRYSELELECTED";
    /**
     * Extra holding the name to preselect. It is matched exactly against row text and country
     * names.
     */
    public static final String CountryName = "SELCOUNTRYCODE";

    private CountryRepeater repeater = null;
    private ScrollView scrollView = null;
    private String selectedCountryName = "";
    private String countryListType = "";
    private boolean showMobileCode = false;
    private int returnInt = 0;
    /**
     * Set at the end of onCreate. SelectCountry and SearchClick use it to hide and show the
     * keyboard.
     */
    InputMethodManager imm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_select);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            countryListType = extras.getString(CountryListType);
            selectedCountryName = extras.getString(CountryName);
            showMobileCode = extras.getBoolean(ShowMobileCode);
            // Defaults to 0 when the caller passes no int.
            returnInt = extras.getInt(ReturnInt, 0);
        }

        Utility.Page.MakePagePopupStyle(this);

        ImageView iconSearch = (ImageView) findViewById(R.id.CountrySelectIconSearch);
        if (iconSearch != null) {
            iconSearch.setColorFilter(ContextCompat.getColor(this,R.color.White), PorterDuff.Mode.SRC_ATOP);
        }

        // The repeater takes countryListType and showMobileCode, so the extras must be read before
        // this line.
        repeater = new CountryRepeater(this, (LinearLayout) findViewById(R.id.CountryLayout), countryListType, showMobileCode);
        scrollView = (ScrollView) findViewById(R.id.CountryScrollLayout);
        // Not-touch-modal lets touches outside the window pass through. Watch-outside-touch
        // delivers them here as ACTION_OUTSIDE, which onTouchEvent turns into a cancel.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        BuildCountryRepeater();

        // Hides the shared progress dialog once the list is built.
        Utility.ProgressDialogHide();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onBackPressed()
    {
        // Sets the cancel result before the default back handling runs.
        CloseActivityNegative();
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // An outside touch cancels the popup, and returning true consumes the event.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()){
            CloseActivityNegative();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void CloseActivityNegative()
    {
        Intent resultIntent = new Intent();
        // Even on cancel, the caller gets CountrySelected as the return marker, but with no
        // country name extra.
        resultIntent.putExtra("HOMEFUNCTONRETURN", CountrySelected);
        setResult(RESULT_CANCELED, resultIntent);
        Utility.FinishActivity(this);
    }

    /**
     * Builds the rows and click handlers. Then, if a name was passed in, it finds that row,
     * highlights it and scrolls to it. Only the first row whose text equals the name exactly is
     * used.
     */
    private void BuildCountryRepeater()
    {
        repeater.BuildPage();
        AddClicks();
        if (!Utility.IsNullOrEmpty(selectedCountryName))
        {
            for (int i = 0; i < repeater.layoutContainer.getChildCount(); i++)
            {
                View currentLayout = repeater.layoutContainer.getChildAt(i);
                TextView countryName = (TextView) currentLayout.findViewById(R.id.RepeaterItemCountry_One);
                if (countryName != null && countryName.getText().toString().equals(selectedCountryName))
                {
                    int j = 0;
                    // j becomes the country's index in countryList, which OnSelect takes. If no
                    // country has that name, j ends equal to the list size.
                    for (Country country : repeater.countryList) { if (country.name.equals(selectedCountryName)) { break; }
                                                               j++; }
                    repeater.OnSelect(this, repeater.countryList.size(), repeater.layoutContainer, j, false);

                    // Scroll to the selected country
                    if(scrollView != null)
                    {
                        int rowHeight = Utility.Formatting.FloatToInt(getResources().getDimension(showMobileCode ? R.dimen.RepeaterCountry_HeightMobileCode : R.dimen.RepeaterCountry_Height));
                        // The scroll target is one row above the match. For example, a match at
                        // row 5 with 48 px rows gives (5 - 1) * 48 = 192 px.
                        final int height = (i - 1) * rowHeight;
                        // post defers the scroll until after pending layout, so the list has its
                        // real height when it scrolls.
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
    }

    /**
     * Relies on the repeater giving the row for countryList index k the view id k. The lookup
     * finds rows by that id, and the listener uses view.getId() to index countryList. A row
     * without its id makes findViewById return null.
     */
    private void AddClicks()
    {
        for (int i = 0; i < repeater.countryList.size(); i++)
        {
            View item = repeater.layoutContainer.findViewById(i);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Highlights the tapped row first, then returns its country to the caller.
                    repeater.OnSelect(view.getContext(), repeater.countryList.size(), repeater.layoutContainer, view.getId(), false);
                    SelectCountry(repeater.countryList.get(view.getId()).name);
                }
            });
        }
    }

    public void SelectCountry(String countryName)
    {
        View currentFocus = getCurrentFocus(); // Hide the keyboard before going back
        if (currentFocus != null) { imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0); }
        // Besides the chosen name, the result echoes the list type, mobile-code flag and return
        // int exactly as they came in.
        Intent intent = new Intent();
        intent.putExtra("HOMEFUNCTONRETURN", CountrySelected);
        intent.putExtra(CountrySelected, countryName);
        intent.putExtra(CountryListType, countryListType);
        intent.putExtra(ShowMobileCode, showMobileCode);
        intent.putExtra(ReturnInt, returnInt);
        setResult(RESULT_OK, intent);
        Utility.FinishActivity(this);
    }

    /**
     * Swaps the search label for the edit box and focuses it with the keyboard shown. Running this
     * again would add a second text watcher, so the search layout's click listener is cleared.
     */
    public void SearchClick(View v)
    {
        TextView searchText = (TextView) findViewById(R.id.CountrySearchText);
        if (searchText != null) { searchText.setVisibility(View.GONE); }
        LinearLayout searchLayout = (LinearLayout) findViewById(R.id.CountrySearch);
        if (searchLayout != null) { searchLayout.setOnClickListener(null); }
        EditText searchEdit = (EditText) findViewById(R.id.CountrySearchEdit);
        if (searchEdit != null)
        {
            searchEdit.setVisibility(View.VISIBLE);
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable search) { repeater.SearchList(search.toString()); }
            });
            searchEdit.requestFocus();
            // SHOW_IMPLICIT opens the keyboard for the edit box that just took focus.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }
}
