/*
 * Holds process-wide static state that activities, services and background tasks read and write
 * directly. Load binds the state to the main activity, reads the stored settings through Prefs,
 * copies the default tones and opens the two SQLite databases; Save writes the same settings back.
 * The server helpers build the query string with the user's credentials, send the request and
 * strip the protocol prefix, optionally through AesTransport when m_bAES is set.
 * getBeaconsFromServer fills mblBeacons on a pool thread and raises its bNeedUpdate flag. The
 * logging helpers write to logcat and, when m_bLog is set, also to the log database.
 */
package com.pg.android;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;

import com.pg.android.Activities.MblActivity;
import com.pg.android.DataClasses.MblBeacon;
import com.pg.android.DataClasses.MblBeacons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's shared state: the running activity, the beacon list, the run flags, the user and the
 * settings that Prefs stores, the two databases, and small helpers used by every part.
 */
public class Globals {

    private static final String TAG = "MBL";

    public enum SPORT { NONE, WALK, RUN, SNOW, SKI }

    public static Context context = null;
    public static MblActivity mbl = null;
    /**
     * Final, so callers may lock on it; getBeaconsFromServer adds to it under that lock.
     */
    public static final MblBeacons<MblBeacon> mblBeacons = new MblBeacons<MblBeacon>();
    public static Menu mainMenu = null;
    public static String sVersion = "";
    public static SPORT actSport = SPORT.NONE;

    public static boolean m_bStarted = false;
    public static boolean m_bReadyToStart = false;
    public static boolean m_bDestReached = false;
    public static boolean m_bDestReachedLately = false;
    public static boolean m_bHasBeacons = false;
    public static boolean m_bGetBeaconsRunning = false;
    public static boolean m_bUploadRunning = false;
    public static boolean m_bSonarTone = false;
    public static boolean m_bSonarToneTaskRunning = false;
    public static boolean m_bGpsFailureResetInProgress = false;
    /**
     * Start time of the running run in ms, 0 when there is none.
     */
    public static long mlTime = 0;
    /**
     * Minimum run time in ms: the finish beacon stops a run only after it.
     */
    public static int g_nMinRundenzeit_pulverer = 60 * 1000;
    /**
     * -1 stands for no distance measured yet.
     */
    public static double m_fActDistance = -1;
    public static Location m_lastLocation = null;
    public static long m_lLastRanging = 0;
    public static long m_lLastRangingDiff = 0;

    public static NotificationChannel notification_channel_beaconservice = null;
    public static Notification.Builder notification_builder_beaconservice = null;

    public static String g_sUser = "";
    public static String g_sPasswd = "";
    /**
     * -1 until the server confirms the user in this session.
     */
    public static int g_nUserId = -1;
    public static Date g_lastServerContact = null;
    /**
     * Switches both credentials() and serverRequest() to AesTransport; Load and Save neither read
     * nor write it.
     */
    public static boolean m_bAES = false;
    /**
     * Basic authentication is added only when both this and m_sHttpPasswd are non-empty.
     */
    public static String m_sHttpUser = "";
    public static String m_sHttpPasswd = "";
    public static String m_sKmlMail = "";
    public static boolean m_bAdmin = false;
    public static boolean m_bLog = false;
    public static boolean m_bGpsAssistance = false;
    public static boolean m_bGpsBluetoothOnOff = false;
    public static int m_nGpsRadius = 30;
    public static int m_nGpsPosUntilEnterBeacon = 2;

    /**
     * Defaults only; Load replaces these with the stored values.
     */
    public static double m_nNahfeldMeterStart = 3.0;
    public static int m_nNahfeldRssiStart = -60;
    public static boolean m_bNahfeldMeterActivStart = true;
    public static double m_nNahfeldMeterStop = 10.0;
    public static int m_nNahfeldRssiStop = -80;
    public static boolean m_bNahfeldMeterActivStop = true;

    /**
     * A null tone plays nothing in playSound.
     */
    public static Uri enterNahzoneStart = null;
    public static Uri enterZiel = null;
    public static Uri enterNahzoneZiel = null;

