/*
 * Offers three ways to avoid fees and returns the one tapped. The caller's config string picks
 * which of two layout sections show. Three tinted arrows each finish the activity with RESULT_OK
 * and the name of the chosen SelectedType. Mixpanel logs both the opening and the choice. The
 * static GetConfigType gives callers the string that the private overload parses back.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

public class PopupZeroFees extends AppCompatActivity {

    public static final String ConfigTypeString = "CONFIGTYPESTR";

    public static final String SelectedTypeString = "SELECTEDTYPESTR";

    public enum ConfigType {
        Both,
        Bank,
        Speed
    }

    /**
     * Matching ignores case, so "BANK" or "Bank" gives Bank; a missing bundle, a missing key or
     * any other text gives Both.
     */
    private ConfigType GetConfigType(Bundle extras) {

        ConfigType configType;
        String typeName = extras != null ? extras.getString(ConfigTypeString, "") : "";
        if (typeName.toLowerCase().equals("bank")) configType = ConfigType.Bank;
        else if (typeName.toLowerCase().equals("speed")) configType = ConfigType.Speed;
        else configType = ConfigType.Both;

        return configType;
    }

    /**
     * Returns the lowercase names the private parser matches, so passing its output back selects
     * the same type; the trailing return exists because the switch has no default.
     */
    public static String GetConfigType(ConfigType configType) {

        switch (configType) {

            case Both:
                return "both";

            case Bank:
                return "bank";

            case Speed:
                return "speed";
        }

        return null;
    }

    public enum SelectedType {
        IncreaseAmount,
        BankTransfer,
        SlowerDeliveryTime
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_rates);

        Bundle extras = getIntent().getExtras();

        ConfigType configType = GetConfigType(extras);

        switch (configType) {

            // Bank shows only the first section, Speed only the second, and Both shows the two
            // together.
            case Bank:
                findViewById(R.id.PopupRatesLayout1).setVisibility(View.VISIBLE);
                findViewById(R.id.PopupRatesLayout2).setVisibility(View.GONE);
                break;

            case Speed:
                findViewById(R.id.PopupRatesLayout1).setVisibility(View.GONE);
                findViewById(R.id.PopupRatesLayout2).setVisibility(View.VISIBLE);
                break;

            case Both:
                findViewById(R.id.PopupRatesLayout1).setVisibility(View.VISIBLE);
                findViewById(R.id.PopupRatesLayout2).setVisibility(View.VISIBLE);
                break;
        }

        Utility.Page.MakePagePopupStyle(this);

        SetImageBlue(R.id.PopupRatesArrow1);
        SetImageBlue(R.id.PopupRatesArrow2);
        SetImageBlue(R.id.PopupRatesArrow3);

        Mixpanel.LogToMixpanel(this, "Send Money Wiz>> Zero fees?");
    }

    /**
     * The arrow is tinted and wired only when the view exists, so a missing arrow id is skipped
     * without error.
     */
    private void SetImageBlue(int id) {

        ImageView imageView = findViewById(id);
        if (imageView != null) {

            imageView.setColorFilter(ContextCompat.getColor(this, R.color.SpBlue), PorterDuff.Mode.SRC_ATOP);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Select(id);
                }
            });
        }
    }

    private void Select(int id) {

        // Defaults to IncreaseAmount, so the first arrow, or any id other than arrows 2 and 3,
        // returns it.
        SelectedType selZeroFees = SelectedType.IncreaseAmount;
        if (id == R.id.PopupRatesArrow2)
            selZeroFees = SelectedType.BankTransfer;
        else if (id == R.id.PopupRatesArrow3)
            selZeroFees = SelectedType.SlowerDeliveryTime;

        Mixpanel.LogToMixpanel(this, "Send Money Wiz>> Zero fees? >> " + selZeroFees.toString());

        Intent returnIntent = new Intent();

        returnIntent.putExtra("HOMEFUNCTONRETURN", "SENDZEROFEES");
        // Sends the enum constant name, for example "BankTransfer", which SelectedType.valueOf
        // turns back into the constant.
        returnIntent.putExtra(SelectedTypeString, selZeroFees.toString());

        setResult(RESULT_OK, returnIntent);
        Utility.FinishActivity(this);
    }
}
