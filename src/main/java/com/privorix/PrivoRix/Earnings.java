/*
 * Lists the user's referral earnings on a swipe-to-refresh page, building the rows through
 * EarningsRepeater with the currency of the user's country. Earnings already held in the session
 * are shown at once. Otherwise a progress dialog is shown while the ReferralEarnings task fetches
 * them, and its PostExecute rebuilds the page and clears both the dialog and the refresh spinner.
 * An empty list switches to an empty-state image and label, and the invite button returns a result
 * to the calling screen instead of opening invites itself.
 */
package com.privorix.PrivoRix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privorix.PrivoRix.Repeaters.EarningsRepeater;
import com.privorix.PrivoRix.SpObjects.Earning;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpTasks.ReferralEarnings;
import com.privorix.PrivoRix.SpTasks.User;

import java.util.ArrayList;

public class Earnings extends AppCompatActivity {

    private EarningsRepeater earningsRepeater = null;

    private SwipeRefreshLayout swipeLayout = null;

    private ImageView imageEmpty = null;
    private TextView labelEmpty = null;

    private TextView labelHeader = null;
    private Button buttonInvite = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.earnings);

        final SpUser user = SessionVariables.Get.User(this);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.EarningsSwipeContainer);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RefreshEarningsList();
            }
        });

        earningsRepeater = new EarningsRepeater(this,
                (LinearLayout)findViewById(R.id.EarningsLayout),
                Utility.Country.GetSourceCurrencyFromCountryCode(this, user.countryCode));

        imageEmpty = (ImageView)this.findViewById(R.id.EarningsEmptyImage);
        labelEmpty = (TextView)this.findViewById(R.id.EarningsEmptyLabel);
        buttonInvite = (Button)this.findViewById(R.id.EarningsButton);

        labelHeader = (TextView)this.findViewById(R.id.EarningsHeader);

        ArrayList<Earning> earnings = SessionVariables.Get.Earnings(this);
        // An empty cache counts as not yet loaded, so a user with no earnings triggers a fetch on
        // every visit.
        if (earnings.size() > 0) {
            BuildRepeater();
        } else {
            Utility.ProgressDialogShow(this,this,getString(R.string.Message_EarningsWaiting));

            new ReferralEarningsList(this).execute();
        }

        buttonInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToInviteFriends();
            }
        });
    }

    private void GoToInviteFriends() {
        Intent intent = new Intent();
        // The key and value travel with RESULT_OK; the screen that opened Earnings for a result
        // decides whether to launch the invite flow.
        intent.putExtra("HOMEFUNCTONRETURN","LAUNCHINVITE");
        setResult(RESULT_OK, intent);
        Utility.FinishActivity(this);
    }

	private void BuildRepeater() {
        final SpUser user = SessionVariables.Get.User(this);
        // For sign-up-only users, a user-info refresh also runs in the background, and nothing
        // here waits for it.
        if(user.signUpOnly) {
            new GetLatestUserInfo(this).execute();
        }

        // The list is read again from the session rather than passed in, so the same method serves
        // the cached path in onCreate and the path after a fetch.
        final ArrayList<Earning> earnings = SessionVariables.Get.Earnings(this);
        if (earnings.size() == 0) {
            Utility.Page.SetImageBlue(this,imageEmpty);

            labelEmpty.setVisibility(View.VISIBLE);
            labelHeader.setVisibility(View.GONE);
            // In the empty state the button only changes its text; its click still goes to
            // GoToInviteFriends.
            buttonInvite.setText(getString(R.string.Invite_Header));
        } else {
            imageEmpty.setVisibility(View.GONE);

            earningsRepeater.BuildPage(earnings);
            labelHeader.setText(String.format(getString(R.string.Earnings_Total), earningsRepeater.GetTotal()));
        }
	}

    private void RefreshEarningsList() {
        // The spinner is switched on here because the fetch also starts from onCreate without it,
        // and PostExecute switches it off in both cases.
        swipeLayout.setRefreshing(true);
        new ReferralEarningsList(this).execute();
    }

    private class ReferralEarningsList extends ReferralEarnings {
        ReferralEarningsList(final Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void PostExecute(String result) {
            // The base task's handling runs first, and the page is then rebuilt from the session.
            super.PostExecute(result);

            try {
                BuildRepeater();
                Utility.ProgressDialogHide();
                swipeLayout.setRefreshing(false);
            } catch (Exception ex) {}
        }
    }

    private class GetLatestUserInfo extends User {
        GetLatestUserInfo(final Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
