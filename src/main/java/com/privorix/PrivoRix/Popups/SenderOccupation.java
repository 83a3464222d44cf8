/*
 * Asks the sender for their occupation in a popup and returns it to the caller. OK returns the
 * text with RESULT_OK only when it has at least three characters, and otherwise shows a toast.
 * Cancel and Back return RESULT_CANCELED. Both results carry the same SENDMONEYREOCCCOMP tag, so
 * only the result code and the occupation extra tell them apart.
 */
package com.privorix.PrivoRix.Popups;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

public class SenderOccupation extends AppCompatActivity {
    public static final String OccupationOfSender = "SENDEROCCUP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sender_occupation);

        Utility.Page.MakePagePopupStyle(this);

        // A transparent window background leaves only the popup layout drawn over the screen
        // beneath.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    public void onBackPressed() {
        CloseActivityNegative();
        super.onBackPressed();
    }

    public void OccupationBtnOK_click(View v) {
        EditText occupationText = findViewById(R.id.InputOccupation);
        String occupation = occupationText.getText().toString();
        // Three or more characters are required; "ab" is rejected with the toast and the popup
        // stays open.
        if ((!Utility.IsNullOrEmpty(occupation)) && (occupation.length() >= 3)) {
            Intent intentReturn = new Intent();
            intentReturn.putExtra("HOMEFUNCTONRETURN", "SENDMONEYREOCCCOMP");
            intentReturn.putExtra(OccupationOfSender, occupation);
            setResult(RESULT_OK, intentReturn);
            Utility.FinishActivity(this);
        } else {
            Utility.ToastMessage(this, getString(R.string.SenderOccupation_Missing));
        }
    }

    public void OccupationBtnCancel_click(View v) {
        CloseActivityNegative();
    }

    private void CloseActivityNegative(){
        Intent intentOut = new Intent();
        intentOut.putExtra("HOMEFUNCTONRETURN", "SENDMONEYREOCCCOMP");
        setResult(RESULT_CANCELED, intentOut);
        Utility.FinishActivity(this);
    }
}
