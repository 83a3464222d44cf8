/*
 * Gathers the static helpers the app's screens share. These cover a progress dialog, alerts and
 * toasts, input checks, and number, date and bitmap formatting. They also cover view animations,
 * launching popups and pages, lookups over country, charge and recipient settings read through
 * SessionVariables, and HTTP calls to the API. Lookups match codes, names and currencies mostly
 * ignoring case, and return "", null or index 0 when nothing matches. Two statics hold state: the
 * progress dialog, which ProgressDialogShow creates or reuses and the hide path cancels, and a
 * read buffer used only by the synchronized GET path. PUT, POST and DELETE bodies are sent as JSON
 * encrypted with a fresh AES key, and that key is wrapped with the server's RSA public key.
 */
package com.privorix.PrivoRix;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.privorix.PrivoRix.Popups.IDUploadRequest;
import com.privorix.PrivoRix.Popups.Popup;
import com.privorix.PrivoRix.Popups.PopupRateTransaction;
import com.privorix.PrivoRix.SpObjects.ApiPublicKey;
import com.privorix.PrivoRix.SpObjects.ConfigApps;
import com.privorix.PrivoRix.SpObjects.ConfigRecipient;
import com.privorix.PrivoRix.SpObjects.CountryCharge;
import com.privorix.PrivoRix.SpObjects.PopupsConfig;
import com.privorix.PrivoRix.SpObjects.SpUser;
import com.privorix.PrivoRix.SpObjects.Transaction;
import com.privorix.PrivoRix.SpObjects.WalletCharge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utility {

    /**
     * One progress dialog for the whole app. ProgressDialogShow reuses it while it is showing.
     * ProgressDialogHide cancels it but keeps the reference, so the next show finds a dialog that
     * is no longer showing and builds a fresh one.
     */
    public static ProgressDialog dialog;

    /**
     * Read buffer shared by every GET. It is touched only inside the synchronized
     * GetRequestWithToken, which holds the WebService class lock, so two reads never write into it
     * at once.
     */
    private static byte[] buff = new byte[1024];

    /**
     * Overload with no activity, so the soft keyboard is left alone and the finishing check is
     * skipped.
     */
    public static void ProgressDialogShow(Context context, String message) {

        ProgressDialogShow(context, null, message);

    }

    /***
     * When passing in activity, make sure it is main activity not nested as it will
     * dismiss keypad on main activity
     * @param context
     * @param message
     */
    public static void ProgressDialogShow(Context context, Activity activity, String message) {

        // Hiding the keyboard needs the window token of the activity's focused view; with no
        // focused view, or no input service, this step does nothing.
        if (activity != null) {

            InputMethodManager manager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

            if (manager != null) {
                View view = activity.getCurrentFocus();

                if (view != null) {
                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

        }

        // The dialog is shown only when there is a context and the activity is absent or not
        // finishing; in any other case the call does nothing at all.
        if (context != null && (activity == null ||  !activity.isFinishing())) {

            if (dialog == null) {

                dialog = ProgressDialog.show(context, "", message);

            }
            else
            {
                // A dialog that is no longer showing is replaced by a new one built on the given
                // context. One still on screen only has its text changed, so repeated calls while
                // busy update the message instead of stacking dialogs.
                if (!dialog.isShowing()) {

                    dialog = ProgressDialog.show(context, "", message);

                }
                else
                {
                    dialog.setMessage(message);
                }
            }

        }

    }

    /**
     * Cancels the shared dialog if one was ever created. Any exception from cancel is swallowed,
     * so callers can run this unconditionally before showing other UI.
     */
    public static void ProgressDialogHide() {

        try {
            if (dialog != null) {
                dialog.cancel();
            }

        }
        catch (Exception ex) {
        }

    }

    /**
     * Hides the progress dialog before finishing, so it does not stay up over the activity that is
     * closing.
     */
    public static void FinishActivity(Activity activity) {

        ProgressDialogHide();

        activity.finish();

    }

    /**
     * Dismisses any progress dialog first so the alert is not behind it. The single OK button only
     * closes the alert. Any exception while building or showing it is ignored, so a failed alert
     * is silent.
     */
    public static void Alert(Context context, String title, String message) {

        ProgressDialogHide();

        try {

            new MaterialAlertDialogBuilder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setNegativeButton(context.getString(R.string.Gen_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
        catch(Exception ex)
        {
        }

    }

    /**
     * Puts the text on the system clipboard as plain text under the fixed label "simple text",
     * replacing the current clip.
     */
    public static void SaveTextToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("simple text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Alert with an empty title.
     */
    public static void Alert(Context context, String message) { Alert(context, "", message); }


    /**
     * Hides the progress dialog, then shows a long toast through the application context. If that
     * throws, the same toast is tried on the given context, and a second failure is ignored.
     */
    public static void ToastMessage(Context context, String message) {
        ProgressDialogHide();

        try {
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // unable to show toast, try alternative method
            try {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            } catch (Exception e1) {
            }
        }

    }

    /**
     * A 25 millisecond buzz.
     */
    public static void VibrateShort(Context context) {

        Vibrate(context, 25);

    }

    /**
     * The vibrator service is fetched on each call. From API 26 a one-shot effect at the default
     * amplitude is used; below that, the older duration-only call.
     */
    private static void Vibrate(Context context, long milliseconds) {

        // Vibrations available in API 26 and above are very different to previous
        if (Build.VERSION.SDK_INT >= 26) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
        }

    }

    /**
     * Input checks that return a boolean and, where asked, recolour the field through
     * SetInputToBeValidOrNot so the result shows on screen.
     */
    public static class Validations {

        /**
         * Checks for non-blank text and applies the default styling.
         */
        public static boolean InputIsValid(Context context,
                                           EditText inputField) {

            return Validations.InputIsValid(context, inputField, true);

        }

        /**
         * A field is valid when its text still has at least one character after trimming, so "   "
         * fails. With setStyle true the field is recoloured SpBlue when valid or ErrorRed when
         * not.
         */
        public static boolean InputIsValid(Context context,
                                           EditText inputField,
                                           boolean setStyle) {

            boolean isValid = false;

            if (inputField.getText().toString().trim().length() > 0) {

                isValid = true;
            }
            if (setStyle) {
                SetInputToBeValidOrNot(context, isValid, inputField);
            }

            return isValid;

        }

        /**
         * Same non-blank check, but it always styles, using the given colour resource for a valid
         * field instead of SpBlue.
         */
        public static boolean InputIsValid(Context context,
                                           EditText inputField,
                                           int color) {

            boolean isValid = false;

            if (inputField.getText().toString().trim().length() > 0) {

                isValid = true;

            }

            SetInputToBeValidOrNot(context, isValid, inputField, color);

            return isValid;

        }

        /**
         * Minimum-length check with styling on.
         */
        public static boolean InputIsValidMinimumLength(Context context,
                                                        EditText inputField,
                                                        int minLength) {

            return Validations.InputIsValidMinimumLength(context, inputField, minLength, true);

        }

        /**
         * Length is counted after trimming, so "  ab  " has length 2 and fails a minimum of 3. A
         * minLength of 0 accepts even an empty field.
         */
        public static boolean InputIsValidMinimumLength(Context context,
                                                        EditText inputField,
                                                        int minLength,
                                                        boolean setStyle) {

            boolean isValid = false;

            if (inputField.getText().toString().trim().length() >= minLength) {

                isValid = true;
            }

            if (setStyle) {
                SetInputToBeValidOrNot(context, isValid, inputField);
            }

            return isValid;

        }

        /**
         * A password passes only when, after trimming, it has six or more characters and at least
         * one digit. "abc12" fails on length (5), "abcdef" fails for lack of a digit, and "abcde1"
         * passes. A null field is read as "" and fails. No styling is applied here.
         */
        public static boolean PasswordIsValid(Context context, EditText inputField) {

            boolean isValid = true;

            String password = inputField == null ? "" : inputField.getText().toString().trim();
            boolean containsNumber;


            containsNumber = false;
            // Stops at the first digit, since one is enough for the rule.
            for (int i = 0; i < password.length(); i++) {
                if (Character.isDigit(password.charAt(i))) {
                    containsNumber = true;
                    break;
                }
            }
            // length <= 5 is the same as requiring at least six characters.
            if (!containsNumber || password.length() <= 5) {
                isValid = false;
            }

            return isValid;

        }

        public static void SetInputToBeValidOrNot(Context context, Boolean isValid, EditText inputField) {

            SetInputToBeValidOrNot(context, isValid, inputField, R.color.SpBlue);

        }

        /**
         * The valid branch sets only the text colour to the given resource; only the invalid
         * branch changes the hint colour, setting both hint and text to ErrorRed.
         */
        public static void SetInputToBeValidOrNot(Context context, Boolean isValid, EditText inputField, int color) {

            if (isValid) {

                inputField.setTextColor(ContextCompat.getColor(context, color));

            }
            else {

                inputField.setHintTextColor(ContextCompat.getColor(context, R.color.ErrorRed));
                inputField.setTextColor(ContextCompat.getColor(context, R.color.ErrorRed));

            }

        }

        public static boolean EmailIsValid(String email) {

            return !Utility.IsNullOrEmpty(email)
                    && email.length() >= 5
                    && email.contains("@")
                    && email.contains(".");

        }

    }

    /**
     * Turns the result of a runtime permission request into a boolean.
     */
    public static class Permissions {

        /**
         * Only the first entry of grantResults is checked; later entries of a multi-permission
         * request play no part. An empty array, which Android gives when the request is
         * interrupted, counts as denied and shows the Permission_Denied toast.
         */
        public static boolean HasPermission(Context context, int[] grantResults) {

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                return true;

            }
            else
            {
                Utility.ToastMessage(context, context.getString(R.string.Permission_Denied));
                return false;

            }

        }

    }

    /**
     * Number, text, bitmap, drawable and map conversions, plus view styling helpers.
     */
    public static class Formatting {

        /**
         * Math.round rounds half up, so 2.5f gives 3 and -2.5f gives -2. A null amount fails on
         * unboxing inside the try and gives 0.
         */
        public static int FloatToInt(Float amount) {

            try {

                return Math.round(amount);
            }
            catch(Exception ex)
            {
                return 0;
            }

        }

        /**
         * Parses with UK separators, so "1,234.56" gives 1234.56. NumberFormat.parse reads the
         * longest valid prefix, so "12abc" gives 12. Text with no leading number throws
         * ParseException, and 0 is returned, which callers cannot tell apart from a real zero.
         */
        public static double StringToDoubleUK(String doubleString) {

            try {

                return NumberFormat.getInstance(Locale.UK).parse(doubleString).doubleValue();

            }
            catch(ParseException ex)
            {
                return 0;
            }

        }

        /**
         * Same as StringToDoubleUK but with the device locale's separators. Under a locale that
         * uses comma decimals and dot grouping, "1.234,56" reads as 1234.56, while "1,234.56"
         * stops at the dot and reads as 1.234.
         */
        public static double StringToDoubleLocal(String doubleString) {

            try {

                return NumberFormat.getInstance(Locale.getDefault()).parse(doubleString).doubleValue();

            }
            catch(ParseException ex)
            {
                return 0;
            }

        }

        /**
         * A UK NumberFormat groups thousands and keeps at most three fraction digits by default,
         * so 1234.5678 becomes "1,234.568" and 2.0 becomes "2".
         */
        public static String FormatDoubleUK(Double amount) {

            NumberFormat format = NumberFormat.getInstance(Locale.UK);

            return format.format(amount);

        }

        /**
         * Always two decimals with grouping, using the device locale's separators.
         */
        public static String FormatDouble(Double amount) {

            return Formatting.FormatDouble(amount, "###,##0.00");

        }

        /**
         * includePence true keeps two decimals; false formats a whole number. Under UK-style
         * separators, 1234.5 gives "1,234.50" or "1,234". Rounding is half-even, so 2.5 without
         * pence shows "2".
         */
        public static String FormatDouble(Double amount, Boolean includePence) {

            String formattedAmount;

            formattedAmount = "";

            if (includePence) {

                formattedAmount = Formatting.FormatDouble(amount, "###,##0.00");

            }
            else
            {
                formattedAmount = Formatting.FormatDouble(amount, "###,##0");

            }

            return formattedAmount;

        }

        public static String FormatDoubleToThreeDecimal(Double amount) {

            return Formatting.FormatDouble(amount, "###,##0.000");

        }

        /**
         * The pattern fixes digit counts and grouping, but the separator characters come from the
         * default locale. So "###,##0.00" turns 1234.5 into "1,234.50" under UK settings and
         * "1.234,50" under German ones. DecimalFormat rounds HALF_EVEN, so 0.125 at two decimals
         * gives "0.12".
         */
        private static String FormatDouble(Double amount, String numberFormat) {

            DecimalFormat format = (DecimalFormat)NumberFormat.getNumberInstance(Locale.getDefault());
            format.applyPattern(numberFormat);

            return format.format(amount);

        }

        /**
         * Removes ordinary spaces only; tabs and non-breaking spaces stay.
         */
        public static String RemoveWhiteSpace(String currency) {

            return currency.replace(" ", "");

        }

        /**
         * Integer.parseInt throws NumberFormatException for null, for decimals such as "1.5", for
         * values beyond int range and for non-numeric text. Each of these gives 0.
         */
        public static Integer StringToInt(String value) {

            int number;

            try {

                number = Integer.parseInt(value);

            }
            catch(NumberFormatException ex)
            {
                number = 0;
            }

            return number;

        }

        /**
         * A null value fails on toString and gives "", so callers always get text.
         */
        public static String ToString(Object value) {

            String text;

            try {

                text = value.toString();

            }
            catch(Exception ex)
            {
                text = "";
            }

            return text;

        }

        /**
         * Below API 23 the two-argument setTextAppearance is used, since the one-argument form
         * needs API 23.
         */
        public static void SetTextAppearance(Context context, TextView textView, int style) {

            if (Build.VERSION.SDK_INT < 23) {
                textView.setTextAppearance(context, style);
            }
            else
            {
                textView.setTextAppearance(style);
            }

        }

        /**
         * The longer side becomes maximumSize and the other follows the aspect ratio, truncated
         * toward zero. 1000x333 with 500 gives ratio 3.003, so 500x166, the 166.5 cut down. A
         * portrait 333x1000 gives 166x500. Squares take the second branch and become maximumSize
         * on both sides. Bitmaps smaller than maximumSize are scaled up. Null input gives null.
         */
        public static Bitmap ResizeBitmap(Bitmap bitmap, int maximumSize) {

            if (bitmap == null) {

                return null;
            }

            int width;
            int height;

            float bitmapRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
            if (bitmapRatio > 1) {
                width = maximumSize;
                height = (int) (width / bitmapRatio);
            } else {
                height = maximumSize;
                width = (int) (height * bitmapRatio);
            }

            return Bitmap.createScaledBitmap(bitmap, width, height, true);

        }

        /**
         * Returns a new bitmap of the same size with the source drawn only inside a centred circle
         * whose diameter is the shorter side. A new ARGB_8888 bitmap starts fully transparent, so
         * everything outside the circle stays clear. A 200x100 source gives radius 50 centred at
         * (100, 50). Null or recycled input gives null.
         */
        public static Bitmap GetCircularBitmap(Bitmap bitmapSource) {

            if (bitmapSource == null || bitmapSource.isRecycled()) {

                return null;

            }

            final int width = bitmapSource.getWidth();
            final int height = bitmapSource.getHeight();

            final Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // CLAMP repeats the edge pixels beyond the source bounds; the circle stays inside the
            // bitmap, so only source pixels are sampled.
            final BitmapShader shader = new BitmapShader(bitmapSource, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);

            final Canvas canvas = new Canvas(outputBitmap);

            // find maximum diameter
            float radius =  width > height ? height : width;
            radius = radius / 2.0f;

            // The centre uses integer division, so an odd width such as 101 centres at 50.
            canvas.drawCircle(width / 2, height / 2, radius, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.TRANSPARENT);
            paint.setStrokeWidth(0);
            canvas.drawCircle(width / 2, height / 2, radius, paint);

            return outputBitmap;
        }

        /**
         * Encodes as JPEG at quality 80, a format with no alpha channel, so transparent areas are
         * not kept. Base64.DEFAULT inserts line breaks into long output. A null bitmap gives "".
         */
        public static String GetImageString(Bitmap bitmap) {

            if (bitmap == null) {

                return "";

            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] b = baos.toByteArray();
            return Base64.encodeToString(b, Base64.DEFAULT);

        }

        /**
         * From API 21 ContextCompat loads the drawable; below it, the older Resources.getDrawable
         * call is used.
         */
        public static final Drawable GetDrawableResource(Context context, int id) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                return ContextCompat.getDrawable(context, id);

            } else {

                return context.getResources().getDrawable(id);

            }

        }

        public static void SetButtonBackground(Button button, Drawable drawable) {

            button.setBackground(drawable);

        }

        /**
         * Also re-enables the button, so the tint helpers double as enable and disable switches.
         */
        public static void SetButtonTintDarkBlue(Context context, Button button) {

            ColorStateList colorStateList;

            colorStateList = ContextCompat.getColorStateList(context, R.color.DarkBlue);

            SetButtonTint(button, colorStateList);

            button.setEnabled(true);

        }

        /**
         * Will disable button
         * @param context
         * @param button
         */
        public static void SetButtonTintGrey(Context context, Button button){

            // Greys the button and disables it.
            Formatting.SetButtonTintGrey(context, button, false);

        }

        /**
         * Tints with SuperLightGrey and sets enabled from the flag.
         */
        public static void SetButtonTintGrey(Context context, Button button, boolean enable) {

            ColorStateList colorStateList;

            colorStateList = ContextCompat.getColorStateList(context, R.color.SuperLightGrey);

            SetButtonTint(button, colorStateList);

            button.setEnabled(enable);

        }

        /**
         * Same as SetButtonTintGrey but with the LightGrey tint.
         */
        public static void SetButtonTintDarkGrey(Context context, Button button, boolean enable) {

            ColorStateList colorStateList;

            colorStateList = ContextCompat.getColorStateList(context, R.color.LightGrey);

            SetButtonTint(button, colorStateList);

            button.setEnabled(enable);

        }

        /**
         * From API 21 the button is cast to AppCompatButton, so callers must pass one there or the
         * cast throws ClassCastException. Below 21, ViewCompat sets the tint on any Button.
         */
        private static void SetButtonTint(Button button, ColorStateList colorStateList) {

            // works differently on versions less than 21, we are using a special button here that does not require
            // compatability check
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                ViewCompat.setBackgroundTintList(button, colorStateList);

            }
            else
            {
                ((AppCompatButton)button).setSupportBackgroundTintList(colorStateList);

            }

        }

        /**
         * Flag drawables are looked up by the lower-cased code as the resource name in this
         * package, so "GB" looks for drawable/gb. Null or empty codes give null.
         */
        public static Drawable GetDrawableFlag(Context context, String countryIsoCode) {

            if (Utility.IsNullOrEmpty(countryIsoCode)) {

                return null;
            }

            // no flag drawable is looked up for "do"
            if (countryIsoCode.toLowerCase().equals("do")) {

                return null;

            }

            Drawable drawable;
            drawable = null;

            // imagename must be fname without extension
            String imageName = "drawable/" + countryIsoCode.toLowerCase();

            // getIdentifier returns 0 when no resource has that name; getDrawable(0) then throws,
            // and the catch turns that into null. SetFlagImage reads null as "no flag" and hides
            // the image.
            int imageId = context.getResources().getIdentifier(imageName, null, context.getPackageName());

            try {

                // if code does not exist then application crashes with exception
                drawable = context.getResources().getDrawable(imageId);

            } catch (Exception e) {

                drawable = null;
            }

            return drawable;

        }

        /**
         * From API 24 the flag form of fromHtml is used; the one-argument form is deprecated
         * there. BufferType.SPANNABLE lets the spans be changed on the view later.
         */
        public static void AddSpanableToTextView(TextView textView, String value) {

            Spanned spanned;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                spanned = Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY);

            }
            else
            {

                spanned = Html.fromHtml(value);

            }

            textView.setText(spanned, TextView.BufferType.SPANNABLE);

        }

        public static double IntToDouble(int value) {

            return (double)value;

        }

        /**
         * Entries are ordered by value, ascending. Collections.sort is stable, so equal values
         * keep the input map's iteration order, which a HashMap does not define. {1=30, 2=10,
         * 3=20} gives keys 2, 3, 1 ascending and 1, 3, 2 descending. The result is a LinkedHashMap
         * returned under the HashMap type; copying it into a plain HashMap loses the order.
         */
        public static HashMap<Integer, Integer> SortHashMapByValues(HashMap<Integer, Integer> map, boolean descending) {

            List<Map.Entry<Integer, Integer>> list = new LinkedList<Map.Entry<Integer, Integer>>(map.entrySet());

            // Sorting the list based on values
            Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>() {
                @Override
                public int compare(Map.Entry<Integer, Integer> o1,
                                   Map.Entry<Integer, Integer> o2) {

                    return o1.getValue().compareTo(o2.getValue());

                }

            });

            HashMap<Integer, Integer> sortedHashMap;

            // A LinkedHashMap keeps insertion order, which is what carries the sort to the caller.
            sortedHashMap = new LinkedHashMap<Integer, Integer>();

            // transferring sorted list to hashmap
            for (Map.Entry<Integer, Integer> entry : list) {

                sortedHashMap.put(entry.getKey(), entry.getValue());

            }

            if (sortedHashMap.size() > 0) {

                if (descending) {

                    //reversing
                    HashMap<Integer, Integer> sortedDescendingHashMap = new LinkedHashMap<Integer, Integer>();
                    List<Integer> keys = new ArrayList<>(sortedHashMap.keySet());
                    // Walks the ascending keys from last to first to build the descending map.
                    for (int i = sortedHashMap.size() - 1; i > -1; i--) {
                        sortedDescendingHashMap.put(keys.get(i), sortedHashMap.get(keys.get(i)));
                    }
                    return sortedDescendingHashMap;

                }

            }

            return sortedHashMap;

        }

        /**
         * Shows the flag at full opacity.
         */
        public static void SetFlagImage(Context context, ImageView imageView, String countryIsoCode){
            SetFlagImage(context, imageView, countryIsoCode, false);
        }

        /**
         * Hides the image when no flag resource exists. Otherwise it shows the flag, at 30%
         * opacity when greyed, and sets full opacity otherwise. A view greyed by an earlier call
         * is therefore restored.
         */
        public static void SetFlagImage(Context context, ImageView imageView, String countryIsoCode, boolean greyed){

            Drawable drawable = Formatting.GetDrawableFlag(context, countryIsoCode);

            if (drawable == null) {

                imageView.setVisibility(View.GONE);

            }
            else
            {

                imageView.setVisibility(View.VISIBLE);

                imageView.setImageDrawable(drawable);

                if(greyed){
                    imageView.setAlpha(0.3f);
                }else{
                    imageView.setAlpha(1f);
                }

            }

        }

        /**
         * Capitalises the first letter of each word and lower-cases the rest, with a space or
         * hyphen starting a new word: "NEW york-city" becomes "New York-City". A '(' before a word
         * keeps the capital pending, so "x (ab)" gives "X (Ab)". A space while a capital is still
         * pending clears it, so "a  b" with two spaces gives "A  b". Null or empty text gives "".
         */
        public static String MakeCamelCase(String text) {

            if (Utility.IsNullOrEmpty(text)) {

                return "";

            }

            String camelCase = "";

            boolean uppercaseNext = true;
            for (int i = 0; i < text.length(); i++){

                char character = text.charAt(i);

                if (uppercaseNext) {

                    // '(' keeps the next character uppercase
                    if (character == '(') {

                        camelCase += String.valueOf(character).toUpperCase();

                    }
                    else
                    {

                        camelCase += String.valueOf(character).toUpperCase();

                        uppercaseNext = false;

                    }

                }
                else
                {
                    // space or hyphen after characters, means next character will be capitalised
                    if (character == ' ' || character == '-') {

                        camelCase += String.valueOf(character).toUpperCase();

                        uppercaseNext = true;

                    }
                    else
                    {

                        camelCase += String.valueOf(character).toLowerCase();

                        uppercaseNext = false;
                    }
                }

            }

            return camelCase;

        }

    }

    /**
     * Maps server field type strings to FieldType values, and those to Android keyboard input
     * types.
     */
    public static class ConfigFields {

        public enum FieldType {

            Email,
            Name,
            Address,
            Text,
            Numeric,
            Select,
            Phone,
            Password
        }

        /**
         * Matching is exact and case-sensitive, so "Email" or any unknown string falls back to
         * Text. A null type throws NullPointerException, because a switch on a String calls its
         * hashCode.
         */
        public static FieldType GetFieldType(String type) {

            FieldType fieldType = FieldType.Text;

            switch (type) {

                case "numeric":

                    fieldType = FieldType.Numeric;

                    break;

                case "text":

                    fieldType = FieldType.Text;

                    break;

                case "select":

                    fieldType = FieldType.Select;

                    break;

                case "name":

                    fieldType = FieldType.Name;

                    break;

                case "email":

                    fieldType = FieldType.Email;

                    break;

                case "phone":

                    fieldType = FieldType.Phone;

                    break;
                case "address":

                    fieldType = FieldType.Address;

                    break;

                case "password":

                    fieldType = FieldType.Password;

                    break;

            }

            return fieldType;

        }

        /**
         * Select has no case of its own and, like Text, falls through to the plain text class.
         */
        public static int GetInputType(FieldType fieldType) {

            int inputType;

            switch (fieldType) {

                case Address:

                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
                    break;

                case Email:

                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;

                case Name:

                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                    break;

                case Numeric:

                    inputType = InputType.TYPE_CLASS_NUMBER;
                    break;

                case Phone:

                    inputType = InputType.TYPE_CLASS_PHONE;
                    break;

                case Password:

                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    break;

                case Text:
                default:

                    inputType = InputType.TYPE_CLASS_TEXT;
                    break;

            }

            return inputType;

        }

        /**
         * ColorStateList uses the colour of the first state set that matches. Every view is either
         * enabled or not, so the first two entries settle the colour: black when enabled, red when
         * disabled.
         */
        public static ColorStateList GetPasswordColourTintList(){
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled}, // enabled
                    new int[] {-android.R.attr.state_enabled}, // disabled
                    new int[] {-android.R.attr.state_checked}, // unchecked
                    new int[] { android.R.attr.state_pressed}  // pressed
            };

            int[] colors = new int[] {
                    Color.BLACK,
                    Color.RED,
                    Color.GREEN,
                    Color.BLUE
            };

            return new ColorStateList(states, colors);
        }
    }

    /**
     * Label, colour, alpha, margin, translation and size animations built on ValueAnimator or
     * ViewPropertyAnimator. Durations and delays are in milliseconds.
     */
    public static class Animations {

        /**
         * Uses a 400 ms duration and takes the direction from the current top margin.
         */
        public static void ChangeEditTextLabelState(Context context, View view) {

            Utility.Animations.ChangeEditTextLabelState(context, view, 400, null);

        }

        /**
         * The view is a container holding a label. The label is raised when the container's top
         * margin is 0 and lowered otherwise, unless makeSmall decides: true lowers, false raises.
         * The loop keeps the last TextView child, and EditText is a TextView subclass, so the
         * label must be the last such child. With no TextView child nothing animates.
         */
        public static void ChangeEditTextLabelState(Context context, View view, int duration, Boolean makeSmall) {

            TextView textView;
            boolean raiseLabel;
            int marginTop;

            // get the textview (which is the label)
            textView = null;

            // Direction 1 reads the top margin; see GetFromMargin.
            marginTop = Utility.Animations.GetFromMargin(view, 1);

            raiseLabel = marginTop == 0;

            if (view instanceof LinearLayout) {

                for (int i = 0; i < ((LinearLayout)view).getChildCount(); i++) {

                    View subView = ((LinearLayout)view).getChildAt(i);

                    if (subView instanceof TextView) {

                        textView = (TextView)subView;
                    }

                }

            }
            else if (view instanceof RelativeLayout) {

                for (int i = 0; i < ((RelativeLayout)view).getChildCount(); i++) {

                    View subView = ((RelativeLayout)view).getChildAt(i);

                    if (subView instanceof TextView) {

                        textView = (TextView)subView;
                    }

                }
            }

            if (makeSmall != null) {

                raiseLabel = !makeSmall;
            }

            if (textView != null){

                // animate size
                Utility.Animations.AnimateTextSizeChange(context, textView, duration, raiseLabel);

                // animate colour
                int textColorResource = raiseLabel ? R.color.LightGrey : R.color.DarkestGrey;
                // The start colour is read from the label's current colour, so repeated toggles
                // fade between LightGrey and DarkestGrey.
                Utility.Animations.AnimateTextColorFade(context, textView, duration, textColorResource, 0);

                // raise editText
                int newMargin = raiseLabel ? R.dimen.SPInputField_LabelTextMarginTop : 0;
                int direction = 1; // top
                // Raising passes a dimension resource id. Lowering passes 0, for which
                // AnimateMargin's getDimension lookup throws, so 0 is used as plain pixels and the
                // margin animates back to zero.
                Utility.Animations.AnimateMargin(context, view, duration, newMargin, direction, 0);

            }

        }

        /**
         * getDimension returns pixels, hence COMPLEX_UNIT_PX below. Raising grows from
         * SignUp_TextSizeSmall to SignUp_TextSize, and lowering runs the other way. Both ends come
         * from the resources, not from the label's current size.
         */
        private static void AnimateTextSizeChange(Context context, TextView textView, int duration, boolean raiseLabel) {

            float fromSize, toSize;

            fromSize = context.getResources().getDimension(R.dimen.SignUp_TextSizeSmall);
            toSize = context.getResources().getDimension(R.dimen.SignUp_TextSize);

            final ValueAnimator animator = ValueAnimator.ofFloat(raiseLabel ? fromSize : toSize, raiseLabel ? toSize : fromSize);

            animator.setDuration(duration);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) animation.getAnimatedValue());

                }
            });

            animator.start();

        }

        /**
         * Animates alpha only and leaves visibility alone, so a GONE view faded to 1 stays unseen
         * unless it is also made visible.
         */
        public static void AnimateAlphaFade(View view, int duration, boolean show, int delay) {

            float alphaTo = show ? 1f : 0f;

            view.animate().alpha(alphaTo).setDuration(duration).setStartDelay(delay).start();

        }

        /**
         * Visibility switches at the point where it does not cut the fade. A shown view becomes
         * VISIBLE when the fade starts, after delay, and a hidden one becomes GONE when it ends,
         * after delay + duration. With delay 100 and duration 300 that is 100 ms or 400 ms.
         */
        public static void AnimateAlphaFadeSetVisibility(View view, int duration, boolean show, int delay) {

            AnimateAlphaFade(view , duration , show, delay);

            view.postDelayed(new Runnable() {

                @Override
                public void run() {

                    view.setVisibility(show?View.VISIBLE:View.GONE);

                }
            }, (show ? delay : delay + duration));

        }

        /**
         * Only TextViews are animated; other views are left as they are. The start colour comes
         * from GetColorResourceFromView, so a label whose colour is not in its list starts from
         * DarkestGrey, not its real colour.
         */
        public static void AnimateTextColorFade(Context context, View view, int duration, int toColorResource, int delay) {

            if(view instanceof TextView) {

                int fromColorResource = Utility.Animations.GetColorResourceFromView(context, view);

                Integer colorFrom = ContextCompat.getColor(context, fromColorResource);
                Integer colorTo = ContextCompat.getColor(context, toColorResource);

                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.setDuration(duration);
                colorAnimation.setStartDelay(delay);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {

                        ((TextView) view).setTextColor((Integer) animator.getAnimatedValue());

                    }

                });

                colorAnimation.start();

            }

        }

        /**
         * Compares resolved ARGB values against a fixed list and returns the first matching
         * resource. Two resources with the same value match the one listed first. No match gives
         * DarkestGrey.
         */
        private static int GetColorResourceFromView(Context context, View view) {

            int currentColor;
            int fromResource;

            currentColor = ((TextView)view).getCurrentTextColor();

            fromResource = R.color.DarkestGrey;

            if (currentColor == ContextCompat.getColor(context, R.color.SpBlue)) {

                fromResource = R.color.SpBlue;

            }
            else if (currentColor == ContextCompat.getColor(context, R.color.DarkGrey)) {

                fromResource = R.color.DarkGrey;

            }
            else if (currentColor == ContextCompat.getColor(context, R.color.LightGrey)) {

                fromResource = R.color.LightGrey;

            }
            else if (currentColor == ContextCompat.getColor(context, R.color.DarkGreyBold)) {

                fromResource = R.color.DarkGreyBold;

            }
            else if (currentColor == ContextCompat.getColor(context, R.color.SuperLightGrey)) {

                fromResource = R.color.SuperLightGrey;

            }
            else if (currentColor == ContextCompat.getColor(context, R.color.White)) {

                fromResource = R.color.White;

            }

            return fromResource;

        }

        /**
         * toMargin is first read as a dimension resource id and converted to pixels. If that
         * lookup throws, the value is used as pixels as given.
         */
        public static void AnimateMargin(Context context, View view, int duration, int toMargin, int direction, int delay) {
            // direction 0 = left
            // direction 1 = top
            // direction 2 = right
            // direction 3 = bottom

            try
            {
                toMargin = (int)context.getResources().getDimension(toMargin);
            }
            catch(Exception ex)
            {
                // you may have specified a dimension value directly
            }

            int startValue;
            ValueAnimator animator;

            // Starts from the view's current margin on that side. For a parent that is neither a
            // LinearLayout nor a RelativeLayout this is 0 and no listener is attached, so the
            // animator runs without visible effect.
            startValue = Utility.Animations.GetFromMargin(view, direction);

            animator = ValueAnimator.ofInt(startValue, toMargin);

            animator.setDuration(duration);
            animator.setStartDelay(delay);

            ValueAnimator.AnimatorUpdateListener listener = Utility.Animations.GetMarginAnimatorUpdateListener(view, direction);
            if (listener != null) {
                animator.addUpdateListener(listener);
            }

            animator.start();

        }

        /**
         * Reads the margin chosen by direction: 0 left, 1 top, 2 right, 3 bottom. Any other
         * direction, or a parent of another layout type, gives 0. The layout params are cast to
         * the parent's params class.
         */
        private static int GetFromMargin(View view, int direction) {

            int startValue;

            startValue = 0;

            // can be LinearLayout.LayoutParams or RelativeLayout.LayoutParams
            if (view.getParent() instanceof LinearLayout) {

                LinearLayout.LayoutParams layoutParams;

                layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();

                switch (direction) {

                    case 0: // left

                        startValue = layoutParams.leftMargin;

                        break;

                    case 1: // top

                        startValue = layoutParams.topMargin;

                        break;

                    case 2: // right

                        startValue = layoutParams.rightMargin;

                        break;

                    case 3: // bottom

                        startValue = layoutParams.bottomMargin;

                        break;

                }

            }
            else if (view.getParent() instanceof RelativeLayout) {

                RelativeLayout.LayoutParams layoutParams;

                layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();

                switch (direction) {

                    case 0: // left

                        startValue = layoutParams.leftMargin;

                        break;

                    case 1: // top

                        startValue = layoutParams.topMargin;

                        break;

                    case 2: // right

                        startValue = layoutParams.rightMargin;

                        break;

                    case 3: // bottom

                        startValue = layoutParams.bottomMargin;

                        break;

                }

            }

            return startValue;

        }

        /**
         * On each frame it re-reads the view's params, changes only the chosen margin and sets the
         * params back, so a layout pass applies it. Returns null for unsupported parents;
         * AnimateMargin checks for that.
         */
        private static ValueAnimator.AnimatorUpdateListener GetMarginAnimatorUpdateListener(View view, int direction) {

            if (view.getParent() instanceof LinearLayout) {

                return new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        LinearLayout.LayoutParams layoutParams;

                        layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();

                        switch (direction) {

                            case 0: // left

                                layoutParams.setMargins((int) animation.getAnimatedValue(), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);

                                break;

                            case 1: // top

                                layoutParams.setMargins(layoutParams.leftMargin, (int) animation.getAnimatedValue(), layoutParams.rightMargin, layoutParams.bottomMargin);

                                break;

                            case 2: // right

                                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, (int) animation.getAnimatedValue(), layoutParams.bottomMargin);

                                break;

                            case 3: // bottom

                                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, (int) animation.getAnimatedValue());

                                break;

                        }

                        view.setLayoutParams(layoutParams);

                    }
                };

            }
            else if (view.getParent() instanceof RelativeLayout) {

                return new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        RelativeLayout.LayoutParams layoutParams;

                        layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();

                        switch (direction) {

                            case 0: // left

                                layoutParams.setMargins((int) animation.getAnimatedValue(), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);

                                break;

                            case 1: // top

                                layoutParams.setMargins(layoutParams.leftMargin, (int) animation.getAnimatedValue(), layoutParams.rightMargin, layoutParams.bottomMargin);

                                break;

                            case 2: // right

                                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, (int) animation.getAnimatedValue(), layoutParams.bottomMargin);

                                break;

                            case 3: // bottom

                                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, (int) animation.getAnimatedValue());

                                break;

                        }

                        view.setLayoutParams(layoutParams);

                    }
                };

            }

            return null;

        }

        /**
         * Same resource-or-pixels handling as AnimateMargin. Both ends are ints, so the view moves
         * in whole pixels, and a current translation of 12.7 starts at 12.
         */
        public static void AnimateTranslation(Context context, View view, int duration, int toPosition, boolean xTranslation, int delay) {

            try
            {
                toPosition = (int)context.getResources().getDimension(toPosition);
            }
            catch(Exception ex)
            {
                // you may have specified a dimension value directly
            }

            int startValue = (int)(xTranslation ? view.getTranslationX() : view.getTranslationY());

            // Final copy read inside the listener.
            final boolean finalXTranslation = xTranslation;

            ValueAnimator animator = ValueAnimator.ofInt(startValue, toPosition);
            animator.setDuration(duration);
            animator.setStartDelay(delay);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    if (finalXTranslation) {

                        view.setTranslationX((int) animation.getAnimatedValue());

                    }
                    else
                    {
                        view.setTranslationY((int) animation.getAnimatedValue());

                    }
                }
            });

            animator.start();

        }

        /**
         * Starts from the measured width, or the measured height when horizontalValue is false and
         * the height is animated.
         */
        public static void AnimateWidth(View view, int duration, int width, boolean horizontalValue, int delay) {

            // Before the first layout the measured size is 0, so the animation then grows from 0.
            // The target is plain pixels, with no resource lookup as AnimateMargin does.
            ValueAnimator animator = ValueAnimator.ofInt(horizontalValue ? view.getMeasuredWidth() : view.getMeasuredHeight(), width);
            animator.setDuration(duration);
            animator.setStartDelay(delay);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = (int) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (horizontalValue) {

                        layoutParams.width = value;

                    }
                    else
                    {
                        layoutParams.height = value;

                    }

                    // Changing a field on the existing params does not relayout by itself, hence
                    // requestLayout on every frame.
                    view.requestLayout();
                }
            });
            animator.start();
        }

    }

    /**
     * Screen-level helpers: field states, popups and activity launches, window sizing, expandable
     * tiles and icon tinting.
     */
    public static class Page {

        /**
         * The refresh indicator cycles between SpBlue and DarkBlue.
         */
        public static void SetSwipeColours(SwipeRefreshLayout swipeRefreshLayout) {

            swipeRefreshLayout.setColorSchemeResources(R.color.SpBlue, R.color.DarkBlue);

        }

        /**
         * Enabled fields turn SpBlue and disabled ones DarkGrey, so enabled state and colour
         * change together.
         */
        public static void SetEditTextEnabled(Context context, Boolean enable, EditText editText) {

            editText.setEnabled(enable);

            if (enable) {

                editText.setTextColor(ContextCompat.getColor(context, R.color.SpBlue));

            } else {

                editText.setTextColor(ContextCompat.getColor(context, R.color.DarkGrey));

            }

        }

        /**
         * getText can return null here, in which case "" is returned.
         */
        public static String GetTextInputEditTextValue(TextInputEditText editText) {

            return editText.getText() == null ? "" : editText.getText().toString();

        }

        /**
         * Returns "" when the layout or its inner EditText is missing.
         */
        public static String GetTextInputLayoutTextValue(TextInputLayout textInputLayout) {

            return textInputLayout == null || textInputLayout.getEditText() == null ? "" : textInputLayout.getEditText().getText().toString();

        }

        /**
         * force is passed as calledManually, so true skips both the 120-second gap and the
         * show-once flag.
         */
        public static Boolean ShowInstaSendPopup(Context context, Activity activity, Boolean force){

            return Utility.Page.ShowPopup(context, activity, PopupsConfig.PopupType.InstaSend, force);

        }

        /**
         * Automatic call: keeps the gap and shows InstaSend at most once.
         */
        public static Boolean ShowInstaSendPopup(Context context, Activity activity){

            return Utility.Page.ShowPopup(context, activity, PopupsConfig.PopupType.InstaSend, false);

        }

        /**
         * This and the next three wrappers use the automatic path, so each keeps the 120-second
         * gap and shows its popup once per stored config.
         */
        public static void ShowInvitePopup(Context context, Activity activity){

            Utility.Page.ShowPopup(context, activity, PopupsConfig.PopupType.Invite, false);

        }

        public static void ShowInviteSignUpPopup(Context context, Activity activity){

            Utility.Page.ShowPopup(context, activity, PopupsConfig.PopupType.InviteSignUp, false);

        }

        public static void ShowRatePopup(Context context, Activity activity){

            Utility.Page.ShowPopup(context, activity, PopupsConfig.PopupType.Rate, false);

        }

        public static void ShowVerifyPopup(Context context, Activity activity){

            Utility.Page.ShowPopup(context, activity, PopupsConfig.PopupType.Verify, false);

        }

        /**
         * Starts the rating screen with the transaction id as the "TRANSACTIONID" extra. No
         * throttle or config check applies.
         */
        public static void ShowRateTransactionPopup(Activity activity, String transactionID){

            Intent intent;

            intent = new Intent(activity, PopupRateTransaction.class);

            intent.putExtra("TRANSACTIONID", transactionID);

            activity.startActivity(intent);

        }

        /**
         * Popups share one PopupsConfig, read from and written back to SessionVariables. A manual
         * call skips both the time gap and the type's flag. A shown popup sets its flag and
         * LastPopup, starts Popup with the type name in "POPUPTYPE", saves the config and returns
         * true. With no stored config nothing is shown and false is returned.
         */
        private static boolean ShowPopup(Context context, Activity activity, PopupsConfig.PopupType popupType, Boolean calledManually) {

            PopupsConfig config;

            config = SessionVariables.Get.PopupConfig(context);

            if (config != null) {

                // With no LastPopup yet, the gap check is skipped.
                if (config.LastPopup != null && !calledManually) {

                    Calendar calendar;

                    calendar = Calendar.getInstance();

                    // With LastPopup at T ms, an automatic call at T + 90000 is refused. One at T
                    // + 120000 goes ahead, since the test is strictly less-than.
                    Date now = calendar.getTime();

                    // require 120 seconds between showing popups
                    if (now.getTime() < config.LastPopup.getTime() + 60 * 2 * 1000) {

                        return false;

                    }

                }

                Intent intent;

                intent = new Intent(activity, Popup.class);

                boolean showPopup;

                showPopup = false;

                // Each branch checks and sets only its own flag; a type not handled here leaves
                // showPopup false, so false is returned.
                if (popupType == PopupsConfig.PopupType.Invite) {

                    if (!config.Invite || calledManually) {

                        intent.putExtra("POPUPTYPE", PopupsConfig.PopupType.Invite.toString());
                        config.Invite = true;
                        showPopup = true;

                    }

                } else if (popupType == PopupsConfig.PopupType.Rate) {

                    if (!config.Rate || calledManually) {

                        intent.putExtra("POPUPTYPE", PopupsConfig.PopupType.Rate.toString());
                        config.Rate = true;
                        showPopup = true;

                    }

                } else if (popupType == PopupsConfig.PopupType.Verify) {

                    if (!config.Verify || calledManually) {

                        intent.putExtra("POPUPTYPE", PopupsConfig.PopupType.Verify.toString());
                        config.Verify = true;
                        showPopup = true;

                    }

                } else if (popupType == PopupsConfig.PopupType.InviteSignUp) {

                    if (!config.InviteSignUp || calledManually) {

                        intent.putExtra("POPUPTYPE", PopupsConfig.PopupType.InviteSignUp.toString());
                        config.InviteSignUp = true;
                        showPopup = true;

                    }

                }
                else if (popupType == PopupsConfig.PopupType.InstaSend) {

                    if (!config.InstaSend || calledManually) {

                        intent.putExtra("POPUPTYPE", PopupsConfig.PopupType.InstaSend.toString());
                        config.InstaSend = true;
                        showPopup = true;

                    }

                }

                // The config is saved after startActivity, so if starting the activity throws, the
                // flags and timestamp are not stored.
                if (showPopup) {

                    Calendar calendar;

                    calendar = Calendar.getInstance();

                    config.LastPopup = calendar.getTime();

                    activity.startActivity(intent);

                    SessionVariables.Set.PopupConfig(context, config);

                    return true;

                }

            }

            return false;

        }

        /**
         * Opens the ID upload request screen with no extras.
         */
        public static void RequestIDUpload(Activity activity) {

            Intent intent;

            intent = new Intent(activity, IDUploadRequest.class);

            activity.startActivity(intent);

        }

        /**
         * Privacy policy URL and title come from string resources.
         */
        public static void LaunchPrivacyPolicy(Context context, Activity activity) {

            Utility.Page.LaunchWebViewWindow(activity, context.getString(R.string.Url_PrivacyPolicy), context.getString(R.string.Name_PrivacyPolicy));

        }

        public static void LaunchUserAgreement(Context context, Activity activity) {

            Utility.Page.LaunchWebViewWindow(activity, context.getString(R.string.Url_UserAgreement), context.getString(R.string.Name_UserAgreement));

        }

        /**
         * Passes the URL and header text to WebViewWindow as the "WEBVIEWURL" and "WEBVIEWHEADER"
         * extras.
         */
        private static void LaunchWebViewWindow(Activity activity, String url, String headerText) {

            Intent intent;

            intent = new Intent(activity, WebViewWindow.class);

            intent.putExtra("WEBVIEWURL", url);
            intent.putExtra("WEBVIEWHEADER", headerText);

            activity.startActivity(intent);

        }

        /**
         * Uses 70% of the screen height.
         */
        public static void MakePagePopupStyle(Activity activity){

            Utility.Page.MakePagePopupStyle(activity, 0.7);

        }

        /**
         * Sizes the window to 80% of the screen width and the given fraction of its height,
         * truncated to whole pixels. A 1080x1920 screen with 0.7 gives 864x1344.
         */
        public static void MakePagePopupStyle(Activity activity, double heightPercentage){

            DisplayMetrics dm = new DisplayMetrics();

            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            int width = dm.widthPixels;
            int height = dm.heightPixels;

            activity.getWindow().setLayout((int) (width*.8), (int) (height*heightPercentage));

        }

        /**
         * Puts the cursor after the last character.
         */
        public static void SetEditTextPointerToEnd(EditText editText) {

            editText.setSelection(editText.getText().length());

        }

        /**
         * Toggles an expandable tile. Expanded shows the content layout, hides the summary text
         * and sets the arrow image to 0 degrees; collapsed does the reverse, at 180 degrees.
         * Visibility is set at once, before the alpha animations run.
         */
        public static void TileDisplay(LinearLayout linearLayout, TextView textView, ImageView imageView, boolean displayLinearLayout) {

            if (displayLinearLayout) {

                linearLayout.setVisibility(View.VISIBLE);
                linearLayout.animate().alpha(1.0f);

                textView.setVisibility(View.GONE);
                textView.animate().alpha(0.0f);

                // Rotation pivots on the image centre.
                imageView.setPivotX(imageView.getWidth() / 2);
                imageView.setPivotY(imageView.getHeight() / 2);
                imageView.setRotation(0);

            } else {

                linearLayout.setVisibility(View.GONE);
                linearLayout.animate().alpha(0.0f);

                textView.setVisibility(View.VISIBLE);
                textView.animate().alpha(1.0f);

                imageView.setPivotX(imageView.getWidth() / 2);
                imageView.setPivotY(imageView.getHeight() / 2);
                imageView.setRotation(180);

            }

        }

        public static void SetImageBlue(Context context, ImageView imageView) {

            Utility.Page.SetImageColour(context, imageView, R.color.SpBlue);

        }

        public static void SetImageBlueDark(Context context, ImageView imageView) {

            Utility.Page.SetImageColour(context, imageView, R.color.DarkBlue);

        }

        public static void SetImageDarkestGrey(Context context, ImageView imageView) {

            Utility.Page.SetImageColour(context, imageView, R.color.DarkestGrey);

        }

        public static void SetImageLightGrey(Context context, ImageView imageView) {

            Utility.Page.SetImageColour(context, imageView, R.color.LightGrey);

        }

        /**
         * A null context or image view is ignored. setColorFilter with a colour uses SRC_ATOP,
         * which tints every visible pixel of the image.
         */
        private static void SetImageColour(Context context, ImageView imageView, int colorResource) {

            if (context == null || imageView == null) {

                return;

            }


            imageView.setColorFilter(ContextCompat.getColor(context, colorResource));

        }

        /**
         * A tile counts as selected when its text is non-empty and is not the Send_PleaseSelect
         * prompt, compared ignoring case.
         */
        public static boolean TileHasSelected(Context context, TextView textView) {

            if (context == null || textView == null) {

                return false;

            }

            if (textView.getText().toString().isEmpty() || textView.getText().toString().equalsIgnoreCase(context.getString(R.string.Send_PleaseSelect))) {

                return false;

            }

            return true;

        }

        public static void PasswordEyeOnOff(Context context, boolean display, ImageView imageView,TextInputEditText invisibleText) {

            // Uses a white icon tint.
            Utility.Page.PasswordEyeOnOff(context, display, imageView, invisibleText, R.color.White);

        }

        /**
         * display true shows the password as plain text with the closed-eye icon; false masks it
         * and shows the open eye. The cursor is then placed at the end of the text, or at 0 when
         * getText is null.
         */
        public static void PasswordEyeOnOff(Context context, boolean display, ImageView imageView, TextInputEditText invisibleText, int colorResource) {

            if (display) {

                imageView.setImageDrawable(Formatting.GetDrawableResource(context, R.drawable.eyeclosed));
                imageView.setColorFilter(ContextCompat.getColor(context, colorResource));
                invisibleText.setInputType(InputType.TYPE_CLASS_TEXT);

            } else {

                imageView.setImageDrawable(Formatting.GetDrawableResource(context, R.drawable.eyeopen));
                imageView.setColorFilter(ContextCompat.getColor(context, colorResource));
                invisibleText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            }

            invisibleText.setSelection(invisibleText.getText() == null ? 0 : invisibleText.getText().length());

        }

    }

    /**
     * Lookups over the country lists held in SessionVariables. Name and code lookups use the ISO
     * list; currency and phone prefix lookups use the source or destination lists.
     */
    public static class Country {

        /**
         * Maps the name to its code through the ISO list, then finds that code among the spinner
         * items. An unknown name becomes "" and yields index 0.
         */
        public static int GetMobileCodeIndexFromCountryName(Context context, ArrayList<String> spinnerItems, String countryName) {

            String countryCode;

            countryCode = Utility.Country.GetCountryCodeFromCountryName(context, countryName);

            return Utility.Country.GetMobileCodeIndexFromCountryCode(spinnerItems, countryCode);

        }

        /**
         * Returns 0 both for a match at the first item and for no match, so callers cannot tell
         * them apart. In a list that starts with a prompt, 0 selects the prompt.
         */
        public static int GetMobileCodeIndexFromCountryCode(ArrayList<String> spinnerItems, String countryCode) {

            int index;

            index = 0;

            for (int i = 0; i < spinnerItems.size(); i++) {

                if (spinnerItems.get(i).equalsIgnoreCase(countryCode)) {

                    index = i;

                    break;

                }

            }

            return index;

        }

        /**
         * Searches the destination list, not the ISO list, and returns the prefix without "+". A
         * code not found gives "". countryCode must not be null, since equalsIgnoreCase is called
         * on it.
         */
        public static String GetDestinationMobileCodeFromCountryCode(Context context, String countryCode) {

            ArrayList<com.privorix.PrivoRix.SpObjects.Country> countries;

            countries = SessionVariables.Get.DestinationCountries(context);

            for (int i = 0; i < countries.size(); i++) {

                if (countryCode.equalsIgnoreCase(countries.get(i).code)) {

                    return countries.get(i).phonePrefix;

                }

            }

            return "";

        }

        /**
         * Name lookup in the ISO list; unknown names give "".
         */
        public static String GetCurrencyCodeFromCountryName(Context context, String countryName) {

            com.privorix.PrivoRix.SpObjects.Country country;

            country = Utility.Country.GetCountryFromCountryName(context, countryName);

            return country != null ? country.currency : "";

        }

        public static String GetCountryCodeFromCountryName(Context context, String countryName) {

            com.privorix.PrivoRix.SpObjects.Country country;

            country = Utility.Country.GetCountryFromCountryName(context, countryName);

            return country != null ? country.code : "";

        }

        /**
         * The code is trimmed before lookup, so " GB " finds GB. Null or empty gives "".
         */
        public static String GetCountryNameFromCountryCode(Context context, String countryCode) {

            if (!Utility.IsNullOrEmpty(countryCode)) {

                com.privorix.PrivoRix.SpObjects.Country country;

                country = Utility.Country.GetCountryFromCountryCode(context, countryCode.trim());

                return country != null ? country.name : "";

            }

            return "";

        }

        /**
         * Puts "+" before the stored prefix, so a prefix "44" returns "+44".
         */
        public static String GetCountryPhoneCodeFromCountryCode(Context context, String countryCode) {

            if (!Utility.IsNullOrEmpty(countryCode)) {

                com.privorix.PrivoRix.SpObjects.Country country;

                country = Utility.Country.GetCountryFromCountryCode(context, countryCode.trim());

                return country != null ? "+" + country.phonePrefix : "";

            }

            return "";

        }

        public static String GetSourceCurrencyFromCountryCode(Context context, String code) {

            return GetCurrencyFromCountryCode(SessionVariables.Get.SourceCountries(context), code);

        }

        public static String GetDestinationCurrencyFromCountryCode(Context context, String code) {

            return GetCurrencyFromCountryCode(SessionVariables.Get.DestinationCountries(context), code);

        }

        /**
         * The first code match, ignoring case, wins. Any exception in the search, such as a
         * country with no code, is swallowed and gives "", the same as no match or an empty list.
         */
        private static String GetCurrencyFromCountryCode(ArrayList<com.privorix.PrivoRix.SpObjects.Country> countries, String code) {

            if (countries != null && countries.size() > 0) {

                try {

                    for (int i = 0; i < countries.size(); i++) {

                        if (countries.get(i).code.equalsIgnoreCase(code)) {

                            return countries.get(i).currency;
                        }

                    }

                } catch (Exception ex) {
                }

            }

            return "";

        }

        /**
         * A currency lookup returns the first country in list order that uses that currency, so
         * when several share one, the earlier entry wins.
         */
        public static String GetSourceCountryCodeFromCurrency(Context context, String currency) {

            String countryCode;

            com.privorix.PrivoRix.SpObjects.Country country = Utility.Country.GetCountryFromCurrency(SessionVariables.Get.SourceCountries(context), currency);

            countryCode = country != null ? country.code : "";

            return countryCode;

        }

        public static String GetDestinationCountryCodeFromCurrency(Context context, String currency) {

            return Utility.Country.GetDestinationCountryCodeFromCurrency(SessionVariables.Get.DestinationCountries(context), currency);

        }

        /**
         * Overload for callers that already hold a country list.
         */
        public static String GetDestinationCountryCodeFromCurrency(ArrayList<com.privorix.PrivoRix.SpObjects.Country> countries, String currency) {

            String countryCode;

            com.privorix.PrivoRix.SpObjects.Country country = Utility.Country.GetCountryFromCurrency(countries, currency);

            countryCode = country != null ? country.code : "";

            return countryCode;

        }

        public static String GetDestinationCountryNameFromCurrency(Context context, String currency) {

            String countryName;

            com.privorix.PrivoRix.SpObjects.Country country = Utility.Country.GetCountryFromCurrency(SessionVariables.Get.DestinationCountries(context), currency);

            countryName = country != null ? country.name : "";

            return countryName;

        }

        public static com.privorix.PrivoRix.SpObjects.Country GetCountryFromCountryCode(Context context, String countryCode) {

            return Utility.Country.GetCountryFromCountryCode(SessionVariables.Get.IsoCountries(context), countryCode);

        }

        /**
         * A null list or no match gives null.
         */
        public static com.privorix.PrivoRix.SpObjects.Country GetCountryFromCountryCode(ArrayList<com.privorix.PrivoRix.SpObjects.Country> countries, String countryCode) {

            if (countries != null) {

                for (int i = 0; i < countries.size(); i++) {

                    if (countries.get(i).code.equalsIgnoreCase(countryCode)) {

                        return countries.get(i);

                    }

                }

            }

            return null;

        }

        public static com.privorix.PrivoRix.SpObjects.Country GetCountryFromCountryName(Context context, String countryName) {

            return Utility.Country.GetCountryFromCountryName(SessionVariables.Get.IsoCountries(context), countryName);

        }

        public static com.privorix.PrivoRix.SpObjects.Country GetCountryFromCountryName(ArrayList<com.privorix.PrivoRix.SpObjects.Country> countries, String countryName) {

            if (countries != null) {

                for (int i = 0; i < countries.size(); i++) {

                    if (countries.get(i).name.equalsIgnoreCase(countryName)) {

                        return countries.get(i);

                    }

                }

            }

            return null;

        }

        /**
         * Unlike the code and name lookups, this one needs a non-null list.
         */
        public static com.privorix.PrivoRix.SpObjects.Country GetCountryFromCurrency(ArrayList<com.privorix.PrivoRix.SpObjects.Country> countries, String currency) {

            for (int i = 0; i < countries.size(); i++) {

                if (countries.get(i).currency.equalsIgnoreCase(currency)) {

                    return countries.get(i);

                }

            }

            return null;

        }

        public static ArrayList<String> CreateCountryNameList(ArrayList<com.privorix.PrivoRix.SpObjects.Country> countries) {

            return CreateCountryNameList(countries, false, null);

        }

        /**
         * Names are sorted ignoring case, and duplicates are kept. The Send_PleaseSelect prompt
         * goes first only when requested and a context is given; it is added after sorting, so it
         * stays at index 0.
         */
        public static ArrayList<String> CreateCountryNameList(ArrayList<com.privorix.PrivoRix.SpObjects.Country> countries, boolean addPleaseSelect, Context context) {

            ArrayList<String> countryNames = new ArrayList<>();

            if (countries != null && countries.size() > 0) {

                for (int i = 0; i < countries.size(); i++) {

                    countryNames.add(countries.get(i).name);

                }

            }

            if (countryNames.size() > 0) {

                Collections.sort(countryNames, String.CASE_INSENSITIVE_ORDER);

            }

            if (addPleaseSelect && context != null) {

                ArrayList<String> pleaseSelect;

                pleaseSelect = new ArrayList<>();

                pleaseSelect.add(context.getString(R.string.Send_PleaseSelect));

                pleaseSelect.addAll(countryNames);

                countryNames = pleaseSelect;

            }


            return countryNames;

        }

        /**
         * Uses the ISO country list.
         */
        public static com.privorix.PrivoRix.SpObjects.Country GetCountryFromPhoneNumber(Context context, String phoneNumber) {

            return GetCountryFromPhoneNumber(SessionVariables.Get.IsoCountries(context), phoneNumber);

        }

        /**
         * "" when no country matches.
         */
        public static String GetCountryCodeFromPhoneNumber(ArrayList<com.privorix.PrivoRix.SpObjects.Country> countries, String phoneNumber) {

            com.privorix.PrivoRix.SpObjects.Country country;

            country = Utility.Country.GetCountryFromPhoneNumber(countries, phoneNumber);

            return country == null ? "" : country.code;

        }

        /**
         * Every "+00" is removed if present, otherwise every "+0", otherwise every "+", so
         * "+004412345678" and "+4412345678" both become "4412345678". A result of four characters
         * or fewer gives null. The loop stops at the first country matching three or two leading
         * digits, so list order decides between those. A one-digit match keeps the latest and
         * counts only when nothing longer was found.
         */
        public static com.privorix.PrivoRix.SpObjects.Country GetCountryFromPhoneNumber(ArrayList<com.privorix.PrivoRix.SpObjects.Country> countries, String phoneNumber) {

            if (phoneNumber.contains("+")) {

                if (phoneNumber.contains("+00")) {

                    phoneNumber = phoneNumber.replace("+00", "");

                } else if (phoneNumber.contains("+0")) {

                    phoneNumber = phoneNumber.replace("+0", "");

                } else {

                    phoneNumber = phoneNumber.replace("+", "");

                }

            }

            com.privorix.PrivoRix.SpObjects.Country threeDigitMatch;
            com.privorix.PrivoRix.SpObjects.Country twoDigitMatch;
            com.privorix.PrivoRix.SpObjects.Country oneDigitMatch;

            threeDigitMatch = null;
            twoDigitMatch = null;
            oneDigitMatch = null;

            // 3 digit calling codes are preferred, followed by 2 then 1
            if (phoneNumber.length() > 4) {

                for (int i = 0; i < countries.size(); i++) {

                    if (countries.get(i).phonePrefix.equalsIgnoreCase(phoneNumber.substring(0, 3))) {

                        threeDigitMatch = countries.get(i);

                        break;

                    } else if (countries.get(i).phonePrefix.equalsIgnoreCase(phoneNumber.substring(0, 2))) {

                        twoDigitMatch = countries.get(i);

                        break;

                    } else if (countries.get(i).phonePrefix.equalsIgnoreCase(phoneNumber.substring(0, 1))) {

                        oneDigitMatch = countries.get(i);

                    }

                }

            }

            if (threeDigitMatch!= null) {

                return threeDigitMatch;

            } else if (twoDigitMatch != null) {

                return twoDigitMatch;

            } else if (oneDigitMatch != null) {

                return oneDigitMatch;

            }

            return null;

        }

        /**
         * Reads the stored charges, then filters them by destination.
         */
        public static ArrayList<CountryCharge> GetDestinationChargesForCountry(Context context, String countryCode) {

            ArrayList<CountryCharge> countryCharges = SessionVariables.Get.CountryCharges(context);

            return Utility.Country.GetDestinationChargesForCountry(countryCharges, countryCode);
        }

        /**
         * Returns a new list of the charges whose destinationCountry equals the code, ignoring
         * case. Missing charges or an empty code give an empty list, never null.
         */
        public static ArrayList<CountryCharge> GetDestinationChargesForCountry(ArrayList<CountryCharge> charges, String countryCode) {

            if (charges != null && !Utility.IsNullOrEmpty(countryCode)) {

                ArrayList<CountryCharge> chargesForCountry;

                chargesForCountry = new ArrayList<CountryCharge>();

                for (int i = 0; i < charges.size(); i++) {

                    CountryCharge charge = charges.get(i);

                    if (charge.destinationCountry.equalsIgnoreCase(countryCode)) {

                        chargesForCountry.add(charge);
                    }
                }

                return chargesForCountry;

            } else {

                return new ArrayList<CountryCharge>();

            }

        }

    }

    /**
     * Values derived from the stored user.
     */
    public static class User {

        /**
         * Falls back to "KES" only when the user has no preferred country. A preferred country
         * missing from the destination list gives "" instead.
         */
        public static String GetUserPreferredDestinationCurrency(Context context) {

            String countryCode;

            String currency;

            countryCode = Utility.User.GetUserPreferredDestinationCountry(context);

            if (!Utility.IsNullOrEmpty(countryCode)) {

                currency = Utility.Country.GetDestinationCurrencyFromCountryCode(context, countryCode);

            } else {

                // default to KES
                currency = "KES";

            }

            return currency;

        }

        /**
         * "" when there is no stored user or no preferred code.
         */
        public static String GetUserPreferredDestinationCountry(Context context) {

            com.privorix.PrivoRix.SpObjects.SpUser user = SessionVariables.Get.User(context);

            if (user != null && !Utility.IsNullOrEmpty(user.preferredCountryCode)) {

                return user.preferredCountryCode;

            } else {

                return "";

            }

        }

        public static Boolean UserHasNoAddress(Context context) {

            SpUser user = SessionVariables.Get.User(context);

            return Utility.User.UserHasNoAddress(user);

        }

        /**
         * Only city is checked, so a user with a city counts as having an address. user must not
         * be null.
         */
        public static Boolean UserHasNoAddress(SpUser user) {

            return Utility.IsNullOrEmpty(user.city);
        }

        /**
         * Ready means city, nationality code and date of birth are all present as IsNullOrEmpty
         * judges it, so the text "null" counts as missing.
         */
        public static Boolean UserIsReadyForTransactions(Context context) {

            SpUser user = SessionVariables.Get.User(context);

            return !Utility.IsNullOrEmpty(user.city)
                    && !Utility.IsNullOrEmpty(user.nationalityCountryCode)
                    && !Utility.IsNullOrEmpty(user.dateOfBirth);

        }

    }

    /**
     * Builds, styles and searches spinners.
     */
    public static class UtilSpinner {

        /**
         * Items are trimmed and compared ignoring case. No match, or an empty value, gives 0.
         */
        public static int GetItemIndex(Spinner spinner, String value) {

            int index;

            index = 0;

            if (!Utility.IsNullOrEmpty(value)) {

                for (int i = 0; i < spinner.getCount(); i++) {
                    String s = spinner.getItemAtPosition(i).toString().trim();

                    if (s.equalsIgnoreCase(value)) {
                        index = i;
                        break; // terminate loop
                    }
                }

            }

            return index;

        }

        /**
         * Substring match ignoring case; the first hit wins, so "king" finds "United Kingdom". The
         * value is lower-cased but not trimmed.
         */
        public static int GetItemIndexLike(Spinner spinner, String value) {

            int index;

            index = 0;

            if (!Utility.IsNullOrEmpty(value)) {

                value = value.toLowerCase();

                for (int i = 0; i < spinner.getCount(); i++) {
                    String s = spinner.getItemAtPosition(i).toString().toLowerCase();

                    if (s.contains(value)) {
                        index = i;
                        break; // terminate loop
                    }
                }

            }

            return index;

        }

        /**
         * Matches by country name ignoring case. The index refers to the given list, so it fits a
         * spinner only if the spinner shows the same names in the same order.
         */
        public static int GetItemIndex(ArrayList<com.privorix.PrivoRix.SpObjects.Country> countries, String value) {

            int index;

            index = 0;

            if (!Utility.IsNullOrEmpty(value)) {

                value = value.trim();

                for (int i = 0; i < countries.size(); i++) {
                    com.privorix.PrivoRix.SpObjects.Country country;

                    country = countries.get(i);

                    if (country.name.equalsIgnoreCase(value)) {
                        index = i;
                        break; // terminate loop
                    }
                }

            }

            return index;

        }

        /**
         * A colorMode of 0 means SpBlue. The three setGravity calls each replace the last, so
         * CENTER is what remains. The spinner gets LinearLayout params, full width and wrapped
         * height, and its background is tinted with SRC_ATOP.
         */
        public static void SetSpinnerStyle(Context context, TextView textView, Spinner spinner, int colorMode) {

            if (colorMode == 0) {

                colorMode = R.color.SpBlue;

            }

            if (textView != null) {

                textView.setTextColor(ContextCompat.getColor(context, colorMode));

                // allow when spinner used in tables
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setGravity(Gravity.CENTER);
            }

            spinner.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                spinner.getBackground().setColorFilter(ContextCompat.getColor(context, colorMode), PorterDuff.Mode.SRC_ATOP);

            }

        }

        public static void SetSpinnerStyle(Context context, TextView textView, Spinner spinner) {

            Utility.UtilSpinner.SetSpinnerStyle(context, textView, spinner, R.color.SpBlue);

        }

        /**
         * Sorts the items and tints SpBlue.
         */
        public static void BuildSpinner(Context context, ArrayList<String> spinnerItems, Spinner spinner) {

            BuildSpinner(context, spinnerItems, spinner, R.color.SpBlue, true);

        }

        public static void BuildSpinner(Context context, ArrayList<String> spinnerItems, Spinner spinner, boolean sortSpinnerItems) {

            BuildSpinner(context, spinnerItems, spinner, R.color.SpBlue, sortSpinnerItems);

        }

        /**
         * Collections.sort works in place on the caller's list in natural, case-sensitive order,
         * so "b" sorts after "Z". A prompt placed first would move, so lists with a leading prompt
         * need sortSpinnerItems false to keep it at the default selection 0. Of the two gravity
         * calls the later, LEFT, is the one kept.
         */
        public static void BuildSpinner(Context context, ArrayList<String> spinnerItems, Spinner spinner, int colorResourceId, boolean sortSpinnerItems) {

            if (sortSpinnerItems) {

                Collections.sort(spinnerItems);

            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                    R.layout.spinner, spinnerItems);
            dataAdapter
                    .setDropDownViewResource(R.layout.spinner_row);
            spinner.setAdapter(dataAdapter);

            spinner.setSelection(0); // default to 'select'

            spinner.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            spinner.setGravity(Gravity.START);
            spinner.setGravity(Gravity.LEFT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                spinner.getBackground().setColorFilter(ContextCompat.getColor(context, colorResourceId), PorterDuff.Mode.SRC_ATOP);

            }

        }

        /**
         * Like BuildSpinner, but with no sort and no new layout params; it uses the spinner_send
         * layout and the SpBlue tint.
         */
        public static void BuildSpinnerSend(Context context, ArrayList<String> spinnerItems, Spinner spinner) {

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                    R.layout.spinner_send, spinnerItems);
            dataAdapter
                    .setDropDownViewResource(R.layout.spinner_row);
            spinner.setAdapter(dataAdapter);

            spinner.setSelection(0); // default to 'select'

            spinner.setGravity(Gravity.START);
            spinner.setGravity(Gravity.LEFT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                spinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.SpBlue), PorterDuff.Mode.SRC_ATOP);

            }

        }

        /**
         * Adds each country code not already in spinnerItems, so repeated calls add no duplicates.
         * It then sorts ignoring case and builds without a further sort. The final WRAP_CONTENT
         * params replace the MATCH_PARENT ones BuildSpinner set. A colour id of 0 means SpBlue.
         */
        public static void BuildMobileCodeSpinner(Context context, ArrayList<com.privorix.PrivoRix.SpObjects.Country> countries, ArrayList<String> spinnerItems, Spinner spinner, int colorResourceId) {

            if (colorResourceId == 0) {

                colorResourceId = R.color.SpBlue;

            }

            if (countries != null && countries.size() > 0) {

                for (int i = 0; i < countries.size(); i++) {

                    com.privorix.PrivoRix.SpObjects.Country country;

                    country = countries.get(i);

                    if (!spinnerItems.contains(country.code)) {

                        spinnerItems.add(country.code);

                    }
                }

            }

            Collections.sort(spinnerItems, String.CASE_INSENSITIVE_ORDER);

            Utility.UtilSpinner.BuildSpinner(context, spinnerItems, spinner, colorResourceId, false);

            spinner.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

        }

    }

    /**
     * Reasons for sending and recipient relationships from the stored ConfigRecipient, as display
     * lists and as message-to-code lookups.
     */
    public static class Settings {

        /**
         * Returns null when no recipient config is stored, where CreateRecipientRelationshipsList
         * returns an empty list. Messages are sorted ignoring case. The optional
         * Recipient_PleaseSelectOptional prompt goes first when requested and a context is given.
         */
        public static ArrayList<String> CreateReasonsForSendingList(Context context, boolean insertPleaseSelectAtStart) {

            ConfigRecipient configRecipient = SessionVariables.Get.ConfigRecipient(context);

            if (configRecipient == null) {

                return null;

            }

            ArrayList<ConfigRecipient.ReasonsForSending> reasonsForSending = configRecipient.reasonsForSending;

            ArrayList<String> reasons = new ArrayList<>();

            if (reasonsForSending != null && reasonsForSending.size() > 0) {

                for (int i = 0; i < reasonsForSending.size(); i++) {

                    reasons.add(reasonsForSending.get(i).message);

                }

            }

            Collections.sort(reasons, String.CASE_INSENSITIVE_ORDER);

            if (insertPleaseSelectAtStart && context != null) {

                ArrayList<String> pleaseSelect;

                pleaseSelect = new ArrayList<>();

                pleaseSelect.add(context.getString(R.string.Recipient_PleaseSelectOptional));

                pleaseSelect.addAll(reasons);

                reasons = pleaseSelect;

            }

            return reasons;

        }

        /**
         * Exact, case-sensitive message match returning the first match's code. The prompt text,
         * no config or no match gives null.
         */
        public static String GetReasonCodeFromMessage(Context context, String message) {

            ConfigRecipient configRecipient = SessionVariables.Get.ConfigRecipient(context);

            if (configRecipient != null) {

                ArrayList<ConfigRecipient.ReasonsForSending> reasonsForSending = configRecipient.reasonsForSending;

                if (reasonsForSending != null && reasonsForSending.size() > 0) {

                    for (int i = 0; i < reasonsForSending.size(); i++) {

                        if (reasonsForSending.get(i).message.equals(message)) {

                            return reasonsForSending.get(i).code;

                        }

                    }

                }

            }

            return null;

        }

        /**
         * Reverse lookup by exact code. A null or empty code, a missing config or no match gives
         * null.
         */
        public static String GetReasonMessageFromCode(Context context, String code) {

            if (!Utility.IsNullOrEmpty(code)) {

                ConfigRecipient configRecipient = SessionVariables.Get.ConfigRecipient(context);

                if (configRecipient != null) {

                    ArrayList<ConfigRecipient.ReasonsForSending> reasonsForSending = configRecipient.reasonsForSending;

                    if (reasonsForSending != null && reasonsForSending.size() > 0) {

                        for (int i = 0; i < reasonsForSending.size(); i++) {

                            if (reasonsForSending.get(i).code.equals(code)) {

                                return reasonsForSending.get(i).message;

                            }

                        }

                    }

                }

            }

            return null;

        }

        /**
         * With no config the list is empty and no prompt is added. Otherwise messages are sorted
         * ignoring case, with Recipient_PleaseSelect first when requested.
         */
        public static ArrayList<String> CreateRecipientRelationshipsList(Context context, boolean insertPleaseSelectAtStart) {

            ArrayList<String> relationships = new ArrayList<>();

            ConfigRecipient configRecipient = SessionVariables.Get.ConfigRecipient(context);

            if (configRecipient != null) {

                ArrayList<ConfigRecipient.Relationship> existingRelationships = configRecipient.relationships;

                if (existingRelationships != null && existingRelationships.size() > 0) {

                    for (int i = 0; i < existingRelationships.size(); i++) {

                        relationships.add(existingRelationships.get(i).message);

                    }

                }

                Collections.sort(relationships, String.CASE_INSENSITIVE_ORDER);

                if (insertPleaseSelectAtStart && context != null) {

                    ArrayList<String> pleaseSelect;

                    pleaseSelect = new ArrayList<>();

                    pleaseSelect.add(context.getString(R.string.Recipient_PleaseSelect));

                    pleaseSelect.addAll(relationships);

                    relationships = pleaseSelect;

                }

            }

            return relationships;

        }

        /**
         * Exact code match; any miss gives null.
         */
        public static String GetRelationshipMessageFromCode(Context context, String code) {

            if (!Utility.IsNullOrEmpty(code)) {

                ConfigRecipient configRecipient = SessionVariables.Get.ConfigRecipient(context);

                if (configRecipient != null) {

                    ArrayList<ConfigRecipient.Relationship> relationships = configRecipient.relationships;

                    if (relationships != null && relationships.size() > 0) {

                        for (int i = 0; i < relationships.size(); i++) {

                            if (relationships.get(i).code.equals(code)) {

                                return relationships.get(i).message;

                            }

                        }

                    }

                }

            }

            return null;

        }

        /**
         * Exact, case-sensitive message match; any miss, including the prompt text, gives null.
         */
        public static String GetRelationshipCodeFromMessage(Context context, String message) {

            ConfigRecipient configRecipient = SessionVariables.Get.ConfigRecipient(context);

            if (configRecipient != null) {

                ArrayList<ConfigRecipient.Relationship> relationships = configRecipient.relationships;

                if (relationships != null && relationships.size() > 0) {

                    for (int i = 0; i < relationships.size(); i++) {

                        if (relationships.get(i).message.equals(message)) {

                            return relationships.get(i).code;

                        }

                    }

                }

            }

            return null;

        }

    }

    /**
     * Uses the configured info email, trimmed, when app settings are stored; otherwise the
     * ContactUsEmail string resource.
     */
    public static String GetPrivoRixEmail(Context context) {

        ConfigApps appConfig = SessionVariables.Get.AppSettings(context);

        if (appConfig == null) {

            return context.getString(R.string.ContactUsEmail);

        } else {

            return appConfig.infoEmail.trim();

        }

    }

    /**
     * GET returns the body or throws ApiException; PUT, POST and DELETE go through PutPostRequest,
     * which returns "" on any failure instead of throwing. Both paths are static synchronized, so
     * one request runs at a time and the calling thread blocks. Android forbids network calls on
     * the main thread, so callers need a background thread.
     */
    public static class WebService {

        private static final int HTTPSTATUSOK = 200;

        /**
         * Unsigned GET: userID 0 sends only the timestamp "simba" header.
         */
        public static String GetRequest(String queryString) throws ApiException {

            return GetRequestWithToken(queryString, "", 0);

        }

        public static String GetRequest(String queryString, String token, int userID) throws ApiException {

            return GetRequestWithToken(queryString, token, userID);

        }

        /**
         * Any failure, including a non-200 status, is thrown as ApiException whose message starts
         * "Problem connecting to the server". The non-200 ApiException is itself caught and
         * wrapped by the catch below. The body is decoded with the platform default charset.
         */
        public static synchronized String GetRequestWithToken(String queryString, String token, int userID) throws ApiException {
            int statusCode;
            StatusLine status;
            HttpResponse response;
            String responseString;
            HttpClient httpclient = new DefaultHttpClient();

            HttpGet httpget = new HttpGet(queryString);
            try {
                httpget.setHeader("Accept", "application/json");
                httpget.setHeader("Content-Type", "application/json");

                // userID 0 marks an unsigned call. Any other id sends the nonce, userID and
                // signature headers built from the token by SetHeaders.
                if (userID == 0) {

                    // 'simba' back up method if userID not passed in
                    httpget.setHeader("simba", String.valueOf(Calendar.getInstance().getTimeInMillis()));

                }
                else
                {

                    HashMap<String, String> headers = SetHeaders(userID, token);

                    for (Map.Entry<String, String> entry : headers.entrySet()) {

                        httpget.setHeader(entry.getKey(), entry.getValue());

                    }

                }

                // Execute the request
                response = httpclient.execute(httpget);
                // Examine the response status
                status = response.getStatusLine();
                statusCode = status.getStatusCode();

                if (statusCode != HTTPSTATUSOK) {

                    throw new ApiException("Invalid response from server" + status.toString());

                }

                // Get response body
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                int readBytes;
                // Copies the body through the shared 1024-byte buffer until read returns -1.
                while ((readBytes = content.read(buff)) != -1) {
                    stream.write(buff, 0, readBytes);
                }

                // Get response string
                responseString = new String(stream.toByteArray());

            } catch (Exception e) {
                throw new ApiException("Problem connecting to the server " + e.getMessage(), e);
            }

            return responseString;

        }

        /**
         * The signature is the SHA-256 of the current epoch millis, the user id and the token
         * joined as text, written as lowercase hex. The same millis are sent as "nonce" and the id
         * as "userID", so every input except the token travels with the request. If hashing fails,
         * the signature header is sent empty.
         */
        private static HashMap<String, String> SetHeaders(int userID, String token) {

            String nowMillis = String.valueOf(Calendar.getInstance().getTimeInMillis());

            String tokenText = "";

            MessageDigest crypt = null;

            try {

                crypt = MessageDigest.getInstance("SHA-256");

                crypt.reset();

                String stringToHash = nowMillis + String.valueOf(userID) + token;

                byte[] bytes = crypt.digest(stringToHash.getBytes("UTF-8"));

                StringBuilder builder = new StringBuilder();

                for (int i = 0; i < bytes.length; i++) {

                    // Adding 0x100 makes three hex digits, so substring(1) keeps two with any
                    // leading zero. Byte 0x0a gives 266, "10a", then "0a". The 0xff mask turns a
                    // negative byte such as -1 into 255, giving "ff".
                    builder.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));

                }

                tokenText = builder.toString();

            } catch (NoSuchAlgorithmException e) {

                e.printStackTrace();

            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();

            }

            HashMap<String, String> headers = new HashMap<String, String>();

            headers.put("nonce", nowMillis);
            headers.put("userID", String.valueOf(userID));
            headers.put("signature", tokenText);

            return headers;

        }

        /**
         * Unsigned PUT whose body is encrypted with the given key.
         */
        public static String PutRequest(String queryString, HashMap<String, String> postParameters, ApiPublicKey apiPublicKey) {

            return PutPostRequest(queryString, postParameters, "PUT", "", 0, apiPublicKey, "");

        }

        /**
         * With no key, EncryptPostData returns an empty map, so this POST goes out with an empty
         * body and the given parameters are not sent.
         */
        public static String PostRequest(String queryString, HashMap<String, String> postParameters) {

            return PutPostRequest(queryString, postParameters, "POST", "", 0, null, "");

        }

        /**
         * Signed with the session token and the stored user's id; the body is encrypted with the
         * stored API key.
         */
        public static String PutRequest(String queryString, HashMap<String, String> postParameters, Context context) {

            SpUser user = SessionVariables.Get.User(context);

            return PutPostRequest(queryString, postParameters, "PUT", SessionVariables.getInstance().GetToken(), user.userID, SessionVariables.Get.ApiPublicKey(context), "");

        }

        public static String PostRequest(String queryString, HashMap<String, String> postParameters, Context context) {

            SpUser user = SessionVariables.Get.User(context);

            return PutPostRequest(queryString, postParameters, "POST", SessionVariables.getInstance().GetToken(), user.userID, SessionVariables.Get.ApiPublicKey(context), "");

        }

        public static String PostRequest(String queryString, HashMap<String, String> postParameters, ApiPublicKey apiPublicKey) {

            return PutPostRequest(queryString, postParameters, "POST", "", 0, apiPublicKey, "");

        }

        /**
         * simbaKey is sent as the "simba" header, since the token here is empty.
         */
        public static String PostRequest(String queryString, HashMap<String, String> postParameters, ApiPublicKey apiPublicKey, String simbaKey) {

            return PutPostRequest(queryString, postParameters, "POST", "", 0, apiPublicKey, simbaKey);

        }

        /**
         * Signed POST with no parameters; the empty map is still sent as an encrypted payload.
         */
        public static String PostRequest(String queryString, Context context) {

            SpUser user = SessionVariables.Get.User(context);
            HashMap<String, String> postParameters = new HashMap<String, String>();
            return PutPostRequest(queryString, postParameters, "POST", SessionVariables.getInstance().GetToken(), user.userID, SessionVariables.Get.ApiPublicKey(context), "");
        }

        /**
         * DELETE sends an encrypted body, in the same way as the PUT and POST calls.
         */
        public static String DeleteRequest(String queryString, HashMap<String, String> postParameters, Context context) {

            SpUser user = SessionVariables.Get.User(context);

            return PutPostRequest(queryString, postParameters, "DELETE", SessionVariables.getInstance().GetToken(), user.userID, SessionVariables.Get.ApiPublicKey(context), "");

        }

        /**
         * Connect and read timeouts are 45 seconds each. On 200 the body lines are joined with
         * their line breaks dropped. Any other code throws HttpException, the catch prints it, and
         * "" is returned, as for every other failure.
         */
        private static synchronized String PutPostRequest(String queryString, HashMap<String, String> postParameters, String httpWebMethod, String token, int userID, ApiPublicKey apiPublicKey, String privoRixToken) {

            String response = "";

            try {

                URL url = new URL(queryString);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(45000 /* milliseconds */);
                conn.setConnectTimeout(45000 /* milliseconds */);
                conn.setRequestMethod(httpWebMethod);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Accept", "application/json");

                // A user token takes precedence: when it is present the signed
                // nonce/userID/signature headers are sent, and privoRixToken is ignored even if it
                // is also set.
                if (!Utility.IsNullOrEmpty(token)) {

                    HashMap<String, String> signedHeaders = SetHeaders(userID, token);

                    for (Map.Entry<String, String> entry : signedHeaders.entrySet()) {

                        conn.setRequestProperty(entry.getKey(), entry.getValue());

                    }

                }
                else if (!Utility.IsNullOrEmpty(privoRixToken)) {

                    HashMap<String, String> header = new HashMap<String, String>();

                    header.put("simba", privoRixToken);

                    for (Map.Entry<String, String> entry : header.entrySet()) {

                        conn.setRequestProperty(entry.getKey(), entry.getValue());

                    }

                }

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = null;

                // StandardCharsets exists from API 19. Below that no writer is made, nothing is
                // written and the request goes out with an empty body.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    writer = new BufferedWriter(
                            new OutputStreamWriter(os, StandardCharsets.UTF_8));

                }

                if (writer != null) {

                    writer.write(GetPostDataString(postParameters, apiPublicKey));
                    writer.flush();
                    writer.close();

                }

                os.close();
                // getResponseCode sends the request if it has not gone yet, and blocks for the
                // reply.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                } else {
                    response = "";
                    throw new HttpException("" + responseCode);

                }

            } catch (Exception e) {
                e.printStackTrace();

            }

            return response;
        }

        /**
         * Builds a form-encoded body from the encrypted map: key=value pairs joined by '&', each
         * URL-encoded in UTF-8, with null values empty. Order follows HashMap iteration, so the
         * field order is not defined.
         */
        private static String GetPostDataString(HashMap<String, String> params, ApiPublicKey apiPublicKey) throws UnsupportedEncodingException {
            // post data encrypted using public key of API server
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, String> entry : EncryptPostData(params, apiPublicKey).entrySet()) {

                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");

                if(entry.getValue() == null) {

                    result.append(URLEncoder.encode("", "UTF-8"));

                } else {

                    result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));

                }

            }

            return result.toString();

        }

        /**
         * Serialises the parameters to JSON with Gson and encrypts that with a fresh 256-bit AES
         * key and a random 16-byte IV. The AES key is then encrypted with the server's RSA public
         * key using PKCS#1 padding. The returned map holds three Base64 fields, "request", "key"
         * and "iv"; the plain parameters are not in it. A null key gives an empty map.
         */
        private static HashMap<String, String> EncryptPostData(HashMap<String, String> postData, ApiPublicKey apiPublicKey) {

            if (apiPublicKey == null) {

                return new HashMap<String, String>();

            }

            SecretKey aesKey;

            // Encrypt whole request with random 256 bit key
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256); // Key length
                aesKey = generator.generateKey();
            } catch (Exception ex) {
                ex.printStackTrace();
                aesKey = null;
            }

            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);

            byte[] postDataEncrypt = null;
            String postDataString = new Gson().toJson(postData);

            // Modulus and exponent arrive Base64-encoded. Signum 1 reads the bytes as an unsigned
            // big-endian number, so a first byte with its top bit set is not taken as negative.
            BigInteger modulus = new BigInteger(1, android.util.Base64.decode(apiPublicKey.rsaParameters.modulus, 0));
            BigInteger exponent = new BigInteger(1, android.util.Base64.decode(apiPublicKey.rsaParameters.exponent, 0));
            byte[] encryptedAesKey = null;

            try {
                // Try to encrypt data
                postDataEncrypt = Encrypt(postDataString.getBytes(), aesKey, iv);
                KeyFactory factory = KeyFactory.getInstance("RSA");
                PublicKey rsaPublicKey = factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
                encryptedAesKey = cipher.doFinal(aesKey.getEncoded());

            } catch (Exception ex) {
            }

            HashMap<String, String> request = new HashMap<String, String>();
            // Flag 0 is Base64.DEFAULT, which wraps long output with newlines; URLEncoder later
            // percent-encodes them.
            request.put("request", android.util.Base64.encodeToString(postDataEncrypt, 0));
            request.put("key", android.util.Base64.encodeToString(encryptedAesKey, 0));
            request.put("iv", android.util.Base64.encodeToString(iv, 0));

            return request;

        }

        /**
         * AES in CBC mode with PKCS5 padding. Decryption needs the same IV, which EncryptPostData
         * sends as "iv".
         */
        private static byte[] Encrypt(byte[] data, SecretKey key, byte[] iv) throws Exception {

            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"), new IvParameterSpec(iv));

            return cipher.doFinal(data);

        }

    }

    /**
     * Checked exception thrown by the GET path; the two-argument form keeps the underlying failure
     * as its cause.
     */
    public static class ApiException extends Exception {
        private static final long serialVersionUID = 1L;

        public ApiException(String message) {
            super(message);
        }

        public ApiException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    /**
     * Cached recent transactions, send limits and currency symbols from string resources, wallet
     * and delivery charges, and checks on transaction type.
     */
    public static class UtilTrans {

        /**
         * A null list calls the one-argument setter; a list is passed to the list setter.
         */
        public static void UpdateLast3Months(Context context, ArrayList<Transaction> transactions) {

            if (transactions == null) {

                SessionVariables.Set.TransLast3Months(context);

            }
            else {

                SessionVariables.Set.TransLast3Months(context, transactions);
            }

        }

        /**
         * Replaces every stored transaction whose transRef equals the given one and saves the
         * rebuilt list. With no stored list nothing happens; with no match the same contents are
         * saved again. Stored transactions must have a non-null transRef.
         */
        public static void UpdateTransactionInLast3Months(Context context, Transaction transaction) {

            ArrayList<Transaction> transactions = SessionVariables.Get.TransactionsMostRecent(context);

            if (transactions == null) {

                return;

            }

            Transaction transactionFromSet;
            ArrayList<Transaction> updatedTransactions;

            updatedTransactions = new ArrayList<>();

            for (int i = 0; i < transactions.size(); i++) {

                transactionFromSet = transactions.get(i);

                if (transactionFromSet.transRef.equals(transaction.transRef)) {

                    updatedTransactions.add(transaction);

                }
                else {

                    updatedTransactions.add(transactionFromSet);

                }

            }

            UtilTrans.UpdateLast3Months(context, updatedTransactions);

        }

        /**
         * Looks up the currency's maximum in a "CODE,amount;CODE,amount" string resource and
         * parses it with UK separators. For "XXX,1000;YYY,2500" and currency "yyy" the result is
         * 2500.0. A currency not listed gives 450.
         */
        public static double GetMaximumMobileWalletAmount(Context context, String currency, Boolean mobileMoney) {

            String mobileSendAmounts;

            mobileSendAmounts = context.getString(R.string.SendAmounts_MaximumMobile);

            String accountSendAmounts;

            accountSendAmounts = context.getString(R.string.SendAmounts_MaximumAccount);

            String maximumAmount;

            // mobileMoney true reads SendAmounts_MaximumMobile and false reads
            // SendAmounts_MaximumAccount.
            if (mobileMoney) {

                maximumAmount = Utility.UtilTrans.SplitSendAmountValues(currency, mobileSendAmounts);

            } else {

                maximumAmount = Utility.UtilTrans.SplitSendAmountValues(currency, accountSendAmounts);

            }

            if (!Utility.IsNullOrEmpty(maximumAmount)) {

                return Formatting.StringToDoubleUK(maximumAmount);

            }

            // default to low sending amount if no maximum transaction amount is found
            return 450;

        }

        /**
         * Reads symbols from a resource in the same format; an unlisted code gives the code
         * itself.
         */
        public static String GetSourceCurrencySymbol(Context context, String currencyCode) {

            String currencySymbols = context.getString(R.string.SendAmounts_CurrencySymbols);

            String symbol = SplitSendAmountValues(currencyCode, currencySymbols);

            return !Utility.IsNullOrEmpty(symbol) ? symbol : currencyCode;

        }

        /**
         * Entries are split on ';' and each on ','; the first entry whose code matches, ignoring
         * case, wins and "" means no match. Every entry must contain a comma, or reading the
         * second part throws ArrayIndexOutOfBoundsException. String.split drops trailing empty
         * pieces, so a final ';' causes no empty entry.
         */
        private static String SplitSendAmountValues(String currencyCode, String sendAmounts) {

            String[] splitSendAmounts = sendAmounts.split(";");

            String currency;
            String amount;

            String[] splitCurrencies;

            for (int i = 0; i < splitSendAmounts.length; i++) {
                splitCurrencies = splitSendAmounts[i].split(",");

                currency = splitCurrencies[0].replace(",", "").replace(";", "");
                amount = splitCurrencies[1].replace(",", "").replace(";", "");

                if (currency.equalsIgnoreCase(currencyCode)) {

                    return amount;

                }

            }

            return "";

        }

        /**
         * Returns the first charge whose countryCode matches, ignoring case. A null context, empty
         * code, no stored charges or no match gives null.
         */
        public static WalletCharge GetWalletCharge(Context context, String countryCode) {
            if (context == null || Utility.IsNullOrEmpty(countryCode)) {

                return null;

            }

            ArrayList<WalletCharge> charges = SessionVariables.Get.WalletCharges(context);

            if(charges != null){

                for (int i = 0; i < charges.size(); i++) {

                    WalletCharge charge = charges.get(i);

                    if (charge.countryCode.equalsIgnoreCase(countryCode)) {

                        return charge;

                    }

                }
            }

            return null;
        }

        /**
         * Collects the delivery method names from every charge for the destination, in first-seen
         * order without duplicates. Null entries and empty methods are skipped. Returns null,
         * never an empty list, when nothing is found or the input is missing.
         */
        public static ArrayList<String> GetDeliveryMethodsForCountry(Context context, String countryCode) {

            ArrayList<String> deliveryMethods = new ArrayList<>();

            if (context == null || Utility.IsNullOrEmpty(countryCode)) {

                return null;

            }

            ArrayList<CountryCharge> charges = SessionVariables.Get.CountryCharges(context);

            if (charges != null) {

                for (int i = 0; i < charges.size(); i++) {

                    CountryCharge charge = charges.get(i);

                    if (charge.destinationCountry.equalsIgnoreCase(countryCode)) {

                        if (charge.deliveries != null && charge.deliveries.size() > 0) {

                            for (int k = 0; k < charge.deliveries.size(); k++) {

                                CountryCharge.DeliveryMethod deliveryMethod;

                                deliveryMethod = charge.deliveries.get(k);

                                if (deliveryMethod != null && !Utility.IsNullOrEmpty(deliveryMethod.method)) {

                                    if (!deliveryMethods.contains(deliveryMethod.method)) {

                                        deliveryMethods.add(deliveryMethod.method);

                                    }

                                }

                            }

                        }

                    }

                }

            }

            if (deliveryMethods.size() == 0) {

                return null;

            }

            return deliveryMethods;

        }

        /**
         * A null transaction is not PayBill.
         */
        public static boolean TransactionIsPayBill(Context context, Transaction transaction) {

            return transaction != null
                    && TransactionIsPayBill(context, transaction.deliveryMethod);


        }

        /**
         * The delivery method is lower-cased but the TransType_PayBill text is not, so a match
         * needs that resource to be lower case itself. The test is a substring match, so any
         * method containing that text counts.
         */
        private static boolean TransactionIsPayBill(Context context, String deliveryMethod) {

            return !Utility.IsNullOrEmpty(deliveryMethod) &&
                    deliveryMethod.toLowerCase().contains(context.getResources().getString(R.string.TransType_PayBill));

        }

        /**
         * True only for the text "mobile money", ignoring case.
         */
        public static boolean TransactionIsMobileMoneyPayment(Transaction transaction) {

            return transaction != null
                    && transaction.paymentMethod != null
                    && transaction.paymentMethod.equalsIgnoreCase("mobile money");

        }

    }

    /**
     * SimpleDateFormat patterns here use the default locale and time zone. A new formatter is made
     * per call, so no formatter state is shared between threads.
     */
    public static class UtilDate {

        private static final String YearFormatter = "yyyy-MM-dd";

        /**
         * Two-digit year, then month, day, hour, minute and second, with no separators.
         */
        private static final String DateTimeFormatter = "yyMMddHHmmss";

        /**
         * MMM gives the short month name in the default locale.
         */
        private static final String ReadableFormatter = "dd/MMM/yyyy";
        private static final String ReadableTimeFormatter = "dd/MMM/yyyy HH:mm:ss";

        private static final String UKFormatter = "dd/MM/yyyy";

        public static Date Today() {

            Calendar calendar;

            calendar = Calendar.getInstance();

            return calendar.getTime();

        }

        public static int ThisYear() {

            return Calendar.getInstance().get(Calendar.YEAR);

        }

        /**
         * Builds a DatePicker only to read its default minimum date, so the context must be able
         * to create views.
         */
        public static Date Minimum(Context context) {

            DatePicker datePicker;

            datePicker = new DatePicker(context);

            return new Date(datePicker.getMinDate());

        }

        public static String DateToStringYYYYMMDD(Date date) {

            SimpleDateFormat formatter = new SimpleDateFormat(YearFormatter);

            return formatter.format(date);

        }

        public static String DateToStringYYYYMMDDHHMMSS(Date date) {

            SimpleDateFormat formatter = new SimpleDateFormat(DateTimeFormatter);

            return formatter.format(date);

        }


        /**
         * Splits on '-' and reverses the three parts, keeping the dashes, so "YYYY-MM-DD" becomes
         * "DD-MM-YYYY". Any text after the day, such as a time, stays attached to it. Fewer than
         * three parts throws ArrayIndexOutOfBoundsException.
         */
        public static String StringYYYYMMDDToStringDDMMYYYY(String date) {

            String[] dateParts = date.split("-");

            return dateParts[2] + "-" + dateParts[1] + "-" + dateParts[0];

        }

        public static String DateToStringReadable(Date date) {

            SimpleDateFormat formatter = new SimpleDateFormat(ReadableFormatter);

            return formatter.format(date);

        }

        public static String DateTimeToStringReadable(Date date) {

            SimpleDateFormat formatter = new SimpleDateFormat(ReadableTimeFormatter);

            return formatter.format(date);

        }

        /**
         * Keeps the text before the first space, turns '-' into '/', and parses as dd/MM/yyyy, so
         * "dd-MM-yyyy HH:mm" input works. SimpleDateFormat is lenient by default, so an
         * out-of-range day rolls into the next month instead of failing. Text that does not parse
         * gives null.
         */
        public static Date StringToDateDDMMYYYY(String date) {

            DateFormat formatter;
            Date returnValue;

            formatter =  new SimpleDateFormat(UKFormatter);

            try {

                // remove time section and replace with dates
                String[] dateParts = date.split(" ");
                date = dateParts[0].replace("-", "/");

                returnValue = formatter.parse(date);

            } catch (ParseException e) {

                returnValue = null;

            }

            return returnValue;

        }

        /**
         * Replacing 'T' with a space accepts both ISO and space-separated input. parse stops after
         * the seconds, so any fraction or zone after them is ignored and the time is read in the
         * device time zone.
         */
        public static Date StringToDateYYYYMMDDTime(String date) {

            SimpleDateFormat formatter;
            Date returnValue;

            formatter =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {

                date = date.replace('T', ' ');
                returnValue = formatter.parse(date);

            } catch (ParseException e) {

                returnValue = null;

            }

            return returnValue;

        }

        /**
         * The pattern needs a fraction, so a timestamp with no ".fff" part fails to parse and
         * gives null.
         */
        public static Date StringToDateDateTimeTZ(String date) {

            SimpleDateFormat formatter;
            Date returnValue;

            formatter =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

            try {

                // The fraction is cut to milliseconds and an ISO 'Z' or '+hh:mm' zone put as +hhmm.
                returnValue = formatter.parse(date.replaceFirst("(\\.\\d{3})\\d*", "$1").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));

            } catch (ParseException e) {

                returnValue = null;

            }

            return returnValue;

        }

        /**
         * Keeps the part before 'T', splits it on '-' and reparses it as day/month/year, giving
         * local midnight of that date. Only ParseException is caught, so input without three dash
         * parts throws ArrayIndexOutOfBoundsException.
         */
        public static Date StringToDateYYYYMMDD(String date) {

            DateFormat formatter;
            Date returnValue;

            formatter =  new SimpleDateFormat(UKFormatter);

            try {

                // remove time section and replace with dates
                String[] dateParts = date.split("T");
                date = dateParts[0];

                String[] dateConstituents = date.split("-");
                String year = dateConstituents[0].replace("-", "");
                String month = dateConstituents[1].replace("-", "");
                String day = dateConstituents[2].replace("-", "");

                returnValue = formatter.parse(day + "/" + month + "/" + year);

            } catch (ParseException e) {

                returnValue = null;

            }

            return returnValue;

        }

        /**
         * yyyy-MM-dd text becomes dd/MMM/yyyy with a short month name; text that does not parse
         * gives null.
         */
        public static String FormatDateString(String inputString) {

            SimpleDateFormat formatter;
            Date returnValue;

            try {
                formatter = new SimpleDateFormat(YearFormatter);
                returnValue = formatter.parse(inputString);

                DateFormat target = new SimpleDateFormat(ReadableFormatter);

                return target.format(returnValue);

            } catch (ParseException e) {

                return null;

            }

        }

        /**
         * Calendar.add clamps the day to the target month's length, so day 31 plus one month into
         * a 30-day month gives day 30. A negative numMonths goes back.
         */
        public static Date AddMonths(Date dateToAdd, int numMonths) {

            Calendar c = Calendar.getInstance();

            c.setTime(dateToAdd);

            c.add(Calendar.MONTH, numMonths);

            return c.getTime();
        }

        /**
         * Returns 1 to 12 in the default time zone.
         */
        public static int GetMonth(Date dateToCheck) {

            Calendar c = Calendar.getInstance();

            c.setTime(dateToCheck);

            return c.get(Calendar.MONTH) + 1;  // add 1 as Jan is month 0
        }

        public static int GetYear(Date dateToCheck) {

            Calendar c = Calendar.getInstance();

            c.setTime(dateToCheck);

            return c.get(Calendar.YEAR);

        }

        /**
         * The Date passed in, a UTC time, is changed in place: the local hours from UTC are added
         * before the difference is taken. Buckets: under 5 minutes is "now", then minutes under
         * 60, hours under 24, days under 7, weeks under 30 days, months under 365 days, then years.
         */
        public static String GetFriendlyTime(Context context, Date date) {

            long minuteDiff;
            long hourDiff;
            long dateDiff;

            Date now;
            Date calNowTimeLocal;
            Date calNowTimeUTC;

            now = new Date();

            // local time
            calNowTimeLocal = Calendar.getInstance().getTime();

            // UTC time, to figure out how many hours diff
            calNowTimeUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();

            // The offset is cut to whole hours by integer division, so a +5:30 zone adds 5 and the
            // half hour is lost. The offset is the one in force now, daylight saving included, not
            // the one at the given date.
            int hoursDiff = TimeZone.getDefault().getOffset(calNowTimeUTC.getTime()) / 3600000;
            // Date.setHours normalises overflow, so adding hours past midnight carries into the
            // next day.
            date.setHours(date.getHours() + hoursDiff);

            minuteDiff = Utility.UtilDate.GetDateDiff(date, now, TimeUnit.MINUTES);

            hourDiff = Utility.UtilDate.GetDateDiff(date, now, TimeUnit.HOURS);

            dateDiff = Utility.UtilDate.GetDateDiff(date, now, TimeUnit.DAYS);

            // A date in the future gives negative differences and lands in the "now" bucket.
            if (minuteDiff < 5) {

                return context.getString(R.string.Trans_TimeNow);

            } else if (minuteDiff < 60) {

                if (minuteDiff == 1) {

                    return String.format(context.getString(R.string.Trans_TimeMin), String.valueOf(Utility.UtilDate.GetDateDiff(date, now, TimeUnit.MINUTES)));

                } else {

                    return String.format(context.getString(R.string.Trans_TimeMins), String.valueOf(Utility.UtilDate.GetDateDiff(date, now, TimeUnit.MINUTES)));

                }

            } else if (hourDiff < 24) {

                if (hourDiff == 1) {

                    return String.format(context.getString(R.string.Trans_TimeHour), String.valueOf(Utility.UtilDate.GetDateDiff(date, now, TimeUnit.HOURS)));

                } else {

                    return String.format(context.getString(R.string.Trans_TimeHours), String.valueOf(Utility.UtilDate.GetDateDiff(date, now, TimeUnit.HOURS)));

                }

            } else if (dateDiff < 7) {

                if (dateDiff == 1) {

                    return String.format(context.getString(R.string.Trans_TimeDay), String.valueOf(Utility.UtilDate.GetDateDiff(date, now, TimeUnit.DAYS)));

                } else {

                    return String.format(context.getString(R.string.Trans_TimeDays), String.valueOf(Utility.UtilDate.GetDateDiff(date, now, TimeUnit.DAYS)));

                }

            } else if (dateDiff < 30) {

                // Integer division runs before Math.round, so weeks are floored: 13 days give 1
                // week and 14 give 2. Months (30-day units) and years (365-day units) below are
                // floored the same way.
                int weeks = Math.round(dateDiff / 7);

                if (weeks == 1) {

                    return String.format(context.getString(R.string.Trans_TimeWeek), String.valueOf(weeks));

                } else {

                    return String.format(context.getString(R.string.Trans_TimeWeeks), String.valueOf(weeks));

                }

            } else if (dateDiff < 365) {

                int months = Math.round(dateDiff / 30);

                if (months == 1) {

                    return String.format(context.getString(R.string.Trans_TimeMonth), String.valueOf(months));

                } else {

                    return String.format(context.getString(R.string.Trans_TimeMonths), String.valueOf(months));

                }

            } else {

                int years = Math.round(dateDiff / 365);

                if (years == 1) {

                    return String.format(context.getString(R.string.Trans_TimeYear), String.valueOf(years));

                } else {

                    return String.format(context.getString(R.string.Trans_TimeYears), String.valueOf(years));

                }

            }

        }

        /**
         * Subtracts date1 from date2, so the result is positive when date1 is earlier.
         * TimeUnit.convert truncates toward zero, so 119 seconds is 1 minute and -119 seconds is
         * -1. A null date gives 0.
         */
        public static long GetDateDiff(final Date date1, final Date date2, final TimeUnit timeUnit) {

            if (date1 == null || date2 == null) {

                return 0;
            }

            long diffInMillisec = date2.getTime() - date1.getTime();

            return timeUnit.convert(diffInMillisec, TimeUnit.MILLISECONDS);

        }

        /**
         * "EEE" gives the short weekday in the default locale, while the ordinal day and the month
         * name are always English, such as "2nd March" after the weekday.
         */
        public static String GetFriendlyDate(Date date) {

            Calendar now = Calendar.getInstance();

            now.setTime(date);

            String formattedDateTime;

            formattedDateTime = String.format("%1$s %2$s %3$s",
                    android.text.format.DateFormat.format("EEE", date),
                    GetFriendlyDateDay(android.text.format.DateFormat.format("dd", date)),
                    GetFriendlyDateMonth(android.text.format.DateFormat.format("MM", date)));

            return formattedDateTime;

        }

        /**
         * "dd" keeps a leading zero, so days 1 to 9 have their own cases and never become "05th".
         * Every other day without a case, 10 to 20 and 24 to 30, uses its text with "th", so 12
         * gives "12th".
         */
        private static String GetFriendlyDateDay(CharSequence csDay) {

            String day;

            int dayOfMonth;

            dayOfMonth = Integer.parseInt(csDay.toString());

            switch (dayOfMonth) {

                case 1:
                    day = "1st";
                    break;
                case 2:
                    day = "2nd";
                    break;
                case 3:
                    day = "3rd";
                    break;
                case 4:
                    day = "4th";
                    break;
                case 5:
                    day = "5th";
                    break;
                case 6:
                    day = "6th";
                    break;
                case 7:
                    day = "7th";
                    break;
                case 8:
                    day = "8th";
                    break;
                case 9:
                    day = "9th";
                    break;
                case 21:
                    day = "21st";
                    break;
                case 22:
                    day = "22nd";
                    break;
                case 23:
                    day = "23rd";
                    break;
                case 31:
                    day = "31st";
                    break;
                default:
                    day = String.format("%1$sth", csDay);
                    break;

            }

            return day;

        }

        /**
         * English month names whatever the locale; a value outside 1 to 12 gives "".
         */
        private static String GetFriendlyDateMonth(CharSequence csMonth) {

            String formatMonth;

            int month = Integer.parseInt(csMonth.toString());

            switch (month) {

                case 1:
                    formatMonth = "January";
                    break;
                case 2:
                    formatMonth = "February";
                    break;
                case 3:
                    formatMonth = "March";
                    break;
                case 4:
                    formatMonth = "April";
                    break;
                case 5:
                    formatMonth = "May";
                    break;
                case 6:
                    formatMonth = "June";
                    break;
                case 7:
                    formatMonth = "July";
                    break;
                case 8:
                    formatMonth = "August";
                    break;
                case 9:
                    formatMonth = "September";
                    break;
                case 10:
                    formatMonth = "October";
                    break;
                case 11:
                    formatMonth = "November";
                    break;
                case 12:
                    formatMonth = "December";
                    break;
                default:
                    formatMonth = "";
                    break;

            }

            return formatMonth;

        }

        /**
         * A Date holds epoch milliseconds with no zone, so this equals new Date(); a zone applies
         * only when it is formatted.
         */
        public static Date GetUTCDateTime() {

            return new Date(System.currentTimeMillis());

        }

    }

    /**
     * Anything whose text form is empty or "null" in any case counts as empty, so the string
     * "NULL" does too. A null reference fails on toString and gives true. Whitespace-only text is
     * not empty.
     */
    public static Boolean IsNullOrEmpty(Object object) {

        String value;

        try {

            value = object.toString();

            return value.isEmpty() || value.equalsIgnoreCase("null");

        }
        catch(Exception ex)
        {
            return true;
        }

    }

    /**
     * Returns the first non-loopback address of the requested family, in interface enumeration
     * order. IPv4 is told apart by having no ':'. IPv6 results lose any '%' zone suffix and are
     * upper-cased. No match, or any exception, gives "".
     */
    public static String GetIPAddress(Boolean useIPv4) {

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {

                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                for (InetAddress addr : addrs) {

                    // filter loopback (yep, will get both ipv4 & ipv6)
                    if (false == addr.isLoopbackAddress()) {

                        String sAddr = addr.getHostAddress();

                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {

                            if (isIPv4) {

                                return sAddr;

                            }

                        } else {

                            if (!isIPv4) {

                                int delim = sAddr.indexOf('%');

                                sAddr = delim<0 ? sAddr : sAddr.substring(0, delim);

                                return sAddr.toUpperCase();
                            }

                        }

                    }

                }

            }

        } catch (Exception e) {
        }

        return "";

    }

    /**
     * Integer codes naming screens and actions.
     */
    public class FunctionalityOnReturnCodes {

        public static final int Capo = 0;
        public static final int Home = 1;
        public static final int InviteAFriend = 2;
        public static final int InviteAFriendSend = 3;
        public static final int PaymentMethodDetails = 4;
        public static final int RecipientDetails = 5;
        public static final int BankAccountApplication = 6;
        public static final int SendSelectRecipient = 7;
        public static final int SendSelectPaymentMethod = 8;
        public static final int PersonalDetails = 9;
        public static final int SignUp = 10;
        public static final int Activation = 11;
        /**
         * Verify has the same value as Activation, 11, so code receiving 11 cannot tell the two
         * apart, and one switch cannot list both as separate cases.
         */
        public static final int Verify = 11;
        public static final int TransactionDetails = 12;
        public static final int CallPrivoRix = 13;
        public static final int UploadImage = 14;
        public static final int BankAccountOpen = 15;
        public static final int WalletTopUp = 16;
        public static final int WalletWithdraw= 17;
        public static final int InviteExpats = 18;
        public static final int PreferredCountry = 19;
        public static final int IDUploadWebView = 20;
        public static final int IDUploadRequest = 21;
        public static final int MePage = 22;

    }
}
