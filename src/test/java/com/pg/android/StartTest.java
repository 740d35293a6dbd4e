/*
 * Checks the launch in three cases. With a stored user it looks at the main screen's texts, its
 * beacon bootstrap and its tone file. It checks the warning when the last run ended with the app,
 * and the login screen when no user is stored.
 */
package com.pg.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pg.android.Activities.LoginActivity;
import com.pg.android.Activities.MblActivity;

import org.junit.Test;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StartTest extends AppTest {

    @Test
    public void startShowsMainScreen() throws Exception {
        storeUser(false);
        MblActivity a = launch();

        assertEquals("Beacon Zeitmessung", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Start", ((Button) a.findViewById(R.id.btnStart)).getText().toString());
        assertEquals("Warte auf Beacon …", ((TextView) a.findViewById(R.id.tvBeacon)).getText().toString());
        // With a user stored, the launch starts no other activity.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertNotNull(a.regionBootstrap);
        // The destination tone in Prefs names a file whose bytes equal the raw ziel_zone resource.
        try (InputStream tone = a.getResources().openRawResource(R.raw.ziel_zone)) {
            assertArrayEquals(tone.readAllBytes(), Files.readAllBytes(Paths.get(Prefs.getDestTone(a).getPath())));
        }
    }

    @Test
    public void startAfterTheAppEndedDuringARunWarns() {
        storeUser(false);
        // Both flags together mark an app that was destroyed while a workout was active.
        Prefs.setDestroyCalled(app, true);
        Prefs.setWorkoutActiv(app, true);
        launch();
        assertNotNull(dialog("Die App wurde während des Laufes beendet !"));
    }

    @Test
    public void startWithoutUserOpensLogin() {
        MblActivity a = launch();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
