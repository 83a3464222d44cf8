/*
 * Lists the user's payment methods and lets the user add or edit one. On create, a list already
 * held in the session is drawn at once. Otherwise a progress dialog is shown and the
 * PaymentMethodsList task runs. The same task runs on each swipe-to-refresh and rebuilds the rows
 * when it finishes. Tapping a row opens the details screen for that method under request code 1.
 * Adding first requires an address, detouring through the address screen under request code 4, and
 * onActivityResult handles what comes back from both.
 */
package com.privorix.PrivoRix.MyProfileActivities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Repeaters.DetailsRepeater;
import com.privorix.PrivoRix.Repeaters.PaymentMethodsRepeater;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.PaymentMethod;
import com.privorix.PrivoRix.Utility;

public class DebitCards extends AppCompatActivity
{
    /*
    Class for displaying the pay methods for the User
     */

    private PaymentMethodsRepeater paymentMethodsRepeater = null;
    private SwipeRefreshLayout swipeLayout = null;
    private Context context = null;
    private FloatingActionsMenu fam = null;
    /**
     * The overlay behind the floating menu is shown only while the menu is expanded, and tapping
     * it collapses the menu through toggle.
     */
    private RelativeLayout famBackground = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_methods);

        Mixpanel.LogToMixpanel(this, "Pay method>> List");

        this.context = this;

        // A non-null session list lets the page render without running the task; only the task
        // path shows the progress dialog that PaymentMethodsList.PostExecute later hides.
        if (SessionVariables.Get.PaymentMethods(this) != null)
        {
            BuildRepeater();
        }
        else
        {
            Utility.ProgressDialogShow(this.context, this.context.getString(R.string.Message_RetrievingDetails));
            new PaymentMethodsList(this).execute();
        }

        this.swipeLayout = findViewById(R.id.PayMethsSwipeContainer);
        this.swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                swipeLayout.setRefreshing(true);
                // Reuses the task from the initial load, so its PostExecute both rebuilds the rows
                // and stops this refresh spinner.
                new PaymentMethodsList(context).execute();
            }
        });

        Utility.Page.SetSwipeColours(swipeLayout);

        //Initialise the FAM menu
        this.fam = findViewById(R.id.PayMethsFam);
        this.famBackground = findViewById(R.id.PayMethsFamBackground);
        this.famBackground.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fam.toggle();
            }
        });
        fam.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener()
        {
            @Override
            public void onMenuExpanded()
            {
                famBackground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMenuCollapsed()
            {
                famBackground.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is the one LaunchPaymentMethod starts with, and code 4 is the one
        // LaunchAddressPage starts with.
        switch (requestCode)
        {
            case 1:
            {
                if (resultCode == RESULT_OK)
                {
                    String homeFunction = data.getStringExtra("HOMEFUNCTONRETURN");

                    // LAUNCHSENDMONEYPROFILE is turned into LAUNCHSENDMONEY and returned to this
                    // activity's own caller before finishing, passing the request one screen
                    // further back; RELOADREPEATER only redraws the list.
                    if (homeFunction.equals("LAUNCHSENDMONEYPROFILE"))
                    {
                        //Go to Send Money page
                        Intent intent = new Intent();
                        intent.putExtra("HOMEFUNCTONRETURN", "LAUNCHSENDMONEY");
                        setResult(RESULT_OK, intent);
                        Utility.FinishActivity(this);
                    } else if (homeFunction.equals("RELOADREPEATER"))
                    {
                        BuildRepeater();
                    }
                }
                break;
            }
            // The address is checked again on return: if one now exists the add flow continues
            // with a new method, otherwise the user is alerted.
            case 4:
            {
                //Return from the address page
                if (!Utility.User.UserHasNoAddress(this))
                    LaunchPaymentMethod(null);
                else
                    Utility.Alert(this.context, getString(R.string.Address_Alert));
            }
        }
    }

    /**
     * Draws the rows and attaches a click handler to each one. The loop relies on each row's view
     * id equaling its index: findViewById(i) finds the row, and view.getId() is later the index
     * into paymMethsList, so the row with id 2 opens paymMethsList.get(2).
     */
    private void BuildRepeater()
    {
        //Build the repeater
        LinearLayout repeaterLayout = findViewById(R.id.PayMethsLayout);

        this.paymentMethodsRepeater = new PaymentMethodsRepeater(this, repeaterLayout);
        this.paymentMethodsRepeater.BuildPage(DetailsRepeater.ImageStyle.NextArrow);

        //Assign an onClick event to each row in the repeater
        for (int i = 0; i < this.paymentMethodsRepeater.layoutContainer.getChildCount(); i++)
        {
            this.paymentMethodsRepeater.layoutContainer.findViewById(i).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    //Launch Debit Card page to edit Card
                    DebitCards.this.LaunchPaymentMethod(DebitCards.this.paymentMethodsRepeater.paymMethsList.get(view.getId()));
                }
            });
        }
    }

    /**
     * After the base PostExecute has handled the result, this redraws the rows, hides the progress
     * dialog and ends the refresh spinner, serving both the first load and manual refresh.
     */
    public class PaymentMethodsList extends com.privorix.PrivoRix.SpTasks.PaymentMethodsList
    {
        public PaymentMethodsList(Context context)
        {
            super(context);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public void PostExecute(String result)
        {
            super.PostExecute(result);

            //Now build the repeater
            BuildRepeater();
            Utility.ProgressDialogHide();
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Both cases use request code 1, so the details screen's result is handled by the first case
     * of onActivityResult.
     */
    private void LaunchPaymentMethod(PaymentMethod payMeth)
    {
        //Launches the Debit Card details activity as a sub activity, passing in the pay method or nothing for a new pay method
        Intent intent = new Intent(this, DebitCardDetails.class);

        Bundle bundle = new Bundle();
        if (payMeth != null)
            //Pass a serialised pay method so the details can be populated
            bundle.putString("PAYMENTMETHOD", PaymentMethod.SerializeToJson(payMeth));
        else
            //Pass an empty string indicating to create a new pay method
            bundle.putString("PAYMENTMETHOD", "");
        intent.putExtras(bundle);

        startActivityForResult(intent, 1);
    }

    private void LaunchAddressPage()
    {
        Intent intent = new Intent(this, Address.class);
        startActivityForResult(intent, 4);
    }

    /**
     * Toggling at the end collapses the menu after either branch has started the next screen.
     */
    public void PayMethsBtnAdd_click(View view)
    {
        if (!Utility.User.UserHasNoAddress(this))
            LaunchPaymentMethod(null);
        else
            LaunchAddressPage();
        fam.toggle();
    }

    public void PayMethBtnBack_click(View view)
    {
        Utility.FinishActivity(this);
    }
}
