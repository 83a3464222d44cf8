/*
 * Displays a promo message passed in the PROMOPOPCONFMESS extra. On close, it either finishes or
 * starts CapoActivity when that activity is not launched.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.CapoActivity;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

public class PopupPromo extends AppCompatActivity
{
    public static String PromoConfigText = "PROMOPOPCONFMESS";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_promo);

        String text = getIntent().getStringExtra(PromoConfigText);

        // With no text there is nothing to show, so it closes at once, before the popup style or
        // views are set up.
        if (Utility.IsNullOrEmpty(text))
        {
            Finish();
            return;
        }

        Utility.Page.MakePagePopupStyle(this);

        MaterialTextView view = findViewById(R.id.PopupPromoText);
        view.setText(text);

        // Button Click
        findViewById(R.id.PopupPromoButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Finish();
            }
        });
    }

    /**
     * Finishes only when CapoActivity reports it is launched. Otherwise it starts CapoActivity
     * without finishing this popup.
     */
    private void Finish()
    {
        if (CapoActivity.IsLaunched())
            Utility.FinishActivity(this);
        else
            startActivity(new Intent(this, CapoActivity.class));
    }
}
