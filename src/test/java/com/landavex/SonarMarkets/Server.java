package com.landavex.SonarMarkets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.landavex.SonarMarkets.Models.D;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: drives the app against the running stand-in (stubs/server). */
class Server {
    /** Lets the main looper's timers run and the network threads answer until cond holds. */
    static void waitFor(BooleanSupplier cond) {
        // The overall limit is 20 seconds. Once it passes, the assert fails with "timed out", so a
        // condition that never holds fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each turn moves the paused main looper's clock on by 200 ms but sleeps only 20 ms of
            // real time. Posted timers therefore run about ten times faster than wall time, while
            // the sleep gives network threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the main looper and the network threads run for this long. */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // This reuses waitFor's 20-second limit, so ms of 20000 or more always fails with "timed
        // out".
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Types the credentials on the login screen, picks Live or Demo and taps Login. */
    static void login(LoginActivity a, String user, String password, boolean live) {
        ((RadioButton) a.findViewById(live ? R.id.loginLiveRadio : R.id.loginDemoRadio)).setChecked(true);
        ((EditText) a.findViewById(R.id.username)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        // The click only starts the login; main waits for its outcome.
        a.findViewById(R.id.loginButton).performClick();
    }

    /** Logs in from the launcher screen and opens the main screen the login starts. */
    static ActivityController<SonarMarketsActivity> main(String user, String password, boolean live) {
        LoginActivity a = LoginActivityTest.launch().get();
        login(a, user, password, live);
        // A lambda can capture only effectively final locals, so the intent found inside the
        // condition is carried out through this one-slot array.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept when found rather
        // than asked for again afterwards.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertTrue(D.d.login.loggedIn);
        return Robolectric.buildActivity(SonarMarketsActivity.class, next[0]).setup();
    }

    /** One HTTPS request to the stand-in, as another client would send it; returns [body, Location, Set-Cookie]. */
    static String[] http(String method, String url, String body, String cookie) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx reply keeps its Location header;
            // signInElsewhere reads the token from it.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            String text;
            // getInputStream throws for a 4xx or 5xx status, so such replies surface as a
            // RuntimeException.
            try (InputStream in = c.getInputStream()) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            // A header that is absent comes back as null.
            return new String[] {text, c.getHeaderField("Location"), c.getHeaderField("Set-Cookie")};
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** An MDS request with this token, as the app sends it. */
    static String mds(String env, String token, String service, String method) {
        // Only the body is returned and no cookie is sent. Values are pasted into the XML
        // unescaped, so they must not contain markup characters.
        return http("POST", "https://www.platform.example/" + env + "/as/ria", "<ServiceRequest><id>req1</id><service>services."
                + service + "</service><method>" + method + "</method><token>" + token + "</token></ServiceRequest>", null)[0];
    }

    /** The same user signing in from another device: the stand-in ends that user's older session. */
    static void signInElsewhere(String env, String user, String password) {
        String auth = "https://broker.example/" + env + "/auth?response_type=token&client_id=x&redirect_uri=https://www.broker.example/" + env + "/as/auth";
        // Keeps only the name=value pair before the first ";" of Set-Cookie and sends it back with
        // the POST. A reply without Set-Cookie ends in a NullPointerException here.
        String cookie = http("GET", auth + "&state=s", null, null)[2].split(";")[0];
        // The credentials are not URL-encoded, so they must be plain. Success means the redirect's
        // Location carries oauth_token=.
        assertTrue(http("POST", auth, "user=" + user + "&pwd=" + password, cookie)[1].contains("oauth_token="));
    }
}
