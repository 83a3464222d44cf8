/*
 * Places a phone call to a number shown in the layout, asking for the call permission first when
 * it is missing. The tap handler reads the number from the tapped row, keeps it, and calls Call.
 * Call then does one of three things: starts the call, shows a toast, or opens the
 * RequestPermission screen for a result. onActivityResult records that the phone permission has
 * been asked and, when that screen returns RESULT_OK, retries Call with the kept number.
 */
package com.privorix.PrivoRix.SupportActivities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.privorix.PrivoRix.Extras.RequestPermission;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.Utility;

public class CallPrivoRix extends AppCompatActivity {
    /**
     * Holds the number between the tap and any retry after the permission screen, so Call can run
     * again without the view.
     */
    private String numberToCall = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_privorix);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch(requestCode) {
            // Request permision check

            case Utility.FunctionalityOnReturnCodes.CallPrivoRix: {
                // The intent is null when the permission screen closes without an answer.
                String returnFunction = intent != null ? intent.getStringExtra("HOMEFUNCTONRETURN") : null;

                // Only the marker string returned by the permission screen is acted on; any other
                // value is ignored.
                if (returnFunction != null && returnFunction.equals("PERMISIONS")) {
                    SessionVariables.Set.PermissionPhone(this); // No longer the first attempt

                    if (resultCode == Activity.RESULT_OK)
                        Call();
                }

                break;
            }
        }
    }

    /**
     * Depends on the layout's shape. The tapped view must be a RelativeLayout whose second child
     * is a LinearLayout, and that LinearLayout's second child must be the number text. Any other
     * arrangement throws a ClassCastException or a NullPointerException.
     */
    public void CallBtnCall_click(View view) {
        RelativeLayout relativeLayoutOuter = (RelativeLayout) view;
        LinearLayout linearLayout = (LinearLayout) relativeLayoutOuter.getChildAt(1);
        TextView tvNumber = (TextView) linearLayout.getChildAt(1);

        this.numberToCall = tvNumber.getText().toString();

        Call();
    }

    private void Call() {
        int hasPermisionCall = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

        // Check for call permission.
        if (hasPermisionCall != PackageManager.PERMISSION_GRANTED) {
            // Shows the toast only when Android gives no rationale and the stored phone-permission
            // flag is set, which is the same flag onActivityResult sets. In every other case the
            // permission screen is opened.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE) && SessionVariables.Get.PermissionPhone(this))
                Utility.ToastMessage(this, String.format(getString(R.string.Permission_DeniedWithTick), "Phone"));
            else {
                Intent intent = new Intent(this, RequestPermission.class);
                String[] permissionToRequest = new String[] {"PERMISIONPHONE"};

                intent.putExtra("PERMISIONS", permissionToRequest);

                startActivityForResult(intent, Utility.FunctionalityOnReturnCodes.CallPrivoRix);
            }

            // Without permission the call is not placed now. It waits for onActivityResult.
            return;
        }

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // Spaces are removed; other characters are kept. For example, "020 123 4567" becomes
        // "tel:0201234567".
        callIntent.setData(Uri.parse("tel:" + this.numberToCall.replace(" ", "")));

        startActivity(callIntent);
    }
}
