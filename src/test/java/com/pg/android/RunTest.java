/*
 * Times complete runs by feeding beacon readings through range. It checks the start, intermediate
 * and finish handling, the rows in tLog, tLogZW and tGpsLog, and the upload dialog that follows.
 * It also covers a start decided by signal strength alone, an intermediate ranged from GPS with
 * distance 0, and WriteResultsToDb without a database.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.pg.android.Activities.MblActivity;

import org.junit.Test;

public class RunTest extends AppTest {

    /**
     * Common prefix of the beacon keys stored in tLog and tLogZW; the three beacons differ only in
     * the last eight characters.
     */
    private static final String KEY = "A1B2C3D400004000800000000000AE01";

    @Test
    public void rangingTimesARunWritesItAndUploadsOnYes() throws Exception {
        storeUser(true);
        MblActivity a = launch();
        loadBeacons(a);
        TextView tvTime = a.findViewById(R.id.tvTime);
        TextView tvResult = a.findViewById(R.id.tvResult);

        a.findViewById(R.id.btnStart).performLongClick();
        range(a, "Start Talstation", -60);      // the first reading marks the start beacon,
        assertFalse(Globals.m_bStarted);
        range(a, "Start Talstation", -60);      // the next one starts the clock
        assertTrue(Globals.m_bStarted);
        tick(a);
        // Shortly after the start, the elapsed time shows as 0:00:0 plus one digit.
        assertTrue(tvTime.getText().toString().matches("0:00:0\\d"));

        range(a, "Zwischen Alm", -60);
        assertTrue(beacon("Zwischen Alm").bZwischenBeachonChecked);
        // Minimum run time set to 1000. The first finish reading comes too early, so lLastEntered
        // stays 0. After the 1100 ms sleep, the same reading finishes the run.
        Globals.g_nMinRundenzeit_pulverer = 1000;
        range(a, "Ziel Gipfel", -60);           // before the minimum run time: no finish
        assertEquals(0, beacon("Ziel Gipfel").lLastEntered);
        Thread.sleep(1100);
        range(a, "Ziel Gipfel", -60);
        assertTrue(beacon("Ziel Gipfel").bIsFinishedBeacon);

        tick(a);                                // the timer shows the results and asks
        assertFalse(Globals.m_bStarted);
        String results = tvResult.getText().toString();
        assertTrue(results, results.contains("Zwischen Alm erreicht nach 0:00:0"));
        assertTrue(results, results.matches("(?s).*Ziel Gipfel erreicht nach 0:00:0[12].*"));
        String run = "SELECT startBeacon||'/'||endBeacon||'/'||dauer||'/'||bGemeldet||'/'||nSportart FROM tLog";
        // The fields are start key, finish key, a duration of 1 or 2 depending on test speed,
        // bGemeldet 0 for not yet reported, and sport 2.
        assertTrue(query(Globals.currentDBPath, run).matches(KEY + "00010001/" + KEY + "00010003/[12]/0/2"));
        // The intermediate row points at the run through ID_LOG 1.
        assertEquals(KEY + "00010002/1", query(Globals.currentDBPath, "SELECT zwBeacon||'/'||ID_LOG FROM tLogZW"));
        assertEquals("1", query(Globals.currentDBLogPath, "SELECT COUNT(*) FROM tGpsLog WHERE sSIM='Start Lauf Start Talstation'"));

        AlertDialog upload = dialog(app.getString(R.string.results_upload));
        assertNotNull(upload);
        // Yes uploads the run. The answer replaces the result text and bGemeldet becomes 1.
        upload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> tvResult.getText().toString().contains("Punkte"));
        assertTrue(tvResult.getText().toString().matches("Start Talstation - Ziel Gipfel: 0:00:0[12] \\(15 Punkte\\)\nGesamt: 15 Punkte in 1 Läufen"));
        assertEquals("1", query(Globals.currentDBPath, "SELECT bGemeldet FROM tLog"));
    }

    @Test
    public void rssiStartNeedsAStrongSignalAndAnIntermediateNeedsADistance() throws Exception {
        storeUser(false);
        MblActivity a = launch();
        loadBeacons(a);
        beacon("Start Talstation").lDistStart = 0;     // the start RSSI of -70 alone decides
        a.findViewById(R.id.btnStart).performLongClick();
        // Two readings at -90 fall short of the start RSSI and do not start the run; a reading at
        // -60 does.
        range(a, "Start Talstation", -90);
        range(a, "Start Talstation", -90);
        assertFalse(Globals.m_bStarted);
        range(a, "Start Talstation", -60);
        assertTrue(Globals.m_bStarted);

        a.RangeBeaconsInRegionFromGps(beacon("Zwischen Alm").region, 0);   // a distance of 0 is out of range
        assertFalse(beacon("Zwischen Alm").bZwischenBeachonChecked);
    }

    @Test
    public void writingWithoutADatabaseReturnsMinusOne() {
        Globals.m_db = null;
        // A missing database gives -1 rather than an exception.
        assertEquals(-1, Globals.mblBeacons.WriteResultsToDb());
    }
}
