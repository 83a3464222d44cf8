/*
 * Displays one money transfer passed in as JSON through the launch intent: a header with
 * reference, recipient, amount and coloured status, and a two-tab pager holding a details fragment
 * with action buttons and a status fragment with progress steps. The fragments reach the activity
 * through getActivity() and call its private click handlers, read the shared transaction field
 * through GetTransaction, and register themselves into fragmentDetails and fragmentStatus when
 * their views are created. Status refreshes come from the refresh button, a successful cancel, or
 * a matching broadcast; each runs a GetTransaction task whose reply goes through RefreshPage,
 * which swaps in the new transaction and rebuilds the header and the status tab. The screen ends
 * by calling setResult with a HOMEFUNCTONRETURN extra that tells the calling screen what to do
 * next, then finishing.
 */
package com.privorix.PrivoRix;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.Popups.Receipt;
import com.privorix.PrivoRix.Popups.TransactionBankTransferDetails;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.CountryCharge;
import com.privorix.PrivoRix.SpObjects.SendObject;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.SpTasks.GetTransaction;
import com.privorix.PrivoRix.SpTasks.STKPush;
import com.privorix.PrivoRix.SpTasks.User;
import com.privorix.PrivoRix.SupportActivities.ContactUsNew;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TransactionDetails extends AppCompatActivity {

    /**
     * Intent extra key under which the caller passes the serialized transaction that onCreate
     * reads; ContactClick sends the same literal key to the contact screen.
     */
    public static final String TransactionString = "TRANSACTION";
    /**
     * Extra key read from a returned result in onActivityResult; its JSON replaces the transaction
     * held by this screen.
     */
    public static final String TransactionToReload = "TRANSACTIONTORELOAD";

    /**
     * Transaction shown on the page. It is null only when the intent has no extras or the JSON
     * does not deserialize, and onCreate then finishes. RefreshPage and onActivityResult replace
     * it, and the fragments read it through GetTransaction.
     */
    private Transaction transaction = null;
    /**
     * True between onResume and onPause; RefreshPage checks it so no "updated" toast is shown
     * while the activity is in the background.
     */
    private boolean appInForeground = true;
    /**
     * Set by RefreshPage on every refresh reply, including failed ones, and sent back as
     * LAUNCHRECIPIENTTRANSREFREP in the results built by RecipientClick and TransactionRepeat.
     */
    private Boolean hasRefreshed = false;
    /**
     * Becomes true once SetStatus sees a move from one of the pending statuses to a final one
     * during this visit. FinishActivity then shows the rate popup, and nothing resets the flag.
     */
    private Boolean displayRateTransactionPopup = false;
    /**
     * Friendly status from the previous SetStatus call. It starts empty, so the first call has no
     * earlier status for CheckStatusChangeForRatePopup to compare against.
     */
    private String oldStatus = "";
    /**
     * The fragment onCreateView methods overwrite this field and fragmentStatus with the instance
     * that actually has views, so calls after a recreation reach the live fragment.
     */
    private FragmentDetails fragmentDetails;
    private FragmentStatus fragmentStatus;

    /**
     * Set when a broadcast starts a refresh, so RefreshPage skips the "updated" toast. RefreshPage
     * clears it only after a reply with transactions, so after an empty reply it stays set until
     * the next refresh that returns transactions.
     */
    private boolean fromNotification = false;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy; the two calls must stay
     * paired.
     */
    private BroadcastReceiver notificationReceiver;

    /**
     * Read-only header field that acts as a tap target for opening the recipient; it shows the
     * reference and the shortened recipient name.
     */
    private TextInputEditText transReferenceInput = null;
    private TextInputEditText amountInput = null;
    private ImageView statusImage = null;
    private MaterialTextView statusExtraText = null;
    private MaterialTextView headerText = null;
    private MaterialTextView statusText = null;
    /**
     * True when the friendly status equals "Awaiting Sender Payment", ignoring case. It turns the
     * share action into a cancel request in ShareClick and swaps the share icon in
     * FragmentDetails. BuildPageSent recomputes it on every BuildPage, but the fragment reads it
     * only when its view is created.
     */
    private boolean shareIsCancel = false;
    /**
     * Set after a refresh reply that contains a transactions list, so FinishActivity returns
     * RELOADTRANSREPEATER and the caller reloads. RecipientClick and TransactionRepeat clear it so
     * that their own result is not replaced.
     */
    private boolean transactionUpdated = false;

    // region Activity methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction);

        Bundle extras = getIntent().getExtras();
        // If there are no extras, transaction stays null and the page finishes further down.
        if (extras != null) transaction = Transaction.DeserializeFromJson(extras.getString(TransactionString));

        // Create elements
        transReferenceInput = (TextInputEditText) findViewById(R.id.TransTransRefInput);
        // TYPE_NULL keeps the soft keyboard from opening. Focus is used as a click: gaining focus
        // opens the recipient, and moving focus to the header lets the next tap fire again.
        transReferenceInput.setInputType(InputType.TYPE_NULL);
        transReferenceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    RecipientClick();
                    headerText.requestFocus();
                }
            }
        });

        amountInput = (TextInputEditText) findViewById(R.id.TransAmountInput);
        // The amount field is display only, so any focus it gets is dropped at once.
        amountInput.setInputType(InputType.TYPE_NULL);
        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    amountInput.clearFocus();
                }
            }
        });

        statusText = findViewById(R.id.TransStatusLabel);

        statusImage = findViewById(R.id.TransStatusImage);

        statusExtraText = findViewById(R.id.TransStatusExtraLabel);

        headerText = findViewById(R.id.TransHeader);

        // BuildPage and the analytics call both dereference transaction, so they run only when it
        // was deserialized.
        if (transaction != null) {
            BuildPage();
            HitMixpanel("Transaction Detail>> Load");
        } else {
            // Both flags read by FinishActivity are still false here, so it neither shows the rate
            // popup nor reads the null transaction; the rest of onCreate still runs after this
            // call.
            FinishActivity();
        }
        // Hides the shared progress dialog so that it does not stay over the new page.
        Utility.ProgressDialogHide();
        headerText.requestFocus();

        // Viewpager
        fragmentDetails = new FragmentDetails();
        // New fragment instances for the pager. If the framework restores fragments after a
        // recreation, those restored instances replace these references in their own onCreateView.
        fragmentStatus = new FragmentStatus();

        final ViewPager viewPager = (ViewPager) findViewById(R.id.TransViewPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.TransTabLayout);
        tabLayout.setupWithViewPager(viewPager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), 0);
        adapter.AddFragment(fragmentDetails, getString(R.string.Trans_TabDetails));
        adapter.AddFragment(fragmentStatus, getString(R.string.Trans_TabStatus));
        viewPager.setAdapter(adapter);
        // Page index 1 is the status tab because it was added second; selecting it replays the
        // staggered fade-in of its step labels.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageSelected(int i) {
                if (i == 1) fragmentStatus.Appear();
            }

            @Override
            public void onPageScrollStateChanged(int i) { }
        });

        // Messaging
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reacts only when the broadcast's reference extra matches the shown transaction.
                // It then cancels every notification of the app and refreshes with fromCancel
                // false, and fromNotification is set first so the "updated" toast is skipped.
                if (intent != null) {
                    String transRef = intent.getStringExtra(getString(R.string.NotifVar_TransRef));
                    if (!Utility.IsNullOrEmpty(transRef)) {
                        if (transRef.equals(transaction.transRef)) {
                            fromNotification = true;
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null) notificationManager.cancelAll();
                            new RefreshTransaction(context, transRef, false).execute();
                        }
                    }
                }
            }
        };
        // The sender must broadcast with exactly this action string for the receiver to fire.
        registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATIONBROADCAST"));
    }

    @Override public void onResume() {
        super.onResume();
        appInForeground = true;
    }
    @Override public void onPause() {
        super.onPause();
        appInForeground = false;
    }

    @Override
    public void onBackPressed() {
        FinishActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 12 with RESULT_OK is handled. The returned JSON replaces the
        // transaction field that later actions and the fragments read, and an empty extra leaves
        // the current transaction in place.
        if (requestCode == 12 && resultCode == RESULT_OK) {
            String transString = data.getStringExtra(TransactionToReload);
            if (!Utility.IsNullOrEmpty(transString)) {
                transaction = Transaction.DeserializeFromJson(transString);
            }
        }
    }

    // Messaging
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(notificationReceiver);
    }

    // endregion

    // region Page Setup

    private void BuildPage() {
        BuildPageSent();
        // Name and reference
        transReferenceInput.setText(String.format(getString(R.string.Trans_InformationFormat), transaction.transRef, GetFormatRecName()));
        // The friendly status is used for display and matching, the error details become the
        // reason line, and the raw status decides whether a pending reason stays visible.
        SetStatus(transaction.statusFriendly, Utility.Formatting.ToString(transaction.errorDetails), transaction.status);
    }

    private String GetFormatRecName() {
        // The name is trimmed before splitting, so leading and trailing spaces add no empty words.
        // A double space inside the name gives an empty middle entry, but only the first and last
        // entries are used. For example, "Jane  Doe" gives ["Jane", "", "Doe"] and then "J. Doe".
        // A single word is returned as stored, without trimming.
        String[] names = transaction.recipientName.trim().split(" ");
        if (names.length == 0) return "";
        if (names.length == 1) return transaction.recipientName;
        // Shows the first initial and the last word. For example, "Jane Ann Doe" becomes "J. Doe".
        return String.format("%1$s. %2$s", names[0].substring(0, 1), names[names.length - 1]);
    }

    private void BuildPageSent() {
        // Amount
        if (transaction.deliveryMethod.equals("PrivoRix Balance")) {
            amountInput.setText(String.format("%1$s %2$s", Utility.Formatting.FormatDouble(transaction.destAmount), transaction.destCurrency));
        } else {
            amountInput.setText(String.format("%1$s %2$s (%3$s %4$s)", Utility.Formatting.FormatDouble(transaction.destAmount), transaction.destCurrency,
                    Utility.Formatting.FormatDouble(transaction.sourceAmount), transaction.sourceCurrency));
        }
        shareIsCancel = transaction.statusFriendly.equalsIgnoreCase("Awaiting Sender Payment");
    }

    private void SetStatus(String status, String comment, String rawStatus) {
        // Dark grey stays the colour for any status that matches none of the branches below, and
        // in that case the status image keeps whatever resource it already had.
        int col = ContextCompat.getColor(this, R.color.DarkGrey);
        statusText.setText(status);
        if (Utility.IsNullOrEmpty(comment)) {
            statusExtraText.setVisibility(View.GONE);
        } else {
            statusExtraText.setText(String.format("%1$s: %2$s", getString(R.string.Gen_Reason), comment));
            statusExtraText.setVisibility(View.VISIBLE);
        }
        // The three pending statuses get an orange tick. A reason line stays visible only when the
        // raw status is PENDING_CLEARANCE, and is hidden for every other pending raw status.
        if (status.equals(getString(R.string.TransStatFriendly_ASP)) || status.equals(getString(R.string.TransStatFriendly_PV)) || status.equals(getString(R.string.TransStatFriendly_IP))) {
            col = ContextCompat.getColor(this, R.color.Orange);
            statusImage.setImageResource(R.drawable.tick);
            if (!rawStatus.equals("PENDING_CLEARANCE")) statusExtraText.setVisibility(View.GONE);
        } else if (status.equals(getString(R.string.TransStatFriendly_RFD)) || status.equals(getString(R.string.TransStatFriendly_COM))) {
            col = ContextCompat.getColor(this, R.color.Green);
            statusImage.setImageResource(R.drawable.tick);
            statusExtraText.setVisibility(View.GONE);
            CheckStatusChangeForRatePopup();
        } else if (status.equals(getString(R.string.TransStatFriendly_ABO))) {
            col = ContextCompat.getColor(this, R.color.ErrorRed);
            statusImage.setImageResource(R.drawable.cross);
            statusExtraText.setVisibility(View.GONE);
            CheckStatusChangeForRatePopup();
        } else if (status.equals(getString(R.string.TransStatFriendly_PI)) || status.equals(getString(R.string.TransStatFriendly_PU))) {
            col = ContextCompat.getColor(this, R.color.ErrorRed);
            statusImage.setImageResource(R.drawable.cross);
            CheckStatusChangeForRatePopup();
        }
        // Must run after the branch checks. For example, a page built with the ASP status and then
        // refreshed to COM has oldStatus still equal to ASP during the check, which sets the popup
        // flag.
        oldStatus = status;
        statusText.setTextColor(col);
        statusImage.setColorFilter(col);
    }

    private void CheckStatusChangeForRatePopup() {
        // Only a move out of one of the three pending statuses counts. A refresh from COM to COM,
        // or the first build on opening, does not set the flag.
        if (oldStatus.equals(getString(R.string.TransStatFriendly_ASP)) || oldStatus.equals(getString(R.string.TransStatFriendly_PV)) || oldStatus.equals(getString(R.string.TransStatFriendly_IP))) {
            displayRateTransactionPopup = true;
        }
    }

    private void FinishActivity() {
        // The popup needs transaction.transRef, so the flag must only be set while a transaction
        // is loaded.
        if (displayRateTransactionPopup) Utility.Page.ShowRateTransactionPopup(this, transaction.transRef);
        // When no refresh replaced the transaction, any result set earlier, for example by
        // RecipientClick or TransactionRepeat, stays as the activity's result.
        if (transactionUpdated) {
            Intent intent = new Intent();
            intent.putExtra("HOMEFUNCTONRETURN", "RELOADTRANSREPEATER");
            setResult(RESULT_OK, intent);
        }
        Utility.FinishActivity(this);
    }

    private String CopyText(Boolean newLine) {
        // Each field ends with ". ", and the newline after it is added only when newLine is true
        // (SMS and email). The clipboard text stays on one line, and the last status field never
        // gets a newline.
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.Trans_Recipient)).append(": ").append(transaction.recipientName).append(". ").append(newLine ? "\n" : "");
        sb.append(getString(R.string.Trans_TransReference)).append(": ").append(transaction.transRef).append(". ").append(newLine ? "\n" : "");
        sb.append(getString(R.string.Trans_Date)).append(": ").append(Utility.UtilDate.FormatDateString(transaction.createdDate)).append(". ").append(newLine ? "\n" : "");
        sb.append(getString(R.string.Trans_SendAmount)).append(": ").append(Utility.Formatting.FormatDouble(transaction.totalToPay)).append(" ").append(transaction.sourceCurrency).append(". ").append(newLine ? "\n" : "");
        sb.append(getString(R.string.Trans_Delivery_Method)).append(": ").append(transaction.deliveryMethod).append(". ").append(newLine ? "\n" : "");
        sb.append(getString(R.string.Trans_Status)).append(transaction.statusFriendly).append(". ");
        return sb.toString();
    }

    // endregion

    // region Button press and button press results

    private void ShareClick() {
        // Cancel mode starts the DELETE task before showing the progress dialog. CancelResults
        // runs later on the main thread and hides the dialog again.
        if (shareIsCancel) {
            new CancelTransaction(this, transaction.transRef).execute();
            Utility.ProgressDialogShow(this, getString(R.string.Message_SubmittingRequest));
            Mixpanel.LogToMixpanel(this, "Transaction Detail>> Cancel");
        } else {
            ArrayList<String> stringList = new ArrayList<>();
            stringList.add(getString(R.string.Gen_Copy));
            stringList.add(getString(R.string.Gen_SMS));
            stringList.add(getString(R.string.Gen_Email));
            // Labels are listed in a fixed order, and the chosen label's text is passed to
            // ShareSelected, which matches on the string and not on the index.
            final CharSequence[] array = stringList.toArray(new CharSequence[stringList.size()]);
            new MaterialAlertDialogBuilder(this).setTitle(getString(R.string.Gen_Share))
                    .setCancelable(true)
                    .setSingleChoiceItems(array, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ShareSelected(array[i].toString()); dialogInterface.dismiss();
                        }
                    })
                    .show();
        }
    }

    private void ShareSelected(String value) {
        // Matches the chosen label against the same string resources that built the dialog, so the
        // two lists must stay in step.
        if (!Utility.IsNullOrEmpty(value)) {
            if (value.equals(getString(R.string.Gen_Copy))) {
                Utility.SaveTextToClipboard(this,  CopyText(false));

                Utility.ToastMessage(this, getString(R.string.Message_CopiedToClipboard));
                Mixpanel.LogToMixpanel(this, "Transaction Detail>> Copy");
            } else if (value.equals(getString(R.string.Gen_SMS))) {
                String body = CopyText(true);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.Message_ShareTransaction)));

                Mixpanel.LogToMixpanel(this, "Transaction Detail>> SMS");
            } else if (value.equals(getString(R.string.Gen_Email))) {
                String body = CopyText(true);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.Message_ShareTransaction)));
                Mixpanel.LogToMixpanel(this, "Transaction Detail>> Email");
            }
        }
    }

    private void RepeatClick() {
        // Transactions with the balance delivery method are wallet top-ups and are repeated
        // through the home screen; every other method goes through TransactionRepeat.
        if (transaction.deliveryMethod.equals("PrivoRix Balance")) {
            // Wallet topup
            SpUser user = SessionVariables.Get.User(this);
            // A missing user does not block the top-up; only a loaded user whose
            // walletDepositAvailable is false stops it with a toast.
            if (user != null && !user.walletDepositAvailable) {
                Utility.ToastMessage(this, getString(R.string.Wallet_Unavailable));
                return;
            }

            // Tells the caller to restart a top-up with the same amount, payment method and card
            // ID. Utility.FinishActivity is called directly, so neither the rate popup nor the
            // reload result of FinishActivity applies here.
            Intent intent = new Intent();
            intent.putExtra("HOMEFUNCTONRETURN", "REPEATWALLETTOPUP");
            intent.putExtra("REPEATWALLETTOPUPAMOUNT", transaction.sourceAmount); // AMOUNT
            intent.putExtra("REPEATWALLETTOPUPPAYMENTMETHOD", transaction.paymentMethod); // METHOD STRING
            intent.putExtra("REPEATWALLETTOPUPUSEPID", transaction.cardID); // CARD ID
            setResult(RESULT_OK, intent);
            Utility.FinishActivity(this);
        } else {
            // Transaction
            TransactionRepeat();
        }
    }

    private void Refresh() {
        // RefreshPage hides this dialog on both its success and failure paths, so every refresh
        // must end in RefreshPage.
        Utility.ProgressDialogShow(this, this, getString(R.string.Message_TransUpdating));
        new RefreshTransaction(this, transaction.transRef, false).execute();
        Mixpanel.LogToMixpanel(this, "Transaction Detail>> Refresh status");
    }

    private void TransBtnBankTransferDetails() {
        // Launch bank transfer details
        Intent intent = new Intent(this, TransactionBankTransferDetails.class);
        // The bank details screen receives the whole transaction as JSON under its own extra key.
        intent.putExtra("TRANSACTIONSTRING", Transaction.SerializeToJson(transaction));
        startActivityForResult(intent, 1);
        Mixpanel.LogToMixpanel(this, "Transaction Detail>> Bank Transfer Details");
    }

    private void RecipientClick() {
        // Pay-bill transactions ignore the tap. Otherwise the caller is told to open the recipient
        // with ID recID, passing whether the status was refreshed.
        if (!Utility.UtilTrans.TransactionIsPayBill(this, transaction)) {
            Intent intent = new Intent();
            intent.putExtra("HOMEFUNCTONRETURN", "LAUNCHRECIPIENT");
            intent.putExtra("LAUNCHRECIPIENTBENID", transaction.recID);
            intent.putExtra("LAUNCHRECIPIENTTRANSREFREP", hasRefreshed);
            // Clearing the flag keeps FinishActivity from replacing this LAUNCHRECIPIENT result
            // with the reload result.
            transactionUpdated = false;
            setResult(RESULT_OK, intent);
            FinishActivity();
        }
    }

    private void TransactionRepeat() {
        Intent intent = new Intent();
        intent.putExtra("HOMEFUNCTONRETURN", "LAUNCHSENDMONEY");
        intent.putExtra("LAUNCHRECIPIENTTRANSREFREP", hasRefreshed);
        // The result is set before the send object is filled. It carries hasRefreshed, so
        // transactionUpdated is cleared and FinishActivity below keeps it.
        transactionUpdated = false;
        setResult(RESULT_OK, intent);

        // Map data to sendmoneysumm object
        SendObject sendMoneySumObject = SessionVariables.Get.SendMoney(this, true);

        // Delivery
        if (Utility.UtilTrans.TransactionIsPayBill(this, transaction)) {
            // Checked in this order using substring matches on the lowercased delivery method, so
            // the first match wins. For example, a method containing both "mobile" and "account"
            // becomes Bank. A method matching none of the branches leaves delivery as it was in
            // the loaded send object.
            sendMoneySumObject.delivery = SendObject.SelectDelivery.UtilityBill;
        } else if (transaction.deliveryMethod.toLowerCase().contains("account")) {
            sendMoneySumObject.delivery = SendObject.SelectDelivery.Bank;
            sendMoneySumObject.recipientID = transaction.recID;
        } else if (transaction.deliveryMethod.toLowerCase().contains("air")) {
            sendMoneySumObject.delivery = SendObject.SelectDelivery.Airtime;
            sendMoneySumObject.recipientID = transaction.recID;
        } else if (transaction.deliveryMethod.toLowerCase().contains("wec")) {
            sendMoneySumObject.delivery = SendObject.SelectDelivery.WeChat;
            sendMoneySumObject.recipientID = transaction.recID;
        } else if (transaction.deliveryMethod.toLowerCase().contains("mobile")) {
            sendMoneySumObject.delivery = SendObject.SelectDelivery.MobileMoney;
            sendMoneySumObject.recipientID = transaction.recID;
            // Wallet
            SpUser user = SessionVariables.Get.User(this);
            // The alternate-wallet flag is set only when the recipient's mobile and destination
            // country match the signed-in user, ignoring case, which means the user is sending to
            // themselves.
            if (user != null && user.countryCode.equalsIgnoreCase(transaction.destCountry) && user.mobile.equalsIgnoreCase(transaction.recipientMobile)) {
                sendMoneySumObject.withdrawFromAltWallet = true;
            }
        }

        // Payment method
        if (transaction.paymentMethodCode.toLowerCase().equals("card")) {
            // The payment code is lowercased and compared exactly with each code. An unknown code
            // leaves payment unchanged, and only card payments carry the card ID across.
            sendMoneySumObject.payment = SendObject.SelectPayment.Card;
            sendMoneySumObject.cardID = transaction.cardID;
        } else if (transaction.paymentMethodCode.toLowerCase().equals("bank")) {
            sendMoneySumObject.payment = SendObject.SelectPayment.Bank;
        } else if (transaction.paymentMethodCode.toLowerCase().equals("sofort")) {
            sendMoneySumObject.payment = SendObject.SelectPayment.Sofort;
        } else if (transaction.paymentMethodCode.toLowerCase().equals("mob")) {
            sendMoneySumObject.payment = SendObject.SelectPayment.Mobile;
        } else if (transaction.paymentMethodCode.toLowerCase().equals("wal")) {
            sendMoneySumObject.payment = SendObject.SelectPayment.Wallet;
        } else if (transaction.paymentMethodCode.toLowerCase().equals("hopb")) {
            sendMoneySumObject.payment = SendObject.SelectPayment.PayBill;
        } else if (transaction.paymentMethodCode.toLowerCase().equals("wec")) {
            sendMoneySumObject.payment = SendObject.SelectPayment.WeChat;
        } else if (transaction.paymentMethodCode.toLowerCase().equals("ora")) {
            sendMoneySumObject.payment = SendObject.SelectPayment.Orange;
        }

        // Time
        String createdDate = Utility.UtilDate.FormatDateString(transaction.createdDate);
        // The dates are compared as formatted strings. The same formatted creation and delivery
        // date means Instant, while different dates or either date failing to format means
        // ThreeDay.
        String deliveryDate = Utility.UtilDate.FormatDateString(transaction.deliveryDate);
        if (!Utility.IsNullOrEmpty(createdDate) && !Utility.IsNullOrEmpty(deliveryDate) && createdDate.equals(deliveryDate)) {
            // Instant
            sendMoneySumObject.time = SendObject.SelectTime.Instant;
        } else {
            // Three day
            sendMoneySumObject.time = SendObject.SelectTime.ThreeDay;
        }

        // Airtime amount
        if (sendMoneySumObject.delivery == SendObject.SelectDelivery.Airtime || sendMoneySumObject.delivery == SendObject.SelectDelivery.WeChat) {
            // Airtime and WeChat also carry the destination amount; every delivery type gets the
            // source amount below.
            sendMoneySumObject.airtimeAmount = transaction.destAmount;
        }
        sendMoneySumObject.amount = transaction.sourceAmount;
        sendMoneySumObject.sourceCurrency = transaction.sourceCurrency;
        // The destination currency is derived from the destination country code rather than copied
        // from transaction.destCurrency.
        sendMoneySumObject.destCurrency = Utility.Country.GetDestinationCurrencyFromCountryCode(this, transaction.destCountry);
        // The filled send object is stored in the session before finishing, so the caller that
        // handles LAUNCHSENDMONEY can read it.
        SessionVariables.Set.SendMoney(this, sendMoneySumObject);

        FinishActivity();
    }

    private void RequestSTKPush() {
        // The reply arrives through the RequestSTKPush inner class, which calls
        // RequestSTKPushResult.
        Utility.ProgressDialogShow(this, getString(R.string.Message_STKPush));
        new RequestSTKPush(this, transaction.transRef).execute();
    }

    private void PayAnotherWay() {
        Intent intent = new Intent(this, TransactionSTKPush.class);
        // Opens the alternative payment screen with the transaction JSON under its own key; this
        // screen stays open underneath.
        intent.putExtra("TPAWTRANSACTIONSTRING", Transaction.SerializeToJson(transaction));
        startActivity(intent);
    }

    private void TimerUpdate(long time) {
        // Called once per second by the details fragment's countdown. While time is above zero it
        // shows the seconds left in the reason line, replacing any reason text, and at zero it
        // hides the line.
        if (time > 0) {
            statusExtraText.setVisibility(View.VISIBLE);
            statusExtraText.setText(String.format(getString(R.string.Trans_STKTimeRemaining), String.valueOf(time)));
        } else {
            statusExtraText.setVisibility(View.GONE);
        }
    }

    private void RefreshPage(ArrayList<Transaction> list, boolean fromCancel) {
        // Set before the list is checked, so even a failed refresh is reported to the caller as a
        // refresh.
        hasRefreshed = true;

        if (fromCancel) {
            Utility.ToastMessage(this, getString(R.string.Message_TransactionCancelled));
        } else {
            // The "updated" toast is suppressed for notification-driven refreshes, while the
            // activity is paused and when nothing came back.
            if (!fromNotification && appInForeground && list != null && list.size() > 0) Utility.ToastMessage(this, getString(R.string.Message_TransUpdated));
        }
        // An empty or null list means the request or parsing failed. The transaction and page stay
        // unchanged, and fromNotification keeps its value.
        if (list == null || list.size() == 0) {
            Utility.ProgressDialogHide();
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
        } else {
            // Check status change
            String initStatus = transaction.status;

            // Only the first returned transaction is used; initStatus keeps the status from before
            // the swap.
            transaction = list.get(0);
            // Refreshes the user only on the move into PROCESSED, ignoring case. For example,
            // "PENDING" to "processed" triggers it, but "PROCESSED" to "PROCESSED" does not.
            if (!initStatus.equalsIgnoreCase("PROCESSED") && transaction.status.equalsIgnoreCase("PROCESSED")) {
                // Payment has gone through - refresh user
                new User(this).execute();
            }

            // Update page
            if (fromNotification) {
                fromNotification = false;
            }
            // BuildPage runs SetStatus, which may set the rate popup flag, before the status tab
            // and the stored three-month copy are updated.
            BuildPage();
            // Update status part of the page
            fragmentStatus.BuildPage(transaction.statusFriendly);
            // Update stored transaction
            Utility.UtilTrans.UpdateTransactionInLast3Months(this, transaction);
            // Closes the dialog opened by Refresh; for notification and cancel refreshes no dialog
            // is showing.
            Utility.ProgressDialogHide();
        }
    }
	
    private void CancelResults(String ret) {
        // The cancel progress dialog closes before the reply is read, whatever the outcome.
        Utility.ProgressDialogHide();
        if (Utility.IsNullOrEmpty(ret)) {
            Utility.ToastMessage(this, getString(R.string.Message_SomethingWentWrong));
        } else {
            ApiResponse response = ApiResponse.DeserializeFromJson(ret);
            if (response == null) {
                Utility.ToastMessage(this, getString(R.string.Message_SomethingWentWrong));
            } else if (response.status == 1) {
                new RefreshTransaction(this, transaction.transRef, true).execute();
                fragmentDetails.CancelResult();
            } else if (!Utility.IsNullOrEmpty(response.message)) {
                // Show message
                Utility.Alert(this, response.message);
            } else {
                Utility.ToastMessage(this, getString(R.string.Message_SomethingWentWrong));
            }
        }
    }

    private void RequestSTKPushResult(String message, boolean success) {
        Utility.ToastMessage(this, message);
        // A successful request restarts the details fragment's 60-second lockout before another
        // request is allowed.
        if (success) fragmentDetails.SetTimer();
    }

    // endregion

    // region Messaging

    private class RequestSTKPush extends STKPush {
        /**
         * After the base task's onPostExecute finishes, its message and success flag are handed to
         * RequestSTKPushResult.
         */
        RequestSTKPush(Context context, String transRef) { super(context, transRef); }
        @Override
        protected void onPostExecute(String ret) {
            super.onPostExecute(ret);
            RequestSTKPushResult(super.GetMessage(), super.GetSuccess());
        }
    }

    // endregion

    // region Webrequest

    private class RefreshTransaction extends GetTransaction {
        /**
         * Chooses which toast RefreshPage shows: the "cancelled" toast when true, the "updated"
         * toast otherwise.
         */
        private boolean fromCancel = false;
        private Context context;

        RefreshTransaction(Context context, String transactionRef, final boolean fromCancel) {
            super(context, null, null, transactionRef, "", "");
            this.fromCancel = fromCancel;
            this.context = context;
        }
        @Override
        protected void onPostExecute(String json) {
            // The refresh task's reply always ends in exactly one RefreshPage call, which hides
            // the progress dialog.
            if (!Utility.IsNullOrEmpty(json)) {
                ApiResponse response = ApiResponse.DeserializeFromJson(json);
                // The page and the transactionUpdated flag change only when the response carries a
                // transactions list. Empty or unparseable replies take the empty-list path below.
                if (response != null && response.transactions != null) {
                    RefreshPage(response.transactions, fromCancel);
                    transactionUpdated = true;
                    return;
                }
            }
            RefreshPage(null, fromCancel);
        }
    }

    /**
     * Sends a DELETE request for the transaction reference to the transaction endpoint and passes
     * the raw reply to CancelResults.
     */
    public class CancelTransaction extends AsyncTask<String, Integer, String> {
        private Context context;
        private String transRef;

        CancelTransaction(Context context, String transRef) {
            this.context = context;
            this.transRef = transRef;
        }
        @Override
        protected String doInBackground(String... ignoredStrings) {
            // Any exception becomes an empty string, which CancelResults reports as a generic
            // failure.
            try {
                // Transaction reference
                HashMap<String, String> parameter = new HashMap<>();
                parameter.put("transRef", this.transRef);

                // Make web request
                return Utility.WebService.DeleteRequest(context.getString(R.string.ApiUrl) + context.getString(R.string.Api_Transaction), parameter, context);
            } catch (Exception exception) {
                return "";
            }
        }
        @Override
        protected void onPostExecute(String ret) {
            CancelResults(ret);
        }
    }

    // endregion

    private void HitMixpanel(String pageName, String err) {
        // Logs an event with a single "message" parameter set to the given text.
        HashMap<String, String> params = new HashMap<>();
        params.put("message", err);
        Mixpanel.LogToMixpanel(this, pageName, params);
    }

    /**
     * Logs the page event with recipient, amounts, currencies, countries and delivery method. It
     * dereferences transaction, so callers must have a non-null transaction.
     */
    private void HitMixpanel(String pageName) {
        HashMap<String, String> params = new HashMap<>();
        params.put("beneficiary_name", transaction.recipientName);
        params.put("destination_amount", String.valueOf(transaction.destAmount));
        params.put("destination_country", transaction.destCountry);
        params.put("destCurrency", transaction.destCurrency);
        params.put("originating_country", transaction.sourceCountry);
        params.put("remitter_pay_amount", String.valueOf(transaction.totalToPay));
        params.put("sourceCurrency", transaction.sourceCurrency);
        params.put("source_transfer_amount", String.valueOf(transaction.sourceAmount));
        params.put("trans_type", transaction.deliveryMethod);
        Mixpanel.LogToMixpanel(this, pageName, params);
    }

    /**
     * Lets the static fragment classes read the current transaction through the parent activity.
     */
    private Transaction GetTransaction() {
        return transaction;
    }

    private boolean GetShareIsCancel() {
        return shareIsCancel;
    }

    // region Viewpager

    private class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments and titles are parallel lists, so position i gives both the page and its tab
         * label; AddFragment must run before the adapter is set on the pager.
         */
        private List<Fragment> fragments = new ArrayList<>();
        private List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fragmentManager, int behavior) {
            super(fragmentManager, behavior);
        }

        public void AddFragment(Fragment fr, String title) {
            fragments.add(fr);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Shows transfer progress as rows of step images and labels and colours them according to the
     * friendly status. It is static, so it reaches the activity only through getActivity().
     */
    public static class FragmentStatus extends Fragment {
        private Context context;
        private ImageView im1c, im2a, im2b, im2c, im3a, im3b, im3c, im4a, im4b;
        private MaterialTextView tx0r, tx1r, tx2r, tx3r, tx4r;

        public FragmentStatus() {}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.transaction_tab_status, container, false);
            context = view.getContext();

            // Setup status image layout and text layout
            // Set image gray for not complete, color for complete or current
            // Set text gray for not yet complete, dark blue for complete
            // Steps are in columns and rows, but we want them laid out sequentially as we are using them. Ie first image top left, second image row 1 column C ...

            // LtoR, TtoB, Order is set this way as it is way the images are laid out
            view.findViewById(R.id.TransStatusRepeatButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The repeat button behaves the same here as on the details tab, through the
                    // parent's RepeatClick.
                    TransactionDetails parent = (TransactionDetails) getActivity();
                    if (parent != null) parent.RepeatClick();
                }
            });
            im1c = (ImageView) view.findViewById(R.id.TransStatusImage1c);
            im2a = (ImageView) view.findViewById(R.id.TransStatusImage2a);
            im2b = (ImageView) view.findViewById(R.id.TransStatusImage2b);
            im2c = (ImageView) view.findViewById(R.id.TransStatusImage2c);
            im3a = (ImageView) view.findViewById(R.id.TransStatusImage3a);
            im3b = (ImageView) view.findViewById(R.id.TransStatusImage3b);
            im3c = (ImageView) view.findViewById(R.id.TransStatusImage3c);
            im4a = (ImageView) view.findViewById(R.id.TransStatusImage4a);
            im4b = (ImageView) view.findViewById(R.id.TransStatusImage4b);

            // LtoR, TtoB, order is set this way as it is way the text are laid out
            tx0r = (MaterialTextView) view.findViewById(R.id.TransStatusText0r);
            tx1r = (MaterialTextView) view.findViewById(R.id.TransStatusText1r);
            tx2r = (MaterialTextView) view.findViewById(R.id.TransStatusText2r);
            tx3r = (MaterialTextView) view.findViewById(R.id.TransStatusText3r);
            tx4r = (MaterialTextView) view.findViewById(R.id.TransStatusText4r);

            Transaction trans;
            TransactionDetails parent = (TransactionDetails) getActivity();
            String status = "";
            // A fragment restored after the activity is recreated stands in for the one onCreate made.
            if (parent != null) parent.fragmentStatus = this;
            // The status stays empty when there is no parent or no transaction, and BuildPage then
            // leaves the layout as inflated.
            if (parent != null && (trans = parent.GetTransaction()) != null) status = trans.statusFriendly;
            BuildPage(status);
            return view;
        }

        /**
         * Needs context and the views from onCreateView. The activity calls it again after each
         * refresh, and an empty status does nothing.
         */
        public void BuildPage(String status) {
            if (Utility.IsNullOrEmpty(status)) return;
            // The ABO and PU statuses use the three-step layout; every other non-empty status uses
            // the five-step layout.
            if (status.equals(context.getString(R.string.TransStatFriendly_ABO)) || status.equals(context.getString(R.string.TransStatFriendly_PU))) {
                Layout3Steps(status);
            } else {
                Layout5Steps(status);
            }
        }

        private void Layout3Steps(String status) {
            // The second label is replaced by the status text, and both the first and second
            // labels are shown as done.
            tx1r.setTextColor(ContextCompat.getColor(context, R.color.DarkBlue));
            tx2r.setText(status);
            tx2r.setTextColor(ContextCompat.getColor(context, R.color.DarkBlue));
            // As only 3 steps, need to get rid of image views
            im2c.setVisibility(View.GONE); im3a.setVisibility(View.GONE);
            im3b.setVisibility(View.GONE); im3c.setVisibility(View.GONE);
            im4a.setVisibility(View.GONE); im4b.setVisibility(View.GONE);
            // As only 3 steps, need to get rid of text views
            tx3r.setVisibility(View.GONE); tx4r.setVisibility(View.GONE);
        }

        private void Layout5Steps(String status) {
            // Base layout
            if (status.equals(context.getString(R.string.TransStatFriendly_ASP))) {
                // Greys images for steps not yet reached; each later status greys fewer images.
                // ASP greys all nine images and marks only the first label, PV greys from im2c
                // onward and marks two labels, the IP, RFD and PI group greys im3c to im4b and
                // rewrites the third label, and any other status marks all four labels.
                Utility.Page.SetImageLightGrey(context, im1c);
                Utility.Page.SetImageLightGrey(context, im2a);
                Utility.Page.SetImageLightGrey(context, im2b);
                Utility.Page.SetImageLightGrey(context, im2c);
                Utility.Page.SetImageLightGrey(context, im3a);
                Utility.Page.SetImageLightGrey(context, im3b);
                Utility.Page.SetImageLightGrey(context, im3c);
                Utility.Page.SetImageLightGrey(context, im4a);
                Utility.Page.SetImageLightGrey(context, im4b);
                // Text
                tx1r.setTextColor(ContextCompat.getColor(context, R.color.DarkBlue));
            } else if (status.equals(context.getString(R.string.TransStatFriendly_PV))) {
                Utility.Page.SetImageLightGrey(context, im2c);
                Utility.Page.SetImageLightGrey(context, im3a);
                Utility.Page.SetImageLightGrey(context, im3b);
                Utility.Page.SetImageLightGrey(context, im3c);
                Utility.Page.SetImageLightGrey(context, im4a);
                Utility.Page.SetImageLightGrey(context, im4b);
                tx1r.setTextColor(ContextCompat.getColor(context, R.color.DarkBlue));
                tx2r.setTextColor(ContextCompat.getColor(context, R.color.DarkBlue));
            } else if (status.equals(context.getString(R.string.TransStatFriendly_IP)) || status.equals(context.getString(R.string.TransStatFriendly_RFD)) || status.equals(context.getString(R.string.TransStatFriendly_PI))) {
                tx1r.setTextColor(ContextCompat.getColor(context, R.color.DarkBlue));
                tx2r.setTextColor(ContextCompat.getColor(context, R.color.DarkBlue));
                // Instead of transaction in progress, change the string to status
                tx3r.setTextColor(ContextCompat.getColor(context, R.color.DarkBlue));
                tx3r.setText(status);
                Utility.Page.SetImageLightGrey(context, im3c);
                Utility.Page.SetImageLightGrey(context, im4a);
                Utility.Page.SetImageLightGrey(context, im4b);
            } else {
                // COM layout
                tx1r.setTextColor(ContextCompat.getColor(context, R.color.DarkBlue));
                tx2r.setTextColor(ContextCompat.getColor(context, R.color.DarkBlue));
                tx3r.setTextColor(ContextCompat.getColor(context, R.color.DarkBlue));
                tx4r.setTextColor(ContextCompat.getColor(context, R.color.DarkBlue));
            }
        }

        /**
         * Fades a label in over 200 ms after a delay of 200 ms times the multiplier; a null view
         * is skipped.
         */
        private void FadeIn(MaterialTextView view, int multiplier) {
            if (view != null) {
                AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
                alpha.setDuration(200);
                alpha.setStartOffset(200 * multiplier);
                view.startAnimation(alpha);
            }
        }

        public void Appear() {
            // Labels appear in sequence: tx0r starts at once, tx4r starts after 800 ms, and the
            // whole run ends at 1000 ms.
            FadeIn(tx0r, 0);
            FadeIn(tx1r, 1);
            FadeIn(tx2r, 2);
            FadeIn(tx3r, 3);
            FadeIn(tx4r, 4);
        }
    }

    /**
     * Holds the action row (share or cancel, refresh, receipt, repeat, contact) and the payment
     * buttons for transactions that are waiting for payment. Every action goes through the parent
     * activity cached in onCreateView.
     */
    public static class FragmentDetails extends Fragment {
        private LinearLayout buttonsLayout, shareLayout;
        private MaterialButton btnSendReq, btnPayAnother;
        private Transaction transaction;
        private Context context;
        private TransactionDetails parent;

        /**
         * canRequestSTK turns true only after the countdown ends or for a transaction that is not
         * new. isBankPayment makes the main payment button open the bank instructions instead.
         */
        private boolean canRequestSTK = false, isBankPayment = false;
        /**
         * Seconds left on the countdown, shown in the toast when the button is tapped too early.
         */
        private long timeRemaining = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Context and parent are cached here and used by the click handlers and
            // SetPageButtons.
            View view = inflater.inflate(R.layout.transaction_tab_details, container, false);
            context = view.getContext();
            parent = (TransactionDetails) getActivity();

            ImageView shareImage = (ImageView) view.findViewById(R.id.TransShareImage);

            // The fragment registers itself as the parent's fragmentDetails and takes its own
            // reference to the transaction as it is at this moment.
            if (parent != null) {
                parent.fragmentDetails = this;
                transaction = parent.GetTransaction();
                // In cancel mode the share icon and label become a red cancel action, while the
                // click still goes to ShareClick, which does the cancelling.
                if (parent.GetShareIsCancel()) {
                    shareImage.setImageResource(R.drawable.cancel48);
                    MaterialTextView shareText = (MaterialTextView) view.findViewById(R.id.TransShareText);
                    shareText.setText(getString(R.string.Gen_Cancel));
                    shareText.setTextColor(ContextCompat.getColor(context, R.color.ErrorRed));
                }
            }

            // Each listener is attached to both the layout and its icon, so tapping either one
            // does the same thing.
            View.OnClickListener shareClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parent != null) parent.ShareClick();
                }
            };
            View.OnClickListener refreshClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parent != null) parent.Refresh();
                }
            };
            View.OnClickListener receiptClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReceiptClick();
                }
            };

            buttonsLayout = view.findViewById(R.id.TransButtonsLayout);
            shareLayout = (LinearLayout) view.findViewById(R.id.TransShareLayout);
            shareLayout.setOnClickListener(shareClick);
            shareImage.setOnClickListener(shareClick);

            // Payment request
            btnSendReq = view.findViewById(R.id.TransPaymentTryButton);
            // Both payment buttons are looked up and wired only when they exist in the inflated
            // layout.
            if (btnSendReq != null) {
                btnSendReq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Bank payments open the transfer details. Otherwise a payment request is
                        // sent only when the countdown is not running, and during the countdown a
                        // toast shows the seconds left.
                        if (isBankPayment) {
                            if (parent != null) parent.TransBtnBankTransferDetails();
                        } else {
                            if (canRequestSTK) {
                                if (parent != null) parent.RequestSTKPush();
                            } else
                                Utility.ToastMessage(context, String.format(getString(R.string.Trans_STKTimer), String.valueOf(timeRemaining)));
                        }
                    }
                });
            }

            btnPayAnother = view.findViewById(R.id.TransPaymentAnotherButton);
            if (btnPayAnother != null) {
                btnPayAnother.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (parent != null) parent.PayAnotherWay();
                    }
                });
            }

            view.findViewById(R.id.TransRepeatButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parent != null) parent.RepeatClick();
                }
            });
            ImageView refreshImage = (ImageView) view.findViewById(R.id.TransRefreshImage);
            view.findViewById(R.id.TransRefreshLayout).setOnClickListener(refreshClick);
            refreshImage.setOnClickListener(refreshClick);
            ImageView receiptImage = (ImageView) view.findViewById(R.id.TransReceiptImage);
            view.findViewById(R.id.TransReceiptLayout).setOnClickListener(receiptClick);
            receiptImage.setOnClickListener(receiptClick);
            view.findViewById(R.id.TransContactButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactClick();
                }
            });

            // The share, refresh and receipt icons are tinted darkest grey.
            Utility.Page.SetImageDarkestGrey(context, shareImage);
            Utility.Page.SetImageDarkestGrey(context, refreshImage);
            Utility.Page.SetImageDarkestGrey(context, receiptImage);

            // Payment buttons are considered only for the ASP status and when at least one of
            // phoneInstructions, bankPaymentInfo or phoneDiallers is non-null. For example, ASP
            // with only bankPaymentInfo set passes true.
            SetPageButtons(transaction.statusFriendly.equals(getString(R.string.TransStatFriendly_ASP)) && (!(transaction.phoneInstructions == null && transaction.bankPaymentInfo == null && transaction.phoneDiallers == null)));
            return view;
        }

        private void ReceiptClick() {
            String serializedTrans = Transaction.SerializeToJson(transaction);
            Intent intent = new Intent(context, Receipt.class);
            Bundle bn = new Bundle();
            bn.putString("REVTRANSSTR", serializedTrans);
            intent.putExtras(bn);
            // The receipt screen receives the transaction JSON under REVTRANSSTR and is started
            // from this fragment with request code 1.
            startActivityForResult(intent, 1);
        }

        /**
         * The contact screen receives the transaction so the inquiry concerns this transfer, and
         * an analytics event is logged.
         */
        private void ContactClick() {
            Intent intent = new Intent(context, ContactUsNew.class);
            intent.putExtra("TRANSACTION", Transaction.SerializeToJson(transaction));
            startActivity(intent);
            Mixpanel.LogToMixpanel(context, "Transaction Detail>> Transfer Inquiry");
        }

        /**
         * After a successful cancel the share row disappears, the button row's weight sum becomes
         * 8, and passing false to SetPageButtons hides both payment buttons.
         */
        private void CancelResult() {
            shareLayout.setVisibility(View.GONE);
            buttonsLayout.setWeightSum(8);
            SetPageButtons(false);
        }

        /**
         * The payment buttons show only if the session's country charges offer the mobile money or
         * bank method. When phoneOrBankPayment is false, or no charges are stored, both flags stay
         * false and both buttons are hidden.
         */
        private void SetPageButtons(final boolean phoneOrBankPayment) {
            String mobileMoneyPaymentMethod = "", bankPaymentMethod = "";
            boolean mobile = false, bank = false;
            ArrayList<CountryCharge> charges;
            // The method names come from SendObject.Payment and are compared exactly with each
            // charge's payment method; null charges or payments are skipped.
            if (phoneOrBankPayment && (charges = SessionVariables.Get.CountryCharges(context)) != null) {
                mobileMoneyPaymentMethod = SendObject.Payment.Get(SendObject.SelectPayment.Mobile, false);
                bankPaymentMethod = SendObject.Payment.Get(SendObject.SelectPayment.Bank, false);
                for (int i = 0; i < charges.size(); i++) {
                    CountryCharge charge = charges.get(i);
                    if (charge != null && charge.payments != null) {
                        for (int p = 0; p < charge.payments.size(); p++) {
                            CountryCharge.PaymentMethod pm = charge.payments.get(p);
                            if (pm != null) {
                                // The else-if means a method that equals the mobile name is never
                                // also counted as bank.
                                if (pm.method.equals(mobileMoneyPaymentMethod)) mobile = true;
                                else if (pm.method.equals(bankPaymentMethod)) bank = true;
                            }
                        }
                    }
                }
            }

            // The buttons follow whether the method exists in any country's charges, not whether
            // it matches this transaction; the branches below then compare the transaction's own
            // payment code.
            if (!mobile && !bank) {
                btnSendReq.setVisibility(View.GONE);
                btnPayAnother.setVisibility(View.GONE);
            } else {
                btnPayAnother.setVisibility(View.VISIBLE);
                // A mobile-money transaction gets the request button. If it was created within the
                // last 180 seconds it starts locked behind the countdown; otherwise it can be
                // requested at once.
                if (transaction.paymentMethodCode.equals(mobileMoneyPaymentMethod)) {
                    btnSendReq.setVisibility(View.VISIBLE);
                    if (TransactionJustCreated()) {
                        SetTimer();
                    } else {
                        canRequestSTK = true;
                    }
                } else if (transaction.paymentMethodCode.equals(bankPaymentMethod)) {
                    // A bank payment turns the request button into the instructions button and
                    // hides the pay-another-way button.
                    btnSendReq.setVisibility(View.VISIBLE);
                    btnSendReq.setText(getString(R.string.TransBank_Instructions));
                    btnPayAnother.setVisibility(View.GONE);
                    isBankPayment = true;
                } else {
                    btnSendReq.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Locks the request button for 60 seconds, ticking once a second, and each call starts a
         * new timer.
         */
        private void SetTimer() {
            // 60 sec timer
            canRequestSTK = false;
            // The button is tinted grey while locked and returns to dark blue in onFinish.
            Utility.Formatting.SetButtonTintDarkGrey(context, btnSendReq, true);
            new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Whole seconds are used, for example 59999 ms left shows 59, and the parent
                    // shows the value in its reason line.
                    timeRemaining = millisUntilFinished / 1000;
                    if (parent != null) parent.TimerUpdate(timeRemaining);
                }
                // Unlocks requests and sends 0 so the parent hides the countdown line.
                public void onFinish() {
                    Utility.Formatting.SetButtonTintDarkBlue(context, btnSendReq);
                    canRequestSTK = true;
                    if (parent != null) parent.TimerUpdate(0);
                }
            }.start();
        }

        /**
         * True only when the creation date parses and is less than 180 seconds before the current
         * UTC time. For example, 100 seconds gives true, 200 gives false, and an unparseable date
         * gives false.
         */
        private boolean TransactionJustCreated() {
            boolean fresh = false;
            Date created = Utility.UtilDate.StringToDateYYYYMMDDTime(transaction.createdDate);
            Date now = Utility.UtilDate.GetUTCDateTime();
            if (created != null && Utility.UtilDate.GetDateDiff(created, now, TimeUnit.SECONDS) < 180) { // Within last 3 minutes
                fresh = true;
            }
            return fresh;
        }

    }

    // endregion

}
