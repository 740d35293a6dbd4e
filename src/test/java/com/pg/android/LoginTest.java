/*
 * Covers sign-in. With no stored user, the main activity opens LoginActivity for a result. These
 * tests fill in the form, press sign in, and check what lands in Globals and Prefs. The answers
 * come from the HTTP server held in server on port 18080 under /mbl. One test replaces it with its
 * own handler.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.pg.android.Activities.LoginActivity;
import com.pg.android.Activities.MblActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class LoginTest extends AppTest {

    /**
     * Kept so that cancelledLoginSaysLoginFailed can hand the result back under the same intent.
     */
    private Intent loginIntent;

    /** Starts the app without a stored user and signs in on the login screen it opens. */
    private LoginActivity signIn(String email, String password) {
        MblActivity a = launch();
        // getNextStartedActivityForResult removes the recorded launch, so a later call sees the
        // next one.
        loginIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // A null email leaves the form unfilled and unsubmitted, as the cancel test needs.
        if (email != null) {
            ((EditText) login.findViewById(R.id.etEmail)).setText(email);
            ((EditText) login.findViewById(R.id.etPassword)).setText(password);
            login.findViewById(R.id.btnSignIn).performClick();
        }
        return login;
    }

    @Test
    public void signInStoresWhatTheServerSent() throws Exception {
        LoginActivity login = signIn("anna@example.org", "geheim");
        // The activity finishes at once with RESULT_OK. The stored values arrive later, hence the
        // waitFor below.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // 29 × 24 × 3600 × 1000 = 2,505,600,000 ms, which is above the int limit of 2,147,483,647.
        // The L on 29 keeps the product in long arithmetic.
        Date in29Days = new Date(System.currentTimeMillis() + 29L * 24 * 3600 * 1000);
        waitFor(() -> Prefs.getValidUntil(app).after(in29Days));
        assertEquals(7, Globals.g_nUserId);
        assertEquals("7", Prefs.getUserID(app));
        assertTrue(Prefs.getAdmin(app));
        assertTrue(Prefs.getLog(app));
        assertEquals("kml@example.org", Prefs.getKmlMail(app));
        assertEquals("anna@example.org", Prefs.getUser(app));
        assertEquals("geheim", Prefs.getPasswd(app));
    }

    @Test
    public void wrongPasswordShowsErrorThenLoginAgain() throws Exception {
        signIn("anna@example.org", "falsch");
        String message = app.getString(R.string.error_incorrect_password);
        waitFor(() -> dialog(message) != null);
        AlertDialog error = dialog(message);
        error.dismiss();
        // Once the error dialog is dismissed, the activity in Globals.mbl opens the login screen
        // again, and the user id stays -1.
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(Globals.mbl).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(-1, Globals.g_nUserId);
    }

    @Test
    public void cancelledLoginSaysLoginFailed() {
        LoginActivity login = signIn(null, null);
        login.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        // Delivers the cancelled result to the activity that started the login, as Android does on
        // return.
        shadowOf(Globals.mbl).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // closing it ends the app (System.exit), so it stays open here
        assertNotNull(dialog("Anmeldung fehlgeschlagen"));
    }

    @Test
    public void anAnswerWithTheErrorMarkerSignsInToo() throws Exception {
        // This is only the JSON part, 39 characters long. The handler sends "OK:ER:000039"
        // followed by it.
        String user = "{\"ID\":8,\"ADMIN\":0,\"LOG\":0,\"KMLMAIL\":\"\"}";
        // The shared server is stopped first so that the replacement can bind the same port,
        // 18080.
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
        server.createContext("/mbl", exchange -> {
            byte[] answer = String.format("OK:ER:%06d%s", user.length(), user).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        signIn("bernd@example.org", "bergauf");
        // Passes only if the app takes the user id 8 from an answer carrying the ER: marker.
        waitFor(() -> Globals.g_nUserId == 8);
    }
}
