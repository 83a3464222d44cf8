/*
 * Popup that starts an ID upload. onCreate runs IDInstructionsRequest and shows a loading dialog.
 * When the task finishes, IDInstructionsResponse opens IDUploadWebView at the returned URL, or
 * shows the returned message, or a generic error. When the web view reports back, a true result
 * marks the session user as having ID and closes the popup; a false result shows a dialog that
 * closes it on OK.
 */
package com.privorix.PrivoRix.Popups;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.privorix.PrivoRix.Extras.IDUploadWebView;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.Utility;

public class IDUploadRequest extends AppCompatActivity
{
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A missing Intent gives null, so the result != null check also covers there being no
		// data.
		String result = (data != null) ? data.getStringExtra("HOMEFUNCTONRETURN") : null;
		if(result != null && resultCode == RESULT_OK && result.equals("WEBVIEWRESPONSE"))
		{
			// A missing extra defaults to false and is treated as a failed upload.
			boolean idUploaded = data.getBooleanExtra("WEBVIEWRESULT", false);
			if(idUploaded)
			{
				SpUser user = SessionVariables.Get.User(this);
				user.hasID = true;
				// The changed user is written back so hasID is stored in the session, not only in
				// this local copy.
				SessionVariables.Set.User(this, user);

				Utility.ToastMessage(this, getString(R.string.Message_IDUploaded));
				Utility.FinishActivity(this);
			}
			else
			{
				// Held in a final local so the dialog listener can finish this activity.
				final Activity context = this;
				// Not cancelable, so the OK button, which finishes the popup, is the only way to
				// dismiss it.
				new MaterialAlertDialogBuilder(this)
						.setMessage(getString(R.string.Message_IDUploadedFail))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.Gen_OK), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								Utility.FinishActivity(context);
							}
						})
						.show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_idupload);

		// Manipulate screen style for popup
		Utility.Page.MakePagePopupStyle(this);

		// The task runs in the background. Its onPostExecute passes the URL and message to
		// IDInstructionsResponse.
		new IDInstructionsRequest(this).execute();
		Utility.ProgressDialogShow(this, getString(R.string.Message_Loading));
	}

	private void IDInstructionsResponse(String idInstructionsURL, String message)
	{
		if(!Utility.IsNullOrEmpty(idInstructionsURL))
		{
			Intent intent = new Intent(this, IDUploadWebView.class);
			Bundle bundle = new Bundle();
			// The instructions URL is handed to the web view under the "CHECKOUTURL" key.
			bundle.putString("CHECKOUTURL", idInstructionsURL);
			intent.putExtras(bundle);
			// The request code is not checked in onActivityResult; the result is recognised by its
			// "HOMEFUNCTONRETURN" tag instead.
			startActivityForResult(intent, Utility.FunctionalityOnReturnCodes.IDUploadRequest);
		}
		else if(!Utility.IsNullOrEmpty(message))
		{
			// With no URL, a server message is preferred over the generic error.
			Utility.Alert(this, message);
		}
		else
		{
			Utility.Alert(this, getString(R.string.Message_SomethingWentWrong));
		}
	}

	private class IDInstructionsRequest extends com.privorix.PrivoRix.SpTasks.IDInstructionsRequest
	{
		IDInstructionsRequest(Context context)
		{
			super(context);
		}

		@Override
		protected void onPostExecute(String s)
		{
			super.onPostExecute(s);
			// The base onPostExecute runs first, so GetURL and GetMessage return values parsed
			// from this response.
			IDInstructionsResponse(super.GetURL(), super.GetMessage());
		}
	}
}
