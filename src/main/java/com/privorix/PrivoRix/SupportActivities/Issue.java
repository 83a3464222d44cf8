package com.privorix.PrivoRix.SupportActivities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;

/**
 * Shows one help item and lets the user send a query about it, optionally tagged with a
 * transaction reference.
 */
public class Issue extends AppCompatActivity
{
	private String header;
	private String message;
	private String transRef = "";
	public static final String IssueItemHeader = "ISSUEITEMHEADER";
	public static final String IssueItemMessage = "ISSUEITEMMESSAGE";
	public static final String IssueItemTransRef = "ISSUEITEMTRANSREF";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.issue_item);

		// Get the issue header, message and the transaction reference, if any
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			header = extras.getString(IssueItemHeader);
			message = extras.getString(IssueItemMessage);
			// Stays null, not "", when the extra is absent; the null-or-empty check later covers
			// both.
			transRef = extras.getString(IssueItemTransRef);
		}

		// Get the views
		TextView tv = findViewById(R.id.IssueHeader);
		tv.setText(header);
		tv = findViewById(R.id.IssueMessage);
		tv.setText(message);

		// Mixpanel
		HashMap<String, String> map = new HashMap<>();
		map.put("header", header);
		Mixpanel.LogToMixpanel(this, "Contact Us >> Info", map);
	}

	/// Send Feedback to Simba
	public void TransBtnFeedback_click(View v)
	{
		// Getting data for the feedback
		String message = ((EditText) findViewById(R.id.IssueFeedback)).getText().toString();

		// If have a message, send it with the trans ref prepended to the subject
		if (!Utility.IsNullOrEmpty(message))
		{
			// Let the user know we are sending the feedback
			Utility.ProgressDialogShow(this, getString(R.string.Message_Feedback));

			// Get the user details
			SpUser user = SessionVariables.Get.User(this);

			// Prefix the subject with the transaction reference
			String subject = header;
			if (!Utility.IsNullOrEmpty(transRef))
			{
				// With a reference "ABC" and header "Late" the subject becomes "ABC - Late".
				subject = transRef + " - " + header;
			}

			// Hit the web service
			new SendFeedback(this, user.userID, subject, message).execute();
		}
	}

	private class SendFeedback extends AsyncTask<String, Integer, String>
	{
		private int userID;
		private String subject;
		private String message;
		private Context context;

		SendFeedback(Context context, int userID, String subject, String message)
		{
			this.context = context;
			this.userID = userID;
			this.subject = subject;
			this.message = message;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// Create post data values and send
				HashMap<String, String> postDataValues = new HashMap<String, String>();
				postDataValues.put("subject", subject);
				postDataValues.put("message", message);
				String apiFeedbackQuery = context.getString(R.string.Api_UserFeedbackQuery);
				String apiRequest = context.getString(R.string.ApiUrl) + apiFeedbackQuery;

				// Post the web request
				return Utility.WebService.PostRequest(apiRequest, postDataValues, context);
			}
			catch (Exception e)
			{
			}
			// Any failure returns "", which onPostExecute shows as a generic error alert.
			return "";
		}

		/**
		 * Runs on the main thread, so the dialog is hidden and views are changed safely here.
		 */
		protected void onPostExecute(String result)
		{
			Utility.ProgressDialogHide();

			// Check for valid result
			if ((!Utility.IsNullOrEmpty(result)))
			{
				// Get the api response and the message
				ApiResponse feedbackPostResponse = ApiResponse.DeserializeFromJson(result);
				if ((feedbackPostResponse != null) && (!Utility.IsNullOrEmpty(feedbackPostResponse.message)))
				{
					SendFeedbackResult(feedbackPostResponse.message);
				}
				else
				{
					// Display the error alert
					Utility.Alert(context, getString(R.string.Message_SomethingWentWrong));
				}
			}
			else
			{
				// Display the error alert
				Utility.Alert(context, getString(R.string.Message_SomethingWentWrong));
			}
		}
	}

	/// Result from Feedback Post
	private void SendFeedbackResult(String thankYouMessage)
	{
		// Mixpanel
		Mixpanel.LogToMixpanel(this, "Contact Us >> Submit");

		// Hide the entry part of the feedback and show the simba will contact user message
		findViewById(R.id.IssueFeedbackLayout).setVisibility(View.GONE);

		// Set the views
		TextView view = findViewById(R.id.IssueThanks);
		view.setVisibility(View.VISIBLE);
		view.setText(thankYouMessage);
	}
}
