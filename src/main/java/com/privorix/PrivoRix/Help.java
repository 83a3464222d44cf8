/*
 * Shows a help screen made of a chatbot panel and a set of support cards. onCreate builds both
 * sections. The send button or the Enter key calls SendChatbotMessage, which on the first message
 * expands the panel through InitiateChatbotSection. It then starts ChatbotMessage and adds the
 * user's bubble at once. The reply comes back through ChatbotMessageReturned as a left-aligned
 * bubble, or as a toast if it is empty. Each card maps to a SupportClickType value, and
 * SupportClick either fires an intent directly or picks an activity to start.
 */
package com.privorix.PrivoRix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SupportActivities.CompanyProfile;
import com.privorix.PrivoRix.SupportActivities.ContactUsNew;
import com.privorix.PrivoRix.SupportActivities.Feedback;
import com.privorix.PrivoRix.SupportActivities.Licenses;

import java.util.HashMap;

public class Help extends AppCompatActivity
{
    private MaterialTextView chatbotText = null;
    private TextInputEditText chatbotInput = null;
    private LinearLayout messageLayout = null;
    private ScrollView messageScrollView = null;
    private ScrollView helpScrollView = null;
    private RelativeLayout chatbotLayout = null;

    /**
     * Assigned only in InitiateChatbotSection. SendChatbotMessage always runs that before starting
     * a request, so it is set by the time a reply arrives.
     */
    private InputMethodManager imm = null;

    /**
     * Used only until BuildChatbotSection replaces it with the display height.
     */
    private int windowHeight = 500;                                             // default
    /**
     * Stays empty until InitiateChatbotSection copies the user's mobile.
     */
    private String mobile = "";

    /**
     * Ensures the panel is expanded and the keyboard handling is set up only once, on the first
     * sent message.
     */
    private boolean chatbotInitiated = false;


    @Override
    protected void onCreate(Bundle onSavedInstanceState)
    {
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.help);

        Mixpanel.LogToMixpanel(this, "Help");

        this.helpScrollView = findViewById(R.id.HelpScrollView);

