/*
 * Drives GPSLoggerService under Robolectric by feeding fixes through the shadow LocationManager.
 * It checks the notification text, the tGpsLog rows, GPS-assisted beacon ranging, the beacon
 * library restart when Bluetooth comes on, and the service's one-second timer. startService fills
 * lm, so it has to run before fix. Every test first stores a user and launches the main activity.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.pg.android.Activities.MblActivity;
import com.pg.android.DataClasses.MblBeacon;

import org.altbeacon.beacon.startup.RegionBootstrap;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

public class GpsLoggerTest extends AppTest {

    /**
     * Set by startService and used by fix to deliver locations, so fix can only follow
     * startService.
     */
    private LocationManager lm;

    /** Android creates the service that MblActivity.startLoggerService starts. */
    private GPSLoggerService startService() {
        lm = app.getSystemService(LocationManager.class);
        // Only onCreate runs here; the service is built directly rather than through an intent.
        return Robolectric.buildService(GPSLoggerService.class).create().get();
    }

    /** The GPS receiver reports a fix. */
    private void fix(double lat, double lon, float accuracy) {
        // Advances the main looper's clock by two seconds and runs what falls due, so each fix
        // arrives later than the one before.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(accuracy);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(loc);
        // Runs whatever the fix queued on the main looper before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    private String notificationText() {
        // getNotification gives null when nothing is posted under that id, so a missing
        // notification fails on n.extras rather than in an assertion.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        // String.valueOf turns missing text into "null", which then fails the comparison with a
        // readable message.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void fixesAreLoggedAndTheNotificationFollowsGps() {
        storeUser(true);
        launch();
        startService();

        fix(47.1, 11.2, 10);
        assertEquals("GPS OK", notificationText());
        // Longitude is stored as fX1 and latitude as fY1, so the fix at latitude 47.1, longitude
        // 11.2 reads back as 11.2/47.1.
        assertEquals("11.2/47.1/gps/10.0", query(Globals.currentDBLogPath, "SELECT fX1||'/'||fY1||'/'||sProvider||'/'||fAccuracy FROM tGpsLog"));
        // The same position with an accuracy of 500 m turns the text to Kein GPS, and the next 10
        // m fix restores it, so the status follows each fix's accuracy.
        fix(47.1, 11.2, 500);
        assertEquals("Kein GPS", notificationText());
        fix(47.1, 11.2, 10);
        assertEquals("GPS OK", notificationText());
        // Disabling the provider switches the text without any new fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals("Kein GPS", notificationText());
    }

    @Test
    public void fixesNearABeaconRangeItFromGpsAndOneOutsideExitsIt() throws Exception {
        storeUser(false);
        MblActivity a = launch();
        loadBeacons(a);
        // With m_bGpsAssistance set, the fixes below range the start beacon without any Bluetooth
        // reading.
        Globals.m_bGpsAssistance = true;
        startService();
        // The long press arms the run, which the start needs.
        a.findViewById(R.id.btnStart).performLongClick();
        MblBeacon start = beacon("Start Talstation");
        // One degree of latitude is about 111 km, so 0.00003 degrees comes to roughly 3.3 m.
        double lat = start.location.getLatitude() + 0.00003;    // about 3 m from the beacon

        fix(lat, start.location.getLongitude(), 10);
        // A single fix is not enough to put the beacon in range.
        assertFalse(start.bInRange);
        fix(lat, start.location.getLongitude(), 10);
        // The second fix ranges it, and bLastRangeFromGPS records that the range came from GPS.
        waitFor(() -> start.bInRange && start.bLastRangeFromGPS);
        // Two more fixes at the same spot then start the run.
        fix(lat, start.location.getLongitude(), 10);
        fix(lat, start.location.getLongitude(), 10);
        waitFor(() -> Globals.m_bStarted);

        fix(lat + 0.01, start.location.getLongitude(), 10);      // about a kilometre away
        // Leaving sets lLastLeave and takes the beacon out of range.
        waitFor(() -> start.lLastLeave > 0);
        assertFalse(start.bInRange);
    }

    @Test
    public void bluetoothOnRestartsTheBeaconLibrary() {
        storeUser(false);
        MblActivity a = launch();
        RegionBootstrap before = a.regionBootstrap;
        // Broadcasts that the adapter came on. The activity then has to build a new
        // RegionBootstrap, bind the beacon manager again and mark the AltBeacon service ready.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        assertNotNull(a.regionBootstrap);
        // A reused bootstrap object fails here.
        assertNotSame(before, a.regionBootstrap);
        assertTrue(a.mBeaconManager.isBound(a));
        assertTrue(a.m_bAltBeaconServiceReady);
    }

    @Test
    public void serviceTimerRunsTheBluetoothCheckThenCountsFromZero() {
        storeUser(false);
        launch();
        GPSLoggerService service = startService();
        // Starts two ticks short of the limit. With BLUETOOTH_CHECK_SECONDS = N, the counter goes
        // N-2 → N-1 on the first run. The second run reaches the limit, runs the Bluetooth check
        // and resets the counter to 0.
        service.m_nOneSecondCounter = GPSLoggerService.BLUETOOTH_CHECK_SECONDS - 2;
        // OneSecondTimerTask is an inner class, so it needs the service instance. run is called
        // directly instead of waiting on a timer.
        GPSLoggerService.OneSecondTimerTask task = service.new OneSecondTimerTask();
        task.run();
        assertEquals(GPSLoggerService.BLUETOOTH_CHECK_SECONDS - 1, service.m_nOneSecondCounter);
        task.run();
        assertEquals(0, service.m_nOneSecondCounter);
        assertFalse(Globals.m_bGpsFailureResetInProgress);
    }

    /** A scanner that the system refuses, as it does when the scan permission is gone. */
    @Implements(BluetoothLeScanner.class)
    public static class RefusedScanner extends ShadowBluetoothLeScanner {
        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            throw new SecurityException("scan refused");
        }
    }

    @Test
    @Config(shadows = RefusedScanner.class)
    public void aRefusedScanTestLetsTheNextCheckRun() {
        storeUser(false);
        launch();
        // The restart hits the refused scan. The reset flag still has to be clear afterwards, or
        // later checks would not run.
        startService().restartCompleteBluetooth();
        assertFalse(Globals.m_bGpsFailureResetInProgress);
    }
}
