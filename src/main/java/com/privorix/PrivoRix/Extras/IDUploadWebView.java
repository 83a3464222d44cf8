/*
 * Hosts a WebView for an ID upload page and reports back whether the page reached its completion
 * URL. onCreate loads the checkout URL from the extras. It also cuts the completion URL down to
 * its last path segment; any navigation containing that segment finishes with success, while Back
 * finishes with failure. When the page asks for a file, the chrome client stores the page's
 * callback and checks the camera and storage permissions, sending the user to RequestPermission if
 * needed. It then offers a device-folder or camera choice. onActivityResult routes each outcome,
 * by request code, to whichever callback is pending. mUploadMessage, mUploadMessageForAndroid5,
 * permissionFromAndroid5 and mCurrentPhotoPath carry this state between those steps.
 */
package com.privorix.PrivoRix.Extras;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.privorix.PrivoRix.Base;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.Utility;
import com.privorix.PrivoRix.Verify;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class IDUploadWebView extends AppCompatActivity {

    public static final String CheckoutUrl = "CHECKOUTURL";
    public static final String CompletedUrl = "COMPLETEDURL";

    /**
     * Request codes for onActivityResult: 1 for the single-Uri chooser, 2 for the Uri-array
     * chooser and 4000 for the camera; the permission screen uses the literal 20.
     */
    public static final int FILECHOOSER_RESULTCODE   = 1;
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
    private static final int REQUEST_GET_THE_THUMBNAIL = 4000;

    /**
     * Absolute path of the file made by CreateImageFile, read when the camera returns either to
     * deliver the photo or to delete the empty file.
     */
    private String mCurrentPhotoPath = "";

    /**
     * Dialog labels: index 0 is the device folder and index 1 the camera, and the click handlers
     * test against exactly these two entries.
     */
    private CharSequence[] items;
    private ValueCallback<Uri> mUploadMessage = null;
    private ValueCallback<Uri[]> mUploadMessageForAndroid5 = null;
    /**
     * Records which chooser started the permission request, so the code-20 result reopens the
     * matching dialog.
     */
    private boolean permissionFromAndroid5 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sofort_webview);
        Bundle b = getIntent().getExtras();
        String checkoutUrl = "";
        String completedUrl = "";
        if (b != null){
            // Without a CheckoutUrl extra the WebView loads an empty string.
            checkoutUrl = b.getString(CheckoutUrl,"");
            // Without a CompletedUrl extra the match falls back to the upload page's own
            // completion path, as in ResponseWebView.
            completedUrl = b.getString(CompletedUrl,"com/id_upload_complete");
        }

        // Keeps only the last path segment and drops any query. For example, "a/b/done?x=1" splits
        // on "/" to "done?x=1", then on "?" to "done". Because split drops trailing empty strings,
        // "a/b/" yields "b".
        if (!Utility.IsNullOrEmpty(completedUrl)) {
            String[] split = completedUrl.split("/");
            completedUrl = split[split.length - 1];
            if (completedUrl.contains("?")){
                split = completedUrl.split("\\?");
                completedUrl = split[0];
            }
        }

        ArrayList<CharSequence> itemsList = new ArrayList<>();
        itemsList.add(getString(R.string.IDUpload_DeviceFolder));
        itemsList.add(getString(R.string.IDUpload_Camera));
        items = itemsList.toArray(new CharSequence[itemsList.size()]);

        WebView myWebView = findViewById(R.id.WebView);
        myWebView.loadUrl(checkoutUrl);

        WebSettings webSettings = myWebView.getSettings();
        if (null != webSettings) {
            // The page needs JavaScript, window opening and DOM storage enabled to run its upload
            // form.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setDomStorageEnabled(true);
        }
        myWebView.setWebChromeClient(GetChromeClient());
        final String finalCompletedUrl = completedUrl;
        myWebView.setWebViewClient(new WebViewClient(){
            // Returning true consumes a navigation that contains the completed segment; returning
            // false lets the WebView load any other URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Case-insensitive match of the completed URL's last path segment.
                if (url.toLowerCase().contains(finalCompletedUrl.toLowerCase())) {
                    Finish(true);
                    return true;
                }
                else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never navigates within the WebView; it always ends the screen with a failed result.
        Finish(false);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            // A cancelled pick or a missing result intent yields null, which tells the page that
            // no file was chosen.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (null == mUploadMessageForAndroid5)
                return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            // The array-based callback gets an empty array instead of null when nothing was
            // picked.
            if (result != null) {
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
            } else {
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
            }
            mUploadMessageForAndroid5 = null;
        }
        else if (requestCode == REQUEST_GET_THE_THUMBNAIL) {
            // Only a successful capture delivers a file; the photo is first announced to the media
            // scanner through a file Uri built from mCurrentPhotoPath.
            if (resultCode == RESULT_OK) {
                File fileObj = new File(mCurrentPhotoPath);
                Uri contentUri = Uri.fromFile(fileObj);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                sendBroadcast(mediaScanIntent);

                Uri result = Uri.fromFile(fileObj);
                // The shot goes to whichever chooser asked for it.
                if (mUploadMessageForAndroid5 != null) {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
                }
                else if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(result);
                }
                mUploadMessage = null;
                mUploadMessageForAndroid5 = null;
            }
            else {
                File fileObj = new File(mCurrentPhotoPath);
                if (fileObj.exists()){
                    // A cancelled capture leaves behind the empty file made before the camera
                    // started, so it is removed here.
                    fileObj.delete();
                }
                CancelUpload();
            }
        }
        else if( requestCode == 20) {
            if (resultCode == RESULT_OK) {
                // permissionFromAndroid5 tells which chooser asked for the permissions.
                if (permissionFromAndroid5) {
                    LaunchFileChooserAndroid5();
                }
                else {
                    LaunchFileChooser();
                }
            }
            else {
                Utility.ToastMessage(this, getString(R.string.Permission_Denied));
                CancelUpload();
            }
        }
    }
    /**
     * The activity result is always RESULT_OK. The success flag travels in Verify.WebViewResult,
     * and FunctionalityOnReturn tells the caller to treat it as a WebView response.
     */
    private void Finish(boolean webviewSuccess){
        Intent i = new Intent();
        i.putExtra(Base.FunctionalityOnReturn, Verify.WebViewResponse);
        i.putExtra(Verify.WebViewResult, webviewSuccess);
        setResult(Activity.RESULT_OK, i);
        Utility.FinishActivity(this);
    }

    private WebChromeClient GetChromeClient() {

        return new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                LaunchFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType) {
                LaunchFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String capture) {
                LaunchFileChooser(uploadMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                LaunchFileChooserAndroid5(filePathCallback);
                return true;
            }

        };
    }
    /**
     * Stores the page's callback before any dialog or permission screen opens, because later
     * results are delivered through the field.
     */
    private void LaunchFileChooser(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        permissionFromAndroid5 = false;
        if (CanLaunchCameraAndStorage()){
            LaunchFileChooser();
        }
        else {
            LaunchPermissions();
        }
    }
    private void LaunchFileChooser(){
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is found by comparing labels, so the two label strings must
                        // differ for the camera branch to be reachable.
                        if (items[which].equals(items[0])) {
                            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.setType("image/*");
                            startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);
                        }
                        else if (items[which].equals(items[1])) {
                            LaunchTakePicture();
                        }
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog answers the page with null, so its file input can
                        // be used again.
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * All three permissions are needed before either choice is offered, because the camera option
     * writes into external storage.
     */
    private boolean CanLaunchCameraAndStorage(){
        return (
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        );
    }

    private void LaunchPermissions(){
        ArrayList<String> permissionToRequest = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // A missing permission is requested only when the system would show a rationale or the
            // stored flag is false. Otherwise a toast tells the user to enable it, and it is left
            // out of the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                    !SessionVariables.Get.PermissionCamera(this)) {
                permissionToRequest.add(RequestPermission.PermissionCamera);
            }
            else {
                Utility.ToastMessage(this, String.format(getString(R.string.Permission_DeniedWithTick), "Camera"));
            }
        }
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    !SessionVariables.Get.PermissionStorage(this)) {
                permissionToRequest.add(RequestPermission.PermissionStorageCamera);
            }
            else {
                Utility.ToastMessage(this, String.format(getString(R.string.Permission_DeniedWithTick), "Storage"));
            }
        }

        // When nothing can be requested, the pending callback is answered with no file rather than
        // left open.
        if (permissionToRequest.size() > 0) {
            String[] p = new String[permissionToRequest.size()];
            p = permissionToRequest.toArray(p);
            Intent i = new Intent(this,RequestPermission.class);
            i.putExtra(RequestPermission.Permissions,p);
            startActivityForResult(i,20);
        }
        else {
            CancelUpload();
        }
    }

    /**
     * Answers the pending upload callback with no file, so the page can open its chooser again.
     */
    private void CancelUpload() {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
        }
        if (mUploadMessageForAndroid5 != null) {
            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
        }
        mUploadMessage = null;
        mUploadMessageForAndroid5 = null;
    }

    /**
     * Same flow as the single-Uri variant, but for the array callback, and it sets the flag so a
     * permission result returns here.
     */
    private void LaunchFileChooserAndroid5(ValueCallback<Uri[]> filePathCallback) {
        mUploadMessageForAndroid5 = filePathCallback;
        permissionFromAndroid5 = true;
        if (CanLaunchCameraAndStorage()){
            LaunchFileChooserAndroid5();
        }
        else {
            LaunchPermissions();
        }
    }
    private void LaunchFileChooserAndroid5() {
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (items[which].equals(items[0])) {
                            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.setType("image/*");
                            // The GET_CONTENT intent is wrapped in an explicit ACTION_CHOOSER with
                            // a title, and the result comes back under code 2.
                            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                            chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
                            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                        }
                        else if (items[which].equals(items[1])) {
                            LaunchTakePicture();
                        }
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A dismissed dialog answers the array callback with an empty array.
                        mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                        mUploadMessageForAndroid5 = null;
                        dialog.dismiss();
                    }
                }).show();
    }

    private void LaunchTakePicture(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Capture starts only if some app can handle ACTION_IMAGE_CAPTURE.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            Uri photoURI = null;
            try {
                // The file is exposed through a FileProvider content URI so that the camera app
                // can write into it; the authority must match a provider declared for the app.
                photoURI = FileProvider.getUriForFile(this,
                        "com.privorix.simbapayandroid.provider",
                        CreateImageFile());
            } catch (IOException ex) {
                ex.printStackTrace();
                // Without a file the camera has nowhere to write, so the choice ends with no file.
                CancelUpload();
                return;
            }
            // EXTRA_OUTPUT makes the camera write the full image into the prepared file, so the
            // result intent is not read for the photo.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_GET_THE_THUMBNAIL);
        }
    }

    private File CreateImageFile() throws IOException {
        // File names start with "ID" plus the current timestamp and "_". createTempFile then
        // appends random digits and ".jpg", so two shots in the same second still get distinct
        // files.
        String timeStamp = Utility.UtilDate.DateToStringYYYYMMDDHHMMSS(Utility.UtilDate.Today());
        String imageFileName = "ID" + timeStamp + "_";

        // Photos are kept in an "sp" folder in external storage, created on first use.
        String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sp/";
        File dir = new File(storageDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()){
                throw new IOException("Failed to create directory: " + dir.getPath());
            }
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                dir      /* directory */
        );
        // Stored so onActivityResult can find this file once the camera returns.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }
}
