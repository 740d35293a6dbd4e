package com.pg.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.pg.android.Activities.MblActivity;
import com.pg.android.DataClasses.MblBeacon;
import com.sun.net.httpserver.HttpServer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import stubs.MblServer;

/**
 * Starts the app as Android would, with the device parts (Bluetooth radio, BLE feature, granted
 * permissions) given by Robolectric's shadows and the server replacement from stubs/ on the port
 * that the app's URL strings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected HttpServer server;
    protected Path serverData;
    protected ActivityController<MblActivity> controller;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS);
        // the beacon library's scan service drives the radio: bound here as a plain messenger
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BeaconService.class),
                new ComponentName(app, BeaconService.class), new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        Field beaconManager = BeaconManager.class.getDeclaredField("sInstance");
        beaconManager.setAccessible(true);
        beaconManager.set(null, null);
        // Globals is static and outlives one test: start each test as a new process would
        Globals.mblBeacons.clear();
        Globals.mblBeacons.bNeedUpdate = false;
        Globals.mblBeacons.bLookForStartBeacon = false;
        Globals.mainMenu = null;
        Globals.m_bStarted = Globals.m_bReadyToStart = Globals.m_bDestReached = Globals.m_bDestReachedLately = false;
        Globals.m_bHasBeacons = Globals.m_bGetBeaconsRunning = Globals.m_bUploadRunning = false;
        Globals.m_bSonarTone = Globals.m_bSonarToneTaskRunning = false;
        Globals.mlTime = 0;
        Globals.g_nUserId = -1;
        GPSLoggerService.m_bServiceRunning = false;

        serverData = Files.createTempDirectory("mblserver");
        for (String f : new String[] {"users.txt", "beacons.txt"}) {
            Files.copy(Paths.get("stubs", f), serverData.resolve(f));
        }
        server = MblServer.start(18080, serverData);
    }

    @After
    public void stopServer() throws Exception {
        server.stop(0);
        // the activity's one-second timer would tick on into the next test: it ends as with the process
        if (controller != null) {
            Field timer = MblActivity.class.getDeclaredField("m_timer");
            timer.setAccessible(true);
            if (timer.get(controller.get()) != null) {
                ((Timer) timer.get(controller.get())).cancel();
            }
        }
    }

    /** A user that logged in on an earlier start, as Prefs keeps it. */
    protected void storeUser(boolean log) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("User", "anna@example.org").putString("Passwd", "geheim")
                .putBoolean("Log", log).putString("KMLMail", "kml@example.org").commit();
    }

    protected MblActivity launch() {
        controller = Robolectric.buildActivity(MblActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** One tick of the activity's one-second timer. */
    protected static void tick(MblActivity a) {
        a.new OneSecondTimerTask().run();
        ShadowLooper.idleMainLooper();
    }

    /** Ticks until the server's beacons are in the list and their regions registered. */
    protected static void loadBeacons(MblActivity a) throws InterruptedException {
        tick(a);
        waitFor(() -> !Globals.m_bGetBeaconsRunning);
        tick(a);
    }

    protected static MblBeacon beacon(String name) {
        for (MblBeacon b : Globals.mblBeacons) {
            if (name.equals(b.sName)) {
                return b;
            }
        }
        throw new AssertionError("no beacon " + name);
    }

    /** The beacon library reports a ranging result for the beacon's region to the app's RangeNotifiers. */
    protected static void range(MblActivity a, String name, int rssi) {
        Region region = beacon(name).region;
        Beacon seen = new Beacon.Builder().setId1(region.getId1().toString()).setId2(region.getId2().toString())
                .setId3(region.getId3().toString()).setRssi(rssi).setTxPower(-59).build();
        for (RangeNotifier notifier : a.mBeaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(seen), region);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The shown dialog whose title or message is the text, or null. */
    protected static AlertDialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** First column of the first row of a query on one of the app's databases, opened apart from the app's handle. */
    protected static String query(String dbPath, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** Runs the main looper until the condition holds (background tasks and the server answer meanwhile). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int n = 0; n < 100 && !condition.getAsBoolean(); n++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
