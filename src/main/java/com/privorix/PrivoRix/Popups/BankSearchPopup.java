/*
 * Popup activity that looks up a bank by code for a country passed in the starting Intent, shows
 * the bank name, first branch name and city in read-only fields, and returns the bank to the
 * caller. The search button runs SubmitBankSearch in the background. Its onPostExecute builds
 * bankFound from the API response and calls DisplayBankDetails, which swaps the search field and
 * search button for the details panel and the submit and retry buttons. Retry runs ResetPage,
 * which clears bankFound and restores the search view. Submit wraps bankFound with the country
 * code and sends it back as JSON. Header and hint texts are chosen by whether the country is "CN",
 * "IN" or any other code.
 */
package com.privorix.PrivoRix.Popups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SpObjects.ApiResponse;
import com.privorix.PrivoRix.SpObjects.BankCountry;
import com.privorix.PrivoRix.SpTasks.BankSearch;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

// Displays a popup to search for and add bank
public class BankSearchPopup extends AppCompatActivity
{
    // Bank searched for
    private BankCountry.BankInfo bankFound;

	/**
	 * The four buttons are shown in two pairs: search alone in search mode, and submit with retry
	 * once a bank is found.
	 */
	private MaterialButton searchButton;
	private MaterialButton retryButton;
	private TextView headerView;
	private MaterialButton submitButton;

	/**
	 * The only editable field. The three inputs after it display search results only.
	 */
	private TextInputEditText searchInput;
	private TextInputEditText bankNameInput;
	private TextInputEditText branchNameInput;
	private TextInputEditText cityInput;

	/**
	 * The container for the result fields. It is made visible by DisplayBankDetails and hidden by
	 * ResetPage.
	 */
	private LinearLayout bankDetails;

    // Country for search
    private String countryCode = "";

