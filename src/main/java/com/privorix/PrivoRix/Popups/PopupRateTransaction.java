/*
 * Shows a five-star rating popup for one transaction and sends the rating, as a formatted message,
 * to the rate endpoint. onCreate sizes the window and wires each star to StarClick, which stores
 * the rating and, for three stars or fewer, asks for a comment. The OK handler checks CanSubmit
 * and then starts SendMessage off the main thread. Its response reaches SendMessageResult, which
 * either shows an alert and keeps the popup open or closes it once the user confirms.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;

public class PopupRateTransaction extends AppCompatActivity
{
    public static final String TransactionIDString = "TRANSACTIONID";

    private ImageView star1 = null;
    private ImageView star2 = null;
    private ImageView star3 = null;
    private ImageView star4 = null;
    private ImageView star5 = null;

    private TextView infoText = null;
    private EditText inputText = null;

    /**
     * 0 means no star chosen yet; otherwise it holds 1 to 5 and is set only by StarClick.
     */
    private int rating = 0;
    private String transactionID = "";
    /**
     * Set on the first low rating so the layout gravity moves to the top only once. It is never
     * cleared, so later ratings keep that gravity.
     */
    boolean starClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_rating);
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // Without extras the ID stays empty. Extras without this key give null.
            transactionID = extras.getString(TransactionIDString);
        }

        star1 = findViewById(R.id.PopupRatingStar1);
        star2 = findViewById(R.id.PopupRatingStar2);
        star3 = findViewById(R.id.PopupRatingStar3);
        star4 = findViewById(R.id.PopupRatingStar4);
        star5 = findViewById(R.id.PopupRatingStar5);
        infoText = findViewById(R.id.PopupRatingTextSecondary);
        inputText = findViewById(R.id.PopupRatingInputText);

        // If any of these views is missing from the layout, the popup closes instead of running
        // with null views.
        if (star1 != null && star2 != null && star3 != null && star4 != null && star5 != null && infoText != null && inputText != null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Example: a 1080 by 2340 pixel screen gives an 864 by 1638 window and 164 pixel
            // stars, since 864 times 0.19 is 164.16, truncated.
            int width = (int) (metrics.widthPixels * 0.8);
            int height = (int) (metrics.heightPixels * 0.70);

            int starImageSize = (int) (width * 0.19);

            getWindow().setLayout(width, height);
            // Replaces the default window background with a transparent one behind the popup
            // layout.
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            SetImageDetails(star1, starImageSize, 1);
            SetImageDetails(star2, starImageSize, 2);
            SetImageDetails(star3, starImageSize, 3);
            SetImageDetails(star4, starImageSize, 4);
            SetImageDetails(star5, starImageSize, 5);

            HitMixpanel_Loaded();
        }
        else
        {
            Finish();
        }
    }

    private void SetImageDetails(ImageView image, int size, int starIndex)
    {
        // Each star is square, with both sides set to the computed size.
        image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    StarClick(starIndex);
                }
            });
    }

    private void SwitchStar(ImageView image, boolean selected)
    {
        if (selected)
        {
            image.setImageResource(R.drawable.star_select);
        }
        else
        {
            image.setImageResource(R.drawable.star_unselect);
        }
    }

    /**
     * Fills the stars up to the tapped one and clears the rest: tapping 3 selects stars 1 to 3 and
     * unselects 4 and 5.
     */
    private void StarClick(int index)
    {
        SwitchStar(star1, index >= 1);
        SwitchStar(star2, index >= 2);
        SwitchStar(star3, index >= 3);
        SwitchStar(star4, index >= 4);
        SwitchStar(star5, index >= 5);

        rating = index;

        // Four or five stars hide the comment box; one to three show it, and CanSubmit then
        // requires text. Hiding the box does not clear it, so text typed earlier is still sent.
        switch (index)
        {
            case 5:
                infoText.setText(R.string.Rate_TransExcellent);
                inputText.setVisibility(View.GONE);
                break;

            case 4:
                infoText.setText(R.string.Rate_TransCool);
                inputText.setVisibility(View.GONE);
                break;
            case 3:
            case 2:
            case 1:

                if (!starClicked)
                {
                    LinearLayout linearLayout = findViewById(R.id.PopupRatingLinear);

                    if (linearLayout!= null)
                    {
                        linearLayout.setGravity(Gravity.TOP);
                    }
                    starClicked = true;
                }

                infoText.setText(R.string.Rate_TransImprove);
                inputText.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void Finish()
    {
        Utility.FinishActivity(this);
    }

    public void PopupRatingBtnCancel_click(View view)
    {
        Finish();
    }

    public void PopupRatingBtnOK_click(View view)
    {
        // CanSubmit shows its own toast when it refuses, so nothing more is done here.
        if (CanSubmit())
        {
            Utility.ProgressDialogShow(this, this, getString(R.string.Rate_TransSubmitting));
            SpUser user = SessionVariables.Get.User(this);
            HitMixpanel_Submit(user);

            // CreateEmail falls back to an empty address when no session user is returned.
            SendMessage sendMessage = new SendMessage(this, CreateEmail(user), user);
            sendMessage.execute();
        }
    }

    /**
     * Fills the message template in this order: transaction ID, email, rating as text, comment.
     */
    private String CreateEmail(SpUser user)
    {
        String emailAddress = user != null ? user.email : "";
        return String.format(getString(R.string.Rate_TransMessage), transactionID, emailAddress, String.valueOf(rating), inputText.getText().toString());
    }

    /**
     * Example: rating 2 with an empty comment is refused, rating 4 with an empty comment passes,
     * and rating 0 is refused whatever the comment says.
     */
    private boolean CanSubmit()
    {
        if (rating == 0)
        {
            Utility.ToastMessage(this, getString(R.string.Rate_TransNoRating));
            return false;
        }
        else if (rating <= 3 && inputText.getText().toString().length() == 0 )
        {
            Utility.ToastMessage(this, getString(R.string.Rate_TransNoMessage));
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * An empty result means the request failed or threw; the popup then stays open to try again.
     */
    private void SendMessageResult(String result)
    {
        Utility.ProgressDialogHide();
        if (Utility.IsNullOrEmpty(result))
        {
            Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
            return;
        }

        // The dialog cannot be dismissed with back or an outside tap, so the popup closes only
        // through OK.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this).setMessage(getString(R.string.Rate_TransSubmitted))
                                                                                    .setCancelable(false)
                                                                                    .setPositiveButton(getString(R.string.Gen_OK), new DialogInterface.OnClickListener()
                                                                                        {
                                                                                            public void onClick(DialogInterface dialog, int id)
                                                                                            {
                                                                                                Finish();
                                                                                            }
                                                                                        });
        builder.show();
    }

    /**
     * Posts the prepared message in the background under the form field message. AsyncTask then
     * hands the response text to SendMessageResult on the main thread.
     */
    private class SendMessage extends AsyncTask<String, Integer, String>
    {
        private Context context;
        private String message;
        private SpUser user;

        SendMessage(Context context, String message, SpUser user)
        {
            this.context = context;
            this.message = message;
            this.user = user;
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                HashMap<String, String> postData = new HashMap<String, String>();
                postData.put("message", message);

                // The URL joins the base API string and the rate path, both from resources.
                return Utility.WebService.PostRequest(context.getString(R.string.ApiUrl) + context.getString(R.string.Api_MessageRate), postData, context);
            }
            catch (Exception e)
            {
            }

            // Any exception gives an empty response, which onPostExecute reports as a failure.
            return "";
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result)
        {
            SendMessageResult(result);
        }
    }

    private void HitMixpanel_Loaded()
    {
        Mixpanel.LogToMixpanel(this, "rate Transaction: Loaded");
    }

    private void HitMixpanel_Submit(SpUser user)
    {
        HashMap<String, String> props = new HashMap<String, String>();
        // Logs the comment text as typed, even when the comment box is hidden.
        props.put("rating", Utility.Formatting.ToString(rating));
        props.put("user_message", inputText.getText().toString());

        Mixpanel.LogToMixpanel(this, "rate Transaction: Submit", props, user);
    }
}
