/*
 * Builds one rate row per destination country for the user's wallet currency inside a
 * caller-supplied LinearLayout. The constructor builds the rows at once from country charges
 * cached in the session, or starts a GetExchangeRate fetch whose callback builds them later; a
 * null user gets no rows. BuildPage puts the preferred country first, then each other matching
 * destination, and skips repeats and the user's own country. Each row from CreateRepeaterItem sits
 * in a wrapper whose view id is its position. usedCountries records the country codes in that same
 * order, so GetSelectedCountry can turn a clicked position back into a code.
 */
package com.privorix.PrivoRix.Repeaters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.Country;
import com.privorix.PrivoRix.SpObjects.CountryCharge;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpTasks.CountryCharges;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class WalletRepeater {

    private Context context;
    private SpUser user;
    private LayoutInflater layoutInflater;
    public LinearLayout layoutContainer;
    private ArrayList<CountryCharge> charges;
    private ArrayList<Country> isoCountries;
    /**
     * Destination codes in the order their rows were added, so index i belongs to the wrapper with
     * id i; BuildPage replaces it on every build.
     */
    private ArrayList<String> usedCountries;

    public WalletRepeater(Context context, LinearLayout layoutContainer, SpUser user) {

        this.context = context;
        this.layoutContainer = layoutContainer;
        this.layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.user = user;

        if (user != null) {

            charges = SessionVariables.Get.CountryCharges(context);

            // When charges were already cached, the rows are built here, so the caller finds them
            // on return; otherwise only in the fetch callback.
            if (charges == null) {
                // Runs asynchronously; if the fetch reports an error or returns no rates, charges
                // stays null and the container is left as it was.
                new GetExchangeRate(context).execute();
            } else {
                isoCountries = SessionVariables.Get.IsoCountries(context);
                BuildPage();
            }
        }
    }

    /**
     * Fetches country charges and builds the page from them only when the fetch returned rates
     * without an error message.
     */
    private class GetExchangeRate extends CountryCharges {

        GetExchangeRate(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (Utility.IsNullOrEmpty(errorMessage) && GetRates() != null) {

                charges = GetRates();
                isoCountries = SessionVariables.Get.IsoCountries(context);
                BuildPage();
            }
        }
    }

    private void BuildPage() {

        // Clearing old rows first and starting a fresh usedCountries together keeps positions and
        // ids aligned when the page is rebuilt.
        layoutContainer.removeAllViewsInLayout();

        usedCountries = new ArrayList<>();

        // Both callers set charges to a non-null list before this runs; an empty list or a missing
        // ISO country list leaves the container empty.
        if (charges.size() > 0) {
            if (isoCountries != null && isoCountries.size() > 0) {

                //do preferred first
                boolean preferredUsed = false;
                String preferredCountryCode = user.preferredCountryCode;
                String sourceCurrency = user.walletCurrency;

                // If the wallet currency is null, no rows are added at all, because
                // equalsIgnoreCase(null) returns false in both loops.
                if (!Utility.IsNullOrEmpty(preferredCountryCode) && !Utility.IsNullOrEmpty(sourceCurrency)) {

                    Country preferredCountry = Utility.Country.GetCountryFromCountryCode(isoCountries, preferredCountryCode);

                    if (preferredCountry != null) {

                        for (int i = 0; i < charges.size(); i++) {

                            CountryCharge charge = charges.get(i);

                            // The first charge matching the wallet currency, the preferred
                            // country's code and that country's own currency wins, and the break
                            // stops the scan.
                            if (charge.sourceCurrency.equalsIgnoreCase(sourceCurrency)
                                    && charge.destinationCountry.equalsIgnoreCase(preferredCountry.code)
                                    && charge.destinationCurrency.equalsIgnoreCase(preferredCountry.currency)
                                    && charge.deliveries != null) {

                                layoutContainer.addView(CreateRepeaterItem(charge.destinationCountry,
                                        charge.destinationCurrency,
                                        sourceCurrency,
                                        preferredCountry.name,
                                        charge.deliveries.get(0).rate,
                                        (double) user.walletBalance.intValue() / 100,
                                        0,
                                        true));

                                usedCountries.add(charge.destinationCountry);
                                preferredUsed = true;
                                break;
                            }
                        }
                    }
                }

                //do the rest
                String userCountryCode = user.countryCode;
                // Starting at 1 after a preferred row keeps the wrapper ids contiguous, and only
                // the row at position 0 is flagged as first.
                int counter = preferredUsed ? 1 : 0;

                for (int i = 0; i < charges.size(); i++) {

                    CountryCharge charge = charges.get(i);

                    // The contains check keeps the preferred country and repeated destinations
                    // from getting a second row; unlike the other comparisons it is
                    // case-sensitive.
                    if (charge.sourceCurrency.equalsIgnoreCase(sourceCurrency)
                            && !usedCountries.contains(charge.destinationCountry)
                            && !charge.destinationCountry.equalsIgnoreCase(userCountryCode)
                            && charge.deliveries != null) {

                        Country country = Utility.Country.GetCountryFromCountryCode(isoCountries, charge.destinationCountry);

                        // A row needs a known country whose currency matches the charge and a
                        // positive first-delivery rate; counter advances only when a row is added.
                        if (country != null && country.currency.equalsIgnoreCase(charge.destinationCurrency) && charge.deliveries.get(0).rate > 0) {

                            layoutContainer.addView(CreateRepeaterItem(charge.destinationCountry,
                                    charge.destinationCurrency,
                                    sourceCurrency,
                                    country.name,
                                    charge.deliveries.get(0).rate,
                                    (double) user.walletBalance.intValue() / 100,
                                    counter,
                                    counter == 0));

                            usedCountries.add(charge.destinationCountry);
                            counter++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same row as the full overload, with isForBottom false.
     */
    public LinearLayout CreateRepeaterItem(String destinationCountry, String destinationCurrency, String sourceCurrency, String countryName, double amount, double walletAmount, int position, boolean isFirst) {
        return CreateRepeaterItem(destinationCountry, destinationCurrency, sourceCurrency, countryName, amount, walletAmount, position, isFirst, false);
    }

    public LinearLayout CreateRepeaterItem(String destinationCountry, String destinationCurrency, String sourceCurrency, String countryName, double amount, double walletAmount, int position, boolean isFirst, boolean isForBottom) {

        // Inflated with no parent; the wrapper from CreateOuterWrapper becomes its parent below.
        View repeaterDynamicView = layoutInflater.inflate(R.layout.repeateritem_walletcountry, null);

        ImageView image = (ImageView) repeaterDynamicView.findViewById(R.id.RepeaterItemWallet_Flag);
        TextView text = (TextView) repeaterDynamicView.findViewById(R.id.RepeaterItemWallet_Text);
        TextView textAmount = (TextView) repeaterDynamicView.findViewById(R.id.RepeaterItemWallet_Amount);
        TextView textCurrencySource = (TextView) repeaterDynamicView.findViewById(R.id.RepeaterItemWallet_CurrencySource);
        TextView textCurrencyDest = (TextView) repeaterDynamicView.findViewById(R.id.RepeaterItemWallet_CurrencyDest);

        // setPadding takes raw pixels, so this inset does not scale with screen density.
        if (isForBottom) {
            repeaterDynamicView.setPadding(5, 0, 5, 0);
        }

        // When no flag drawable is found, the ImageView keeps whatever its layout gives it.
        Drawable flag = Utility.Formatting.GetDrawableFlag(context, destinationCountry);
        if (flag != null) {
            image.setImageDrawable(flag);
        }

        text.setText(GetShortenedNameIfNeeded(countryName, destinationCountry));

        // A rate above 1 shows the whole wallet converted, e.g. 80 × 123.45 = 9876. A rate of 1 or
        // less swaps the currency labels and shows the reciprocal instead, e.g. 0.8 shows 1.25,
        // and exactly 1 shows 1.
        if (amount > 1) {

            textCurrencySource.setText(sourceCurrency);
            textCurrencyDest.setText(destinationCurrency);

            textAmount.setText(Utility.Formatting.FormatDouble(amount * walletAmount, true));

        } else {

            textCurrencySource.setText(destinationCurrency);
            textCurrencyDest.setText(sourceCurrency);

            // The reciprocal rate: one unit of the destination currency in the source currency.
            double valueAmount = 1 / amount;
            String valueAmountFormat;

            // Only a destination currency equal to the CountryCurrency_IN resource gets three
            // decimals.
            if (destinationCurrency.equalsIgnoreCase(context.getString(R.string.CountryCurrency_IN))) {
                valueAmountFormat = Utility.Formatting.FormatDoubleToThreeDecimal(valueAmount);
            } else {
                valueAmountFormat = Utility.Formatting.FormatDouble(valueAmount, true);
            }

            textAmount.setText(valueAmountFormat);
        }

        // INVISIBLE hides the divider on the top row but keeps its space, so rows keep the same
        // height.
        if (isFirst) {
            repeaterDynamicView.findViewById(R.id.RepeaterItemWallet_Divider).setVisibility(View.INVISIBLE);
        }

        // The position becomes the wrapper's view id, which callers can map back through
        // GetSelectedCountry.
        LinearLayout layoutOuter = CreateOuterWrapper(context, position);
        layoutOuter.addView(repeaterDynamicView);

        return layoutOuter;
    }

    /**
     * Swaps in a short name from resources for the codes in CountryCode_GB and CountryCode_CD; any
     * other code keeps countryName unchanged.
     */
    private String GetShortenedNameIfNeeded(String countryName, String countryCode) {

        String shortName = countryName;

        if (countryCode.equalsIgnoreCase(context.getString(R.string.CountryCode_GB))) {
            shortName = context.getString(R.string.CountryNameShort_GB);
        } else if (countryCode.equalsIgnoreCase(context.getString(R.string.CountryCode_CD))) {
            shortName = context.getString(R.string.CountryNameShort_CD);
        }

        return shortName;
    }

    /**
     * Full-width vertical wrapper that is clickable, with the row position as its view id, so
     * click handlers can read the position back.
     */
    private static LinearLayout CreateOuterWrapper(Context context, int position) {

        LinearLayout layoutOuter = new LinearLayout(context);

        layoutOuter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutOuter.setOrientation(LinearLayout.VERTICAL);
        layoutOuter.setId(position);
        layoutOuter.setClickable(true);

        return layoutOuter;
    }

    /**
     * Returns an empty string before any page is built or when the position is past the last row;
     * positions are expected to be non-negative, as the wrapper ids are.
     */
    public String GetSelectedCountry(int positionInPage) {

        if (usedCountries != null && positionInPage < usedCountries.size()) {
            return usedCountries.get(positionInPage);
        } else {
            return "";
        }
    }
}
