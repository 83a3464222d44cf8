package com.privorix.PrivoRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privorix.PrivoRix.Popups.PopupCountry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.Accounts;
import standin.ApiServer;

/**
 * Drives the app's screens as a user does, against the API stand-in started in-process. The
 * app's AsyncTasks run inline and their results are delivered on the next idle of the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

    protected ApiServer server;
    protected Application app;

    @Before
    public void startStandIn() throws Exception {
        server = ApiServer.Start();
        app = RuntimeEnvironment.getApplication();
        // What Android grants at install: the normal permissions the manifest asks for.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.VIBRATE);
        // AsyncTasks run inline on the calling thread; only their results wait for the next Idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A user's taps put the screen in touch mode, where a cleared focus goes to no other field.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void stopStandIn() {
        server.Stop();
        // Resets the executor override so a queuing executor set by a test does not carry into the
        // next one.
        ShadowPausedAsyncTask.reset();
    }

    protected static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends Activity> T Start(Class<T> type, Intent intent) {
        // Idling after setup delivers the results of tasks started in onCreate.
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        Idle();
        return activity;
    }

    protected <T extends Activity> T Start(Class<T> type) {
        return Start(type, new Intent());
    }

    /** Starts the activity that `from` started last, which must be of the given type. */
    protected <T extends Activity> T Follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Start(type, intent);
    }

    /** Hands a finished child's result back to the activity that started it for a result. */
    protected static void Return(Activity child, Activity parent) {
        // The child's own intent is passed, so the parent matches the result to the request that
        // started it.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Idle();
    }

    protected static void Type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        Idle();
    }

    protected static void Click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Refuses to tap a hidden view. An id missing from the layout fails here as well.
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view.isShown());
        view.performClick();
        Idle();
    }

    protected static String Toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the dialog shown last, or null when there is none. */
    protected static String Alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // A dialog without a standard message view gives null.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected String Text(int id) {
        return app.getString(id);
    }

    /** Launches the app as Android does: its sign-in screen, with the start-up sync done. */
    protected CapoActivity Launch() {
        return Start(CapoActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Types the e-mail and password on the sign-in screen and taps Login. */
    protected static void Login(CapoActivity capo, String email, String password) {
        // The login form starts hidden; the first tap on Login reveals it.
        if (capo.findViewById(R.id.CapoLinearLogin).getVisibility() == View.GONE) {
            Click(capo, R.id.CapoButtonLogin);
        }
        Type(capo, R.id.CapoInputEmail, email);
        Type(capo, R.id.CapoInputPassword, password);
        Click(capo, R.id.CapoButtonLogin);
    }

    /** Signs in from a launched sign-in screen and returns the screen it opens. */
    protected <T extends Activity> T SignIn(CapoActivity capo, String email, String password, Class<T> next) {
        Login(capo, email, password);
        return Follow(capo, next);
    }

    /** A new verified user signed in on Base's home. */
    protected Base SignedIn(String email) {
        // A distinct number per account: with 3 accounts already, +447700910003. DebitCardsTest
        // offsets from 20000, so the two ranges stay apart below 10000 accounts.
        server.accounts.Add(email, "Password1", "Sam", "Okoro", "+4477009" + (10000 + server.accounts.All().size()), "GB", true);
        return SignIn(Launch(), email, "Password1", Base.class);
    }

    protected Accounts.Account Account(String email) {
        return server.accounts.ByEmail(email);
    }

    /** On the PopupCountry that `from` opened: taps the named country and hands the answer back. */
    protected void PickCountry(Activity from, String name) {
        PopupCountry popup = Follow(from, PopupCountry.class);
        android.view.ViewGroup rows = popup.findViewById(R.id.CountryLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.RepeaterItemCountry_One);
            // Only an exact match on the displayed name counts.
            if (text != null && text.getText().toString().equals(name)) {
                rows.getChildAt(i).performClick();
                Return(popup, from);
                return;
            }
        }
        throw new AssertionError("no " + name + " in the country list");
    }

    /** A pull on a SwipeRefreshLayout: the listener the screen gave it, which the spinner would call once settled (nothing is drawn here to settle it). */
    protected static void Pull(View swipe) {
        try {
            // The listener is held in a private field with no getter, so it is read by reflection.
            java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Idle();
    }
}
