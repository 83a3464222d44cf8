/*
 * Lets the user pick one of their stored promo codes, add a new code, or clear a preselected one,
 * and hands the choice back to the calling screen as an activity result. onCreate reads the
 * preselected code and the invite flag from the extras. BuildRepeater then draws one clickable row
 * per code in the session user's list. Adding a code goes through AddCodeClick and the UploadCode
 * task, and pull-to-refresh goes through RefreshUser; both end in UploadCodeResults, which
 * re-reads the user from the session and rebuilds the rows. The result the caller sees is set by
 * CodeClick or by Finish.
 */
package com.privorix.PrivoRix.Popups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Repeaters.DetailsRepeater;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.PromoCode;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpTasks.UploadPromoCode;
import com.privorix.PrivoRix.SpTasks.User;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;

public class PopupPromoCode extends AppCompatActivity
{
    /**
     * Extra keys read from the starting intent: the code to show as selected, and a boolean that
     * switches both the title and the result Finish returns.
     */
    public static final String SelectedCodeString = "POPUPPROMOSELCODE";
    public static final String CalledFromInvite = "POPUPPROMOFROMINVITE";

    private LinearLayout layoutContainer = null;
    private DetailsRepeater codesRepeater = null;

    private EditText inputCode = null;
    private MaterialButton buttonAdd = null;
    private TextView textInfo = null;
    private SpUser user = null;

    /**
     * Code chosen by the caller, replaced by CodeClick and emptied by RemoveSelection; Finish
     * reads it to build the result.
     */
    private String selectedCode = "";
    private SwipeRefreshLayout swipeLayout = null;


