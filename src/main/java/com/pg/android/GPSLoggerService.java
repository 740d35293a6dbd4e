/*
 * Records GPS fixes from the platform location service, turns fixes near configured beacons into
 * beacon ranging or region exits, writes each fix to a log database and shows the GPS state in an
 * ongoing notification. onCreate builds that notification first. It then either starts the service
 * in the foreground (Android O and later) or takes a partial wake lock, and calls
 * startLoggerService. startLoggerService registers MyLocationListener and starts a one-second
 * timer that runs a Bluetooth scan check every 300 ticks. Listener callbacks post message codes to
 * the handler, which rebuilds the notification from the builder and intent that showNotification
 * stored. Setters write static fields and re-register the listener through restartLoggerService.
 */
package com.pg.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.pg.android.Activities.MblActivity;
import com.pg.android.DataClasses.MblBeacon;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.bluetooth.BluetoothMedic;

/**
 * Handler leak warnings are suppressed for the whole class because the handler below is an
 * anonymous inner class that holds a reference to the service.
 */
@SuppressLint("HandlerLeak")
public class GPSLoggerService extends Service {

    private static final String tag = GPSLoggerService.class.getSimpleName();

    /**
     * Static, so it is shared by every instance of the service. It keeps a second
     * startLoggerService call from registering another listener until shutdownLoggerService clears
     * it.
     */
    public static Boolean m_bServiceRunning = false;

    /**
     * Zero asks for updates as often as possible. On Android M and later, startLoggerService
     * changes 0 to 1000 ms before it registers the listener.
     */
    private static int minTimeMillis = 0;
    private static int minDistanceMeters = 0; // Meter
    /**
     * A fix whose reported accuracy is worse than this value counts as a bad signal. A fix that
     * reports no accuracy at all is accepted.
     */
    private static float minAccuracyMeters = 100;
    private static LocationManager lm;
    private static LocationListener locationListener;
    /**
     * Read on every callback, so changing it takes effect without a restart.
     */
    private static boolean showingDebugToast = false;
    private static String sLastGpsMsg = "";
    /**
     * Keeps up to seven fractional digits, for example 48.12345678 becomes "48.1234568".
     */
    private final DecimalFormat sevenSigDigits = new DecimalFormat("0.#######");
    /**
     * Produces a 14-digit local-time string of the kind that is stored in the gmtTimeStamp column.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    /**
     * Starts at -1, which matches none of the provider status codes, so the first onStatusChanged
     * is always treated as a change.
     */
    private int lastStatus = -1;
    /**
     * The builder, notification and pending intent are created in showNotification and then reused
     * by the handler for every later update.
     */
    NotificationCompat.Builder builder = null;
    Notification notification = null;
    PendingIntent pendingNotificationIntent = null;
    /**
     * True once a fix has led to a database write. Any status change clears it, so the next stored
     * fix sends GPS_FIX again.
     */
    private boolean m_bHasFix = false;
    /**
     * Starts true, so the first accurate fix produces a GPS_FIX notification.
     */
    private boolean m_bBadGpsSignal = true;

