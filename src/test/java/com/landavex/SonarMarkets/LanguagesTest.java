/*
 * Checks that the login and main screens show their labels in whichever language the JVM default
 * locale names when each screen is launched. Each round sets the locale, opens the login screen,
 * reads its labels and a wrong-password alert, then opens the main screen and reads two tab
 * labels. The After hook puts English back, so other tests never start in a leftover locale. A
 * second test checks the smaller text sizes that the Spanish and Portuguese login layouts use.
 */
package com.landavex.SonarMarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app in the device's language: Danish, German, Spanish, Portuguese, else English. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {
    /**
     * Each row holds a language code, then the expected login button, remember-username label,
     * wrong-password alert, Positions tab and Search tab texts, in that order. The "fr" row
     * expects the English texts, so an unsupported language falls back to English.
     */
    static final String[][] SAMPLES = {
        {"da", "Log ind", "Husk kun mit brugernavn", "Ugyldigt brugernavn/adgangskode", "Positioner", "Søg"},
        {"de", "Anmelden", "Nur Benutzername speichern", "Ungültiger Benutzername/Passwort", "Positionen", "Suchen"},
        {"es", "Iniciar sesión", "Recordar solo mi usuario", "Usuario o contraseña no válidos", "Posiciones", "Buscar"},
        {"pt", "Iniciar sessão", "Memorizar apenas o meu nome de utilizador", "Nome de utilizador ou palavra-passe inválidos", "Posições", "Pesquisar"},
        {"fr", "Login", "Remember my username only", "Invalid username/password", "Positions", "Search"}};

    /**
     * Runs after every test, pass or fail, because Locale.setDefault changes state for the whole
     * JVM and would otherwise leak into later tests.
     */
    @After
    public void english() {
        Locale.setDefault(Locale.ENGLISH);
    }

    /**
     * Casts the view to TextView, so the id must name a TextView or one of its subclasses; radio
     * buttons qualify.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loginAndMainScreenSpeakTheDevicesLanguage() {
        for (String[] s : SAMPLES) {
            Locale.setDefault(new Locale(s[0]));
            // Clears the recorded alerts so that alertMessage can only return this language's
            // dialog, not the one left from the previous row.
            org.robolectric.shadows.ShadowAlertDialog.reset();
            org.robolectric.android.controller.ActivityController<LoginActivity> c = LoginActivityTest.launch();
            LoginActivity a = c.get();
            assertEquals(s[1], text(a, R.id.loginButton));
            // The expected label is also the assertion message, so a failure names the text that
            // was not found in the window's views.
            assertNotNull(s[2], PositionsTest.find(a.getWindow().getDecorView(), s[2]));
            // A wrong password makes the app show its localized refusal alert, which is how the
            // test reaches the error string.
            Server.login(a, "alice", "wrong", false);
            Server.waitFor(() -> LoginTest.alertMessage() != null);
            assertEquals(s[3], LoginTest.alertMessage());
            // The login activity is torn down before the main screen is opened, so each round
            // leaves no activity running.
            c.pause().stop().destroy();

            org.robolectric.android.controller.ActivityController<SonarMarketsActivity> main = Server.main("alice", "alice123", false);
            assertEquals(s[4], text(main.get(), R.id.btnPositions));
            assertEquals(s[5], text(main.get(), R.id.btnSearch));
            main.pause().stop().destroy();
        }
    }

    /**
     * Text size in pixels divided by scaledDensity gives sp; with a tolerance of 0.01, a size of
     * 11sp passes and 11.5sp does not.
     */
    @Test
    public void spanishAndPortugueseLoginLayoutsAreAdjusted() {
        Locale.setDefault(new Locale("es"));
        LoginActivity es = LoginActivityTest.launch().get();
        assertEquals(11f, ((TextView) es.findViewById(R.id.loginDemoRadio)).getTextSize() / es.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals(11f, ((TextView) es.findViewById(R.id.rememberLoginText)).getTextSize() / es.getResources().getDisplayMetrics().scaledDensity, 0.01);

        Locale.setDefault(new Locale("pt"));
        LoginActivity pt = LoginActivityTest.launch().get();
        assertEquals(11f, ((TextView) pt.findViewById(R.id.loginDemoRadio)).getTextSize() / pt.getResources().getDisplayMetrics().scaledDensity, 0.01);
        // In Portuguese the remember label keeps its normal size and wraps to at least two lines
        // instead, as the next assertion shows.
        assertEquals(2, ((TextView) pt.findViewById(R.id.rememberLoginText)).getMinLines());
        assertNotEquals(11f, ((TextView) pt.findViewById(R.id.rememberLoginText)).getTextSize() / pt.getResources().getDisplayMetrics().scaledDensity, 0.01);
        // D.Lang reports the code of the last locale applied, here "pt".
        assertEquals("pt", D.Lang());
    }
}
