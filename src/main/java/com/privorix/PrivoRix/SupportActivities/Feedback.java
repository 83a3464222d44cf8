package com.privorix.PrivoRix.SupportActivities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;

/**
 * Lets the user send a bug report or general feedback; submit is allowed once a type chip is
 * chosen and the message has text.
 */
public class Feedback extends AppCompatActivity
{
	private EditText message;
	private MaterialButton submitButton;
	private boolean fromPushNotification = false;
	private boolean hasText = false;
	private Feedback.headerState headerSelected = Feedback.headerState.none;
	/**
	 * none means no chip has been picked yet; submission and the button tint both depend on
	 * leaving this state.
	 */
	private enum headerState {none, bug, feedback};

	public static final String HasComeFromPushNotification = "FRAGHASCOMEFROMPUSHNOTIF";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		// Get arguements from passed in
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			fromPushNotification = extras.getBoolean(HasComeFromPushNotification);
		}

		// Get the message input and track whether it has text
		message = findViewById(R.id.FeedbackMessage);
		message.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Reads the field rather than s; both hold the same text once editing finishes.
				hasText = message.getText().toString().length() > 0;
				SetButton();
			}
		});

		// Get the submit button
		submitButton = findViewById(R.id.FeedbackSubmitButton);

		// Set the header notification text
		MaterialTextView tv = findViewById(R.id.FeedbackHeader);
		if (tv != null)
		{
			if (fromPushNotification)
			{
				tv.setText(R.string.Feedback_Notification_Header);
			}
		}

		// Set the feedback notification message
		tv = findViewById(R.id.Feedback_Message);
		if (tv != null)
		{
			if (fromPushNotification)
			{
				tv.setText(R.string.Feedback_Notification_Message);
			}
		}

		// Bug check box state listener
		Chip bugChk = findViewById(R.id.FeedbackBugChip);
		bugChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only a check sets state; unchecking a chip leaves the last chosen type in place.
				if (isChecked)
				{
					submitButton.setText(getString(R.string.Feedback_SubmitBug));
					headerSelected = headerState.bug;
					SetButton();
				}
			}
		});

		// Feedback check box state listener
		Chip feedbackChk = findViewById(R.id.FeedbackFeedbackChip);
		feedbackChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					submitButton.setText(getString(R.string.Feedback_SubmitFeedback));
					headerSelected = headerState.feedback;
					SetButton();
				}
			}
		});

		// If coming from a push notification, pre select the feedback buttons
		headerSelected = fromPushNotification ? headerState.feedback : headerState.none;

		// Check the box for a feedback
		if (fromPushNotification)
		{
			feedbackChk.setChecked(true);
		}

		// Set button bg
		SetButton();

		// Mixpanel
		Mixpanel.LogToMixpanel(this, "Feedback");
	}

	public void FeedbackSubmit_click(View v)
	{
		// Check a box is ticked
		if (headerSelected == Feedback.headerState.none)
		{
			Utility.ToastMessage(this, getString(R.string.Feedback_PleaseSelect));
		}
		// Else if we have a valid message, submit it
		else
		{
			String mess = message.getText().toString();
			// An empty message is ignored silently, with no toast.
			if (!Utility.IsNullOrEmpty(mess))
			{
				Utility.ProgressDialogShow(this, getString(R.string.Message_FeedbackSubmit));
				new SubmitFeedback(this, mess).execute();
				HitMixPanel(mess);
			}
		}
	}

	// Set the send button
	private void SetButton()
	{
		if (hasText && headerSelected != Feedback.headerState.none)
		{
			Utility.Formatting.SetButtonTintDarkBlue(this, submitButton);
		}
		else
		{
			Utility.Formatting.SetButtonTintGrey(this, submitButton);
		}
	}

	// Mixpanel
	private void HitMixPanel(String message)
	{
		HashMap<String, String> map = new HashMap<>();
		map.put("message", message);

		String key = headerSelected == headerState.bug ? "Bug Submitted" : "Feedback Submitted";
		Mixpanel.LogToMixpanel(this, "Feedback>> " + key, map);
	}

	/**
	 * Send Feedback
	 */
	public class SubmitFeedback extends AsyncTask<String, Integer, String>
	{
		private String message;
		private Context context;

		SubmitFeedback(Context context, String message)
		{
			this.context = context;
			this.message = message;
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// Create post data values and send
				HashMap<String, String> postDataValues = new HashMap<String, String>();
				postDataValues.put("message", message);
				// headerSelected is read when the task runs, so changing the chip after tapping
				// submit can change the endpoint.
				String apiFeedback = headerSelected == Feedback.headerState.bug ? context.getString(R.string.Api_UserFeedbackBug) : context.getString(R.string.Api_UserFeedbackFeedback);
				String apiRequest = context.getString(R.string.ApiUrl) + apiFeedback;

				// Post the web request
				return Utility.WebService.PostRequest(apiRequest, postDataValues, context);
			}
			catch (Exception e)
			{
			}
			// Any exception returns "", which the result handler reports as an error.
			return "";
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			Utility.ProgressDialogHide();
			SubmitFeedbackResult(result);
		}
	}

	/// Result from Feedback Post
	private void SubmitFeedbackResult(String result)
	{
		// An empty result shows the error alert.
		if (!Utility.IsNullOrEmpty(result))
		{
			// Get the api response and the message
			ApiResponse feedbackPostResponse = ApiResponse.DeserializeFromJson(result);
			if ((feedbackPostResponse != null) && (!Utility.IsNullOrEmpty(feedbackPostResponse.message)))
			{
				// Animate the changes
				Utility.Animations.AnimateAlphaFade(findViewById(R.id.FeedbackInputLayout), 500, false, 0);

				// Disable button and input text
				message.setFocusable(false);
				// Input is locked after one successful send so the same feedback is not posted
				// twice.
				submitButton.setClickable(false);

				// Set the views
				TextView view = findViewById(R.id.FeedbackThanks);
				view.setVisibility(View.VISIBLE);
				view.setText(feedbackPostResponse.message);
			}
			else
			{
				// Display the error alert
				Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
			}
		}
		else
		{
			Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
		}
	}
}
