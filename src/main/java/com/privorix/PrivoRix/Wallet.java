/*
 * Shows the signed-in user's wallet balance and lets them withdraw or start a send from the wallet
 * by tapping a country row. onCreate first shows the cached session balance and starts an
 * asynchronous user refresh. When the refresh finishes, RefreshUser calls BuildPageFromRefresh,
 * which updates the balance and sets latestAmount. Withdraw needs latestAmount before it opens
 * WalletWithdraw. Tapping a country opens WalletRecipient. A chosen recipient comes back through
 * onActivityResult, is saved in the session as a wallet-paid send, and is handed back to this
 * activity's caller.
 */
package com.privorix.PrivoRix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.Popups.WalletRecipient;
import com.privorix.PrivoRix.Repeaters.WalletRepeater;
import com.privorix.PrivoRix.SpObjects.SendObject;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpTasks.User;

public class Wallet extends AppCompatActivity 
{
    private WalletRepeater walletRepeater;
    private TextView amountText;

    /**
     * Value of the HOMEFUNCTONRETURN extra that onActivityResult treats as a chosen recipient.
     */
    public static final String WalletRecipientSelected = "WALLETRECSEL";

    /**
     * Stays 0 unless SetRepeatTransactionProperties runs before onCreate reaches its repeat check,
     * which then forwards the amount and method to WalletTopUp.
     */
    private double repeatAmount = 0;
    private String repeatPaymentMethod;
    /**
     * Balance in minor units, held as a double and compared against each refreshed balance.
     */
    private double walletAmount = 0;
    /**
     * False until the background refresh completes; Withdraw and TopUp show a wait toast instead
     * of proceeding while it is false.
     */
    private boolean latestAmount = false;