    // Intent call variables
    public static final String BankSearchPopupCountryCode = "BANKSEARCHPOPCOUNTRY";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_search_popup);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
        	// Defaults to "" when the extra is absent. An empty code falls into the generic branch
        	// of every country check below.
        	this.countryCode = extras.getString(BankSearchPopup.BankSearchPopupCountryCode, "");
        }

		this.searchButton = findViewById(R.id.SubmitBankSearchButton);
		this.searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SubmitSearch();
			}
		});

        // Allow re-entering the search code
		this.retryButton = findViewById(R.id.SubmitBankReEnterCode);
        // ResetPage clears the previous result before another search is typed.
        this.retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ResetPage();
            }
        });

        this.headerView = findViewById(R.id.BankSearchHeaderText);

        // Return the found bank
        this.submitButton = findViewById(R.id.SubmitBankDetails);
        // Submit sends bankFound as it stands. DisplayBankDetails is the place that makes this
        // button visible.
        this.submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Submit();
            }
        });

        // The lookup code is read from this field each time the search button is pressed.
        this.searchInput = findViewById(R.id.BankSearchSearchInput);

        this.bankNameInput = findViewById(R.id.BankSearchBankNameInput);
        this.branchNameInput = findViewById(R.id.BankSearchBranchNameInput);
        this.cityInput = findViewById(R.id.BankSearchCityInput);

        this.bankDetails = findViewById(R.id.BankDetailsLayout);

        // Disable input for text input edits
		this.bankNameInput.setInputType(InputType.TYPE_NULL);
		// TYPE_NULL stops the keyboard from editing these fields, so they only show what the
		// search filled in.
		this.branchNameInput.setInputType(InputType.TYPE_NULL);
		this.cityInput.setInputType(InputType.TYPE_NULL);

		this.bankNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
                // Redirect focus to the bank name input
                if(hasFocus)
                {
                    bankNameInput.requestFocus();
                }
			}
		});

		// Each of the three result fields hands focus to bankNameInput when it gains focus.
		this.branchNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
                // Redirect focus to the bank name input
                if(hasFocus)
                {
                    bankNameInput.requestFocus();
                }
			}
		});

		this.cityInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
                // Redirect focus to the bank name input
                if(hasFocus)
                {
                    bankNameInput.requestFocus();
                }
			}
		});

		/*
         * Change messages depending on country code.
         */
		if(this.countryCode.equals("CN"))
        {
            this.headerView.setText(getString(R.string.BankSearch_BodySwift));
	        // Finding by the edit text's id returns searchInput itself. The hint lives on the
	        // TextInputLayout two parents up, so this cast depends on that nesting in the layout.
	        // ResetPage and DisplayBankDetails rely on the same lookup.
	        TextInputLayout layout = (TextInputLayout)(findViewById(this.searchInput.getId()).getParent().getParent());
            layout.setHint(getString(R.string.BankSearch_EditViewTextSwift));
        }
        else if(this.countryCode.equals("IN"))
        {
            // "IN" gets IFSC wording and "CN" gets SWIFT wording. The same three-way choice is
            // repeated in ResetPage and DisplayBankDetails, so a new country must be added in all
            // three.
            this.headerView.setText(getString(R.string.BankSearch_BodyIFSC));
            TextInputLayout layout = (TextInputLayout)findViewById(this.searchInput.getId()).getParent().getParent();
            layout.setHint(getString(R.string.BankSearch_EditViewTextIFSC));
        }
        else
        {
            this.headerView.setText(getString(R.string.BankSearch_Body));
	        TextInputLayout layout = (TextInputLayout)findViewById(this.searchInput.getId()).getParent().getParent();
	        layout.setHint(getString(R.string.BankSearch_EditViewText));
        }

		// Manipulate screen style for popup
		Utility.Page.MakePagePopupStyle(this);
	}

	// Returns the selected bank
	public void Submit()
	{
		Intent returnIntent = new Intent();
		ArrayList<BankCountry> banks = new ArrayList<>();
		// The result is always a one-element list pairing the popup's country code with the found
		// bank.
		banks.add(new BankCountry(this.countryCode, this.bankFound));
		// The caller reads the serialized list from the "SEARCHFOUNDBANK" extra.
		returnIntent.putExtra("SEARCHFOUNDBANK", BankCountry.SerializeToJson(banks));
		setResult(Activity.RESULT_OK, returnIntent);
		// setResult is called before finishing, so the caller receives RESULT_OK with the extra.
		Utility.FinishActivity(this);
	}

	// Dispatch async search
	private void SubmitSearch()
	{
		// Load wheel
		Utility.ProgressDialogShow(this, this, getString(R.string.BankSearch_Loading));

		// Execute search through SpTasks
		new SubmitBankSearch(this, Utility.Page.GetTextInputEditTextValue(this.searchInput), this.countryCode).execute();
	}

	/**
	 * Returns the popup to its search state: it restores the default header for the country, hides
	 * and clears the result fields, and shows only the search input and search button. The text in
	 * searchInput itself is kept.
	 */
	private void ResetPage()
	{
        // Reset variables
        this.bankFound = null;

        /*
         * Change messages.
         */
        if(this.countryCode.equals("CN"))
        {
            this.headerView.setText(getString(R.string.BankSearch_BodySwift));
        }
        else if(this.countryCode.equals("IN"))
        {
            this.headerView.setText(getString(R.string.BankSearch_BodyIFSC));
        }
        else
        {
            this.headerView.setText(getString(R.string.BankSearch_Body));
        }

        // Normal view
        this.bankDetails.setVisibility(View.GONE);

        // Clear text entered
        this.bankNameInput.setText("");
        this.branchNameInput.setText("");
        this.cityInput.setText("");

        // Return to search
        TextInputLayout layout = (TextInputLayout)findViewById(this.searchInput.getId()).getParent().getParent();
        layout.setVisibility(View.VISIBLE);
        this.searchButton.setVisibility(View.VISIBLE);
        this.submitButton.setVisibility(View.GONE);
        this.retryButton.setVisibility(View.GONE);
	}

	// Show bank details found, changes UI to show success
	private void DisplayBankDetails()
	{
        // The fields below read the first branch, so a bank with a null or empty branch list is
        // not shown. A toast appears instead and the page stays in search mode.
        if(this.bankFound.branches == null)
        {
            Utility.ToastMessage(this, getString(R.string.Message_SomethingWentWrong));
            return;
        }
        if(this.bankFound.branches.isEmpty())
        {
            Utility.ToastMessage(this, getString(R.string.Message_SomethingWentWrong));
            return;
        }

		/*
         * Show assigned bank details.
         */
        // Bank Name
        this.bankNameInput.setText(Utility.Formatting.MakeCamelCase(this.bankFound.name));

        /*
         * Change messages if success.
         */
        if(this.countryCode.equals("CN"))
        {
            this.headerView.setText(getString(R.string.BankSearch_BodyBankFoundSwift));
        }
        else if(this.countryCode.equals("IN"))
        {
            this.headerView.setText(getString(R.string.BankSearch_BodyBankFoundIFSC));
        }
        else
        {
            this.headerView.setText(getString(R.string.BankSearch_BodyBankFound));
        }

        // Only the first branch is displayed. SubmitBankSearch always stores exactly one.
        BankCountry.Branch branch = this.bankFound.branches.get(0);

        // Branch name
        this.branchNameInput.setText(Utility.Formatting.MakeCamelCase(this.bankFound.branches.get(0).name));

        // City
        if(branch.city != null && !Utility.IsNullOrEmpty(branch.city))
        {
	        this.cityInput.setText(Utility.Formatting.MakeCamelCase(branch.city));
        }
        else
        {
	        this.cityInput.setText("");
        }

        // Hide search text, show normal view
        this.bankDetails.setVisibility(View.VISIBLE);
        // Hides the whole search box, not just the edit text, through the same two-parents-up
        // lookup.
        TextInputLayout layout = (TextInputLayout)findViewById(this.searchInput.getId()).getParent().getParent();
        layout.setVisibility(View.GONE);
        this.searchButton.setVisibility(View.GONE);

        // Give option to submit or re-enter
        this.submitButton.setVisibility(View.VISIBLE);
        this.retryButton.setVisibility(View.VISIBLE);
	}

	/*
	 * Search for bank object given code using user input.
	 */
	private class SubmitBankSearch extends BankSearch
	{
        /**
         * Kept for the toasts shown from onPostExecute.
         */
        Context context;
        SubmitBankSearch(Context context, String bankCode, String countryCode)
        {
            super(context, bankCode, countryCode);
            this.context = context;
        }

        @Override
        protected void onPostExecute(String s)
        {
            // Check if success
            if(!Utility.IsNullOrEmpty(s))
            {
                // The response is expected to carry either a bankVerify object or an error
                // message.
                ApiResponse response = ApiResponse.DeserializeFromJson(s);
                if(response.bankVerify != null)
                {
                    // A bankVerify with an empty code counts as not found and goes to the message
                    // branch.
                    if(!Utility.IsNullOrEmpty(response.bankVerify.code))
                    {
                        // Construct object to return, assume valid
                        bankFound = new BankCountry.BankInfo();
                        bankFound.name = response.bankVerify.name;
                        bankFound.code = response.bankVerify.code;

                        bankFound.branches = new ArrayList<>();
                        // A Branch is added even when the response has no branches, so the list
                        // always holds one element. Its fields stay unset in that case.
                        BankCountry.Branch branch = new BankCountry.Branch();
                        // Only the first branch of the response is copied; any others are dropped.
                        if(response.bankVerify.branches != null && response.bankVerify.branches.size() > 0)
                        {
	                        branch.city = response.bankVerify.branches.get(0).city;
	                        branch.name = response.bankVerify.branches.get(0).name;
	                        branch.code = response.bankVerify.branches.get(0).code;
                        }

                        bankFound.branches.add(branch);

                        // Display found bank
                        DisplayBankDetails();
                    }
                    else
                    {
                        // Prioritise error message return if available
                        if(!Utility.IsNullOrEmpty(response.message))
                        {
                            Utility.ToastMessage(this.context, response.message);
                        }
                        else
                        {
                            Utility.ToastMessage(this.context, getString(R.string.Message_SomethingWentWrong));
                        }
                    }
                }
                // Bank not found
                else
                {
                    // Prioritise error message return if available
                    if(!Utility.IsNullOrEmpty(response.message))
                    {
                        Utility.ToastMessage(this.context, response.message);
                    }
                    else
                    {
                        Utility.ToastMessage(this.context, getString(R.string.Message_SomethingWentWrong));
                    }
                }
            }

            // Close wheel for any response
            Utility.ProgressDialogHide();
        }
    }
}
