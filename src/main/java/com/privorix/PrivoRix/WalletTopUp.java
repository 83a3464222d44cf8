/*
 * Lets the user enter a wallet top-up amount and pay it with one of the payment methods allowed
 * both by the wallet's charge settings and by the user. onCreate checks the wallet currency and
 * charge and shows only the matching payment buttons. It also prefills the amount, and when repeat
 * extras are present it triggers the matching button at once. Each button goes through
 * CheckSubmission to TransactionSubmit. Debit card first opens a card picker. Later steps return
 * through onActivityResult under the WalletTopUp request code. A selected card leads to
 * SubmitInitial, a verified method to PreSubmitTrans, a confirmation to Submit, and a completion
 * code to TopUpComplete. selValues carries the chosen payment, card and delivery across these
 * steps.
 */
package com.privorix.PrivoRix;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.Popups.SendSelectPaymentMethod;
import com.privorix.PrivoRix.SpObjects.SendObject;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpObjects.WalletCharge;

public class WalletTopUp extends AppCompatActivity
{
    private EditText topUpTextField;
    private TextView walletAmountAfterTopUp;

    private Button sofortButton;
    private Button bankTransferButton;
    private Button debitCardButton;
    private Button mobileMoneyButton;

    /**
     * Amount in major units. It defaults to 10, or 1200 for Kenyan users, and each edit of the
     * amount field overwrites it.
     */
    private double topUpAmount = 10;

    private TransactionSubmit transSubmit;
    /**
     * Shared across the multi-step submission, so the card id and payment type set in one result
     * are still there in later ones.
     */
    private SendObject selValues;