    public static SQLiteDatabase m_db = null;
    public static SQLiteDatabase m_dbLog = null;
    /**
     * Kept so execSQL and taskUploadResults can reopen a database after it was closed.
     */
    public static String currentDBPath = "";
    public static String currentDBLogPath = "";

    /**
     * Always a decimal point, so the text stays valid SQL in any locale.
     */
    public static final DecimalFormat sevenSigDigits = new DecimalFormat("0.#######", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * context must be assigned first, because every Prefs call, copyDefaultTones and openDb use
     * it. The tones are copied before the tone settings are read, so the files under the external
     * files folder already exist when the Uris are loaded.
     */
    public static void Load(MblActivity activity) {
        context = activity;
        mbl = activity;
        g_sUser = Prefs.getUser(context);
        g_sPasswd = Prefs.getPasswd(context);
        m_bAdmin = Prefs.getAdmin(context);
        m_bLog = Prefs.getLog(context);
        m_sKmlMail = Prefs.getKmlMail(context);
        m_bGpsAssistance = Prefs.getGpsActiv(context);
        m_bGpsBluetoothOnOff = Prefs.getGpsBluetoothOnOff(context);
        m_nGpsRadius = Prefs.getRbsRadius(context);
        m_nGpsPosUntilEnterBeacon = Prefs.getRbsPosCnt(context);
        m_nNahfeldMeterStart = Prefs.getNahfeldDistanceStart(context);
        m_nNahfeldRssiStart = Prefs.getNahfeldRssiStart(context);
        m_bNahfeldMeterActivStart = Prefs.getNahfeldDistanceActivStart(context);
        m_nNahfeldMeterStop = Prefs.getNahfeldDistanceStop(context);
        m_nNahfeldRssiStop = Prefs.getNahfeldRssiStop(context);
        m_bNahfeldMeterActivStop = Prefs.getNahfeldDistanceActivStop(context);
        m_bSonarTone = Prefs.getNahfeldSonarTone(context);
        copyDefaultTones();
        enterNahzoneStart = Prefs.getStartNahfeldTone(context);
        enterZiel = Prefs.getDestTone(context);
        enterNahzoneZiel = Prefs.getDestNahfeldTone(context);
        openDb();
        Product_defines.LoadDefines();
    }

    /**
     * Writes back the same nineteen settings that Load reads; the HTTP login and m_bAES are not
     * persisted here.
     */
    public static void Save() {
        Prefs.setUser(context, g_sUser);
        Prefs.setPasswd(context, g_sPasswd);
        Prefs.setAdmin(context, m_bAdmin);
        Prefs.setLog(context, m_bLog);
        Prefs.setKmlMail(context, m_sKmlMail);
        Prefs.setGpsActiv(context, m_bGpsAssistance);
        Prefs.setGpsBluetoothOnOff(context, m_bGpsBluetoothOnOff);
        Prefs.setRbsRadius(context, m_nGpsRadius);
        Prefs.setRbsPosCnt(context, m_nGpsPosUntilEnterBeacon);
        Prefs.setNahfeldDistanceStart(context, m_nNahfeldMeterStart);
        Prefs.setNahfeldRssiStart(context, m_nNahfeldRssiStart);
        Prefs.setNahfeldDistanceActivStart(context, m_bNahfeldMeterActivStart);
        Prefs.setNahfeldDistanceStop(context, m_nNahfeldMeterStop);
        Prefs.setNahfeldRssiStop(context, m_nNahfeldRssiStop);
        Prefs.setNahfeldDistanceActivStop(context, m_bNahfeldMeterActivStop);
        Prefs.setNahfeldSonarTone(context, m_bSonarTone);
        Prefs.setStartNahfeldTone(context, enterNahzoneStart);
        Prefs.setDestTone(context, enterZiel);
        Prefs.setDestNahfeldTone(context, enterNahzoneZiel);
    }

    /**
     * Puts the three default tones from res/raw into the external files folder, where Prefs and
     * Settings look for them; a file that is already there is kept.
     */
    private static void copyDefaultTones() {
        for (int id : new int[]{R.raw.start_nahzone, R.raw.ziel_zone, R.raw.ziel_nahzone}) {
            // The file is named after the raw resource's entry name with ".wav" appended.
            File file = new File(context.getExternalFilesDir(null), context.getResources().getResourceEntryName(id) + ".wav");
            // An existing file is not overwritten, so copying is done only once per file.
            if (file.exists()) {
                continue;
            }
            try (InputStream in = context.getResources().openRawResource(id); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[4096];
                // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so
                // the loop stops only at the end.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                // A failure is logged and the loop goes on with the next tone.
                log("copyDefaultTones " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Opens, and creates on first use, the results database (m_db) and the log database (m_dbLog).
     */
    public static void openDb() {
        File dbFile = context.getDatabasePath("mbl.db");
        // The databases folder may not exist yet; openOrCreateDatabase with a full path does not
        // create parent folders.
        dbFile.getParentFile().mkdirs();
        currentDBPath = dbFile.getPath();
        // The log database sits in the same folder as the results database.
        currentDBLogPath = context.getDatabasePath("mbllog.db").getPath();

        m_db = SQLiteDatabase.openOrCreateDatabase(currentDBPath, null);
        // IF NOT EXISTS lets openDb run again without losing rows, but it will not add columns to
        // an already existing table.
        m_db.execSQL("CREATE TABLE IF NOT EXISTS tLog(ID INTEGER PRIMARY KEY AUTOINCREMENT, startBeacon TEXT, endBeacon TEXT, startDate TEXT, endDate TEXT, dauer INTEGER, bGemeldet INTEGER, bMelden INTEGER, nSportart INTEGER, fStartLon REAL, fStartLat REAL, fEndLon REAL, fEndLat REAL)");
        m_db.execSQL("CREATE TABLE IF NOT EXISTS tLogZW(ID INTEGER PRIMARY KEY AUTOINCREMENT, zwBeacon TEXT, zwDate TEXT, dauer INTEGER, fLon REAL, fLat REAL, ID_LOG INTEGER)");

        m_dbLog = SQLiteDatabase.openOrCreateDatabase(currentDBLogPath, null);
        m_dbLog.execSQL("CREATE TABLE IF NOT EXISTS tGpsLog(ID INTEGER PRIMARY KEY AUTOINCREMENT, sSIM TEXT, fX1 REAL, fY1 REAL, dtStart TEXT, lTimestamp INTEGER, fAltitude REAL, gmtTimeStamp TEXT, fSpeed REAL, fAccuracy REAL, sProvider TEXT, sProgVersion TEXT, fDistance REAL, blSended INTEGER)");
        m_dbLog.execSQL("CREATE TABLE IF NOT EXISTS tBeaconLog(ID INTEGER PRIMARY KEY AUTOINCREMENT, sBeacon TEXT, sText TEXT, dtStart TEXT, lTimestamp INTEGER)");
        m_dbLog.execSQL("CREATE TABLE IF NOT EXISTS tExceptionLog(ID INTEGER PRIMARY KEY AUTOINCREMENT, sText TEXT, dtStart TEXT, lTimestamp INTEGER)");
    }

    public static void execSQL(String sql) {
        // taskUploadResults closes m_db after each upload, so the handle is reopened here before
        // use.
        if (!m_db.isOpen()) {
            m_db = SQLiteDatabase.openDatabase(currentDBPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        m_db.execSQL(sql);
    }

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null" rather than throwing.
        Log.d(TAG, String.valueOf(msg));
        // Rows go to tExceptionLog only while logging is enabled in the settings.
        if (m_bLog) {
            writeLog("INSERT INTO tExceptionLog(sText,dtStart,lTimestamp) VALUES(?,?,?)", new Object[]{String.valueOf(msg), Today(), System.currentTimeMillis()});
        }
    }

    public static void logBeacon(String name, String text) {
        Log.d(TAG, name + " " + text);
        if (m_bLog) {
            writeLog("INSERT INTO tBeaconLog(sBeacon,sText,dtStart,lTimestamp) VALUES(?,?,?,?)", new Object[]{name, text, Today(), System.currentTimeMillis()});
        }
    }

    /**
     * Arguments are bound, not concatenated, so quotes in the text need no escaping. An error is
     * reported only to logcat, not through log(), so a broken log database cannot recurse back
     * into writeLog.
     */
    private static void writeLog(String sql, Object[] args) {
        try {
            if (m_dbLog != null && m_dbLog.isOpen()) {
                m_dbLog.execSQL(sql, args);
            }
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
        }
    }

    public static void Toast(String msg) {
        // Does nothing until Load has set mbl.
        if (mbl != null) {
            mbl.showToast(msg);
        }
    }

    public static void AfxMessageBox(final String msg, final String title) {
        // Posting to the main looper lets background threads call this; the dialog is built with
        // context, which Load sets to the activity.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        });
    }

    /**
     * 1: start zone entered, 3: finish reached, any other: intermediate beacon reached. A null
     * tone (silent picked) plays nothing.
     */
    public static void playSound(int n) {
        // For example, n = 2 selects enterNahzoneZiel.
        Uri uri = (n == 1) ? enterNahzoneStart : ((n == 3) ? enterZiel : enterNahzoneZiel);
        try {
            Ringtone ringtone = (uri != null) ? RingtoneManager.getRingtone(context, uri) : null;
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            log("playSound " + e.getLocalizedMessage());
        }
    }

    public static String Today() {
        // Local time zone; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * A run time as h:mm:ss.
     */
    public static String getDurationBreakdown(long millis) {
        // Example: 3725000 ms gives 3725 s, printed as 1:02:05; hours are not wrapped, so 90000 s
        // prints as 25:00:00.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * The calendar's local time as the number yyyyMMddHHmmss.
     */
    public static long convertToHorstDate(Calendar cal) {
        // Each field gets its own decimal slot: year times 10^10, month times 10^8 and so on down
        // to seconds. One is added to the month because Calendar months start at 0.
        return cal.get(Calendar.YEAR) * 10000000000L + (cal.get(Calendar.MONTH) + 1) * 100000000L + cal.get(Calendar.DAY_OF_MONTH) * 1000000L
                + cal.get(Calendar.HOUR_OF_DAY) * 10000L + cal.get(Calendar.MINUTE) * 100L + cal.get(Calendar.SECOND);
    }

    public static Date convertHorstDate(long date) {
        // The inverse of convertToHorstDate: every two-digit slot is cut out with division and
        // modulo, the month goes back to zero-based, and the date is read in the default time zone
        // with milliseconds set to zero.
        return new GregorianCalendar((int) (date / 10000000000L), (int) (date / 100000000L % 100) - 1, (int) (date / 1000000L % 100),
                (int) (date / 10000L % 100), (int) (date / 100L % 100), (int) (date % 100)).getTime();
    }

    public static boolean haveNetworkConnection(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so that case counts as no
        // connection.
        return info != null && info.isConnected();
    }

    /**
     * Fetches the beacon list from the server in the background and fills mblBeacons; the next
     * timer tick registers the regions. A failed fetch leaves the list empty.
     */
    public static void getBeaconsFromServer() {
        // Set before the task is submitted, so a caller sees the fetch as running at once; the
        // finally block clears it on success and on failure.
        m_bGetBeaconsRunning = true;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                try {
                    // The server's answer must be a JSON object with a BEACONS array;
                    // credentials() appends the user to the URL.
                    JSONArray list = new JSONObject(serverRequest(new HttpGet(context.getString(R.string.url_get_beacons) + credentials()))).getJSONArray("BEACONS");
                    // Beacons are collected locally first, so an error in any entry throws before
                    // the shared list changes and none of them are added.
                    ArrayList<MblBeacon> beacons = new ArrayList<MblBeacon>();
                    for (int n = 0; n < list.length(); n++) {
                        JSONObject obj = list.getJSONObject(n);
                        // The region's unique id is the beacon's NAME, so regions are identified
                        // by name.
                        MblBeacon beacon = new MblBeacon(new Region(obj.getString("NAME"), Identifier.parse(obj.getString("UUID")),
                                Identifier.fromInt(obj.getInt("MAJOR")), Identifier.fromInt(obj.getInt("MINOR"))));
                        beacon.sName = obj.getString("NAME");
                        beacon.location = new Location("server");
                        beacon.location.setLatitude(obj.getDouble("LAT"));
                        beacon.location.setLongitude(obj.getDouble("LON"));
                        beacon.nFunction = obj.getInt("FUNCTION");
                        beacon.lRssiStart = obj.getInt("RSSISTART");
                        beacon.lRssiStop = obj.getInt("RSSISTOP");
                        beacon.lDistStart = obj.getInt("DISTSTART");
                        beacon.lDistStop = obj.getInt("DISTSTOP");
                        beacons.add(beacon);
                    }
                    // Adding the beacons and raising bNeedUpdate happen under the same lock, so
                    // the flag is never seen without the beacons it refers to.
                    synchronized (mblBeacons) {
                        mblBeacons.addAll(beacons);
                        mblBeacons.bNeedUpdate = true;
                    }
                } catch (Exception e) {
                    log("getBeaconsFromServer " + e.getLocalizedMessage());
                } finally {
                    m_bGetBeaconsRunning = false;
                }
            }
        });
    }

    /**
     * The user's credentials as query parameters, sent as taskCheckUser sends them.
     */
    static String credentials() throws Exception {
        if (m_bAES) {
            // Each value is encrypted with a fresh random IV, so the same user gives different
            // text on every request; URL-safe Base64 needs no further URL encoding.
            return "&um=" + AesTransport.encode(g_sUser) + "&up=" + AesTransport.encode(g_sPasswd);
        }
        // In plain mode the values are URL-encoded and the extra "&raw" parameter is added.
        return "&um=" + URLEncoder.encode(g_sUser, "UTF-8") + "&up=" + URLEncoder.encode(g_sPasswd, "UTF-8") + "&raw";
    }

    /**
     * Sends a request to the web server. Its answer is "OK:" (or "OK:ER:") or "ERR:", six characters
     * of length and the text; returns the text of an OK answer and throws with the text of an ERR answer.
     */
    static String serverRequest(HttpUriRequest request) throws Exception {
        // A new client is created per request and shut down in finally, so its connections are
        // released even when the request throws.
        HttpClient httpClient = new DefaultHttpClient();
        try {
            if ((!m_sHttpUser.isEmpty()) && (!m_sHttpPasswd.isEmpty())) {
                request.addHeader("Authorization", "Basic " + Base64.encodeToString((m_sHttpUser + ":" + m_sHttpPasswd).getBytes(), Base64.NO_WRAP));
            }
            // BasicResponseHandler throws for any HTTP status of 300 or above, so only successful
            // responses reach the parsing below.
            String response = httpClient.execute(request, new BasicResponseHandler());
            // The cut skips the prefix plus six length characters: "ERR:" gives 10, "OK:ER:" gives
            // 12, anything else 9. For example "OK:000005hello" returns "hello". "OK:ER:" is
            // tested before the plain case because it also starts with "OK:". The length digits
            // are not checked.
            String sText = response.substring(response.startsWith("ERR:") ? 10 : response.startsWith("OK:ER:") ? 12 : 9);
            if (m_bAES) {
                // Decryption runs before the OK check, so the text of an ERR answer is decrypted
                // too before it is thrown.
                sText = AesTransport.decode(sText);
            }
            // An "OK:ER:" answer starts with "OK:" and is therefore returned, not thrown.
            if (!response.startsWith("OK:")) {
                throw new IOException(sText);
            }
            return sText;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
