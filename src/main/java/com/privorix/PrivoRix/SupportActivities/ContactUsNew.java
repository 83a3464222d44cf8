package com.privorix.PrivoRix.SupportActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.Mixpanel;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Repeaters.IssueRepeater;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ConfigApps;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Support landing screen: lists the configured help items for either a specific transaction or
 * general questions, and opens the matching issue page when one is tapped.
 */
public class ContactUsNew extends AppCompatActivity
{
	private LinearLayout headerOneLayout;
	private LinearLayout headerTwoLayout;
	private TextView headerOne;
	private TextView headerTwo;
	private Transaction transaction;
	private IssueRepeater issueRepeater;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us_new);

		// Get the transaction, if this page was launched
		// from a specific transaction
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			String transactionJson = extras.getString("TRANSACTION");
			// Only set when a "TRANSACTION" extra is passed; left null otherwise, and that null
			// decides both the help filter and whether the header shows.
			transaction = Transaction.DeserializeFromJson(transactionJson);
		}

		// Get the views
		headerOneLayout = findViewById(R.id.ContactUsHeaderOneLayout);
		headerTwoLayout = findViewById(R.id.ContactUsHeaderTwoLayout);
		headerOne = findViewById(R.id.ContactUsHeaderOne);
		headerTwo = findViewById(R.id.ContactUsHeaderTwo);

		// Get and repeat the question, answer views
		ConfigApps configSettings = SessionVariables.Get.AppSettings(this);
		if (configSettings.helps != null)
		{
			LinearLayout listContainer = findViewById(R.id.ContactUsList);
			// Must run after the transaction is read, because the filter picks "trans" or "gen"
			// topics from whether a transaction is present.
			ArrayList<ConfigApps.Help> filteredHelpsList = FilteredHelpsList(configSettings.helps);
			issueRepeater = new IssueRepeater(this, listContainer, filteredHelpsList);
			issueRepeater.Build();
			// Runs after Build so the repeated item views already exist to be found by id.
			AddClicks();

			// Set the small header bit up at the top with the specific details of a transaction
			BuildTransactionPage();
		}

		Mixpanel.LogToMixpanel(this, "Contact Us");
	}

	// Display the top bit with the transaction details
	private void BuildTransactionPage()
	{
		// Hide if have the default Contact Us page. So no specific transaction this
		// was launched off from
		if (Utility.IsNullOrEmpty(transaction))
		{
			headerOneLayout.setVisibility(View.GONE);
			headerTwoLayout.setVisibility(View.GONE);
		}
		// Else we have a transaction, display it's details
		else
		{
			if (transaction != null)
			{
				// Display the text
				headerOne.setText(String.format(getString(R.string.ContactUs_HeaderOne), transaction.destCurrency,
						Utility.Formatting.FormatDouble(transaction.destAmount), transaction.recipientName));

				// Work out the friendly time the transaction was created
				Date transactionDate = Utility.UtilDate.StringToDateYYYYMMDDTime(transaction.createdDate);
				if (transactionDate != null)
				{
					headerTwo.setText(String.format(getString(R.string.ContactUs_HeaderTwo), transaction.paymentMethod,
							Utility.UtilDate.GetFriendlyTime(this, transactionDate)));
				}

				// Show the header with an animation
				Utility.Animations.AnimateMargin(this, headerOneLayout, 400, R.dimen.ContactUsHeaderOne_End, 1, 400);
				Utility.Animations.AnimateMargin(this, headerTwoLayout, 400, R.dimen.ContactUsHeaderTwo_End, 1, 400);
			}
		}
	}

	// Keep only the help items for the current topic (transaction or general)
	private ArrayList<ConfigApps.Help> FilteredHelpsList(ArrayList<ConfigApps.Help> helps)
	{
		// Removes through the iterator, so the list from the app settings is changed in place and
		// the same object is returned.
		for (Iterator<ConfigApps.Help> iterator = helps.iterator(); iterator.hasNext(); )
		{
			ConfigApps.Help help = iterator.next();
			// Topic matching ignores case, so "Trans" and "TRANS" are kept as well as "trans".
			String topicToKeep = transaction != null ? "trans" : "gen";

			// Remove current element from iterator.
			if (!help.topic.equalsIgnoreCase(topicToKeep))
			{
				iterator.remove();
			}
		}

		return helps;
	}

	// Add click listeners to each question
	private void AddClicks()
	{
		// Add the clicks for each item
		for (int i = 0; i < issueRepeater.issues.size(); i++)
		{
			// Relies on each repeated item view having its list index as its view id, so i maps
			// straight to issues.get(i).
			View currentView = issueRepeater.layoutContainer.findViewById(i);

			currentView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The tapped view's id is the list index, so it doubles as the position in
					// issues.
					ShowIssue(view.getId());
				}
			});
		}
	}

	private void ShowIssue(int id)
	{
		// Create and start the new activity
		ConfigApps.Help help = issueRepeater.issues.get(id);
		final Intent myIntent = new Intent(this, Issue.class);
		// The transaction reference extra is never set here, so Issue opens with no reference
		// prefix.
		myIntent.putExtra(Issue.IssueItemHeader, help.header);
		myIntent.putExtra(Issue.IssueItemMessage, help.message);
		startActivity(myIntent);
	}

	// Call PrivoRix
	public void ContactUsBtnCallUs_click(View v)
	{
		final Intent myIntent = new Intent(this, CallPrivoRix.class);
		startActivity(myIntent);
	}
}
