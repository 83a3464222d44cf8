/*
 * Asks the user to confirm a payment method before a transfer and returns the outcome as an
 * activity result. The caller passes the method key plus an optional email and phone. Cards
 * without 3DS2 get a three-digit code field with the keyboard forced open. The recognised methods,
 * 3DS2 cards included, get a header and message chosen by method, with an agent label for Kenya or
 * Rwanda users. onAttachedToWindow shifts the card popup upward once the window exists, and
 * FinishActivity hides the keyboard and returns the code field's text with RESULT_OK or
 * RESULT_CANCELED.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

public class PopupVerifyPaymentMethod extends AppCompatActivity {

    /**
     * Extra key for both the incoming method and the returned code; the Verify constants below are
     * the method values it may hold, and VerifyEmail and VerifyPhone also serve as extra keys.
     */
    public static final String VerifyMethod = "VERIFYMETHOD";

    public static final String VerifyCard = "VERIFYCARD";
    public static final String VerifyBank = "VERIFYBANK";
    public static final String VerifyMobileMoney = "VERIFYMOBILEMONEY";
    public static final String VerifyOrange = "VERIFYORANGE";
    public static final String VerifyWallet = "VERIFYWALLET";
    public static final String VerifyPayBill = "VERIFYPAYBILL";
    public static final String VerifyWeChat = "VERIFYWECHAT";
    public static final String VerifySofort = "VERIFYSOFORT";
    public static final String VerifyPhone = "VERIFYPHONE";
    public static final String VerifyEmail = "VERIFYEMAIL";
    public static final String VerifyWithdrawPrivoRixWallet = "VERIFYSIMBAWALLET";

    /**
     * Null when no extras or no method key were passed; onCreate then only sets the layout and
     * skips popup styling.
     */
    private String method;
    private TextInputEditText cardCode;
    InputMethodManager imm;

    /**
     * Screen density, read once in onCreate and reused for the popup size and the upward offset.
     */
    float density = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_payment_method);

        Bundle extras = getIntent().getExtras();
        String email = "";
        String phone = "";
        if (extras != null) {
            method = extras.getString(VerifyMethod);
            email = extras.getString(VerifyEmail, "");
            phone = extras.getString(VerifyPhone, "");
        }

        cardCode = findViewById(R.id.VerifyCardCode);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        density = getResources().getDisplayMetrics().density;

        if (method != null) {

            // The fraction passed shrinks as density grows: density 2 gives 0.59 − 0.04 = 0.55,
            // and density 3 gives 0.53.
            Utility.Page.MakePagePopupStyle(this, .59 - (density * 2 / 100));

            // Only card users without 3DS2 type a code here; 3DS2 card users fall through to the
            // VerifyCard case of the simple layout.
            if (method.equals(VerifyCard) && !SessionVariables.Get.User(this).use3DS2) {

                findViewById(R.id.VerifyCardLayout).setVisibility(View.VISIBLE);

                cardCode.requestFocus();
                // Forces the keyboard up because the code field is the only input on this layout.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                cardCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // Done submits only once exactly three characters are entered; otherwise
                        // it returns false and the keyboard's default handling runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE && Utility.Page.GetTextInputEditTextValue(cardCode).length() == 3) {

                            FinishActivity(true);
                            return true;
                        }

                        return false;
                    }
                });

            } else {

                MaterialTextView verifySimpleLayoutHeader = findViewById(R.id.VerifySimpleLayoutHeader);
                MaterialTextView verifySimpleLayoutText = findViewById(R.id.VerifySimpleLayoutText);
                MaterialTextView agentLabel = findViewById(R.id.VerifyAgentLabel);
                findViewById(R.id.VerifySimpleLayout).setVisibility(View.VISIBLE);

                SpUser user = SessionVariables.Get.User(this);
                // The label is shown only for KE or RW country codes; other countries leave it as
                // the layout defines it.
                if (user != null && !Utility.IsNullOrEmpty(user.countryCode) && agentLabel != null) {
                    if (user.countryCode.equals(getString(R.string.CountryCode_KE))) {

                        agentLabel.setVisibility(View.VISIBLE);
                        agentLabel.setText(getString(R.string.VerifyPaymentMethod_AgentKenya));

                    } else if (user.countryCode.equals(getString(R.string.CountryCode_RW))) {

                        agentLabel.setVisibility(View.VISIBLE);
                        agentLabel.setText(getString(R.string.VerifyPaymentMethod_AgentRwanda));
                    }
                }

                // If either text view is missing, no text is set and the default case is never
                // reached, so even an unknown method stays open.
                if (verifySimpleLayoutHeader != null && verifySimpleLayoutText != null)
                    switch (method) {

                        case VerifyMobileMoney:
                            verifySimpleLayoutHeader.setText(getString(R.string.VerifyPaymentMethod_MobileMoneyHeader));
                            // Argument order matters: the first placeholder gets the phone and the
                            // second gets the email.
                            verifySimpleLayoutText.setText(String.format(getString(R.string.Message_SendMoney_MobileMoney), phone, email));
                            break;

                        case VerifyOrange:
                            verifySimpleLayoutHeader.setText(getString(R.string.VerifyPaymentMethod_Orange));
                            verifySimpleLayoutText.setText(getString(R.string.Message_SendMoney_Orange));
                            break;

                        case VerifyBank:

                            verifySimpleLayoutHeader.setText(getString(R.string.VerifyPaymentMethod_BankHeader));
                            // The KE variant of the bank text includes the agent wording.
                            if (user != null && getString(R.string.CountryCode_KE).equals(user.countryCode)) {
                                verifySimpleLayoutText.setText(String.format(getString(R.string.Message_SendMoney_BankTransferAgent), email));

                            } else {
                                verifySimpleLayoutText.setText(String.format(getString(R.string.Message_SendMoney_BankTransfer), email));
                            }
                            break;

                        case VerifySofort:
                            verifySimpleLayoutHeader.setText(getString(R.string.VerifyPaymentMethod_SofortHeader));
                            verifySimpleLayoutText.setText(getString(R.string.Message_SendMoney_Sofort));
                            break;

                        case VerifyCard: // Note - this will be used with 3DS2 cards
                            verifySimpleLayoutHeader.setText(getString(R.string.VerifyPaymentMethod_CardHeader));
                            verifySimpleLayoutText.setText(getString(R.string.Message_SendMoney_Debit3D2));
                            break;

                        case VerifyWallet:
                            verifySimpleLayoutHeader.setText(getString(R.string.VerifyPaymentMethod_Wallet));
                            verifySimpleLayoutText.setText(getString(R.string.Message_SendMoney_Wallet));
                            break;

                        case VerifyPayBill:
                            verifySimpleLayoutHeader.setText(getString(R.string.VerifyPaymentMethod_PayBill));
                            verifySimpleLayoutText.setText(getString(R.string.Message_SendMoney_PayBill));
                            break;

                        case VerifyWeChat:
                            verifySimpleLayoutHeader.setText(getString(R.string.VerifyPaymentMethod_WeChat));
                            verifySimpleLayoutText.setText(String.format(getString(R.string.Message_SendMoney_WeChat), email));
                            break;

                        case VerifyWithdrawPrivoRixWallet:
                            verifySimpleLayoutHeader.setText(getString(R.string.VerifyPaymentMethod_Wallet));
                            verifySimpleLayoutText.setText(String.format(getString(R.string.Message_SendMoney_WithdrawPrivoRixWallet), phone));
                            break;

                        // An unrecognised method cancels at once.
                        default:
                            FinishActivity(false);
                    }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        View v = getWindow().getDecorView();

        // Only the card popup is moved, because only it opens the keyboard.
        if (!VerifyCard.equals(method)) return;

        // Move the card popup up so the keyboard does not cover it
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) v.getLayoutParams();

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // At density 2.5 the offset is −round(207.5) = −208 pixels.
        layoutParams.y = -Math.round(83f * density);

        // Pushes the edited params to the window manager, because changing the LayoutParams object
        // alone does not relayout a view that is already attached.
        getWindowManager().updateViewLayout(v, layoutParams);
    }

    /**
     * Both buttons return the code field's text; only the result code differs.
     */
    public void VerifyCancel_click(View view) {

        FinishActivity(false);
    }

    public void VerifyOk_click(View view) {

        FinishActivity(true);
    }

    private void FinishActivity(boolean ok) {

        // cardCode is assigned in onCreate whatever the method, so its window token is used to
        // hide the keyboard on every exit.
        imm.hideSoftInputFromWindow(cardCode.getWindowToken(), 0);

        Intent returnIntent = new Intent();

        returnIntent.putExtra("HOMEFUNCTONRETURN", "VERIFIEDPAYMENTMETHOD");
        // Returns whatever the code field holds, so non-card popups also send back its text.
        returnIntent.putExtra(VerifyMethod, Utility.Page.GetTextInputEditTextValue(cardCode));
        setResult(ok ? RESULT_OK : RESULT_CANCELED, returnIntent);
        Utility.FinishActivity(this);
    }
}