    public static final String TransactionReference = "BASETRANSREF";

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        switch( requestCode )
        {
            // Results from both the card picker and the TransactionSubmit flows arrive under this
            // code, and the HOMEFUNCTONRETURN extra picks the step.
            case Utility.FunctionalityOnReturnCodes.WalletTopUp:
                if( resultCode == RESULT_OK )
                {
                    switch( data.getStringExtra( "HOMEFUNCTONRETURN" ) )
                    {
                        case "SENDMONEYDEBSEL":
                            // A card id of 0 means no card was chosen, so nothing is submitted.
                            if( data.getIntExtra( "LAUNCHDEBUSEPID", 0 ) != 0 )
                            {
                                selValues.cardID = data.getIntExtra( "LAUNCHDEBUSEPID", 0 );
                                selValues.payment = SendObject.SelectPayment.Card;

                                Mixpanel.LogToMixpanel( this, getString(R.string.TopUp_ConfirmPreSubmit) );

                                transSubmit.SubmitInitial( selValues.payment );
                            }
                            break;

                        case "SENDMONEYGOALLGOOD":
                            // Only an explicit true confirmation triggers the final Submit; a
                            // missing extra defaults to false.
                            if( data.getBooleanExtra( "REVTRANSALLGOOD", false ) )
                            {
                                Mixpanel.LogToMixpanel( this, getString(R.string.TopUp_Submit) );
                                transSubmit.Submit();
                            }
                            break;

                        case "EXPRESSPAYCOMPLETE":
                        case "SOFORTCOMPLETE":
                        case "THREEDCOMPLETE":
                            // All three completion codes end the same way, by returning the
                            // transaction reference to the caller.
                            TopUpComplete( data.getStringExtra(TransactionReference) );
                            break;

                        case "VERIFIEDPAYMENTMETHOD":
                            PreSubmitTrans( data.getStringExtra("VERIFYMETHOD") );
                            break;

                        default:

                    }
                }
                break;

            default:

        }
    }


    // --------------------------------------------------------------------------------

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The view lookups below depend on this layout being set first.
        setContentView( R.layout.wallet_topup );

        Mixpanel.LogToMixpanel( this, getString(R.string.TopUp_Load) );

        SpUser user = SessionVariables.Get.User( this );

        transSubmit = new TransactionSubmit( this, this, user, TransactionSubmit.CalledFrom.WalletTopUp );
        selValues = new SendObject();

        // Kenyan users get a larger default amount than the general default of 10.
        if( user.countryCode.equalsIgnoreCase( getString( R.string.CountryCode_KE ) ) )
        {
            topUpAmount = 1200;
        }

        View.OnClickListener btnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                CheckSubmission( v );
            }
        };

        sofortButton = findViewById( R.id.SofortButton );
        sofortButton.setOnClickListener( btnClickListener );

        bankTransferButton = findViewById( R.id.BankTransferButton );
        bankTransferButton.setOnClickListener( btnClickListener );

        debitCardButton = findViewById( R.id.DebitCardButton );
        debitCardButton.setOnClickListener( btnClickListener );

        mobileMoneyButton = findViewById( R.id.MobileMoneyButton );
        mobileMoneyButton.setOnClickListener( btnClickListener );

        // With no wallet currency, no source country or charge can be found, so the screen toasts
        // and finishes.
        if( Utility.IsNullOrEmpty(user.walletCurrency) )
        {
            Utility.ToastMessage( this, getString(R.string.Wallet_Unavailable) );
            Utility.FinishActivity( this );
        }
        else
        {
            // The charge lookup uses the source country derived from the wallet currency. A null
            // result means top-up is not offered, so onCreate returns before the amount field or
            // listeners are set up.
            WalletCharge wc = Utility.UtilTrans.GetWalletCharge( this, Utility.Country.GetSourceCountryCodeFromCurrency(this, user.walletCurrency) );

            if( wc == null )
            {
                Utility.FinishActivity( this );
                Utility.ToastMessage( this, getString(R.string.Wallet_Unavailable) );
                return;
            }
            else
            {
                SetPaymentMethods( wc );
            }
        }

        TextView walletCurrency = findViewById( R.id.WalletCurrencyLabel );
        walletCurrency.setText(user.walletCurrency);

        final TextWatcher topUpAmountWatcher = new TextWatcher()
        {
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

            public void onTextChanged( CharSequence s, int start, int before, int count ) {}

            public void afterTextChanged( Editable s )
            {
                TopUpAmountChanged();
            }
        };

        topUpTextField = findViewById( R.id.WalletAmountField );

        Intent intent = getIntent();

        if( intent != null )
        {
            Bundle b = intent.getExtras();

            if( b != null )
            {
                double amountPassedIn = b.getDouble( "REPEATWALLETTOPUPAMOUNT" );
                String paymentMethodPassedIn = b.getString( "REPEATWALLETTOPUPPAYMENTMETHOD" );

                // Both a positive amount and a payment method name are needed for a repeat. Only
                // the three listed names auto-trigger a button, so any other name is only
                // prefilled.
                if (amountPassedIn > 0 && !Utility.IsNullOrEmpty(paymentMethodPassedIn))
                {
                    topUpAmount = amountPassedIn;
                    topUpTextField.setText( Utility.Formatting.FormatDouble( amountPassedIn ) );

                    if( paymentMethodPassedIn.equals( "Debit Card" ) )
                    {
                        // Runs CheckSubmission as if the button were tapped, so a repeat card
                        // top-up opens the card picker straight away.
                        CheckSubmission( debitCardButton );
                    }
                    else if( paymentMethodPassedIn.equals( "SOFORT Banking" ) )
                    {
                        CheckSubmission( sofortButton );
                    }
                    else if( paymentMethodPassedIn.equals( "Bank Transfer" ) )
                    {
                        CheckSubmission( bankTransferButton );
                    }
                }
            }
        }

        // This overwrites any repeat prefill with the plain string of topUpAmount. Both setText
        // calls happen before the watcher is attached, so neither one triggers TopUpAmountChanged.
        topUpTextField.setText( Utility.Formatting.ToString(topUpAmount) );
        topUpTextField.addTextChangedListener( topUpAmountWatcher );

        walletAmountAfterTopUp = findViewById( R.id.WalletAmountAfterTopUp );

        // Projected balance is the minor-unit balance divided by 100 plus the top-up: for example
        // 2500 plus 10 gives 35.0.
        walletAmountAfterTopUp.setText( String.format( getString(R.string.TopUp_SubHeader), Utility.Formatting.FormatDouble(user.walletBalance.intValue() / 100.0 + topUpAmount), user.walletCurrency ) );
    }


    // --------------------------------------------------------------------------------

    // Submit
    private void CheckSubmission( View v )
    {
        // An amount of 0, including an unparsable entry if the parser returns 0, blocks every
        // payment button with a toast.
        if( topUpAmount == 0 )
        {
            Utility.ToastMessage( this, getString(R.string.TopUp_NoAmount) );
        }
        else
        {
            int id = v.getId();

            // Bank, SOFORT and mobile money go straight to SubmitInitial. Debit card waits for a
            // card to be picked, and that result then calls SubmitInitial from onActivityResult.
            if( id == R.id.BankTransferButton )
            {
                selValues.payment = SendObject.SelectPayment.Bank;
                Mixpanel.LogToMixpanel( this, getString(R.string.TopUp_ConfirmPreSubmit) );
                transSubmit.SubmitInitial( selValues.payment );
            }
            else if( id == R.id.SofortButton )
            {
                selValues.payment = SendObject.SelectPayment.Sofort;
                Mixpanel.LogToMixpanel( this, getString(R.string.TopUp_ConfirmPreSubmit) );
                transSubmit.SubmitInitial( selValues.payment );
            }
            else if( id == R.id.MobileMoneyButton )
            {
                selValues.payment = SendObject.SelectPayment.Mobile;
                Mixpanel.LogToMixpanel( this, getString(R.string.TopUp_ConfirmPreSubmit) );
                transSubmit.SubmitInitial( selValues.payment );
            }
            else if( id == R.id.DebitCardButton )
            {
                PaymentMethodSelect();
            }
        }
    }


    // Back click
    public void WalletTopUpBtnBack_click( View v )
    {
        Utility.FinishActivity( this );
    }


    // --------------------------------------------------------------------------------

    // Load select card
    private void PaymentMethodSelect()
    {
        // The card is cleared so the picker receives 0 as the current selection and the earlier
        // card choice is discarded.
        selValues.cardID = 0;

        Intent selectPaymentMethod = new Intent(this, SendSelectPaymentMethod.class);

        Bundle b = new Bundle();
        b.putInt( "SELUSEPID", selValues.cardID );
        selectPaymentMethod.putExtras( b );

        startActivityForResult( selectPaymentMethod, Utility.FunctionalityOnReturnCodes.WalletTopUp );
    }


    private void TopUpAmountChanged()
    {
        // Parses with the device locale and re-reads the session user on each keystroke, so the
        // projected balance tracks both the typed amount and the latest stored balance.
        topUpAmount = Utility.Formatting.StringToDoubleLocal( topUpTextField.getText().toString() );

        SpUser user = SessionVariables.Get.User( this );

        walletAmountAfterTopUp.setText( String.format(getString(R.string.TopUp_SubHeader), Utility.Formatting.FormatDouble(user.walletBalance.intValue() / 100.0 + topUpAmount), user.walletCurrency) );
    }


    // PreSubmit transaction
    private void PreSubmitTrans( String paymentMethod )
    {
        // Rounding avoids floating-point truncation: 19.99 times 100 is 1998.9999999999998, which
        // rounds to 1999, whereas a cast would give 1998.
        long sendAmount = Math.round(topUpAmount * 100); // Convert to minor currency units
        // Marks the money as delivered to the wallet before TransactionSubmit builds the
        // pre-submission.
        selValues.delivery = SendObject.SelectDelivery.Wallet;
        Mixpanel.LogToMixpanel( this, getString(R.string.TopUp_Submit) );
        transSubmit.PreSubmitWalletTopUp( selValues, paymentMethod, sendAmount );
    }


    // Top up complete
    public void TopUpComplete( String transRef )
    {
        Intent returnIntent = new Intent();
        Bundle args = new Bundle();
        args.putString( "HOMEFUNCTONRETURN", "WALLETTOPUPCOMPLETE" );
        args.putString( "BASETRANSREF", transRef );
        returnIntent.putExtras(args);
        setResult( RESULT_OK, returnIntent );
        // Closes any child activity still open under request code 1 before this activity finishes
        // with its result.
        finishActivity(1);

        Utility.FinishActivity( this );
    }

    // --------------------------------------------------------------------------------

    // Set payment methods
    private void SetPaymentMethods( WalletCharge wc )
    {
        // All buttons start hidden, so a method shows only when it is listed in the wallet charge
        // and also present in the user's payment methods.
        sofortButton.setVisibility( View.GONE );
        bankTransferButton.setVisibility( View.GONE );
        debitCardButton.setVisibility( View.GONE );
        mobileMoneyButton.setVisibility( View.GONE );

        SpUser user = SessionVariables.Get.User( this );

        if( wc != null && wc.payments != null && wc.payments.size() > 0 && user != null && user.paymentMethods != null )
        {
            for( int i = 0; i < wc.payments.size(); i++ )
            {
                String pType = wc.payments.get( i ).method;

                // The charge's method is matched ignoring case, but the user's list is checked for
                // the exact upper-case code.
                if( pType.equalsIgnoreCase( "CARD" ) && user.paymentMethods.contains("CARD") )
                {
                    debitCardButton.setVisibility( View.VISIBLE );
                }
                else if( pType.equalsIgnoreCase( "SOFORT" ) && user.paymentMethods.contains("SOFORT") )
                {
                    sofortButton.setVisibility( View.VISIBLE );
                }
                else if( pType.equalsIgnoreCase( "BANK" ) && user.paymentMethods.contains("BANK") )
                {
                    bankTransferButton.setVisibility( View.VISIBLE );
                }
                else if( pType.equalsIgnoreCase( "MOB" ) && user.paymentMethods.contains("MOB") )
                {
                    mobileMoneyButton.setVisibility( View.VISIBLE );
                }
            }
        }

        if(user != null) {
            // Only the mobile money label depends on country: Kenya and Uganda get their own text,
            // and every other country or a missing user gets the generic label.
            if (user.countryCode.equals(getString(R.string.CountryCode_KE))) {
                mobileMoneyButton.setText(R.string.Send_PaymentMethodMobileKenya);
            } else if (user.countryCode.equals(getString(R.string.CountryCode_UG))) {
                mobileMoneyButton.setText(R.string.Send_PaymentMethodMobileUganda);
            } else {
                mobileMoneyButton.setText(R.string.Send_PaymentMethodMobile);
            }
        }
        else
        {
            mobileMoneyButton.setText(R.string.Send_PaymentMethodMobile);
        }
    }
}
