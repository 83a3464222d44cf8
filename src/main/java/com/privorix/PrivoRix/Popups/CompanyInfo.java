/*
 * Popup menu of company information. Four tappable entries each open a page: two start the
 * CompanyProfile and Licenses activities directly, and two delegate to Utility.Page helpers for
 * the user agreement and the privacy policy. Nothing is returned to the caller.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SupportActivities.CompanyProfile;
import com.privorix.PrivoRix.SupportActivities.Licenses;
import com.privorix.PrivoRix.Utility;

public class CompanyInfo extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_companyinfo);

		// Manipulate screen style for popup
		Utility.Page.MakePagePopupStyle(this);

		// These four views are used without null checks, so each id must exist in
		// popup_companyinfo.
		findViewById(R.id.PopupCompanyInfoProfile).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LaunchCompanyProfile();
			}
		});
		// The entry with the FCA id opens the Licenses activity.
		findViewById(R.id.PopupCompanyInfoFCA).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LaunchLicenses();
			}
		});
		findViewById(R.id.PopupCompanyInfoAgreement).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LaunchUserAgreement();
			}
		});
		findViewById(R.id.PopupCompanyInfoPrivacy).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LaunchPrivacyPolicy();
			}
		});
	}

	private void LaunchCompanyProfile()
	{
		// Started without a request code, so this popup stays open underneath.
		startActivity(new Intent(this, CompanyProfile.class));
	}

	private void LaunchLicenses()
	{
		startActivity(new Intent(this, Licenses.class));
	}

	private void LaunchUserAgreement()
	{
		// The activity is passed as both arguments the helper takes.
		Utility.Page.LaunchUserAgreement(this, this);
	}

	private void LaunchPrivacyPolicy()
	{
		Utility.Page.LaunchPrivacyPolicy(this, this);
	}
}