    public String promoCode = "";
    private boolean inSendMoney = false;
    private boolean calledFromInvite = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo_codes);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Missing keys leave selectedCode empty and calledFromInvite false, so the page opens
            // with nothing selected and the non-invite title.
            selectedCode = extras.getString(SelectedCodeString, "");
            calledFromInvite = extras.getBoolean(CalledFromInvite, false);
        }

        //..Page Title
        MaterialTextView textTitle = findViewById(R.id.PromoCodeHeader);
        textTitle.setText(getString(calledFromInvite ? R.string.PromoCodes_HeaderInvite : R.string.PromoCodes_HeaderSend));

        inputCode = findViewById(R.id.PromoCodeAddInput);

        buttonAdd = findViewById(R.id.PromoCodeAddButton);
        buttonAdd.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonAdd.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AddCodeClick();
            }
        });

        layoutContainer = findViewById(R.id.PromoCodeLayout);
        textInfo = findViewById(R.id.PromoCodeTextInfo);
        // The promotions section here and the invite section below are both hidden, leaving only
        // the code list and the add row.
        findViewById(R.id.PromoCodePromosLayout).setVisibility(View.GONE);

        swipeLayout = findViewById(R.id.PromoCodeSwipeContainer);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    swipeLayout.setRefreshing(true);
                    RefreshList();
                }
            });
        Utility.Page.SetSwipeColours(swipeLayout);

        View layoutInvite = findViewById(R.id.PromoCodeInviteLayout);
        layoutInvite.setVisibility(View.GONE);

        // If the session has no user, BuildRepeater finishes the page instead of drawing rows.
        user = SessionVariables.Get.User(this);
        BuildRepeater(selectedCode);

        Utility.Page.MakePagePopupStyle(this);
        Mixpanel.LogToMixpanel(this, "Send Money Wiz>> Promotions");
    }

    /**
     * Every call to finish() is routed through Finish so the result extras are set before the
     * activity ends.
     */
    @Override
    public void finish()
    {
        Finish();
    }

    private void Finish()
    {
        // Invite mode always returns the current code, even an empty one. Otherwise a result is
        // set here only when no code is selected, telling the caller to apply an empty code. With
        // a code selected, any result already set by CodeClick is left unchanged.
        if (calledFromInvite)
        {
            Intent oIntent = new Intent();
            oIntent.putExtra("HOMEFUNCTONRETURN", "POPUPPROMOINVITE");
            oIntent.putExtra("SENDMONEYSETPROMOCODE", selectedCode);
            setResult(RESULT_OK, oIntent);
        }
        else if (Utility.IsNullOrEmpty(selectedCode))
        {
            Intent oIntent = new Intent();
            oIntent.putExtra("HOMEFUNCTONRETURN", "SENDMONEYAPPLYPROMOCODE");
            oIntent.putExtra("SENDMONEYSETPROMOCODE", selectedCode);
            setResult(RESULT_OK, oIntent);
        }

        super.finish();
    }

    private void AddCodeClick()
    {
        // Two-step button: the first click, while the input is hidden, shows it and wires its
        // listeners, and the next click submits the typed code.
        if (inputCode.getVisibility() ==  View.GONE)
        {
            inputCode.setVisibility(View.VISIBLE);
            inputCode.setOnKeyListener(new View.OnKeyListener()
            {
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Enter submits only while the button is enabled, that is, while the input has
                    // text. The recursive call takes the submit branch because the input is now
                    // visible.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) && buttonAdd.isEnabled())
                    {
                        AddCodeClick();
                        return true;
                    }
                    return false;
                }
            });

            inputCode.addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable s) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    if (inputCode.getText().length() > 0)
                    {
                        ChangeButtonStyle(true);
                    }
                    else
                    {
                        ChangeButtonStyle(false);
                    }
                }
            });
            // Starts disabled because the newly shown input is empty and onTextChanged has not
            // fired yet.
            ChangeButtonStyle(false);
        }
        else
        {
            // Hides the soft keyboard before uploading. With no focused view there is no window
            // token to pass, so the step is skipped.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusView = this.getCurrentFocus();

            if (focusView != null)
            {
                inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            HitMixpanel(true, inputCode.getText().toString());
            // UploadCode shows its progress dialog in its constructor, and UploadCodeResults hides
            // it when the task ends.
            UploadCode oUpload = new UploadCode(this, this, inputCode.getText().toString(), user.userID);
            oUpload.execute();
        }
    }

    /**
     * Keeps the enabled state and the background drawable in step, so a disabled button also looks
     * disabled.
     */
    private void ChangeButtonStyle(boolean isEnabled)
    {
        buttonAdd.setEnabled(isEnabled);

        if (isEnabled)
        {
            Utility.Formatting.SetButtonBackground(buttonAdd, Utility.Formatting.GetDrawableResource(this, R.drawable.landing_button));
        }
        else
        {
            Utility.Formatting.SetButtonBackground(buttonAdd, Utility.Formatting.GetDrawableResource(this, R.drawable.landing_button_disabled));
        }
    }

    /**
     * Rebuilds the rows from user.promoCodes and highlights the first code equal to codeSelected,
     * ignoring case. For example, codes ABC and xyz with codeSelected XYZ give selectedIndex 1. An
     * empty codeSelected matches nothing unless a stored code is itself empty.
     */
    private void BuildRepeater(String codeSelected)
    {
        if (user == null)
        {
            finish();
        }
        else
        {
            codesRepeater = new DetailsRepeater(this, layoutContainer);
            // Old rows are removed so a rebuild after an upload or refresh does not duplicate
            // them.
            layoutContainer.removeAllViewsInLayout();

            int selectedIndex = -1;
            boolean populateRepeater = false;

            if (user.promoCodes != null && user.promoCodes.size() > 0)
            {
                populateRepeater = true;
                for (int i = 0; i < user.promoCodes.size(); i++)
                {
                    PromoCode promoCode = user.promoCodes.get(i);

                    // The index i ties the row to its position in user.promoCodes, and the last
                    // argument is true only for the final row.
                    layoutContainer.addView(codesRepeater.CreateRepeaterItem(promoCode.code,
                            String.format(getString(R.string.PromoCodes_ExpiryDate), promoCode.expiryDate),
                            promoCode.friendlyMessage,
                            i,
                            DetailsRepeater.ImageStyle.NextArrow,
                            (i == user.promoCodes.size() - 1)));

                    if (promoCode.code.equalsIgnoreCase(codeSelected) && selectedIndex == -1)
                    {
                        selectedIndex = i;
                    }
                }

                // Runs only when rows exist; selectedIndex stays -1 when nothing matched.
                codesRepeater.OnSelect(this, layoutContainer.getChildCount(), layoutContainer, selectedIndex, DetailsRepeater.ImageFunction.ShowUnselected);
            }

            for (int i = 0; i < layoutContainer.getChildCount(); i++)
            {
                final int j = i;
                // Each row is looked up by a view id equal to its position, so j matches both the
                // row and the index CodeClick reads from user.promoCodes.
                View oLayout = layoutContainer.findViewById(i);

                oLayout.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        CodeClick(j);
                    }
                });
            }

            // A null or empty code list shows the empty-list text instead of rows.
            if (populateRepeater == false)
            {
                textInfo.setText(getString(R.string.PromoCodes_EmptyList));
                textInfo.setVisibility(View.VISIBLE);
            }

            // While a code is selected, the add row is hidden and the info text becomes a blue
            // link that clears the selection.
            if (selectedIndex > -1)
            {
                textInfo.setText(getString(R.string.PromoCodes_RemoveSelection));
                textInfo.setVisibility(View.VISIBLE);
                textInfo.setTextColor(ContextCompat.getColor(this, R.color.SpBlue));
                findViewById(R.id.PromoCodeLayoutAdd).setVisibility(View.GONE);

                textInfo.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        RemoveSelection();
                    }
                });
            }
        }
    }

    /**
     * Returns the tapped code as JSON under the apply-code key and closes the page, or returns an
     * empty string if the user has no codes. selectedCode is set first, so if Finish runs
     * afterwards outside invite mode it keeps this result.
     */
    private void CodeClick(int index)
    {
        String promoCodeStr = "";

        if (user != null && user.promoCodes != null && user.promoCodes.size() > 0)
        {
            PromoCode code = user.promoCodes.get(index);
            selectedCode = code.code;
            promoCodeStr = PromoCode.SerializeToJson(code);

            HitMixpanel(false, code.code);
        }

        Intent rtnIntent = new Intent();
        rtnIntent.putExtra("HOMEFUNCTONRETURN", "SENDMONEYAPPLYPROMOCODE");
        rtnIntent.putExtra("SENDMONEYSETPROMOCODE", promoCodeStr);
        setResult(RESULT_OK, rtnIntent);
        Utility.FinishActivity(this);
    }

    /**
     * Clears the highlight and shows the add row again. Emptying selectedCode makes Finish return
     * an empty code when the page closes.
     */
    private void RemoveSelection()
    {
        codesRepeater.OnSelect(this, layoutContainer.getChildCount(), layoutContainer, -1);
        textInfo.setVisibility(View.GONE);
        findViewById(R.id.PromoCodeLayoutAdd).setVisibility(View.VISIBLE);
        selectedCode = "";
        codesRepeater.OnSelect(this, layoutContainer.getChildCount(), layoutContainer, -1, DetailsRepeater.ImageFunction.ShowUnselected);
    }

    private void RefreshList()
    {
        // The outcome arrives in RefreshUser.onPostExecute, which also stops the swipe spinner.
        RefreshUser oUser = new RefreshUser(this);
        oUser.execute();
    }

    /**
     * errorMessage and successfullyRetrieved are inherited from User and are read only after
     * super.onPostExecute has run.
     */
    private class RefreshUser extends User
    {
        private Context context;

        public RefreshUser(Context context)
        {
            super(context);
            this.context = context;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // An empty promo code skips the upload toast. With no error, the user is re-read and
            // the rows are rebuilt; with an error, the list is left as it was.
            UploadCodeResults(errorMessage, "");

            if (successfullyRetrieved == true)
            {
                Utility.ToastMessage(context, getString(R.string.Message_UpdateDetailsSuccess));
            }
            else
            {
                Utility.ToastMessage(context, getString(R.string.Message_CouldNotReloadList));
            }
            // The spinner is stopped whether or not the refresh succeeded.
            swipeLayout.setRefreshing(false);
        }
    }

    private class UploadCode extends UploadPromoCode
    {
        public UploadCode(Context context, final Activity activity, String promoCode, int userID)
        {
            super(context, promoCode, userID);

            // The dialog is shown when the task is created, before execute runs, so it covers the
            // whole upload.
            Utility.ProgressDialogShow(context, activity, getString(R.string.Message_PromoCodeUploading));
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            UploadCodeResults(errorMessage, promoCode);
        }
    }

    /**
     * Shared end point of upload and refresh. On an error, only a toast is shown. Otherwise the
     * user is re-read from the session, the rows are rebuilt with nothing highlighted, and the add
     * row collapses. For example, a successful upload of abc10 shows the uploaded message with
     * ABC10.
     */
    private void UploadCodeResults(String errorMessage, String promoCode)
    {
        Utility.ProgressDialogHide();
        if (Utility.IsNullOrEmpty(errorMessage) == false)
        {
            Utility.ToastMessage(this, errorMessage);
        }
        else
        {
            if (Utility.IsNullOrEmpty(promoCode) == false)
            {
                Utility.ToastMessage(this, String.format(getString(R.string.Message_PromoCodeUploaded), promoCode.toUpperCase()));
            }

            user = SessionVariables.Get.User(this);
            BuildRepeater("");

            inputCode.setText("");
            inputCode.setVisibility(View.GONE);
            // The button is re-enabled while the input is hidden, so the next click takes the
            // reveal branch of AddCodeClick.
            ChangeButtonStyle(true);
        }
    }

    /**
     * isAdd picks the submit event for an uploaded code and the select event for a tapped one;
     * either way the code goes in the code property.
     */
    private void HitMixpanel(boolean isAdd, String promoCode)
    {
        HashMap<String, String> oProps = new HashMap<>();
        String eventName = isAdd ? "Send Money Wiz>> Promotions: Submit" : "Send Money Wiz>> Promotions: Select";

        oProps.put("code", promoCode);

        Mixpanel.LogToMixpanel(this, eventName, oProps);
    }
}
