/*
 * Shows, as a popup-styled screen, the exchange rates from one source currency to each destination
 * country. The rate set arrives as JSON and the source currency code as a plain string, both in
 * intent extras. The screen closes at once if either is missing, if the rate set is empty, or if
 * there are no destination countries. Otherwise PopulateRepeater picks the rates whose source
 * matches, collects the destination countries that use each target currency, and sorts them by
 * name. It then adds one WalletRepeater row per country, with the rate looked up again by GetRate.
 */
package com.privorix.PrivoRix.Extras;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Repeaters.WalletRepeater;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.AppRate;
import com.privorix.PrivoRix.SpObjects.Country;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppRates extends AppCompatActivity {

    /**
     * Intent extra key whose value is an AppRate serialized as JSON and read with
     * AppRate.DeserializeFromJson.
     */
    public static final String AppRatesJSon = "APPRATESJSON";
    /**
     * Intent extra key holding the source currency code that rows are converted from.
     */
    public static final String AppRatesSourceCurrency = "APPRATESSOURCE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_rates);
        Utility.Page.MakePagePopupStyle(this);

        AppRate appRate = null;
        String sourceCurrency = "";
        Bundle b = getIntent().getExtras();
        if (b != null){
            appRate = AppRate.DeserializeFromJson(b.getString(AppRatesJSon));
            sourceCurrency = b.getString(AppRatesSourceCurrency);
        }


        ArrayList<Country> destCountries = SessionVariables.Get.DestinationCountries(this);
        // Every input must be present, because PopulateRepeater dereferences the rate list, the
        // country list and the currency without further null checks.
        if (appRate == null || appRate.vals == null || appRate.vals.isEmpty() || destCountries == null || Utility.IsNullOrEmpty(sourceCurrency)) {
            Utility.FinishActivity(this);
        } else {
            // Population runs synchronously on the UI thread between these two calls, so the
            // dialog only covers the time spent building rows.
            Utility.ProgressDialogShow(this,getString(R.string.Message_Loading));
            PopulateRepeater(appRate.vals, destCountries,sourceCurrency);
            Utility.ProgressDialogHide();
        }
    }

    private void PopulateRepeater(ArrayList<AppRate.Rate> appRates, ArrayList<Country> destCountries, String sourceCurrency){
        LinearLayout repeaterLayout = findViewById(R.id.AppRatesRepeaterLayout);
        WalletRepeater rep = new WalletRepeater(this,repeaterLayout,null);
        ArrayList<Country> addCountries = new ArrayList<>();
        boolean addedEuro = false;
        for(int i = 0; i < appRates.size(); i++) {
            AppRate.Rate r = appRates.get(i);
            // Only rates from the requested source count, compared ignoring case; rates from any
            // other currency are skipped entirely.
            if (r.a.equalsIgnoreCase(sourceCurrency)) {

                // Euro is shared by several destination countries, so the first euro rate adds all
                // of them and later euro rates add none.
                if (!addedEuro && r.b.equalsIgnoreCase(getString(R.string.CountryCurrency_EU))) {
                    for (int c = 0; c < destCountries.size(); c++) {
                        Country country = destCountries.get(c);
                        if (country.isDest && country.currency.equalsIgnoreCase(getString(R.string.CountryCurrency_EU))) {
                            addCountries.add(country);
                        }
                    }
                    addedEuro = true;
                }
                else if (!r.b.equalsIgnoreCase(getString(R.string.CountryCurrency_EU))) {
                    for (int c = 0; c < destCountries.size(); c++) {
                        Country country = destCountries.get(c);
                        if (country.isDest && country.currency.equalsIgnoreCase(r.b)) {
                            addCountries.add(country);
                        }
                    }
                }
            }
        }
        // Rows are ordered by country name, whatever order the rates came in.
        Collections.sort(addCountries, new CountryNameComparator());
        // firstItem is true only for the first row actually added, so it skips any null entries
        // before it.
        boolean firstItem = true;
        for (int a = 0; a < addCountries.size(); a++) {
            Country country = addCountries.get(a);
            if (country != null) {
                repeaterLayout.addView(rep.CreateRepeaterItem(country.code, country.currency, sourceCurrency, country.name, GetRate(appRates,sourceCurrency,country.currency), 1, a, firstItem, true));
                firstItem = false;
            }
        }
    }
    /**
     * Linear scan that returns the c value of the first non-null rate whose a and b equal source
     * and dest. The comparison uses equals, so case must match exactly, and it returns 0 when
     * nothing matches.
     */
    private double GetRate(ArrayList<AppRate.Rate> rates, String source, String dest) {
        for(int i = 0; i < rates.size(); i++) {
            AppRate.Rate r = rates.get(i);
            if (r != null && r.a.equals(source) && r.b.equals(dest)) {
                return r.c;
            }
        }
        return 0;
    }

    /**
     * Orders countries by String.compareTo on name, which is case-sensitive and lexicographic, so
     * "Zambia" sorts before "kenya".
     */
    public class CountryNameComparator implements Comparator<Country> {
        @Override
        public int compare(Country object1, Country object2) {

            return object1.name.compareTo(object2.name);
        }
    }
}