    Timer oneSecondTimer = null;
    /**
     * The timer thread increments it, and RestartBluetoothRunnable sets it back to zero.
     */
    public int m_nOneSecondCounter = 0;
    /**
     * Seconds counted before the Bluetooth scan check runs.
     */
    static final int BLUETOOTH_CHECK_SECONDS = 300;
    /**
     * Scheduled with a 3 s delay and a 1 s period, so the 300th tick, and with it the first check,
     * comes about 302 s after start.
     */
    public class OneSecondTimerTask extends TimerTask {
        @Override
        public void run() {
            m_nOneSecondCounter++;
            // Runs on the timer's thread; the check sets the count back to zero.
            if (m_nOneSecondCounter >= BLUETOOTH_CHECK_SECONDS) {
                // run() is called directly, so the check runs on the timer thread and holds back
                // further ticks until it returns.
                new RestartBluetoothRunnable(GPSLoggerService.this).run();
            }
        }
    }

    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            // A null location is ignored before any state changes.
            if (loc == null) {
                return;
            }
            try{
                if (Globals.m_bLog) {
                    Message message = new Message();
                    // The code is chosen from the signal state left by the previous fix, because
                    // this fix has not been judged yet. The location text becomes the notification
                    // text in place of the title.
                    message.what = m_bBadGpsSignal ? NOTIFICATION_GPS_GONE : NOTIFICATION_GPS_FIX;
                    message.obj = new String(" " + loc.toString());
                    handler.sendMessage(message);
                }
                // set only when the location was written to the log database
                boolean bSuccess = false;
                try{
                    // Stays 0 unless some beacon reaches its count threshold on this fix. If
                    // several beacons do, the last one in the list sets the value that is logged
                    // as fDistance.
                    double gpsDistance = 0.0;
                    // && binds tighter than ||, so the test reads (has accuracy and accuracy <=
                    // limit) or no accuracy. With a limit of 100, accuracy 150 goes to the bad
                    // branch, while a fix with no accuracy is accepted.
                    if (loc.hasAccuracy() && loc.getAccuracy() <= minAccuracyMeters || !loc.hasAccuracy()) {
                        //GPS Assist
                        try{
                            if (Globals.m_bGpsAssistance == true){
                                for (final MblBeacon b : Globals.mblBeacons) {
                                    final double fGpsDist = loc.distanceTo(b.location);
                                    // The counter is not reset when a fix falls outside the
                                    // radius, so it counts in-radius fixes since the last trigger,
                                    // not consecutive ones. With a threshold of 3, the third such
                                    // fix triggers.
                                    if(fGpsDist < Globals.m_nGpsRadius){
                                        b.nActGpsPosCnt++;
                                        Globals.log(b.sName + " GPS Ranging Distanz " + fGpsDist + " < " + Globals.m_nGpsRadius + " Count:" + b.nActGpsPosCnt + " von " + Globals.m_nGpsPosUntilEnterBeacon);
                                        if (b.nActGpsPosCnt >= Globals.m_nGpsPosUntilEnterBeacon) {
                                            gpsDistance = fGpsDist;
                                            // Ranging starts when the beacon is not in range, has
                                            // no distance, is farther away than the GPS distance
                                            // (for example 40 against 25), or was last ranged from
                                            // GPS.
                                            if (!b.bInRange || b.fDistance == 0 || (b.fDistance > 0 && b.fDistance > fGpsDist) || b.bLastRangeFromGPS) {
                                                // The ranging call runs on the AsyncTask executor,
                                                // so the location callback does not wait for it.
                                                AsyncTask.execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Globals.log("GPS call Ranging Region from GPS " + fGpsDist);
                                                        Globals.mbl.RangeBeaconsInRegionFromGps(b.region, fGpsDist);
                                                    }
                                                });
                                            } else {
                                                Globals.logBeacon(b.sName, "GPS Ranging Bedingung nicht erfuellt. " + b.bInRange + "/" + b.fDistance + "/" + b.bLastRangeFromGPS + ":" + fGpsDist);
                                            }
                                            // Reset whether or not ranging was started, so the
                                            // next trigger needs the full count again.
                                            b.nActGpsPosCnt = 0;
                                            Globals.log("GPS " + b.sName + " " + b.nActGpsPosCnt);
                                        }
                                    } else if (b.bLastRangeFromGPS && b.bInRange){
                                        b.bInRange = false;
                                        AsyncTask.execute(new Runnable(){
                                            @Override
                                            public void run() {
                                                Globals.log("GPS call Exit Region From GPS");
                                                Globals.mbl.ExitRegion(b.region, false);
                                            }
                                        });

                                    }
                                }
                            }
                        }catch (Exception e){
                            // A failure in beacon assistance is logged and does not stop the
                            // last-location update or the database write.
                            Globals.log("onLocationChanged GPS Assistance " + e.getLocalizedMessage());
                        }
                        // Only fixes that pass the accuracy test become the shared last location.
                        Globals.m_lastLocation = loc;
                        // bei Erfolg und letztem Fehler
                        if (m_bBadGpsSignal) {
                            Globals.log("onLocationChanged GPS GOOD ");
                            handler.sendEmptyMessage(NOTIFICATION_GPS_FIX);
                            m_bBadGpsSignal = false;
                        }
                    } else {
                        if (!m_bBadGpsSignal){
                            Globals.log("onLocationChanged GPS BAD");
                            handler.sendEmptyMessage(NOTIFICATION_GPS_GONE);
                            m_bBadGpsSignal = true;
                        }
                    }
                    // DB Protokollieren
                    if (Globals.m_bLog) {
                        if (Globals.m_dbLog != null){
                            if(Globals.m_dbLog.isOpen()){
                                bSuccess = true;
                                try{
                                    // getTime is the current instant; the locale only picks the
                                    // calendar rules, and timestampFormat formats the result in
                                    // the default time zone.
                                    Calendar calendar = new GregorianCalendar(Locale.GERMANY);
                                    // Numeric values are joined into the SQL text, and the five ?
                                    // slots are bound in order: user, today, timestamp, provider,
                                    // version. Speed is converted from m/s to km/h, so 10 m/s is
                                    // stored as 36.0.
                                    Globals.m_dbLog.execSQL("INSERT INTO tGpsLog(sSIM,fX1,fY1,dtStart,lTimestamp,fAltitude,gmtTimeStamp,fSpeed,fAccuracy, sProvider, sProgVersion, fDistance)"
                                            + " VALUES(?," + loc.getLongitude() + "," + loc.getLatitude() + ",?," + System.currentTimeMillis() + "," + loc.getAltitude()  + ",?," + ((loc.getSpeed() * 3.6f)) + "," + loc.getAccuracy() + ",?,?," + String.valueOf(gpsDistance) + ");",
                                            new Object[]{Globals.g_sUser + (m_bBadGpsSignal ? " GPS bad !" : ""), String.valueOf(Globals.Today()), timestampFormat.format(calendar.getTime()), String.valueOf(loc.getProvider()), String.valueOf(Globals.sVersion)});
                                }catch (Exception e){
                                    Globals.log("onLocationChanged write LogDB " +e.getLocalizedMessage());
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    Globals.log(e.getLocalizedMessage());
                }

                String msg = "?";
                // bSuccess depends only on logging being on and the database being open, not on
                // the accuracy test. The fix/gone messages here fire only when m_bHasFix changes.
                if (bSuccess) {
                    msg = "Location stored: \nLat: " + sevenSigDigits.format(loc.getLatitude()) + " \nLon: " + sevenSigDigits.format(loc.getLongitude()) + " \nAlt: " + (loc.hasAltitude() ? loc.getAltitude() + "m" : "?") + " \nAcc: " + (loc.hasAccuracy() ? loc.getAccuracy() + "m" : "?");
                    if (!m_bHasFix) {
                        m_bHasFix = true;
                        handler.sendEmptyMessage(NOTIFICATION_GPS_FIX);
                    }
                } else {
                    if (m_bHasFix) {
                        handler.sendEmptyMessage(NOTIFICATION_GPS_GONE);
                    }
                    m_bHasFix = false;
                    msg = "Location not accurate enough: \nLat: " + sevenSigDigits.format(loc.getLatitude()) + " \nLon: " + sevenSigDigits.format(loc.getLongitude()) + " \nAlt: " + (loc.hasAltitude() ? loc.getAltitude() + "m" : "?") + " \nAcc: " + (loc.hasAccuracy() ? loc.getAccuracy() + "m" : "?");
                }
                if (showingDebugToast) {
                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                Globals.log("onLocationChanged " +  e.getLocalizedMessage());
            }
        }

        // **********************************************************************************************
        public void onProviderDisabled(String provider) {
            try{
                if (showingDebugToast) {
                    Toast.makeText(getBaseContext(), "onProviderDisabled: " + provider, Toast.LENGTH_SHORT).show();
                }
                // The comparison ignores case, so the platform's "gps" provider name matches.
                if (provider.equalsIgnoreCase("GPS")) {
                    handler.sendEmptyMessage(NOTIFICATION_GPS_GONE);
                }
            }catch (Exception e){
                Globals.log("onProviderDisabled " + e.getLocalizedMessage());
            }
        }

        public void onProviderEnabled(String provider) {
            try{
                if (showingDebugToast) {
                    Toast.makeText(getBaseContext(), "onProviderEnabled: " + provider, Toast.LENGTH_SHORT).show();
                }
                // A re-enabled GPS provider is shown as available but without a position until an
                // accurate fix arrives.
                if (provider.equalsIgnoreCase("GPS")) {
                    handler.sendEmptyMessage(NOTIFICATION_GPS_AVAIBLE);
                }
            }catch (Exception e){
                Globals.log("onProviderEnabled " + e.getLocalizedMessage());
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            try {
                String showStatus = null;
                // A repeated status sends nothing. For example, AVAILABLE followed by
                // TEMPORARILY_UNAVAILABLE posts GPS_GONE once. An unknown status leaves showStatus
                // null, and the toast then shows "null".
                if (status != lastStatus) {
                    m_bHasFix = false;
                }
                if (status == LocationProvider.AVAILABLE) {
                    showStatus = "Available";
                    if (status != lastStatus) {
                        handler.sendEmptyMessage(NOTIFICATION_GPS_AVAIBLE);
                    }
                }
                if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    showStatus = "Temporarily Unavailable";
                    if (status != lastStatus) {
                        handler.sendEmptyMessage(NOTIFICATION_GPS_GONE);
                    }
                }
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    showStatus = "Out of Service";
                    if (status != lastStatus) {
                        handler.sendEmptyMessage(NOTIFICATION_GPS_GONE);
                    }
                }
                if (status != lastStatus && showingDebugToast) {
                    Toast.makeText(getBaseContext(), "new status: " + showStatus, Toast.LENGTH_SHORT).show();
                }
                lastStatus = status;
            }catch (Exception e){
                Globals.log("onStatusChanged " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Lets a client bound in the same process get the service instance and call its setters
     * directly.
     */
    public class LocalBinder extends Binder {
        public GPSLoggerService getService() {
            return GPSLoggerService.this;
        }
    }

    public final IBinder mBinder = new LocalBinder();

    public void startLoggerService(){
        try{
            // Without fine location permission, the method returns before setting the running
            // flag, so a later call can try again once permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    handler.sendEmptyMessage(NOTIFICATION_GPS_GONE);
                    Globals.log("GPS Berechtigung fehlt");
                    return;
                }
                if (minTimeMillis == 0) minTimeMillis = 1000;
            }

            // Repeated calls do nothing until shutdownLoggerService clears the flag.
            if (m_bServiceRunning) return;
            m_bServiceRunning = true;
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new MyLocationListener();
            // Only the GPS provider is requested, using the current static time and distance
            // values.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, minDistanceMeters, locationListener);
            // Shows "no GPS" until the first accurate fix changes the state.
            handler.sendEmptyMessage(NOTIFICATION_GPS_GONE);
            // shutdownLoggerService sets the timer to null after cancelling it, because a
            // cancelled Timer cannot schedule again. That makes this branch create a fresh one.
            if (oneSecondTimer == null)
                oneSecondTimer = new Timer();
            m_nOneSecondCounter = 0;
            oneSecondTimer.schedule(new OneSecondTimerTask(), 3000, 1000);
        }catch (Exception ex) {
            Globals.log("startLoggerService " + ex.getLocalizedMessage());
        }
    }

    public void shutdownLoggerService(){
        try {
            // Updates are removed with the same listener object before the reference is dropped;
            // once it is null it can no longer be unregistered.
            if (lm != null  && locationListener != null){
                lm.removeUpdates(locationListener);
            }
            if(locationListener != null){
                locationListener = null;
            }
            try{
                if (oneSecondTimer != null){
                    oneSecondTimer.cancel();
                    oneSecondTimer.purge();
                }
                oneSecondTimer = null;
            }catch (Exception ex){
                Globals.log("Livecycle shutdownLoggerService OneSecondTimer " + ex.getLocalizedMessage());
            }
            // Cleared last so that startLoggerService can register a listener again.
            m_bServiceRunning = false;
        } catch (Exception e) {
            Globals.log("Livecycle shutdownLoggerService " + e.getLocalizedMessage());
        }
    }

    /**
     * Used by the setters so that new time, distance or accuracy values take effect.
     */
    public void restartLoggerService(){
        shutdownLoggerService();
        startLoggerService();
    }

    public void restartCompleteBluetooth() {
        // A global flag prevents overlapping checks. It is set before the scan test and cleared on
        // both the normal path and the exception path.
        if (Globals.m_bGpsFailureResetInProgress == true)
            return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Globals.m_bGpsFailureResetInProgress = true;
                // If the first scan test fails, the method optionally enables power cycling, turns
                // on failure notifications with the red icon and runs the test again.
                if (!medic.runScanTest(Globals.context)) {
                    if (Globals.m_bGpsBluetoothOnOff) {
                        medic.enablePowerCycleOnFailures(Globals.context);
                    }
                    medic.setNotificationsEnabled(true, R.mipmap.loggerservice_red);
                    medic.runScanTest(Globals.context);
                }
                Globals.m_bGpsFailureResetInProgress = false;
            }
        }catch (Exception e) {
            Globals.m_bGpsFailureResetInProgress = false;
            Globals.log(e.getLocalizedMessage());
        }
    }

    /**
     * Message.what codes posted to the handler. Each maps to a title and an icon.
     */
    public static final int NOTIFICATION_GPS_FIX = 2;
    public static final int NOTIFICATION_NETWORK_FIX = 3;
    public static final int NOTIFICATION_GPS_AVAIBLE = 0;
    public static final int NOTIFICATION_GPS_GONE = 1;
    private BluetoothMedic medic = BluetoothMedic.getInstance();
    /**
     * Null until onCreate sets it. The handler drops every message that arrives before then.
     */
    private NotificationManager mNM = null;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (mNM == null) return;
                String message = "";
                String sTitle = "";
                int nIcon = R.mipmap.baseline_gps_not_fixed_white_48;
                switch (msg.what) {
                    case NOTIFICATION_GPS_FIX:
                        sTitle = "GPS OK";
                        nIcon = R.mipmap.baseline_gps_fixed_white_48;
                        break;
                    case NOTIFICATION_NETWORK_FIX:
                        sTitle = "NETWORK OK";
                        break;
                    case NOTIFICATION_GPS_AVAIBLE:
                        sTitle = "GPS verfügbar aber keine Position";
                        break;
                    case NOTIFICATION_GPS_GONE:
                        sTitle = "Kein GPS";
                        break;
                    default:
                        sTitle = "Unknown Message";
                        nIcon = R.mipmap.baseline_gps_off_white_48;
                        break;
                }
                if (msg.obj != null) {
                    message = msg.obj.toString();
                }
                // Reuses the builder from showNotification, so settings made there persist.
                // setOnlyAlertOnce keeps updates from alerting again.
                notification = builder.setContentIntent(pendingNotificationIntent)
                        .setSmallIcon(nIcon)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.title_notification))
                        .setChannelId("GPS Benachrichtigungen")
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setUsesChronometer(true)
                        .setContentText(message.isEmpty() ? sTitle : message).build();
                // The same id replaces the notification shown at start, including the foreground
                // one.
                mNM.notify(NOTIFICATION_ID, notification);
                if (Globals.m_bLog) Globals.log("Notification handleMessage " + sTitle);
            }catch (Exception ex){
                Globals.log(ex.getLocalizedMessage());
            }
        }
    };

    /**
     * Used only before Android O, where no foreground notification keeps the service running.
     */
    PowerManager.WakeLock wl = null;

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            sLastGpsMsg = "";
            // mNM must be set before showNotification, which reads the notification channel
            // through it.
            mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notification = showNotification();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(NOTIFICATION_ID, notification);
            } else {
                // Any lock still held is released before a new one is created.
                if (wl != null) {
                    if (wl.isHeld())
                        wl.release();
                }
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
                wl.acquire();
            }

            startLoggerService();
        } catch (Exception ex) {
            Globals.log("Livecycle onCreate GPS Service " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            shutdownLoggerService();
            if (mNM != null){
                // cancelAll below also removes the notification with NOTIFICATION_ID.
                mNM.cancel("GPS Logger stopped", 0);
                mNM.cancelAll();
            }

            // Only a held lock is released, which avoids an exception on a lock that is not held.
            if (wl != null) {
                if (wl.isHeld())
                    wl.release();
            }
            Globals.log("Livecycle onDestroy GPS Logger");
            super.onDestroy();
        } catch (Exception e) {
            Globals.log("Livecycle onDestroy GPS Logger " + e.getLocalizedMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Each setter that changes a location parameter writes the static value and re-registers the
     * listener. A value of 0 here is raised to 1000 on Android M and later.
     */
    public void setMinTimeMillis(int minTimeMillis) {
        GPSLoggerService.minTimeMillis = minTimeMillis;
        restartLoggerService();
    }

    public long getMinTimeMillis() {
        return minTimeMillis;
    }

    public void setMinDistanceMeters(int minDistanceMeters) {
        GPSLoggerService.minDistanceMeters = minDistanceMeters;
        restartLoggerService();
    }

    public long getMinDistanceMeters() {
        return minDistanceMeters;
    }

    public float getMinAccuracyMeters() {
        return minAccuracyMeters;
    }

    /**
     * The new value is read on the next fix; the restart also re-registers the listener.
     */
    public void setMinAccuracyMeters(float minAccuracyMeters) {
        GPSLoggerService.minAccuracyMeters = minAccuracyMeters;
        restartLoggerService();
    }

    /**
     * No restart is needed because every callback reads the flag.
     */
    public void setShowingDebugToast(boolean showingDebugToast) {
        GPSLoggerService.showingDebugToast = showingDebugToast;
    }

    public boolean isShowingDebugToast() {
        return showingDebugToast;
    }

    /**
     * Shared by startForeground, showNotification and the handler, so all of them update a single
     * notification.
     */
    private static final int NOTIFICATION_ID = 100;

    /**
     * On Android O and later, reuses an existing channel or creates a high-importance one. It
     * creates the builder only once and points the notification at MblActivity. On failure it
     * returns null.
     */
    private Notification showNotification() {
        try{
            String NOTIFICATION_CHANNEL_ID = "GPS Benachrichtigungen";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = mNM.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                Boolean bBlocked = false;
                if (mChannel != null) {
                    bBlocked = mChannel.getImportance() == NotificationManager.IMPORTANCE_NONE;
                } else {
                    mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.title_notification), mNM.IMPORTANCE_HIGH);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.YELLOW);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    mChannel.enableVibration(false);
                    mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setShowBadge(true);
                    mChannel.setBypassDnd(true);
                    mNM.createNotificationChannel(mChannel);;
                }
            }
            if (builder == null)
                builder = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID);
            Intent intent = new Intent(this, MblActivity.class);
            pendingNotificationIntent = PendingIntent.getActivity(this, 0,intent, 0);

            notification = builder.setContentIntent(pendingNotificationIntent)
                    .setSmallIcon(R.mipmap.baseline_gps_not_fixed_white_48)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getString(R.string.title_notification))
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setOngoing(true)
                    .setContentText("GPS Logger started").build();

            // On Android O and later the notification is posted by startForeground in onCreate
            // instead of here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mNM.notify(NOTIFICATION_ID, notification);
                if (Globals.m_bLog) Globals.log("Notification showNotification GpsLogger Started");
            }

            return notification;
        } catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

}
