/*
 * Collects one or two photos of an identity document for an activity and shows each one in a
 * preview view. Tapping either label opens a source choice (card.io camera scanner or gallery) and
 * records which of the two slots the next image fills. The host activity must forward its
 * onActivityResult calls to ActivityResult, which decodes the returned image into the current
 * slot, shows the preview and relabels that slot. CanSubmit compares the filled slots against
 * displayCount, and the GetBase64 and GetFileNames methods produce the upload payload.
 */
package com.privorix.PrivoRix.Extras;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.SessionVariables;
import com.privorix.PrivoRix.Utility;

import io.card.payment.CardIOActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds view references and the two captured bitmaps for a single screen; Destroy releases the
 * context and activity.
 */
public class UploadID {

    public enum ActivityMode {
        IncreaseSendLimit,
        TransactionRequired
    }

    /**
     * Request codes passed to startActivityForResult; ActivityResult matches on
     * activityChoosePhoto and cardIOResponse, while activityTakePhoto is not checked there.
     */
    public static final int activityTakePhoto = 100;
    public static final int activityChoosePhoto = 101;
    public static final int cardIOResponse = 102;

    private enum ImageInUse {
        First,
        Second
    }

    /**
     * Decides which bitmap and preview the next returned image goes to; set by UploadAddImage1 or
     * UploadAddImage2.
     */
    private ImageInUse currentImage = ImageInUse.First;
    private ActivityMode activityMode = null;

    private String imageDocType = "";
    /**
     * Number of images the screen requires, 1 or 2, read by CanSubmit; any other value makes
     * CanSubmit return false.
     */
    private int displayCount = 0;

    private Context context = null;
    private Activity activity = null;
    private TextView uploadText1 = null;
    private TextView uploadText2 = null;
    private Bitmap bitmap1 = null;
    private Bitmap bitmap2 = null;

    private ImageView previewImageFront = null;
    private ImageView previewImageBack = null;
    private AlertDialog alert = null;

