/*
 * Checks the points upload from the menu. The item is disabled with no runs and enabled once tLog
 * holds an unreported run. When the server cannot be reached the run stays unreported, and a later
 * upload marks it reported and disables the item.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.pg.android.Activities.MblActivity;

import org.junit.Test;

import stubs.MblServer;

public class UploadTest extends AppTest {

    private static final String KEY = "A1B2C3D400004000800000000000AE01";

    private static boolean uploadEnabled() {
        return Globals.mainMenu.findItem(MblActivity.MENU_POINTS).isEnabled();
    }

    @Test
    public void uploadNeedsAnUnreportedRunAndKeepsItWhenTheServerIsDown() throws Exception {
        storeUser(false);
        MblActivity a = launch();
        TextView tvResult = a.findViewById(R.id.tvResult);
        assertFalse(uploadEnabled());

        // The unreported run is written straight into the app's database. Its dauer of 754 seconds
        // is 12 × 60 + 34, shown later as 0:12:34.
        ContentValues run = new ContentValues();
        run.put("startBeacon", KEY + "00010001");
        run.put("endBeacon", KEY + "00010003");
        run.put("startDate", "20261217100000");
        run.put("endDate", "20261217101234");
        run.put("dauer", 754);
        run.put("bGemeldet", 0);
        run.put("bMelden", 1);
        run.put("nSportart", 1);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Globals.currentDBPath, null, SQLiteDatabase.OPEN_READWRITE);
        db.insert("tLog", null, run);
        db.close();
        // The menu only sees the new row once RefreshMenu runs.
        a.RefreshMenu(null);
        assertTrue(uploadEnabled());

        // With the server stopped, the request fails with Connection refused and bGemeldet stays
        // 0.
        server.stop(0);
        a.onOptionsItemSelected(Globals.mainMenu.findItem(MblActivity.MENU_POINTS));
        waitFor(() -> tvResult.getText().toString().contains("Connection refused") && !Globals.m_bUploadRunning);
        assertEquals("0", query(Globals.currentDBPath, "SELECT bGemeldet FROM tLog"));
        assertTrue(uploadEnabled());

        // A new server on the same port with the same data answers the retry.
        server = MblServer.start(18080, serverData);
        a.onOptionsItemSelected(Globals.mainMenu.findItem(MblActivity.MENU_POINTS));
        waitFor(() -> tvResult.getText().toString().contains("Punkte"));
        assertEquals("Start Talstation - Ziel Gipfel: 0:12:34 (10 Punkte)\nGesamt: 10 Punkte in 1 Läufen", tvResult.getText().toString());
        assertEquals("1", query(Globals.currentDBPath, "SELECT bGemeldet FROM tLog"));
        assertFalse(uploadEnabled());
    }
}
