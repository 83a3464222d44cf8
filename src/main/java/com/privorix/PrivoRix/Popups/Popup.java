/*
 * Shows one of several modal prompts, picked by the POPUPTYPE extra: invite, rate, verify, or an
 * InstaSend pay-bill explainer. onCreate first resolves the type through SetPopupType and then
 * fills the shared icon, text and button views for that type. The OK handler later switches on the
 * same popupType field to decide where to go. Only the InstaSend variant fills the extra text
 * views, stores callNumber for CallClick, and toggles between two panels using inFirstView. Cancel
 * just closes the popup.
 */
package com.privorix.PrivoRix.Popups;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.privorix.PrivoRix.Base;
import com.privorix.PrivoRix.Extras.RequestPermission;
import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.AppSettingsLocal;
import com.privorix.PrivoRix.SpObjects.PopupsConfig;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.SupportActivities.ContactUs;
import com.privorix.PrivoRix.Utility;
import com.privorix.PrivoRix.Verify;

import java.util.ArrayList;

public class Popup extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * Intent extra key read by SetPopupType. Its value is matched against PopupType names,
     * ignoring case.
     */
    public static final String PopupTypeString = "POPUPTYPE";
    /**
     * Tracks which InstaSend panel is showing: true means the main panel. It is flipped on every
     * OK tap, so the next tap fades the other way.
     */
    private Boolean inFirstView = true;
    /**
     * Stays null when the extra is absent or names no known type. In that case onCreate matches no
     * branch and leaves the layout's default content as it is.
     */
    private PopupsConfig.PopupType popupType;
    /**
     * Kept as a field because the InstaSend OK handler relabels it between more-info and less-info
     * on each toggle.
     */
    private TextView btnOK = null;
    /**
     * Set only in the InstaSend branch. CallClick dials it after stripping spaces.
     */
    private String callNumber = "";

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup);
        Utility.Page.MakePagePopupStyle(this, 0.80);
        // A transparent window background means only the popup layout's own shape shows, not the
        // default window fill.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Bundle extras = getIntent().getExtras();
        // Must run before the branch below, which depends on popupType being resolved.
        SetPopupType(extras);

        // Layouts / Views
        ImageView icon = (ImageView) findViewById(R.id.PopupImage);
        TextView textMain = (TextView) findViewById(R.id.PopupTextMain);
        TextView textSecond = (TextView) findViewById(R.id.PopupTextSecond);
        TextView btnCancel = (TextView) findViewById(R.id.PopupBtnCancel);
        btnOK = (TextView) findViewById(R.id.PopupBtnOk);

        // Other specific
        TextView textThird = (TextView) findViewById(R.id.PopupTextThird);
        TextView textFourth = (TextView) findViewById(R.id.PopupTextFourth);
        TextView textFifth = (TextView) findViewById(R.id.PopupTextFifth);

        // The popup cannot be filled without these views, so it closes instead of failing later on
        // a null view.
        if (icon == null || textMain == null || btnCancel == null || btnOK == null)
            Utility.FinishActivity(this);
        else if (popupType == PopupsConfig.PopupType.Invite || popupType == PopupsConfig.PopupType.InviteSignUp)
        {
            icon.setImageResource(R.drawable.imgrecipientswhite);
            textMain.setText(getString(R.string.Invite_PopupMain));
            textSecond.setText(getString(R.string.Invite_PopupSecond));
            btnCancel.setText(getString(R.string.Gen_Skip));
            btnOK.setText(getString(R.string.Gen_Invite));
        }
        else if (popupType == PopupsConfig.PopupType.Rate)
        {
            // Icon - Star is usually in Black, make it white
            icon.setImageResource(R.drawable.star);
            // SRC_ATOP tints only the star's drawn pixels white and keeps its transparent areas
            // clear.
            icon.setColorFilter(ContextCompat.getColor(this,R.color.White), PorterDuff.Mode.SRC_ATOP);
            // Rate has no headline, so textSecond carries the whole message.
            textMain.setVisibility(View.GONE);
            textSecond.setText(getString(R.string.Rate_Main));
            btnCancel.setText(getString(R.string.Gen_Skip));
            btnOK.setText(getString(R.string.Gen_Rate));
        }
        else if (popupType == PopupsConfig.PopupType.Verify)
        {
            icon.setImageResource(R.drawable.icon_verify);
            textMain.setText(getString(R.string.Verify_Main));
            textSecond.setText(getString(R.string.Verify_Second));
            btnCancel.setText(getString(R.string.Gen_Skip));
            btnOK.setText(getString(R.string.Gen_Verify));
        }
        else if (popupType == PopupsConfig.PopupType.InstaSend)
        {
            // Failsafe for if AppSettings are null or payBillNumber == 0
            String payBillNumber = "";
            String recipientMobile = "+234000xxxxxx";
            AppSettingsLocal appSettings = SessionVariables.Get.AppSettingsLocal(this);
            // Without a pay bill number the explainer has nothing to show, so the popup is closed.
            if (appSettings == null || appSettings.payBillNumber == 0)
                Utility.FinishActivity(this);
            else
            {
                payBillNumber = String.valueOf(appSettings.payBillNumber);
                // The first element is taken as the most recent transaction. If the list is null
                // or empty, the default recipient text is kept.
                ArrayList<Transaction> orderedTransactions = SessionVariables.Get.TransactionsMostRecent(this);
                if (orderedTransactions != null && orderedTransactions.size() > 0)
                    recipientMobile = String.format("+%1$s", orderedTransactions.get(0).recipientMobile);
            }

            callNumber = getString(R.string.PhoneNumberKE);
            Mixpanel.LogToMixpanel(this, "InstaSend > Launch");

            // The header template takes the pay bill number as its first argument and the
            // recipient number as its second.
            SpannableStringBuilder stringBuilderSecond = new SpannableStringBuilder(String.format(getString(R.string.InstaSend_SubHeader), payBillNumber, recipientMobile));
            // Span bounds are fixed character offsets into the formatted text. They must be
            // updated if the string resource changes, and must stay within its length or setSpan
            // throws.
            stringBuilderSecond.setSpan(new StyleSpan(Typeface.BOLD), 0, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // pay bill, etc

            SpannableStringBuilder stringBuilderSecondThird = new SpannableStringBuilder(getString(R.string.InstaSend_Details));
            // The same fixed-offset rule applies here: both bold ranges index into the details
            // resource text as it is now worded.
            stringBuilderSecondThird.setSpan(new StyleSpan(Typeface.BOLD), 100, 125, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilderSecondThird.setSpan(new StyleSpan(Typeface.BOLD), 218, 258, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // callNumber is inserted into the call-us line, and the first 15 characters of that
            // line are bolded.
            SpannableStringBuilder stringBuilderFourth = new SpannableStringBuilder(String.format(getString(R.string.InstaSend_CallUsOne), callNumber));
            stringBuilderFourth.setSpan(new StyleSpan(Typeface.BOLD), 0, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            icon.setImageResource(R.drawable.sprint);
            icon.setColorFilter(ContextCompat.getColor(this,R.color.White));
            // LayoutParams sizes are in pixels, so the icon is 181 by 181 px whatever the screen
            // density.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(181, 181);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            icon.setLayoutParams(lp);
            textMain.setText(getString(R.string.InstaSend_Header));
            textSecond.setText(stringBuilderSecond);
            // Overrides the layout's alignment for this text only in the InstaSend case; the other
            // types keep the default.
            textSecond.setGravity(Gravity.START);
            textThird.setText(stringBuilderSecondThird);
            textFourth.setText(stringBuilderFourth);
            textFifth.setText(getString(R.string.InstaSend_CallUsTwo));
            btnCancel.setText(getString(R.string.Gen_Skip));
            btnOK.setText(getString(R.string.Gen_MoreInfo));

            //Set click listeners for phone & contact us
            textFourth.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { CallClick(); } });
            textFifth.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { ContactClick(); } });
        }
    }

    /**
     * Compares the extra against each PopupType's toString, ignoring case, so "rate" and "RATE"
     * both select Rate. Any other value leaves popupType unchanged, which is null on the first
     * call.
     */
    private void SetPopupType(Bundle extras)
    {
        if (extras != null)
        {
            String type = extras.getString(PopupTypeString);
            if (type != null && !Utility.IsNullOrEmpty(type))
            {
                if (type.equalsIgnoreCase(PopupsConfig.PopupType.Invite.toString()))
                    popupType = PopupsConfig.PopupType.Invite;
                else if (type.equalsIgnoreCase(PopupsConfig.PopupType.Rate.toString()))
                    popupType = PopupsConfig.PopupType.Rate;
                else if (type.equalsIgnoreCase(PopupsConfig.PopupType.Verify.toString()))
                    popupType = PopupsConfig.PopupType.Verify;
                else if (type.equalsIgnoreCase(PopupsConfig.PopupType.InviteSignUp.toString()))
                    popupType = PopupsConfig.PopupType.InviteSignUp;
                else if (type.equalsIgnoreCase(PopupsConfig.PopupType.InstaSend.toString()))
                    popupType = PopupsConfig.PopupType.InstaSend;
            }
        }
    }

    /**
     * Public and takes a View, so it can be bound as a layout onClick handler. It closes the popup
     * without any other action.
     */
    public void PopupBtnCancel_click(View v)
    {
        Utility.FinishActivity(this);
    }

    /**
     * Acts on the type resolved in onCreate. Invite and verify types open their screen and close
     * the popup, and Rate opens the store listing. InstaSend stays open and toggles between its
     * panels.
     */
    public void PopupBtnOK_click(View v)
    {
        switch (popupType) {
            case Invite:
            case InviteSignUp:
                startActivity(new Intent(this, Base.class));
                finish();
                break;
            case Rate:
                // Open the store app, fall back to the web store page
                String packageName = getPackageName();
                // The market: scheme opens the store app. If no app handles it,
                // ActivityNotFoundException triggers the https store page fallback for the same
                // package name.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))); }
                catch (ActivityNotFoundException anfe) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))); }
                finish();
                break;
            case Verify:
                startActivity(new Intent(this, Verify.class));
                finish();
                break;
            case InstaSend:
                LinearLayout viewMain = (LinearLayout) findViewById(R.id.PopupLayoutMain);
                LinearLayout viewSecond = (LinearLayout) findViewById(R.id.PopupLayoutSecond);
                // Main to details: fade main out, make details visible at alpha 0, then fade
                // details in.
                if (inFirstView)
                {
                    viewMain.setAlpha(1);
                    // setListener(null) clears any listener left on the view's reused animator, so
                    // no earlier end callback fires.
                    viewMain.animate().alpha(0).setListener(null);
                    viewSecond.setVisibility(View.VISIBLE);
                    viewSecond.setAlpha(0);
                    viewSecond.animate().alpha(1).setListener(null);
                    btnOK.setText(getString(R.string.Gen_LessInfo));
                }
                else
                {
                    // Details back to main, the mirror of the branch above.
                    viewSecond.setAlpha(1);
                    viewSecond.animate().alpha(0).setListener(null);
                    viewMain.setVisibility(View.VISIBLE);
                    viewMain.setAlpha(0);
                    viewMain.animate().alpha(1).setListener(null);
                    btnOK.setText(getString(R.string.Gen_MoreInfo));
                }
                // Flipped after the animation starts so the next tap runs the opposite branch.
                inFirstView = !inFirstView;

                // Logging
                Mixpanel.LogToMixpanel(this, "InstaSend > More Info");
                break;
        }
    }

    /**
     * When CALL_PHONE is granted, dials callNumber directly. Otherwise it either tells the user to
     * enable the permission in settings or launches RequestPermission. Rationale is false both
     * before the first request and after a permanent denial, so the stored PermissionPhone flag
     * tells the two apart. The call event is logged on every path.
     */
    private void CallClick()
    {
        // If permission isn't approved yet, go to permission page and return
        // Else implied permission has been granted (approved)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
        {
            // Already asked and permanently denied
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE) && SessionVariables.Get.PermissionPhone(this))
            {
                //Show message to enable in settings
                Utility.ToastMessage(this, String.format(getString(R.string.Permission_DeniedWithTick), "Phone"));
            }
            else
            {
                // Request permission by opening a transparent activity
                Intent i = new Intent(this, RequestPermission.class);
                // The permission keys travel as a string array under the PERMISIONS extra. The
                // result returns to this activity with the CallPrivoRix request code.
                String[] permissionStrList = new String[]{"PERMISIONPHONE"};
                i.putExtra("PERMISIONS", permissionStrList);
                // The permission keys are the ones RequestPermission expects, spelled as they are
                // here.
                startActivityForResult(i, Utility.FunctionalityOnReturnCodes.CallPrivoRix);
            }
        }
        else
        {
            // ACTION_CALL places the call without a dialer confirmation, so this branch runs only
            // once CALL_PHONE is granted.
            Intent dial = new Intent(Intent.ACTION_CALL);
            // Spaces are stripped so the tel: URI holds an unbroken number, e.g. "12 34" becomes
            // "1234".
            dial.setData(Uri.parse("tel:" + callNumber.replace(" ", "")));
            startActivity(dial);
        }

        // Logging
        Mixpanel.LogToMixpanel(this, "InstaSend > Call");
    }

    private void ContactClick()
    {
        // Logging
        Mixpanel.LogToMixpanel(this, "InstaSend > Contact Us");

        // Opens the contact form with a fixed subject category under the CONTACTSUBJECT key, then
        // closes the popup.
        Intent intent = new Intent(this, ContactUs.class);
        Bundle extras = new Bundle();
        extras.putString("CONTACTSUBJECT", getString(R.string.Contact_CategoryItem_6));
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }
}
