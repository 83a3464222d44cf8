/*
 * Walks the user through permission groups passed as the Permissions string-array extra, one
 * explanatory page per group, in array order. BuildPage fills the page for the group at
 * nextPermission. A tap on the grant view calls PermissionGrant_click, which animates the page
 * out, works out that group's Android permissions and requests them 650 ms later.
 * onRequestPermissionsResult then either advances to the next group's page or ends the activity.
 * RESULT_OK, carrying the group list, is returned only once every group is granted. A refusal or
 * the back key returns RESULT_CANCELED, and so does the closing page shown when the
 * contacts-invite group is refused.
 */
package com.privorix.PrivoRix.Extras;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.privorix.PrivoRix.Base;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RequestPermission extends AppCompatActivity {
    /**
     * Extra keys: Permissions carries the group list both in and out, and PermissionsCanceled
     * marks a cancelled result.
     */
    public static final String Permissions = "PERMISIONS";
    public static final String PermissionsCanceled = "PERMISIONSCANCELED";

    //Permission groups
    public static final String PermissionDefault = "PERMISIONDEFAULT";
    /**
     * Each group string is matched in BuildPage and PermissionGrant_click. An unknown value
     * matches no case there, so nothing is requested for it.
     */
    public static final String PermissionCamera = "PERMISIONCAMERA";
    public static final String PermissionPhone = "PERMISIONPHONE";
    public static final String PermissionStorage = "PERMISIONSTORAGE";
    public static final String PermissionStorageCamera = "PERMISIONSTORAGECAMERA";
    public static final String PermissionContacts = "PERMISIONCONTACTS";
    public static final String PermissionContactsInvite = "PERMISIONCONTACTSINVITE";

    private LinearLayout imageLayout = null;
    private LinearLayout messageLayout = null;
    private LinearLayout grantLayout = null;
    private LinearLayout explanationLayout = null;
    private LinearLayout finalHeader = null;

    private ImageView image = null;
    private TextView message = null;
    private TextView explanationHeader = null;
    private TextView explanation = null;

    /**
     * Request code handed to requestPermissions; onRequestPermissionsResult does not compare it.
     */
    private static final int requestPermission = 206;
    private String[] permissions = null;
    /**
     * Index of the group being shown. It is advanced only after that group is granted, so it
     * points at a valid entry whenever a page is built.
     */
    private int nextPermission = 0;
    /**
     * True when the current group's permissions were all held at the last tap, so nothing was
     * asked.
     */
    private boolean nothingToAsk = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_permission);

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            permissions = extras.getStringArray(Permissions);
        }

        imageLayout = (LinearLayout) findViewById(R.id.PermissionImageLayout);
        messageLayout = (LinearLayout) findViewById(R.id.PermissionMessageLayout);
        grantLayout = (LinearLayout) findViewById(R.id.PermissionGrantLayout);
        explanationLayout = (LinearLayout) findViewById(R.id.PermissionExplanationLayout);
        finalHeader = (LinearLayout) findViewById(R.id.PermissionFinalHeaderLayout);

        image = (ImageView) findViewById(R.id.PermissionImage);
        message = (TextView) findViewById(R.id.PermissionMessage);
        explanationHeader = (TextView) findViewById(R.id.PermissionExplanationHeader);
        explanation = (TextView) findViewById(R.id.PermissionExplanation);

        // The first page is shown at its layout position; margins are animated only from the
        // second page on.
        BuildPage();
    }

    @Override
    public void onBackPressed() {
        // The cancelled result is set first so that it is the result delivered when the activity
        // finishes.
        FinishActivty(false);
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //Check that every requested permission was granted
        boolean granted = true;
        // Every result is checked, so one denial among several permissions refuses the whole
        // group.
        for (int x = 0; x < grantResults.length; x++) {
            if (grantResults[x] != PackageManager.PERMISSION_GRANTED){
                granted = false;
            }
        }

        // An empty result, which can come from a cancelled request, is treated as a refusal,
        // unless every permission of the group was already held and nothing was asked.
        if (granted && (grantResults.length > 0 || nothingToAsk)){
            // Example with groups [Camera, Phone]: granting Camera moves the index to 1, which is
            // not 2, so the Phone page is built. Granting Phone makes it 2, equal to the length,
            // and the activity finishes with success.
            nextPermission++;
            if (nextPermission == this.permissions.length){
                FinishActivty(true);
            }else {
                BuildPage();
            }
        }else if (!granted && this.permissions[nextPermission].equals(PermissionContactsInvite)){
            // Refusing the invite group shows a closing page that ends the activity itself after
            // 3.5 s.
            BuildFinalPage();
        } else{
            // Any other refusal, or an empty result when something was asked, cancels the whole
            // walk, and the remaining groups are never shown.
            FinishActivty(false);
        }
    }

    private void BuildPage(){
        // Storage variants share one builder and contact variants share another; each builder
        // picks its texts by the exact group. An unknown group leaves the previous page's texts in
        // place.
        switch (permissions[nextPermission]){
            case PermissionDefault:
                BuildPageDefault();
                break;
            case PermissionCamera:
                BuildPageCamera();
                break;
            case PermissionPhone:
                BuildPagePhone();
                break;
            case PermissionStorage:
            case PermissionStorageCamera:
                BuildPageStorage();
                break;
            case PermissionContacts:
            case PermissionContactsInvite:
                BuildPageContacts();
                break;
        }

        if (nextPermission != 0) {
            // Reverses the exit animation started by the previous tap, moving each block from its
            // end margin back to its start margin.
            SetMarginsStart();
        }
    }

    private void BuildPageDefault(){
        image.setImageResource(R.drawable.permissionaccesskey);
        message.setText(R.string.Permission_DefaultHeader);
        explanationHeader.setText(R.string.Permission_DefaultExplanationHeader);
        explanation.setText(R.string.Permission_DefaultExplanation);
    }

    private void BuildPageCamera(){
        image.setImageResource(R.drawable.permissionaccesskey);
        message.setText(R.string.Permission_CameraHeader);
        explanationHeader.setText(R.string.Permission_CameraExplanationHeader);
        explanation.setText(R.string.Permission_CameraExplanation);
    }

    private void BuildPageContacts(){
        image.setImageResource(R.drawable.permissionaccesskey);
        explanationHeader.setText(R.string.Permission_ContactsExplanationHeader);

        switch (permissions[nextPermission]){
            case PermissionContacts:
                message.setText(R.string.Permission_ContactsHeader2);
                explanation.setText(R.string.Permission_ContactsExplanation2);
                break;
            case PermissionContactsInvite:
                message.setText(R.string.Permission_ContactsHeader1);
                explanation.setText(R.string.Permission_ContactsExplanation1);
                break;
        }
    }

    private void BuildPagePhone(){
        image.setImageResource(R.drawable.permissionaccesskey);
        message.setText(R.string.Permission_PhoneHeader);
        explanationHeader.setText(R.string.Permission_PhoneExplanationHeader);
        explanation.setText(R.string.Permission_PhoneExplanation);
    }

    private void BuildPageSms(){
        image.setImageResource(R.drawable.permissionaccesskey);
        message.setText(R.string.Permission_SmsHeader);
        explanationHeader.setText(R.string.Permission_SmsExplanationHeader);
        explanation.setText(R.string.Permission_SmsExplanation);
    }

    private void BuildPageStorage(){
        image.setImageResource(R.drawable.permissionaccesskey);
        explanationHeader.setText(R.string.Permission_StorageExplanationHeader);

        switch (permissions[nextPermission]){
            case PermissionStorage:
                message.setText(R.string.Permission_StorageHeader);
                explanation.setText(R.string.Permission_StorageExplanation);
                break;
            case PermissionStorageCamera:
                message.setText(R.string.Permission_StorageCameraHeader);
                explanation.setText(R.string.Permission_StorageCameraExplanation);
                break;
        }
    }

    private void BuildFinalPage(){
        // The grant view is hidden so the closing page cannot start another request.
        grantLayout.setVisibility(View.GONE);
        finalHeader.setVisibility(View.VISIBLE);

        SetMarginsFinal();
        image.setImageResource(R.drawable.permissionphone);
        message.setText(R.string.Permission_NoProblemContactMessage);

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, not the UI thread.
                FinishActivty(false);
            }
        };

        Timer timer = new Timer();
        timer.schedule(timerTask, 3500);
    }

    private void SetMarginsStart(){
        AnimateMargin(imageLayout, 300, R.dimen.PermissionEnd_Image, R.dimen.PermissionStart_Image, true, 0);
        AnimateMargin(messageLayout, 300, R.dimen.PermissionEnd_Message, R.dimen.PermissionStart_Message, true, 0);
        AnimateMargin(grantLayout, 300, R.dimen.PermissionEnd_Grant, R.dimen.PermissionStart_Grant, true, 0);
        // The explanation block moves by its bottom margin (top is false); the other blocks move
        // by their top margins.
        AnimateMargin(explanationLayout, 300, R.dimen.PermissionEnd_Explanation, R.dimen.PermissionStart_Explanation, false, 0);
    }

    private void SetMarginsEnd(){
        AnimateMargin(imageLayout, 300, R.dimen.PermissionStart_Image, R.dimen.PermissionEnd_Image, true, 0);
        // Message and grant blocks take 700 ms while image and explanation take 300 ms.
        AnimateMargin(messageLayout,700, R.dimen.PermissionStart_Message, R.dimen.PermissionEnd_Message, true, 0);
        AnimateMargin(grantLayout, 700, R.dimen.PermissionStart_Grant, R.dimen.PermissionEnd_Grant, true, 0);
        AnimateMargin(explanationLayout, 300, R.dimen.PermissionStart_Explanation, R.dimen.PermissionEnd_Explanation, false, 0);
    }

    private void SetMarginsFinal(){
        int time = 700;
        // All three closing animations wait 200 ms and then run for 700 ms.
        int start = 200;
        AnimateMargin(imageLayout, time, R.dimen.PermissionEnd_Image, R.dimen.PermissionFinal_Image, true, start);
        AnimateMargin(messageLayout, time, R.dimen.PermissionEnd_Message, R.dimen.PermissionFinal_Message, true, start);
        AnimateMargin(finalHeader, time, R.dimen.PermissionStart_FinalHeader, R.dimen.PermissionFinal_FinalHeader, true, start);
    }

    private void AnimateMargin(final View view, int animationTime, int startResource, int endResource, final boolean top, int startDelay){
        // getDimension returns pixels as a float, and the cast truncates them, so 24.75 px becomes
        // 24.
        ValueAnimator valueAnimator = ValueAnimator.ofInt((int) getResources().getDimension(startResource), (int) getResources().getDimension(endResource));
        valueAnimator.setDuration(animationTime);
        valueAnimator.setStartDelay(startDelay);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The view must have RelativeLayout.LayoutParams, or this cast throws on the first
                // frame.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (top){
                    // setMargins replaces all four margins, so any left, right or bottom margin
                    // set in XML is zeroed while animating.
                    layoutParams.setMargins(0, (int) valueAnimator.getAnimatedValue(), 0, 0);
                }else{
                    layoutParams.setMargins(0,0,0, (int) valueAnimator.getAnimatedValue());
                }
                view.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.start();
    }

    public void PermissionGrant_click(View view){
        SetMarginsEnd();

        final RequestPermission activity = this;
        List<String> requiredPermsList;
        requiredPermsList = new ArrayList<>();
        String[] requiredPerms = new String[0];

        // With no group list only the exit animation runs and no request is made.
        if (permissions != null && permissions.length > 0) {
            switch (permissions[nextPermission]) {
                case PermissionDefault:
                    // Only permissions not already held are collected, so this group can produce
                    // an empty request.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        requiredPermsList.add(Manifest.permission.BLUETOOTH);
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                        requiredPermsList.add(Manifest.permission.INTERNET);
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                        requiredPermsList.add(Manifest.permission.ACCESS_NETWORK_STATE);
                    }
                    requiredPerms = requiredPermsList.toArray(new String[requiredPermsList.size()]);
                    break;
                case PermissionStorage:
                case PermissionStorageCamera:
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requiredPermsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requiredPermsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    requiredPerms = requiredPermsList.toArray(new String[requiredPermsList.size()]);
                    break;
                case PermissionCamera:
                    // Single-permission groups always request, even when already held. Android
                    // then reports it as granted without showing a dialog.
                    requiredPerms = new String[]{Manifest.permission.CAMERA};
                    break;
                case PermissionPhone:
                    requiredPerms = new String[]{Manifest.permission.CALL_PHONE};
                    break;
                case PermissionContacts:
                case PermissionContactsInvite:
                    requiredPerms = new String[]{Manifest.permission.READ_CONTACTS};
                    break;
            }

            final String[] finalRequiredPerms = requiredPerms;
            // Read by onRequestPermissionsResult to tell an empty request from a cancelled dialog,
            // since both yield no results.
            nothingToAsk = requiredPerms.length == 0;
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread 650 ms after the click; the result returns through
                    // onRequestPermissionsResult. Android refuses an empty request, so a group
                    // already held in full goes there at once with no results.
                    if (finalRequiredPerms.length == 0) {
                        runOnUiThread(() -> onRequestPermissionsResult(requestPermission, finalRequiredPerms, new int[0]));
                    } else {
                        ActivityCompat.requestPermissions(activity, finalRequiredPerms, requestPermission);
                    }
                }
            };

            Timer timer = new Timer();
            // The request waits 650 ms after the tap, while the exit animation started above runs.
            timer.schedule(timerTask, 650);
        }
    }

    /**
     * On success the original group list is returned under the Permissions key with
     * FunctionalityOnReturn set to Permissions; otherwise only FunctionalityOnReturn set to
     * PermissionsCanceled is sent.
     */
    private void FinishActivty(boolean permissionsGranted){
        Intent returnIntent = new Intent();
        if (permissionsGranted){
            returnIntent.putExtra(Base.FunctionalityOnReturn, Permissions);
            returnIntent.putExtra(Permissions, this.permissions);

            this.setResult(Activity.RESULT_OK, returnIntent);
        }else{
            returnIntent.putExtra(Base.FunctionalityOnReturn, PermissionsCanceled);
            this.setResult(Activity.RESULT_CANCELED, returnIntent);
        }

        Utility.FinishActivity(this);
    }
}
