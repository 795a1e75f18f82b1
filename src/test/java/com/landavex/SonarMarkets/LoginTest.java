/*
 * Logs in through Server.login, using test accounts the server handles in different ways: a normal
 * login, a wrong password, a login code, suspension or migration dialogs, no trading account, and
 * a cancelled login. Results are read from the activity Robolectric records as started, the alerts
 * and dialogs, and D.d.login, which records whether the session is logged in. alertMessage and
 * suspendedLink are reused elsewhere, and alertMessage returns null until an alert exists so it
 * can serve as a waitFor condition.
 */
package com.landavex.SonarMarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.landavex.SonarMarkets.Models.D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Logging in against the stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Reads only the latest AlertDialog, so a test must clear the recorded dialogs if an earlier
     * alert could still be there.
     */
    static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void demoLoginLoadsTheSession() {
        LoginActivity a = LoginActivityTest.launch().get();
        Server.login(a, "alice", "alice123", false);
        // peek leaves the intent queued for the wait, and the next line then removes it to check
        // which activity was started.
        Server.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SonarMarketsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(D.d.login.loggedIn);
        assertEquals("7101", D.d.login.personId);
        assertEquals("SonarMarkets", D.d.serverWL);
        // The demo login's config must load two accounts.
        assertEquals(2, D.d.config.accounts.size());
    }

    /** Whether any file the app keeps holds this text. */
    static boolean stored(String text) throws Exception {
        // Reads every file in the app's files directory as text and reports the first match.
        for (java.io.File f : RuntimeEnvironment.getApplication().getFilesDir().listFiles())
            if (new String(java.nio.file.Files.readAllBytes(f.toPath())).contains(text)) return true;
        return false;
    }

    @Test
    public void thePasswordIsKeptOnlyWhenTheUserAsksToBeRemembered() throws Exception {
        LoginActivity a = LoginActivityTest.launch().get();
        Server.login(a, "alice", "alice123", false);
        // getNextStartedActivity removes the intent, so the second wait below succeeds only on the
        // second login's own intent.
        Server.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
        // Without the remember box, the password must not appear in any file the app keeps.
        assertFalse(stored("alice123"));
        a.findViewById(R.id.rememberLoginCheck).performClick();
        Server.login(a, "alice", "alice123", false);
        Server.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
        // After ticking remember, the password is read back through the restore_p setting.
        assertEquals("alice123", a.getSetting("restore_p"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity a = LoginActivityTest.launch().get();
        Server.login(a, "alice", "wrong", false);
        Server.waitFor(() -> alertMessage() != null);
        assertEquals("Invalid username/password", alertMessage());
    }

    @Test
    public void loginCodeUserGetsInOnlyWithTheRightCode() {
        LoginActivity a = LoginActivityTest.launch().get();
        Server.login(a, "carol", "carol123", false);
        View code = a.findViewById(R.id.loginCode);
        // This user's first submit reveals the login-code field instead of logging in.
        Server.waitFor(() -> code.getVisibility() == View.VISIBLE);
        ((EditText) code).setText("111111");
        a.findViewById(R.id.loginButton).performClick();
        Server.waitFor(() -> alertMessage() != null);
        // A wrong code brings an alert and leaves the field in place for another try, and the
        // right code then completes the login.
        assertEquals("Login Failed. Invalid Login Code", alertMessage());
        ((EditText) code).setText("424242");
        a.findViewById(R.id.loginButton).performClick();
        Server.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(D.d.login.loggedIn);
    }

    static Intent suspendedLink(String user, String password) {
        LoginActivity a = LoginActivityTest.launch().get();
        Server.login(a, user, password, false);
        // The latest dialog may still be the loading dialog, so the wait also requires the
        // suspension text view to exist in it.
        Server.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.suspText) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.suspText).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void suspendedAndMigrationUsersGetTheirDialogWithTheGuidLink() {
        // Each user gets a link with its own path and Guid, and the dialog never logs the user in.
        assertEquals("https://www.platform.example/live/ams/proxy/Reassessment?Guid=5e1d0c3a-7b2f-4d8e-9a61-2f3c4b5d6e7f",
                suspendedLink("dave", "dave123").getDataString());
        assertEquals("https://www.platform.example/demo/ams/proxy/BrexitMigration?Guid=9a8b7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d",
                suspendedLink("erin", "erin123").getDataString());
        assertTrue(!D.d.login.loggedIn);
    }

    @Test
    public void forceOpenSettingsStoredWithoutTheirTypeStillLetTheUserIn() {
        Server.main("wilma", "wilma123", false);
        // This login must reach the main screen, with both force-open flags read as false.
        assertTrue(!D.d.config.forceOpenDealTicket && !D.d.config.forceOpenChart);
    }

    @Test
    public void aLoginWithNoTradingAccountIsRefused() {
        LoginActivity a = LoginActivityTest.launch().get();
        Server.login(a, "zeno", "zeno123", false);
        Server.waitFor(() -> alertMessage() != null);
        // Valid credentials with no trading account still fail, with the generic alert.
        assertEquals("Could not login", alertMessage());
        assertTrue(!D.d.login.loggedIn);
    }

    @Test
    public void cancelledLoginDoesNotOpenTheMainScreen() {
        LoginActivity a = LoginActivityTest.launch().get();
        Server.login(a, "alice", "alice123", false);
        // The latest dialog right after starting the login is the loading dialog with its cancel
        // button.
        Dialog loading = ShadowDialog.getLatestDialog();
        loading.findViewById(R.id.cancelButton).performClick();
        assertTrue(!loading.isShowing());
        // Three seconds gives any late server reply time to arrive; even then, no activity may
        // start and the session must stay logged out.
        Server.idle(3000);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(!D.d.login.loggedIn);
    }
}
