/*
 * Checks that the one activity the manifest registers for the launcher intent opens with the
 * login, join and info controls visible. It then checks that a first Login tap reveals the email
 * and password fields, and that the eye image toggles the password's masking. The activity is
 * looked up through the package manager rather than named, so the test follows whichever class the
 * manifest points at.
 */
package com.privorix.PrivoRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheSignInScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher entry is expected; with more, the choice at get(0) below would be
        // arbitrary.
        assertEquals(1, launchers.size());

        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity capo = Robolectric.buildActivity(launcher, main).setup().get();

        for (int id : new int[]{R.id.CapoButtonLogin, R.id.CapoButtonJoin, R.id.CapoInfoIcon}) {
            assertEquals(View.VISIBLE, capo.findViewById(id).getVisibility());
        }
        // The first Login tap opens the form with the two fields.
        capo.findViewById(R.id.CapoButtonLogin).performClick();
        assertEquals(View.VISIBLE, capo.findViewById(R.id.CapoLinearLogin).getVisibility());
        EditText email = capo.findViewById(R.id.CapoInputEmail);
        EditText password = capo.findViewById(R.id.CapoInputPassword);
        assertEquals(true, email.isShown() && password.isShown());

        // The password field starts with the password variation bit set, so its text is masked;
        // the eye tap must clear that bit.
        assertNotEquals(0, password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        capo.findViewById(R.id.CapoImageEye).performClick();
        assertEquals(0, password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