    /**
     * Both labels are wired here, so the class drives its own selection flow once constructed.
     */
    public UploadID(Context context, Activity activity, ActivityMode mode, TextView uploadText1, TextView uploadText2, ImageView previewImageFront, ImageView previewImageBack) {
        this.context = context;
        this.activity = activity;
        activityMode = mode;
        this.uploadText1 = uploadText1;
        this.uploadText2 = uploadText2;
        this.previewImageFront = previewImageFront;
        this.previewImageBack = previewImageBack;

        uploadText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadAddImage1();
            }
        });
        uploadText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadAddImage2();
            }
        });
    }

    /**
     * After this call, context and activity are null, so no method that reads them may run again.
     */
    public void Destroy() {
        context = null;
        activity = null;
        previewImageFront.setImageBitmap(null);
        previewImageBack.setImageBitmap(null);
    }

    public void SetDisplayCount(int count) {
        displayCount = count;
    }

    public int GetDisplayCount() {
        return displayCount;
    }

    /**
     * The slot is set right after the chooser is requested; the image comes back later through
     * ActivityResult, which reads currentImage then.
     */
    public void UploadAddImage1() {
        SelectImageType();
        currentImage = ImageInUse.First;
    }

    public void UploadAddImage2() {
        SelectImageType();
        currentImage = ImageInUse.Second;
    }

    /**
     * For example, displayCount 2 with only the front image taken gives false, and displayCount 1
     * with bitmap1 set gives true.
     */
    public boolean CanSubmit() {
        boolean output = false;
        if (displayCount == 1) {
            output = bitmap1 != null;
        } else if (displayCount == 2) {
            output = bitmap1 != null && bitmap2 != null;
        }
        return output;
    }

    /**
     * Must receive every onActivityResult call of the host activity; codes it does not recognise,
     * such as the permission screen's 11, leave all state unchanged.
     */
    public void ActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;

        // Gallery results need RESULT_OK and an Intent with a content Uri; a failed open or decode
        // leaves bitmap null, so nothing is stored.
        if (resultCode == Activity.RESULT_OK && requestCode == activityChoosePhoto && data != null) {
            Uri selectedImage = data.getData();
            try {
                InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
                bitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
            } catch (Exception ex) {
                bitmap = null;
            }
        }

        // Scanner results are accepted by the presence of the captured-image extra rather than by
        // resultCode, and the source dialog opened two seconds after launch is closed here.
        if (requestCode == cardIOResponse && data != null && data.hasExtra(CardIOActivity.EXTRA_CAPTURED_CARD_IMAGE)) {
            bitmap = CardIOActivity.getCapturedCardImage(data);
            if (alert != null && alert.isShowing()) {
                alert.dismiss();
            }
        }

        // Only a successfully obtained image replaces the slot's previous bitmap; cancelled or
        // failed picks keep the earlier photo.
        if (bitmap != null) {
            if (currentImage == ImageInUse.First) {
                bitmap1 = bitmap;
            } else {
                bitmap2 = bitmap;
            }
            SetImagePreview(bitmap);
            UpdateImageText();
        }
    }

    /**
     * Passes bitmap1 through Utility.Formatting.ResizeBitmap with 1000 and then GetImageString;
     * expects the front slot to be filled, which CanSubmit checks.
     */
    public String GetBase64StringOne() {
        return Utility.Formatting.GetImageString(Utility.Formatting.ResizeBitmap(bitmap1, 1000));
    }

    public String GetBase64StringTwo() {
        return Utility.Formatting.GetImageString(Utility.Formatting.ResizeBitmap(bitmap2, 1000));
    }

    public void SetImageDocType(String mode) {
        imageDocType = mode;
    }

    public String GetImageDocType() {
        return imageDocType;
    }

    /**
     * Both names share one timestamp and differ only by the suffix, so the pair stays matched: a
     * timestamp T gives T_1.jpg and T_2.jpg.
     */
    public String[] GetFileNames() {
        String[] output = new String[2];
        String timeNow = Utility.Formatting.ToString(System.currentTimeMillis());

        output[0] = String.format("%1$s_1.jpg", timeNow);
        output[1] = String.format("%1$s_2.jpg", timeNow);

        return output;
    }

    /**
     * Relabels only the slot just filled, so the user can tap it again to replace that image.
     */
    public void UpdateImageText() {
        if (currentImage == ImageInUse.First) {
            uploadText1.setText(context.getString(R.string.Verify_PhotoRetake));
        } else {
            uploadText2.setText(context.getString(R.string.Verify_PhotoRetake));
        }
    }

    private void SetImagePreview(Bitmap bitmap) {
        if (bitmap != null) {
            // Portrait images (taller than wide) are rotated 90 degrees for display only; the
            // stored bitmap1 or bitmap2 keeps its original orientation.
            if (bitmap.getHeight() > bitmap.getWidth()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                bitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            }

            if (currentImage == ImageInUse.First) {
                previewImageFront.setImageBitmap(bitmap);
                // Height keeps the bitmap's aspect ratio at the view width. For example, a 1600x1000
                // bitmap in a 800-wide view gives a height of 500.
                int newHeight = previewImageFront.getWidth() * bitmap.getHeight() / bitmap.getWidth();
                previewImageFront.getLayoutParams().height = newHeight;
                previewImageFront.requestLayout();
            } else {
                previewImageBack.setImageBitmap(bitmap);
                // Back preview height is computed from the front view's width.
                int newHeight = previewImageFront.getWidth() * bitmap.getHeight() / bitmap.getWidth();
                previewImageBack.getLayoutParams().height = newHeight;
                previewImageBack.requestLayout();
            }
        }
    }

    /**
     * With camera and storage granted, the scanner is launched at once and the source dialog is
     * built two seconds later; without them only the dialog is shown.
     */
    private void SelectImageType() {
        if (CanLaunchCardIO()) {
            CaptureImage();
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    BuildAlert();
                }
            };
            handler.postDelayed(runnable, 2000);
        } else {
            BuildAlert();
        }
    }

    /**
     * The shown dialog is kept in alert so ActivityResult can dismiss it when a scan returns.
     */
    private void BuildAlert() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                .setMessage(context.getString(R.string.Upload_ChooseType))
                .setPositiveButton(context.getString(R.string.Upload_Camera), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CaptureImage();
                    }
                }).setNegativeButton(context.getString(R.string.Upload_Gallery), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SelectImage();
                    }
                });
        alert = builder.show();
    }

    /**
     * Missing storage permission either sends the user to the RequestPermission screen (when a
     * rationale is due or the stored session flag is false) or shows a denied toast and opens
     * nothing.
     */
    public void SelectImage() {
        String permisionResult = "";
        int permisionRequest = 1;
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) || !SessionVariables.Get.PermissionStorage(this.context)) {
                permisionResult = RequestPermission.PermissionStorage;
            } else {
                Utility.ToastMessage(this.context, String.format(this.context.getString(R.string.Permission_DeniedWithTick), "Storage"));
                permisionRequest = 0;
            }
        }

        // The gallery opens only when the permission was already granted; after a permission
        // screen the user has to tap again.
        if (permisionResult.length() > 0) {
            Intent nextIntent = new Intent(this.context, RequestPermission.class);
            nextIntent.putExtra(RequestPermission.Permissions, new String[]{permisionResult});
            activity.startActivityForResult(nextIntent, 11);
        } else if (permisionRequest == 1) {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(pickIntent, activityChoosePhoto);
        }
    }

    /**
     * Both permissions are required even though only the camera is used for scanning.
     */
    private boolean CanLaunchCardIO() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The extras turn off every card-detail requirement, skip the scan, confirmation and manual
     * entry, and ask for the captured image back, which ActivityResult reads.
     */
    public void CaptureImage() {
        if (CanLaunchCardIO()) {
            Intent captureIntent = new Intent(this.context, CardIOActivity.class);
            captureIntent.putExtra(CardIOActivity.EXTRA_NO_CAMERA, false);
            captureIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
            captureIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, false);
            captureIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
            captureIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
            captureIntent.putExtra(CardIOActivity.EXTRA_RESTRICT_POSTAL_CODE_TO_NUMERIC_ONLY, false);
            captureIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, false);
            captureIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
            captureIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
            captureIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, ContextCompat.getColor(this.context, R.color.SpBlue));
            captureIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
            captureIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
            captureIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_SCAN, true);
            captureIntent.putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, true);
            captureIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
            captureIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true);
            captureIntent.putExtra(CardIOActivity.EXTRA_SCAN_RESULT, true);

            // Case-insensitive match: a doc type such as "UK Passport" selects passport
            // instructions; every other value, including empty, uses the ID text.
            if (imageDocType.toLowerCase().contains("passport")) {
                captureIntent.putExtra(CardIOActivity.EXTRA_SCAN_INSTRUCTIONS, this.context.getString(R.string.Upload_Passport));
            } else {
                captureIntent.putExtra(CardIOActivity.EXTRA_SCAN_INSTRUCTIONS, this.context.getString(R.string.Upload_ID));
            }

            activity.startActivityForResult(captureIntent, cardIOResponse);
        } else {
            // Each missing permission is either queued for the RequestPermission screen or
            // reported by a toast; the storage case queues PermissionStorageCamera.
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA) || !SessionVariables.Get.PermissionCamera(this.context)) {
                    permissions.add(RequestPermission.PermissionCamera);
                } else {
                    Utility.ToastMessage(this.context, String.format(this.context.getString(R.string.Permission_DeniedWithTick), "Camera"));
                }
            }
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) || !SessionVariables.Get.PermissionStorage(this.context)) {
                    permissions.add(RequestPermission.PermissionStorageCamera);
                } else {
                    Utility.ToastMessage(this.context, String.format(this.context.getString(R.string.Permission_DeniedWithTick), "Storage"));
                }
            }

            // If every missing permission ended in a toast, no screen is launched and the tap does
            // nothing further.
            if (permissions.size() > 0) {
                String[] permsArray = permissions.toArray(new String[permissions.size()]);
                Intent nextIntent = new Intent(this.context, RequestPermission.class);
                nextIntent.putExtra(RequestPermission.Permissions, permsArray);
                activity.startActivityForResult(nextIntent, 11);
            }
        }
    }
}
