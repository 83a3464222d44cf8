/*
 * Lets the signed-in user see and change their preferred country. onCreate finds the country from
 * the session user's preferred code, falls back to the user's own country code, and closes the
 * screen if neither gives a country. The button opens PopupCountry for a result. When a country
 * name comes back, it is mapped to a Country and sent to the server by the inner UpdateUser task.
 * UpdateResponse then redraws the flag and sub-header and sets the flag that onBackPressed reads
 * to report the change to the caller.
 */
package com.privorix.PrivoRix.MyProfileActivities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.Popups.PopupCountry;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.Country;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

import java.util.HashMap;

public class PreferredCountry extends AppCompatActivity
{
	/**
	 * Holds the country on screen. It is replaced by the user's choice before the update request
	 * is sent, so UpdateCountry and the next popup launch both read the chosen country.
	 */
	private Country country;
	private ImageView flag;
	private MaterialTextView subHeader;

	/**
	 * Set to true only after a successful update. onBackPressed reads it to decide whether to
	 * return RESULT_OK with the "PREFCOUNTRYUPDATED" tag.
	 */
	private boolean updated = false;

	@Override
	public void onBackPressed()
	{
		// With no update, no result is set, so the caller gets Android's default RESULT_CANCELED.
		if(updated)
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra("HOMEFUNCTONRETURN", "PREFCOUNTRYUPDATED");
			setResult(RESULT_OK, returnIntent);
		}
		Utility.FinishActivity(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == Utility.FunctionalityOnReturnCodes.PreferredCountry)
		{
			// A missing Intent gives "", which fails the checks below. Inside the branch, data is
			// non-null because result is non-empty.
			String result = (data != null) ? data.getStringExtra("HOMEFUNCTONRETURN") : "";
			if(resultCode == RESULT_OK && result != null && !Utility.IsNullOrEmpty(result) && result.equals("COUNTRYSELELECTED"))
			{
				String chosenCountry = data.getStringExtra("COUNTRYSELELECTED");
				if(!Utility.IsNullOrEmpty(chosenCountry))
				{
					// The popup returns a country name, not a code, so the name is mapped back to
					// a Country. That country's code is what gets sent to the server.
					this.country = Utility.Country.GetCountryFromCountryName(this, chosenCountry);
					if(this.country != null)
					{
						Utility.ProgressDialogShow(this, getString(R.string.Message_UpdatingUserDetails));
						new UpdateUser(this, SessionVariables.Get.User(this), this.country.code).execute();
					}
					else
					{
						Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferred_country);

		SpUser user = SessionVariables.Get.User(this);
		if(user == null)
		{
			Utility.FinishActivity(this);
			return;
		}
		// A user with no valid preferred country sees their own country (from countryCode) as the
		// starting value.
		this.country = Utility.Country.GetCountryFromCountryCode(this, user.preferredCountryCode);
		if(this.country == null)
		{
			this.country = Utility.Country.GetCountryFromCountryCode(this, user.countryCode);
		}
		if(this.country == null)
		{
			Utility.FinishActivity(this);
			return;
		}

		this.flag = findViewById(R.id.PreferredImage);
		this.subHeader = findViewById(R.id.PreferredSub);

		MaterialButton button = findViewById(R.id.PreferredButton);
		// Null checks here and in UpdateCountry let the screen still open if the layout lacks any
		// of these views.
		if(button != null)
		{
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					LaunchCountrySelect();
				}
			});
		}

		UpdateCountry();
	}

	private void LaunchCountrySelect()
	{
		Utility.ProgressDialogShow(this, this, getString(R.string.Message_RetrievingCountries));
		Intent intent = new Intent(this, PopupCountry.class);
		Bundle bundle = new Bundle();
		bundle.putString("COUNTRYLISTTYPE", "LISTTYPEDEST");
		// The current country's name, not its code, is passed under this key.
		bundle.putString("SELCOUNTRYCODE", this.country.name);
		bundle.putBoolean("SHOWMOBILECODE", false);
		intent.putExtras(bundle);
		startActivityForResult(intent, Utility.FunctionalityOnReturnCodes.PreferredCountry);
	}

	private void UpdateCountry()
	{
		if(this.flag != null)
		{
			Utility.Formatting.SetFlagImage(this, this.flag, this.country.code);
		}
		if(this.subHeader != null)
		{
			// The Preferred_SubHeader format string receives the country name as its argument.
			this.subHeader.setText(String.format(getString(R.string.Preferred_SubHeader), this.country.name));
		}
	}

	private void UpdateResponse(String error)
	{
		// A null or empty error from the task means the update succeeded.
		if(Utility.IsNullOrEmpty(error))
		{
			Utility.ToastMessage(this, getString(R.string.Message_UpdateDetailsSuccess));
			updated = true;
			UpdateCountry();
		}
		else
		{
			Utility.Alert(this, error);
		}
	}

	/**
	 * Extends the shared UpdateUser task. It overrides the request body so that only the preferred
	 * country code is sent.
	 */
	private class UpdateUser extends com.privorix.PrivoRix.SpTasks.UpdateUser
	{
		private Context context;
		private SpUser user;
		private String countryCode;

		UpdateUser(Context context, SpUser user, String countryCode)
		{
			super(context, user);
			this.context = context;
			this.user = user;
			this.countryCode = countryCode;
		}

		@Override
		protected String doInBackground(String... strings)
		{
			try
			{
				HashMap<String, String> parameters = new HashMap<>();
				// Only this one field goes in the PUT body. The user object is handed to the base
				// class alone.
				parameters.put("preferredCountryCode", this.countryCode);

				// Any exception returns "" instead of propagating, so onPostExecute still runs and
				// the base class can produce an error message.
				return Utility.WebService.PutRequest(getString(R.string.ApiUrl) + getString(R.string.Api_User), parameters, this.context);
			}
			catch(Exception ex)
			{
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The base onPostExecute runs first so that GetErrorMessage reflects the result just
			// received.
			UpdateResponse(super.GetErrorMessage());
		}
	}
}