        BuildChatbotSection();
        BuildSupportSection();
    }


    private void MakeImageColour(ImageView image)
    {
        image.setColorFilter(ContextCompat.getColor(this, R.color.DarkestGrey));
    }

    private void BuildChatbotSection()
    {
        this.chatbotText = findViewById(R.id.HelpChatText);
        this.chatbotInput = findViewById(R.id.HelpChatInput);

        // override send button for fullheight button press
        View sendButton = findViewById(R.id.SendDetailsContinueButton);
        // The listener is set in code so a tap anywhere on the send button sends the typed
        // message.
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SendChatbotMessage();
            }
        });

        this.messageLayout = findViewById(R.id.HelpChatMessagesLayout);
        this.messageScrollView = findViewById(R.id.HelpChatMessagesScrollView);
        this.chatbotLayout = findViewById(R.id.HelpChatLayout);

        this.windowHeight = GetWindowHeight();

        // setup text messages layout at half the screen height with a quarter screen bottom margin
        LinearLayout.LayoutParams chatbotLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // For example, a 2000 px window gives a 500 px bottom margin and a 1000 px tall panel.
        chatbotLayoutParams.setMargins(0, 0, 0, windowHeight / 4);
        chatbotLayoutParams.height = (int)(windowHeight * 0.5);
        chatbotLayout.setLayoutParams(chatbotLayoutParams);

        // override on enter button
        chatbotInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Reacting only to ACTION_DOWN sends once per Enter press; returning true consumes
                // that event, so the field does not also handle the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    SendChatbotMessage();
                    return true;
                }
                else
                    return false;
            }
        });
    }

    /**
     * Each card passes its own enum value to SupportClick. Contact can be reached both from its
     * card and from HelpContactLayout.
     */
    private void BuildSupportSection()
    {
        // put onclick listeners onto cards
        findViewById(R.id.HelpRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportClick(SupportClickType.Rate);
            }
        });

        findViewById(R.id.HelpInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportClick(SupportClickType.Invite);
            }
        });

        findViewById(R.id.HelpShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportClick(SupportClickType.Share);
            }
        });

        findViewById(R.id.HelpContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportClick(SupportClickType.Contact);
            }
        });

        findViewById(R.id.HelpFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportClick(SupportClickType.Feedback);
            }
        });

        findViewById(R.id.HelpFCA).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportClick(SupportClickType.FCA);
            }
        });

        findViewById(R.id.HelpAgreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportClick(SupportClickType.Agreement);
            }
        });

        findViewById(R.id.HelpPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportClick(SupportClickType.Privacy);
            }
        });

        // put app version into text view
        MaterialTextView appVersion = findViewById(R.id.HelpAppVersion);
        appVersion.setText(String.format("v%1$s", String.valueOf(427)));

        ImageView imageView = findViewById(R.id.HelpContactIcon);
        imageView.setColorFilter(ContextCompat.getColor(this, R.color.DarkGrey));


        findViewById(R.id.HelpContactLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportClick(SupportClickType.Contact);
            }
        });
    }

    /**
     * Returns the default display's full height in pixels, which the panel sizes are derived from.
     */
    private int GetWindowHeight()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.heightPixels;
    }

    /**
     * Grows the panel to 80% of the window with a 30 px margin, for example 1600 px on a 2000 px
     * window, and hides the intro text.
     */
    private void InitiateChatbotSection()
    {
        this.chatbotInitiated = true;

        // set user and mobile
        mobile = SessionVariables.Get.User(this).mobile;

        // layout changes
        this.chatbotText.setVisibility(View.GONE);
        LinearLayout.LayoutParams chatbotLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        chatbotLayoutParams.setMargins(0, 0, 0, 30);
        chatbotLayoutParams.height = (int)(windowHeight * 0.8);
        chatbotLayout.setLayoutParams(chatbotLayoutParams);

        // layout changes
        this.chatbotInput.requestFocus();

        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // The chat input has just taken focus, so this hides the keyboard that focus may have
        // raised. ChatbotMessageReturned shows it again when a reply arrives.
        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // The 100 ms delay lets the new layout params apply before the outer page scrolls to the
        // top.
        this.helpScrollView.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                helpScrollView.fullScroll(View.FOCUS_UP);
            }
        }, 100);
    }

    private void SendChatbotMessage()
    {
        // get input text value
        String inputValue = Utility.Page.GetTextInputEditTextValue(this.chatbotInput);

        if (Utility.IsNullOrEmpty(inputValue))
        {
            // no text entered
            Utility.ToastMessage(this, getString(R.string.Message_ChatbotSendEmpty));
        }
        else
        {
            // expand chatbot section on first message
            if (!this.chatbotInitiated)
                InitiateChatbotSection();

            // send message to chatbot api and wait for reply
            new ChatbotMessage(this, inputValue, mobile).execute();

            // The user's bubble is added without waiting for the reply, and the input is then
            // cleared for the next message.
            AddChatbotMessage(inputValue, true);
            this.chatbotInput.setText("");
        }

    }

    /**
     * outgoing is true for the user's messages (right-aligned) and false for replies
     * (left-aligned).
     */
    private void AddChatbotMessage(String message, boolean outgoing)
    {
        // populate new entry into chat messages layout
        MaterialTextView textView = new MaterialTextView(this);

        // A 130 px margin on the far side keeps each bubble from spanning the full width, so
        // outgoing and incoming bubbles stay visually apart.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // outgoing messages on the right, incoming on the left
        if (outgoing)
        {
            textView.setBackground(Utility.Formatting.GetDrawableResource(this, R.drawable.speech_bubble_outgoing));
            textView.setPadding(25, 20, 25, 20);

            layoutParams.gravity = Gravity.END;
            layoutParams.setMargins(130, 10, 5, 10);
        }
        else
        {
            textView.setBackground(Utility.Formatting.GetDrawableResource(this, R.drawable.speech_bubble_incoming));
            textView.setPadding(25, 20, 25, 20);

            layoutParams.gravity = Gravity.START;
            layoutParams.setMargins(5, 10, 130, 10);
        }

        textView.setLayoutParams(layoutParams);
        textView.setText(message);
        textView.setTextColor(ContextCompat.getColorStateList(this, R.color.DarkestGrey));

        this.messageLayout.addView(textView);

        // The delay lets the new bubble be laid out before scrolling, so the scroll reaches the
        // real bottom.
        this.messageScrollView.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                messageScrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 100);
    }

    private void ChatbotMessageReturned(String message)
    {
        // An empty message is how ChatbotMessage reports a failed request or an unreadable reply.
        if (Utility.IsNullOrEmpty(message))
        {
            Utility.ToastMessage(this, getString(R.string.Message_SomethingWentWrong));
        }
        else
        {
            AddChatbotMessage(message, false);

            View view = this.getCurrentFocus();
            // Reopens the keyboard on the chat input only while some view has focus.
            if (view != null)
                imm.showSoftInput(this.chatbotInput, 0);
        }
    }

    /**
     * Intent cases only set nextPage, which is started once at the end. The remaining cases act
     * directly and leave nextPage null.
     */
    private void SupportClick(SupportClickType type)
    {
        Intent nextPage = null;

        switch (type)
        {
            case Rate:
                final String appPackageName = getPackageName();
                try
                {
                    // Tries the store app's URI first; if no activity can handle it, falls back to
                    // the web store page for the same package id.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }
                catch (ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;

            case Share:
                // The share text is filled with the user's referral code and sent as plain text
                // through a chooser.
                String shareBody = String.format(getString(R.string.Message_Share), SessionVariables.Get.User(this).referralCode);
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                this.startActivity(Intent.createChooser(sharingIntent, getString(R.string.Message_ShareHeader)));
                break;

            case Contact:
                nextPage = new Intent(Help.this, ContactUsNew.class);
                break;

            case Profile:
                nextPage = new Intent(Help.this, CompanyProfile.class);
                break;

            case FCA:
                nextPage = new Intent(Help.this, Licenses.class);
                break;

            case Agreement:
                Utility.Page.LaunchUserAgreement(this, this);
                break;

            case Privacy:
                Utility.Page.LaunchPrivacyPolicy(this, this);
                break;

            case Feedback:
                nextPage = new Intent(Help.this, Feedback.class);
                break;

            case InstaSend:
                Utility.Page.ShowInstaSendPopup(this, this, true);
                break;
        }

        // launch next page if set
        if (nextPage != null)
            startActivity(nextPage);
    }

    private enum SupportClickType
    {
        Rate,
        Invite,
        Share,
        Contact,
        Feedback,
        Profile,
        FCA,
        Agreement,
        Privacy,
        InstaSend
    }


    /**
     * A non-static inner class, so it can hand its result to ChatbotMessageReturned. The message
     * and mobile are fixed when the task is built.
     */
    private class ChatbotMessage extends AsyncTask<String, Integer, String>
    {
        private Context context;
        private String message;
        private String mobile;

        ChatbotMessage(Context localContext, String localMessage, String localMobile)
        {
            this.context = localContext;
            this.message = localMessage;
            this.mobile = localMobile;
        }

        @Override
        protected String doInBackground(String... strings)
        {
            try
            {
                HashMap<String, String> dataToSend = new HashMap<>();
                dataToSend.put("message", message);
                dataToSend.put("mobile", mobile);

                String url = this.context.getString(R.string.ApiUrl) + this.context.getString(R.string.Api_ChatbotMessage);
                // POSTs the message and mobile. Any exception turns into an empty result.
                return Utility.WebService.PostRequest(url, dataToSend, context);
            }
            catch (Exception e)
            {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            // An empty result and a response that cannot be deserialized both collapse to "",
            // which ChatbotMessageReturned shows as an error toast.
            if (Utility.IsNullOrEmpty(result))
            {
                ChatbotMessageReturned("");
                return;
            }

            ApiResponse apiResponse = ApiResponse.DeserializeFromJson(result);

            if (apiResponse == null)
            {
                ChatbotMessageReturned("");
                return;
            }
            else
                ChatbotMessageReturned(apiResponse.message);
        }
    }
}
