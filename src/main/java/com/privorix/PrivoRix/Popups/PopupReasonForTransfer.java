/*
 * Lets the user choose a reason for a transfer from a list and returns it to the caller as an
 * activity result. onCreate reads any reason already chosen and builds the rows through
 * ReasonRepeater; if that reason is found, it is marked and scrolled into view. Tapping a row
 * returns RESULT_OK with the reason, while back, Close or a touch outside the window returns
 * RESULT_CANCELED. Both results carry the same HOMEFUNCTONRETURN value.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Repeaters.DetailsRepeater;
import com.privorix.PrivoRix.Repeaters.ReasonRepeater;
import com.privorix.PrivoRix.Utility;

public class PopupReasonForTransfer extends AppCompatActivity
{
    public static final String RecipientTransferReason = "RECPIENTTRANSREA";

    private ReasonRepeater reasonRepeater = null;
    private ScrollView scrollView = null;
    /**
     * Reason passed in by the caller. It stays null without extras and is empty when the key is
     * absent.
     */
    private String selectedValue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reason_for_transfer);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            selectedValue = extras.getString(RecipientTransferReason, "");
        }

        Utility.Page.MakePagePopupStyle(this);

        reasonRepeater = new ReasonRepeater(this, (LinearLayout) findViewById(R.id.ReasonsLayout));
        scrollView = findViewById(R.id.ReasonScrollLayout);

        // Touches outside the window go to the windows behind it, and the activity also receives
        // ACTION_OUTSIDE, which onTouchEvent turns into a cancel.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        BuildReasonRepeater();
    }

    @Override
    public void onBackPressed()
    {
        // The cancel result is set before the default back handling ends the activity.
        CloseActivityNegative();
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (MotionEvent.ACTION_OUTSIDE == event.getAction())
        {
            CloseActivityNegative();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void CloseActivityNegative()
    {
        Intent oIntent = new Intent();
        oIntent.putExtra("HOMEFUNCTONRETURN", "SENDMONEYREASEL");
        setResult(RESULT_CANCELED, oIntent);
        Utility.FinishActivity(this);
    }

    private void BuildReasonRepeater()
    {
        reasonRepeater.BuildPage(DetailsRepeater.ImageStyle.Tick);
        AddClicks();
        if (Utility.IsNullOrEmpty(selectedValue)) { return; }

        // Finds the first reason equal to the passed value; case counts.
        for (int i = 0; i < reasonRepeater.reaList.size(); i++)
        {
            if (reasonRepeater.reaList.get(i).equals(selectedValue))
            {
                reasonRepeater.OnSelect(this, reasonRepeater.layoutContainer.getChildCount(), reasonRepeater.layoutContainer, i);

                if (scrollView != null)
                {
                    // Scrolls so the row above the match sits at the top. With a row height of 60
                    // pixels and a match at index 4, screenY is 180; at index 0 the value is
                    // negative.
                    int screenY = Utility.Formatting.FloatToInt(this.getResources().getDimension(R.dimen.Repeaters_Height)) * (i - 1);

                    // Posted so the scroll runs after onCreate returns and the rows are laid out.
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollView.smoothScrollTo(0, screenY);
                        }
                    });
                }

                break;
            }
        }
    }

    private void AddClicks()
    {
        for (int i = 0; i < reasonRepeater.layoutContainer.getChildCount(); i++)
        {
            // Rows are found by a view id equal to their index, and the same id indexes reaList
            // when a row is tapped.
            View oLayout = reasonRepeater.layoutContainer.findViewById(i);
            oLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    reasonRepeater.OnSelect(v.getContext(), reasonRepeater.layoutContainer.getChildCount(), reasonRepeater.layoutContainer, v.getId());

                    SelectReason(reasonRepeater.reaList.get(v.getId()));
                }
            });
        }
    }

    private void SelectReason(String reason)
    {
        Intent oIntent = new Intent();
        oIntent.putExtra("HOMEFUNCTONRETURN", "SENDMONEYREASEL");
        oIntent.putExtra(RecipientTransferReason, reason);
        setResult(RESULT_OK, oIntent);
        Utility.FinishActivity(this);
    }

    public void Close(View v)
    {
        CloseActivityNegative();
    }
}