    // --------------------------------------------------------------------------------

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        // Every child activity here is started with request code 1, so results are told apart only
        // by their HOMEFUNCTONRETURN extra.
        switch( requestCode )
        {
            case 1:
                if( resultCode == RESULT_OK )
                {
                    String functionReturn = data.getStringExtra( "HOMEFUNCTONRETURN" );

                    switch( functionReturn )
                    {
                        case WalletRecipientSelected:
                            // A missing recipient id defaults to 0, which RecipientSelected
                            // ignores.
                            RecipientSelected( data.getIntExtra( "LAUNCHRECIPIENTBENID", 0 ) );
                            break;

                        default:

                    }
                }

        }
    }


    // --------------------------------------------------------------------------------

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.wallet );

        // The refresh runs in the background; its onPostExecute calls BuildPageFromRefresh, so the
        // values below come from the cached session user until then.
        User refreshUser = new RefreshUser( this );
        refreshUser.execute();

        SpUser user = SessionVariables.Get.User( this );
        LinearLayout countryRepeater = findViewById( R.id.WalletRepeaterLayout );
        walletRepeater = new WalletRepeater( this, countryRepeater, user );
        walletAmount = user.walletBalance.intValue();

        amountText = findViewById( R.id.WalletAmountLabel );
        TextView currencyText = findViewById( R.id.WalletCurrencyLabel );

        if( amountText != null )
        {
            // The balance is kept in minor units and divided by 100 for display: for example 1250
            // becomes 12.5 before formatting.
            amountText.setText( Utility.Formatting.FormatDouble(Utility.Formatting.IntToDouble(user.walletBalance.intValue()) / 100) );
        }

        if( currencyText != null )
        {
            currencyText.setText( user.walletCurrency );
        }

        // The top up button is hidden on this page
        View btnTopUp = findViewById( R.id.WalletButtonTopUp );
        btnTopUp.setVisibility( View.GONE );

        findViewById( R.id.WalletButtonWithdraw ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v ) { Withdraw(); }
        } );

        // Each child is fetched by the id equal to its index, so this expects the repeater to give
        // its rows ids 0 to count-1. A tapped row's id is mapped back to a country code by
        // GetSelectedCountry.
        for( int i = 0; i < walletRepeater.layoutContainer.getChildCount(); i++ )
        {
            View countryLayout = walletRepeater.layoutContainer.findViewById(i);
            countryLayout.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    String countryCode = walletRepeater.GetSelectedCountry( v.getId() );
                    CountrySelected( countryCode );
                }
            } );
        }

        Mixpanel.LogToMixpanel( this, "Wallet>> Load" );

        // Starts WalletTopUp with request code 1, passing the repeat amount and payment method as
        // extras that it uses to prefill and auto-submit.
        if( repeatAmount > 0)
        {
            Intent wallet = new Intent(this, WalletTopUp.class);
            Bundle b = new Bundle();
            b.putDouble( "REPEATWALLETTOPUPAMOUNT", repeatAmount );
            b.putString( "REPEATWALLETTOPUPPAYMENTMETHOD", repeatPaymentMethod );
            wallet.putExtras( b );
            startActivityForResult( wallet, 1 );
        }

        Utility.ToastMessage( this, getString(R.string.Wallet_AmountUpdating) );
    }


    private void BuildPageFromRefresh()
    {
        // Set before reading the session so withdraw is unlocked even when the balance is
        // unchanged.
        latestAmount = true;

        SpUser sessionUser = SessionVariables.Get.User( this );

        if( sessionUser != null )
        {
            // The label is rewritten only when the refreshed balance differs, but walletAmount is
            // stored either way so Withdraw sees the current value.
            if( sessionUser.walletBalance.intValue() != walletAmount )
            {
                if( amountText != null )
                {
                    amountText.setText( Utility.Formatting.FormatDouble(Utility.Formatting.IntToDouble(sessionUser.walletBalance.intValue()) / 100) );
                }
            }

            walletAmount = sessionUser.walletBalance.intValue();
        }

        Utility.ToastMessage( this, getString(R.string.Wallet_AmountUpdated) );
    }


    public void SetRepeatTransactionProperties( double repeatAmount, String repeatPaymentMethod )
    {
        this.repeatAmount = repeatAmount;
        this.repeatPaymentMethod = repeatPaymentMethod;
    }


    // --------------------------------------------------------------------------------

    // Top up
    private void TopUp()
    {
        // Same gate as Withdraw: top-up opens only after the refreshed balance has arrived.
        if( latestAmount )
        {
            Intent walletTopUp = new Intent(this, WalletTopUp.class);
            startActivityForResult( walletTopUp, 1 );
        }
        else
        {
            Utility.ToastMessage( this, getString(R.string.Wallet_AmountUpdatingWait) );
        }
    }

    // Withdraw
    private void Withdraw()
    {
        if( latestAmount )
        {
            // A zero balance blocks the withdraw screen with a toast rather than opening it.
            if( walletAmount == 0 )
            {
                Utility.ToastMessage( this, getString(R.string.Wallet_ZeroAmountWithdraw) );
            }
            else
            {
                Intent walletWithdraw = new Intent(this, WalletWithdraw.class);
                startActivityForResult( walletWithdraw, 1 );
            }
        }
        else
        {
            Utility.ToastMessage( this, getString(R.string.Wallet_AmountUpdatingWait) );
        }
    }


    // --------------------------------------------------------------------------------

    // Country selected, present recipient dialog
    private void CountrySelected( String countryCode )
    {
        // Rows that resolve to no country code do nothing.
        if( !Utility.IsNullOrEmpty(countryCode) )
        {
            Mixpanel.LogToMixpanel( this, "Wallet>> Tapped Country" );

            Intent recipientView = new Intent(this, WalletRecipient.class);

            Bundle args = new Bundle();
            args.putString( "WALLETRECSELCOUNTCODE", countryCode );
            recipientView.putExtras( args );

            startActivityForResult( recipientView, 1 );
        }
    }


    // Recipient selected, set properties to launch send money
    public void RecipientSelected( int recipientID )
    {
        // Only positive ids proceed, so the default of 0 from a missing extra is dropped.
        if( recipientID > 0 )
        {
            Mixpanel.LogToMixpanel( this, "Wallet>> Selected Recipient" );

            SendObject selValues = new SendObject();
            selValues.recipientID = recipientID;
            selValues.payment = SendObject.SelectPayment.Wallet;
            // The selection is stored in the session. The caller receives LAUNCHSENDMONEY and is
            // expected to read it from there after this activity finishes.
            SessionVariables.Set.SendMoney( this, selValues );

            Intent returnIntent = new Intent();
            returnIntent.putExtra( "HOMEFUNCTONRETURN", "LAUNCHSENDMONEY" );
            setResult( RESULT_OK, returnIntent );

            Utility.FinishActivity( this );
        }
    }


    // --------------------------------------------------------------------------------

    private class RefreshUser extends User
    {
        RefreshUser( Context c )
        {
            super( c );
        }

        @Override
        protected void onPostExecute( String result )
        {
            super.onPostExecute( result );

            // Any exception from rebuilding the page is caught and discarded, so the refresh never
            // crashes the screen.
            try
            {
                BuildPageFromRefresh();
            }
            catch( Exception e )
            {
            }
        }
    }
}
