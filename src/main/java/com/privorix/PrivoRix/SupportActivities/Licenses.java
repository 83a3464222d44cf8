package com.privorix.PrivoRix.SupportActivities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.ConfigApps;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the license texts from the app settings in their configured order, closing at once if
 * there is nothing to show.
 */
public class Licenses extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licenses);

		// Get the main content view
		LinearLayout mainView = findViewById(R.id.LicensesLayout);
		if (mainView == null)
		{
			Utility.FinishActivity(this);
		}
		else
		{
			// Get licences from the app settings
			ConfigApps configSettings = SessionVariables.Get.AppSettings(this);
			if ((configSettings == null) || (configSettings.licenses == null) || (configSettings.licenses.size() == 0))
			{
				// No licenses means an empty screen, so the activity closes.
				Utility.FinishActivity(this);
			}
			else
			{
				// Sort the licences by default order
				ArrayList<ConfigApps.Content> licences = configSettings.licenses;
				// Sorts the settings list in place, ascending by order; the subtraction assumes
				// order values small enough not to overflow.
				Collections.sort(licences, new Comparator<ConfigApps.Content>()
				{
					@Override
					public int compare(final ConfigApps.Content object1, final ConfigApps.Content object2)
					{
						return object1.order - object2.order;
					}
				});

				// Prepare the layout and paddings we will need
				int smallMargins = (int) getResources().getDimension(R.dimen.Generic_SmallRelativeLayoutPadding);
				int infoTextPadding = (int) getResources().getDimension(R.dimen.Generic_InfoTextPadding);

				// Work though all the licence items in configuration settings
				for (int i = 0; i < licences.size(); i++)
				{
					// Create new text and set the properties
					MaterialTextView newTextView = new MaterialTextView(this);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, 0, 0, smallMargins);
					layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					newTextView.setLayoutParams(layoutParams);

					// Set the text field
					newTextView.setText(licences.get(i).message);

					// Set additional propeties
					newTextView.setTextColor(ContextCompat.getColorStateList(this, R.color.DarkGrey));
					// The id equals the index so the view can be found again just below; ids from
					// 0 may match other views in this layout.
					newTextView.setId(i);
					newTextView.setPadding(infoTextPadding, infoTextPadding, infoTextPadding, infoTextPadding);
					newTextView.setGravity(Gravity.CENTER_HORIZONTAL);

					// Add new text view to view
					mainView.addView(newTextView);

					// Set the style
					MaterialTextView textView = findViewById(i);
					// This setTextAppearance overload takes a Context and is deprecated in newer
					// APIs, but it still applies the InfoText style.
					textView.setTextAppearance(getApplicationContext(), R.style.InfoText);
				}
			}
		}
	}
}
