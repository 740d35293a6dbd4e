/*
 * Exercises the main activity's options menu. It covers the settings screen with its distance and
 * RSSI fields and tone picker, the sonar toggle, and mailing and then clearing the log database.
 * Each test stores a user, launches, picks items from Globals.mainMenu through
 * onOptionsItemSelected, and reads the effects back from Globals, Prefs and the database files.
 */
package com.pg.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;

import com.pg.android.Activities.MblActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;

public class MenuTest extends AppTest {

    @Test
    public void settingsRoundTripThroughTheSettingsScreen() {
        storeUser(false);
        MblActivity a = launch();
        // Sets admin rights, then rebuilds the menu with RefreshMenu so that Globals.mainMenu
        // reflects them before the settings item is picked.
        Globals.m_bAdmin = true;
        a.RefreshMenu(null);
        a.onOptionsItemSelected(Globals.mainMenu.findItem(MblActivity.MENU_SETTINGS));
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());

        Settings s = Robolectric.buildActivity(Settings.class, intent).setup().get();
        EditText meterStart = s.findViewById(R.id.etMeterStart);
        // The screen opens with a start distance of 3.0, a start RSSI of -60, and the distance
        // option selected.
        assertEquals("3.0", meterStart.getText().toString());
        assertEquals("-60", ((EditText) s.findViewById(R.id.etRSSIStart)).getText().toString());
        assertTrue(((RadioButton) s.findViewById(R.id.rbMeterStart)).isChecked());
        meterStart.setText("2.5");
        // Choosing RSSI for stopping clears the distance-stop option.
        s.findViewById(R.id.rbRSSIStop).performClick();
        assertFalse(((RadioButton) s.findViewById(R.id.rbMeterStop)).isChecked());
        ((EditText) s.findViewById(R.id.etRSSIStop)).setText("-75");

        s.findViewById(R.id.btnSetToneZiel).performClick();
        Intent picker = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Returns a picked tone as the picker would. Globals.enterZiel takes it at once, before
        // the screen closes.
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, Globals.enterZiel);

        // The values are checked after the screen's result reaches the main activity. The 2.5
        // start distance, the -75 stop RSSI and the tone then show up in Globals and in Prefs, and
        // the beacon list is flagged for an update.
        s.onBackPressed();
        shadowOf(a).receiveResult(intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(2.5, Globals.m_nNahfeldMeterStart, 0);
        assertFalse(Globals.m_bNahfeldMeterActivStop);
        assertEquals(-75, Globals.m_nNahfeldRssiStop);
        assertEquals(2.5, Prefs.getNahfeldDistanceStart(app), 0);
        assertEquals(-75, Prefs.getNahfeldRssiStop(app));
        assertEquals(tone, Prefs.getDestTone(app));
        assertTrue(Globals.mblBeacons.bNeedUpdate);

        // The default button points the tone back at the ziel_zone sound file.
        s.findViewById(R.id.btnSetToneDefault).performClick();
        assertTrue(Globals.enterZiel.toString().endsWith("/ziel_zone.wav"));
    }

    /** Counts the tone generators that are handed back to the system. */
    @Implements(ToneGenerator.class)
    public static class ReleasedToneGenerator extends ShadowToneGenerator {
        /**
         * Static and never reset; only the sonar test reads it.
         */
        static int released;

        @Implementation
        protected void release() {
            // Counts the call without releasing anything. Played tones are still recorded by
            // ShadowToneGenerator.
            released++;
        }
    }

    @Test
    @Config(shadows = ReleasedToneGenerator.class)
    public void sonarToggleStartsAndStopsTheBeeping() throws Exception {
        storeUser(false);
        MblActivity a = launch();
        Globals.m_fActDistance = 0.5;
        MenuItem sonar = Globals.mainMenu.findItem(R.id.action_tone_test);

        // The same item toggles. The first selection starts the tone task and tones get played.
        // The second clears m_bSonarTone at once, and the task then ends and releases its
        // generator exactly once.
        a.onOptionsItemSelected(sonar);
        waitFor(() -> Globals.m_bSonarToneTaskRunning && !ShadowToneGenerator.getPlayedTones().isEmpty());
        a.onOptionsItemSelected(sonar);
        assertFalse(Globals.m_bSonarTone);
        waitFor(() -> !Globals.m_bSonarToneTaskRunning);
        assertEquals(1, ReleasedToneGenerator.released);
    }

    @Test
    public void logDatabaseIsMailedThenEmptied() {
        storeUser(true);
        MblActivity a = launch();
        a.findViewById(R.id.btnStart).performLongClick();      // writes a tGpsLog row

        // The log goes out through a chooser that wraps a send intent. That intent is addressed to
        // the stored KML mail address and carries the log file as its stream.
        a.onOptionsItemSelected(Globals.mainMenu.findItem(MblActivity.MENU_LOG_EMAIL));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"kml@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.fromFile(new File(Globals.currentDBLogPath)), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // Mailing leaves the log database open and its row in place.
        assertTrue(Globals.m_dbLog.isOpen());
        assertEquals("1", query(Globals.currentDBLogPath, "SELECT COUNT(*) FROM tGpsLog"));

        // Deleting empties all three log tables. A success dialog follows once the looper runs.
        a.onOptionsItemSelected(Globals.mainMenu.findItem(MblActivity.MENU_LOG_DELETE));
        for (String table : new String[] {"tGpsLog", "tBeaconLog", "tExceptionLog"}) {
            assertEquals(table, "0", query(Globals.currentDBLogPath, "SELECT COUNT(*) FROM " + table));
        }
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog("Erfolgreich"));
    }
}
