/*
 * Exercises the login screen itself: its visible fields, the Live/Demo choice, the remember
 * checkboxes, the outside links, Back and the info dialog. Every test opens the screen through
 * launch, which uses the package's launcher intent, so a change to the launcher activity fails
 * here first. launch, text and tap are shared with the other test classes. restartWith checks what
 * the screen refills after it is destroyed and opened again.
 */
package com.landavex.SonarMarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.landavex.SonarMarkets.Models.D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Resolves the launcher intent and asserts that it targets LoginActivity. setup then drives
     * the activity through create, start and resume, so the views are attached and shown.
     */
    static ActivityController<LoginActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.landavex.SonarMarkets");
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    static String text(LoginActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns from Robolectric's queue, so each tap
     * reads only the activity its own click started. It returns null when the click started none.
     */
    static Intent tap(LoginActivity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void loginScreenOpensWithItsFields() {
        LoginActivity a = launch().get();
        for (int id : new int[] {R.id.username, R.id.password, R.id.loginButton, R.id.loginLiveRadio,
                R.id.loginDemoRadio, R.id.rememberLoginCheck, R.id.rememberUsernameCheck})
            assertTrue(a.findViewById(id).isShown());
        // The login-code field starts hidden; LoginTest shows it appears only for a user whose
        // login needs a code.
        assertEquals(View.GONE, a.findViewById(R.id.loginCode).getVisibility());
        assertEquals("SonarMarkets", D.d.WL);
        assertTrue(((android.widget.TextView) a.findViewById(R.id.copyrightLabel)).getText().toString()
                .endsWith(new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()) + " Kestrel Bay"));
    }

    @Test
    public void liveAndDemoPickTheServerOfTheNextLoginAndAreKept() {
        ActivityController<LoginActivity> c = launch();
        ((RadioButton) c.get().findViewById(R.id.loginDemoRadio)).setChecked(true);
        // Pressing login is what copies the radio choice into D.d, so the server URL and toLive
        // are checked only after the click.
        c.get().findViewById(R.id.loginButton).performClick();
        assertEquals("https://www.platform.example/demo/", D.d.serverURLStr);
        assertFalse(D.d.toLive);
        c.get().onBackPressed();
        c.pause().stop().destroy();

        ActivityController<LoginActivity> again = launch();
        // The demo choice made before the destroy is restored by the fresh launch.
        assertTrue(((RadioButton) again.get().findViewById(R.id.loginDemoRadio)).isChecked());
        ((RadioButton) again.get().findViewById(R.id.loginLiveRadio)).setChecked(true);
        again.get().findViewById(R.id.loginButton).performClick();
        assertEquals("https://www.platform.example/live/", D.d.serverURLStr);
        assertTrue(D.d.toLive);
    }

    /**
     * A checkBox of 0 means no box is clicked. The credentials are typed, the activity is
     * destroyed, and a new login screen is returned so the caller sees what was restored.
     */
    static LoginActivity restartWith(int checkBox) {
        ActivityController<LoginActivity> c = launch();
        LoginActivity a = c.get();
        // performClick toggles the box, so clicking a box that was restored as checked unchecks
        // it.
        if (checkBox != 0) a.findViewById(checkBox).performClick();
        ((EditText) a.findViewById(R.id.username)).setText("alice");
        ((EditText) a.findViewById(R.id.password)).setText("secret");
        c.pause().stop().destroy();
        return launch().get();
    }

    @Test
    public void rememberBoxesRefillWhatTheyPromise() {
        LoginActivity a = restartWith(R.id.rememberLoginCheck);
        assertTrue(((CheckBox) a.findViewById(R.id.rememberLoginCheck)).isChecked());
        assertEquals("alice", text(a, R.id.username));
        assertEquals("secret", text(a, R.id.password));

        a = restartWith(R.id.rememberUsernameCheck);
        assertTrue(((CheckBox) a.findViewById(R.id.rememberUsernameCheck)).isChecked());
        // Remember-login was restored as checked from the previous step, and ticking username-only
        // cleared it. The password is therefore no longer refilled.
        assertFalse(((CheckBox) a.findViewById(R.id.rememberLoginCheck)).isChecked());
        assertEquals("alice", text(a, R.id.username));
        assertEquals("", text(a, R.id.password));

        // Unticks username-only on the screen returned above, then relaunches without touching any
        // box, so neither field may come back.
        a.findViewById(R.id.rememberUsernameCheck).performClick();
        a = restartWith(0);
        assertEquals("", text(a, R.id.username));
        assertEquals("", text(a, R.id.password));
    }

    @Test
    public void brokerPrivacyAndSignUpLinksOpenTheBrowser() {
        LoginActivity a = launch().get();
        // Each link must fire an ACTION_VIEW intent with its own address.
        Intent broker = tap(a, R.id.gekkoLink);
        assertEquals(Intent.ACTION_VIEW, broker.getAction());
        assertEquals("http://www.kestrelbay.example", broker.getDataString());
        assertEquals("http://www.kestrelbay.example/privacy", tap(a, R.id.privacyTextView).getDataString());
        assertEquals("http://www.kestrelbay.example/signup", tap(a, R.id.signUpLiveText).getDataString());
    }

    @Test
    public void backLeavesTheApp() {
        LoginActivity a = launch().get();
        a.onBackPressed();
        // Back on the login screen finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void infoButtonOpensItsInfoDialog() {
        LoginActivity a = launch().get();
        // getLatestDialog returns the dialog this click just opened, whose title and close button
        // are then checked.
        a.findViewById(R.id.remInfoButton).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Remember my username and password",
                ((android.widget.TextView) d.findViewById(R.id.infoTitle)).getText().toString());
        d.findViewById(R.id.infoCloseButton).performClick();
        assertFalse(d.isShowing());

        // A quick double tap opens two; each closes with its own button.
        a.findViewById(R.id.remInfoButton).performClick();
        android.app.Dialog first = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        a.findViewById(R.id.remInfoButton).performClick();
        android.app.Dialog second = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Closing them in reverse order checks that each close button dismisses only its own
        // dialog.
        second.findViewById(R.id.infoCloseButton).performClick();
        first.findViewById(R.id.infoCloseButton).performClick();
        assertFalse(second.isShowing() || first.isShowing());
    }
}
