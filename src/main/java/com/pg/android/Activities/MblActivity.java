/*
 * Runs a timed workout between Bluetooth beacons. The user picks a sport and arms the run with a
 * long press; beacon enter, exit and ranging events then feed Globals.mblBeacons, and its update
 * result starts the run. Once the beacon service connects, a one-second timer fetches the beacon
 * list, registers each beacon region and redraws the status views. When Globals.m_bDestReached is
 * set, the timer shows and logs the result and offers an upload. State is shared through static
 * Globals fields, Prefs and SQLite handles that are reopened and closed around each use, plus an
 * optional bound GPS logger service.
 */
package com.pg.android.Activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.pg.android.DataClasses.MblBeacon;
import com.pg.android.GPSLoggerService;
import com.pg.android.Globals;
import com.pg.android.Prefs;
import com.pg.android.Product_defines;
import com.pg.android.R;
import com.pg.android.Settings;
import com.pg.android.sonarTask;
import com.pg.android.taskUploadResults;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class MblActivity extends AppCompatActivity implements BeaconConsumer, BootstrapNotifier {

    /**
     * Request codes for startActivityForResult. onActivityResult reacts only to ACTIVITY_SETTINGS,
     * ACTIVITY_RESULT_LOGIN and REQUEST_ENABLE_BT, so results for the other codes fall through its
     * switch unhandled.
     */
    public static final int ACTIVITY_SETTINGS   = 1;
    public static final int ACTIVITY_GPS_SETTINGS   = 6;
    public static final int ACTIVITY_PICK_TONE_1   = 7;
    public static final int ACTIVITY_PICK_TONE_2   = 8;
    public static final int ACTIVITY_PICK_TONE_3   = 9;
    public static final int ACTIVITY_RESULT_LOGIN  = 2;
    public static final int ACTIVITY_RESULTS       = 4;
    public static final int ACTIVITY_CHOOSE_SPORT  = 5;
    /**
     * Menu item ids added in RefreshMenu. Each id is also passed as the item's order value, so
     * changing a number moves the item in the menu as well as changing how onOptionsItemSelected
     * matches it.
     */
    public static final int MENU_VERSION = 1;
    public static final int MENU_SETTINGS = 2;
    public static final int MENU_POINTS = 4;
    public static final int MENU_LOGOUT = 5;
    public static final int MENU_DATENSCHUTZ = 6;
    public static final int MENU_LOG_EMAIL = 7;
    public static final int MENU_LOG_DELETE = 8;
    public static final int MENU_EXIT = 9;

    /**
     * Permission request codes come back through onRequestPermissionsResult, not onActivityResult.
     * They therefore live in a separate numbering space and may share values with the activity
     * request codes above.
     */
    private static final int PERMISSIONS_REQUEST_GET_ACCOUNTS = 2;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 3;

    public View                         mainView = null;
    public LinearLayout                 layoutSportBtns = null;

    public TextView                     tvBeacon = null;
    public TextView                     tvTime = null;
    public TextView                     tvResult = null;
    public TextView                     tvStrecke = null;
    public TextView                     tvSportLabel = null;

    public Button                       btnWandern = null;
    public Button                       btnLaufen = null;
    public Button                       btnSchneeschuh = null;
    public Button                       btnSkitour = null;
    /**
     * Holds the text size and scale of tvTime from the first tick that shows the move-to-start
     * message. Zero means nothing has been captured yet.
     */
    private float                       m_fResultTxtSize = 0;
    private float                       m_fResultTxtScale = 0;

    public TextView                     tvDistance = null;
    private Button btnStart = null;

    /**
     * The Handler is created while the activity is constructed, so it is tied to the main looper.
     * Runnables posted from the timer thread or the beacon callbacks therefore touch views on the
     * UI thread.
     */
    private Handler                     UIhandler = new Handler();

    public long                         mlEndTime = 0;
    Region startRegion = null;
    Region endRegion = null;
    Region activeRegion = null;

    public boolean                      m_bOnTheRun = false;
    /**
     * Set at the end of onBeaconServiceConnect and cleared by stopBluetoothLib. The timer only
     * fetches beacons or registers their regions while this is true.
     */
    public boolean m_bAltBeaconServiceReady = false;   // flaggt ob alltBeacon service bereit ist
    private Timer m_timer = null;                     // one-second ticks of the current service connection
    public BeaconManager                mBeaconManager;

    /**
     * The timer checks this adapter's enabled state on every tick, whatever the beacon library
     * reports.
     */
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private static final int REQUEST_ENABLE_BT = 3;

    /**
     * Created only on API 26 and above in startBluetoothLib. stopBluetoothLib disables it and sets
     * it back to null.
     */
    public RegionBootstrap regionBootstrap = null;      // Background scanning

    /**
     * Follows Bluetooth adapter state changes while the activity exists; it is registered in
     * onCreate. When the adapter is switched off, tvBeacon shows a hint. When the adapter comes
     * on, the beacon library is restarted so scanning resumes with the radio.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            try {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            tvBeacon.setText("Bluetooth nicht aktiviert");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            // While Globals.m_bGpsFailureResetInProgress is set, one STATE_ON
                            // event is absorbed without a restart. The flag is then cleared on
                            // every STATE_ON, so the next power-on restarts the library normally.
                            if (!Globals.m_bGpsFailureResetInProgress) {
                                // Unbinding first is required: startBluetoothLib returns early
                                // when any consumer is still bound, so without it the restart
                                // would do nothing.
                                if (mBeaconManager != null && mBeaconManager.isAnyConsumerBound()) {
                                    stopBluetoothLib();
                                }
                                startBluetoothLib();
                            }
                            Globals.m_bGpsFailureResetInProgress = false;
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                    }
                }
            }
            catch (Exception e) {

                // Any failure here, such as a broadcast without an action, is only logged and the
                // receiver keeps running.
                Globals.log("BroadcastReceiver Bluetoothadapter " + e.getLocalizedMessage());
            }
        }
    };

    /**
     * Sets up the screen and the start of the run flow. It warns if the last process ended during
     * a run, loads Globals and starts or requests Bluetooth. It then wires the buttons and asks
     * for location and accounts permission on API 23 and above. Finally it launches the login when
     * no user is stored. The sport is then forced to RUN.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // An empty VM policy turns off every VM-level StrictMode check. This includes the file-Uri
        // exposure check that would otherwise apply to the file Uri passed in SendFilePerMail.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }

        // onDestroy stores the destroy flag, and the long press on start stores the workout flag.
        // Both being true means the previous process ended while a run was armed. Both are reset
        // right after, so the warning appears only once.
        if (Prefs.getDestroyCalled(this) && Prefs.getWorkoutActiv(this)) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Wichtige Nachricht");
            builder.setMessage("Die App wurde während des Laufes beendet !");
            builder.setPositiveButton( android.R.string.ok, null);
            builder.setOnDismissListener( new DialogInterface.OnDismissListener() {
                @TargetApi(Build.VERSION_CODES.M)
                public void onDismiss(DialogInterface dialog) {
                }
            });
            builder.show();
       }
        Prefs.setDestroyCalled(this, false);
        Prefs.setWorkoutActiv(this, false);
        // Globals must be loaded before anything below reads its settings, user name or beacon
        // list.
        Globals.Load(this);
        Globals.log("Livecycle onCreate");

        // The receiver is registered before the enable request. If the user agrees, the STATE_ON
        // broadcast starts the library through mReceiver; if Bluetooth is already on, the library
        // is started directly below.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        try
        {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled() )
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else {

                // verifyBluetooth may show a dialog that ends the process on dismiss, but
                // startBluetoothLib runs right away in any case.
                verifyBluetooth();
                startBluetoothLib();
            }
        }
        catch (Exception e) {

            e.printStackTrace();
            // Any exception from the adapter checks or the library start is shown as a toast, and
            // onCreate goes on with the UI setup.
            showToast("Allgemeiner Bluetoothfehler " + e.getLocalizedMessage());
        }
        Toolbar toolbar;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.BASE) {
            // Set the content view
            setContentView(R.layout.activity_ml_olddroids);
            toolbar = null;
        }
        else {
            // Set the content view
            setContentView(R.layout.activity_mbl);

            // The toolbar becomes the support action bar here, which is what onCreateOptionsMenu
            // later fills through RefreshMenu.
            toolbar = findViewById(R.id.toolbar);

            toolbar.setTitle(R.string.title_actionbar);

            setSupportActionBar(toolbar);
            // The floating button only shows a snackbar. Its action runs the full teardown in
            // onDestroy, which itself finishes the activity and ends the process.
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(view, "Zum Beenden rechts antippen", Snackbar.LENGTH_LONG)
                            .setAction("Beenden", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    onDestroy();
                                    finish();
                                    System.exit(0);
                                }
                            }).show();
                }
            });

        }
        mainView = findViewById(R.id.mainView);

        // Before Lollipop, the main relative layout gets a top margin equal to the toolbar's
        // layout height, so its content starts below the toolbar. The cast assumes that layout is
        // a direct child of a CoordinatorLayout.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {

            RelativeLayout vi = findViewById(R.id.relLayoutMainView);
            if (vi != null && toolbar != null)
            {
                CoordinatorLayout.LayoutParams mlp = (CoordinatorLayout.LayoutParams) vi.getLayoutParams();

                mlp.setMargins(0, toolbar.getLayoutParams().height, 0, 0);
                vi.setLayoutParams(mlp);
                mainView.setPadding(16, 15, 16, 3);
            }
        }

        // All views must be looked up before refreshSportsButtons and the timer use them. Both
        // dereference these fields without null checks.
        layoutSportBtns = findViewById(R.id.layoutSportButtons);

        tvBeacon = findViewById(R.id.tvBeacon);
        tvBeacon.setText(R.string.msg_wait_for_beacon);

        tvTime = findViewById(R.id.tvTime);

        tvResult = findViewById(R.id.tvResult);
        tvResult.setText("");
        tvStrecke = findViewById(R.id.tvStrecke);
        tvStrecke.setText(R.string.msg_strecke);

        tvDistance = findViewById(R.id.tvDistance);

        tvSportLabel = findViewById(R.id.tvSportLabel);

        btnWandern = findViewById(R.id.btnWandern);
        btnLaufen = findViewById(R.id.btnLaufen);
        btnSchneeschuh = findViewById(R.id.btnSchneeschuh);
        btnSkitour = findViewById(R.id.btnSkitour);
        btnStart = findViewById(R.id.btnStart);

        // A short tap on any of the five buttons only shows a hint, always placed relative to
        // btnStart. Real actions sit on the long-click listeners, so an accidental tap never
        // changes the sport or the run state.
        btnStart.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        displayToastAboveButton(btnStart, "BITTE LÄNGER DRÜCKEN");

                    }
                 });
        btnWandern.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    displayToastAboveButton(btnStart, "BITTE LÄNGER DRÜCKEN");
                }
            });
        btnLaufen.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    displayToastAboveButton(btnStart, "BITTE LÄNGER DRÜCKEN");
                }
            });
        btnSchneeschuh.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    displayToastAboveButton(btnStart, "BITTE LÄNGER DRÜCKEN");
                }
            });
        btnSkitour.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    displayToastAboveButton(btnStart, "BITTE LÄNGER DRÜCKEN");
                }
            });

        // A long press stores the chosen sport in Globals.actSport, and refreshSportsButtons then
        // hides the selection because the sport is no longer NONE. Returning true consumes the
        // press, so no short-click hint follows.
        btnWandern.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Globals.actSport = Globals.SPORT.WALK;
                        refreshSportsButtons();
                        return true;
                    }
                }
        );
        btnLaufen.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Globals.actSport = Globals.SPORT.RUN;
                    refreshSportsButtons();
                    return true;
                }
            }
        );
        btnSchneeschuh.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Globals.actSport = Globals.SPORT.SNOW;
                    refreshSportsButtons();
                    return true;
                }
            }
        );
        btnSkitour.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Globals.actSport = Globals.SPORT.SKI;
                    refreshSportsButtons();
                    return true;
                }
            }
        );

        // Toggles the armed state. Arming resets the beacon list and the views, marks the workout
        // as active and starts GPS logging when enabled. Disarming asks for confirmation. Because
        // the flag is flipped before the dialog appears, the No button has to flip it back.
        btnStart.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    Globals.m_bReadyToStart = !Globals.m_bReadyToStart;
                    btnStart.setText((Globals.m_bReadyToStart ? R.string.msg_startbutton_stop : R.string.msg_startbutton_start));
                    if (Globals.m_bReadyToStart) {
                        // The start beacon is marked before the list is cleared. While armed and
                        // not started, each ranging call in UpdateBeaconsListWithRangingInfo marks
                        // it again.
                        Globals.mblBeacons.markStartBeacon();
                        Globals.mblBeacons.clearBeacons(true);
                        tvResult.setText("");
                        tvBeacon.setText("");
                        tvTime.setText("");
                        tvTime.setVisibility(View.VISIBLE);
                        // Clearing this lets the timer resize tvResult again at its next
                        // active-beacon tick. While it stays true, the size chosen for the last
                        // result is kept.
                        Globals.m_bDestReachedLately = false;
                        Prefs.setWorkoutActiv(Globals.context, true);

                        // If the service is not bound yet, startLoggerService starts and binds it.
                        // Once onServiceConnected has set mBoundToGPSService, the bound service is
                        // asked to start logging instead.
                        if (Globals.m_bLog) {
                            if ( Globals.mbl.mBoundToGPSService == false) {
                                Globals.mbl.startLoggerService();
                            }
                            else {

                                Globals.mbl.mService.startLoggerService();
                            }
                            try {
                                // Each log row puts the event text in sSIM. It also stores
                                // Globals.Today() in dtStart, the epoch milliseconds in
                                // lTimestamp, and a 14-digit yyyyMMddHHmmss string in
                                // gmtTimeStamp, with blSended fixed at 1. SQL errors are only
                                // logged and the run still starts.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                Calendar cal = new GregorianCalendar(Locale.GERMANY);
                                String q = "INSERT INTO tGpsLog(sSIM,dtStart,lTimestamp,gmtTimeStamp,blSended,sProgVersion) " +
                                        "VALUES('Startknopf gedrückt','" + Globals.Today() + "'," + System.currentTimeMillis() + ",'" + sdf.format(cal.getTime()) + "',1,'" + Globals.sVersion + "');";
                                Globals.m_dbLog.execSQL(q);
                            } catch (SQLException se) {
                                Globals.log(se.getLocalizedMessage());
                            }
                        }
                        // Clearing a finish left over from an earlier run keeps the next tick from
                        // showing results before this run has begun.
                        Globals.m_bDestReached = false;
                    } else {

                        // Reached after the toggle has already cleared m_bReadyToStart. Yes ends
                        // the run; No restores the armed state.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(Globals.context);
                        builder.setTitle("Warnung");
                        builder.setMessage("Möchten Sie den Lauf wirklich abbrechen?");
                        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Prefs.setWorkoutActiv(Globals.context, false);
                                Globals.mblBeacons.clearBeacons(true);
                                Globals.mlTime = 0;
                                Globals.m_bStarted = false;
                                // The button stays disabled after an abort until a tick finds an
                                // active beacon or sees a started run; both of those branches
                                // enable it again.
                                btnStart.setEnabled(false);
                                tvTime.setText("");
                                if (Globals.m_bLog && Globals.mbl.mBoundToGPSService) {
                                    // With m_bGpsAssistance on, the logger service is left running
                                    // after the run ends. Only the log row is written.
                                    if (!Globals.m_bGpsAssistance) {

                                        Globals.mbl.mService.shutdownLoggerService();
                                    }
                                    try {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                        Calendar cal = new GregorianCalendar(Locale.GERMANY);
                                        String q = "INSERT INTO tGpsLog(sSIM,dtStart,lTimestamp,gmtTimeStamp,blSended,sProgVersion) " +
                                                "VALUES('Ende Lauf per Stop','" + Globals.Today() + "'," + System.currentTimeMillis() + ",'" + sdf.format(cal.getTime()) + "',1,'" + Globals.sVersion + "');";
                                        Globals.m_dbLog.execSQL(q);
                                    } catch (SQLException se) {
                                        Globals.log(se.getLocalizedMessage());
                                    }
                                }
                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Undoing the earlier toggle keeps the run armed, and the label
                                // switches back to the stop text.
                                Globals.m_bReadyToStart = !Globals.m_bReadyToStart;
                                btnStart.setText((Globals.m_bReadyToStart ? R.string.msg_startbutton_stop : R.string.msg_startbutton_start));
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }

                    if (tvBeacon.getText().length() > 0) {

                    }

                    return true;
                }
            }
        );
        // Initial state: start enabled, labelled for starting. The long-press listener keeps the
        // label in step with m_bReadyToStart afterwards.
        btnStart.setEnabled(true);
        btnStart.setText(R.string.msg_startbutton_start);

        // On API 23 and above without fine location, an explanation dialog is shown first. The
        // system request is made only in onDismiss, so the user reads the text before the prompt.
        // The answer arrives in onRequestPermissionsResult under PERMISSION_REQUEST_FINE_LOCATION.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Permission check
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Die App braucht GPS/Bluetooth Berechtigung");
                builder.setMessage("Bitte erlauben sie im folgenden Dialog den Zugriff.");
                builder.setPositiveButton( android.R.string.ok, null);
                builder.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                    }
                });
                builder.show();
            }
        }
        // With no stored user, the login screen is always opened. On API 23 and above without
        // GET_ACCOUNTS, this happens only after the permission answer. Otherwise the first
        // matching account name is put in g_sUser beforehand, and the login result returns under
        // ACTIVITY_RESULT_LOGIN.
        if (Globals.g_sUser.isEmpty())
        {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ( ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Die App möchte ihre Emailadresse auslesen.");
                    builder.setMessage( R.string.rights_contact );
                    builder.setPositiveButton( android.R.string.ok, null);
                    builder.setOnDismissListener( new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{ android.Manifest.permission.GET_ACCOUNTS}, PERMISSIONS_REQUEST_GET_ACCOUNTS);
                        }
                    });
                    builder.show();
                } else {

                        try {

                            // Any failure reading accounts is ignored: g_sUser stays empty and the
                            // login screen opens anyway.
                            AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
                            Account[] list = manager.getAccountsByType("com.google");
                            if (list.length > 0)
                                Globals.g_sUser = list[0].name;

                        } catch (Exception e) {
                        }

                    Intent i = new Intent( this , LoginActivity.class);
                    startActivityForResult(i, ACTIVITY_RESULT_LOGIN);
                }
            }
            else
            {
                Intent i = new Intent( this , LoginActivity.class);
                startActivityForResult(i, ACTIVITY_RESULT_LOGIN);
            }
        }
        // The sport is set to RUN on every creation, so the sport selection stays hidden. Only
        // SPORT.NONE makes refreshSportsButtons show it.
        Globals.actSport = Globals.SPORT.RUN;
        refreshSportsButtons();

        tvBeacon.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
        tvTime.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
        tvResult.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
        tvStrecke.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the Timer thread and posts everything to UIhandler, so each tick's view and state
     * changes happen on the main thread in order. onBeaconServiceConnect schedules it with a 3000
     * ms delay and a 1000 ms period.
     */
    public class OneSecondTimerTask extends TimerTask {

        @Override
        public void run() {
            UIhandler.post(new Runnable() {
                public void run() {

                    // The first branch asks the server for beacons when the list is empty, no
                    // fetch is running and a network is available. Otherwise, when bNeedUpdate is
                    // set, every beacon region is registered. A tick that fetches therefore
                    // registers nothing; registration waits for a later tick with the flag set,
                    // which onActivityResult also sets after Settings.
                    if (m_bAltBeaconServiceReady && Globals.mblBeacons.size() == 0 && !Globals.m_bGetBeaconsRunning && Globals.haveNetworkConnection(Globals.context))
                    {
                        Globals.getBeaconsFromServer();
                    }
                    else if (m_bAltBeaconServiceReady && Globals.mblBeacons.bNeedUpdate) {
                        tvTime.setText("");

                        // This is the only place in this class that sets m_bHasBeacons. It decides
                        // whether an idle tick shows the no-beacons message.
                        if (Globals.mblBeacons.size() != 0) {
                            Globals.m_bHasBeacons = true;
                        }
                        try {

                            Iterator iter = Globals.mblBeacons.iterator();
                            while (iter.hasNext()) {

                                MblBeacon mb = (MblBeacon) iter.next();
                                Region region = mb.region;

                                // Each region gets both monitoring, for enter and exit events, and
                                // ranging, for RSSI and distance updates. A RemoteException ends
                                // the loop early, but bNeedUpdate is still cleared below, so the
                                // remaining regions wait until the flag is set again.
                                mBeaconManager.startMonitoringBeaconsInRegion(region);
                                mBeaconManager.startRangingBeaconsInRegion(region);
                            }
                        } catch (RemoteException e) {

                            Globals.log(e.getLocalizedMessage());
                        }
                        Globals.mblBeacons.bNeedUpdate = false;
                    }

                    // The status views come from the first matching case, in this order: Bluetooth
                    // off, an active beacon, a started run, an armed run, no beacons known, and
                    // idle.
                    if (!mBluetoothAdapter.isEnabled()) {

                        tvBeacon.setText("Bitte Bluetooth anschalten");
                    }

                    else if (Globals.mblBeacons.getActiveBeacon(Globals.m_bStarted, !Globals.m_bStarted, true) != null) {
                        MblBeacon mb;
                        tvBeacon.setVisibility(View.VISIBLE);

                        mb = Globals.mblBeacons.getActiveMblBeacon(Globals.m_bStarted, !Globals.m_bStarted, true);
                        if (mb != null) {
                            tvBeacon.setText(mb.sName);
                            // Shows the close-to-destination text only for a beacon that is not
                            // the start beacon, during a started and armed run, and once the
                            // elapsed milliseconds since mlTime exceed g_nMinRundenzeit_pulverer.
                            // For example, with a limit of 60000 and a start 90000 ms ago, 90000 >
                            // 60000 shows the message.
                            if (mb.bIsStartBeacon == false && Globals.m_bStarted && Globals.m_bReadyToStart && (System.currentTimeMillis() - Globals.mlTime) > Globals.g_nMinRundenzeit_pulverer) {

                                tvResult.setText(R.string.msg_close_to_dest);
                                tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
                            }
                            else if (!Globals.m_bDestReachedLately) {
                                tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                            }

                            if (Globals.m_bAdmin) {
                                // Admin-only diagnostics. An RSSI of -70 and a distance of 1.234
                                // give "-70 dbm 1.23 m ". String.format uses the default locale,
                                // so a German locale prints the decimal as "1,23".
                                tvDistance.setText(String.format("%d dbm %.2f m ", mb.nRssi, mb.fDistance));
                            } else
                                tvDistance.setText("");

                            if (btnStart != null)
                                btnStart.setEnabled(true);
                        } else
                            tvDistance.setText("");

                            // Runs for every active-beacon tick, whether or not getActiveMblBeacon
                            // returned a beacon.
                            tvTime.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
                        if (!Globals.m_bStarted && Globals.m_bReadyToStart) {

                            // When armed but not started, bLookForFernzoneStartBeacon picks the
                            // message. False keeps the come-closer text; true replaces it with the
                            // move-to-start text in the next block.
                            if (Globals.mblBeacons.bLookForFernzoneStartBeacon == false) {
                                tvTime.setText(R.string.msg_come_closer_to_start);
                            }

                        }
                        if (!Globals.m_bStarted && Globals.m_bReadyToStart && Globals.mblBeacons.bLookForFernzoneStartBeacon) {

                            tvTime.setText(R.string.msg_move_5m_to_start);
                            // Captured only while m_fResultTxtSize is still 0, so later ticks keep
                            // the first values read from tvTime.
                            if (m_fResultTxtSize == 0) {

                                m_fResultTxtSize = tvTime.getTextSize();
                                m_fResultTxtScale = tvTime.getTextScaleX();
                            }

                            tvTime.setTextAppearance(Globals.context, android.R.style.TextAppearance_Large);
                        } else {
                            tvTime.setTextAppearance(Globals.context, android.R.style.TextAppearance_Large);
                        }
                    } else if (Globals.m_bStarted) {

                        // A started run with no active beacon keeps the start button usable and
                        // shows that time is running. m_fActDistance is reset to -1 here, as in
                        // the two branches after it.
                        btnStart.setEnabled(true);
                        tvBeacon.setText("Zeit läuft");
                        tvDistance.setText("");
                        tvResult.setText("");
                        Globals.m_fActDistance = -1;

                        tvTime.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
                    } else if (Globals.m_bReadyToStart) {

                        tvBeacon.setText(R.string.msg_wait_for_beacon);
                        tvDistance.setText("");
                        tvTime.setText(R.string.msg_move_5m_to_start);
                        tvTime.setTextAppearance(Globals.context, android.R.style.TextAppearance_Large);
                        tvTime.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));

                        Globals.m_fActDistance = -1;
                    } else if (!Globals.m_bHasBeacons) {
                        tvBeacon.setText("Keine Beacons definiert");
                        tvTime.setText("Bitte App starten wenn Internetzugriff besteht!");
                    } else {
                        tvBeacon.setText(R.string.msg_wait_for_beacon);
                        tvDistance.setText("");
                        tvTime.setText("");
                        Globals.m_fActDistance = -1;
                    }

                    // The finish flag is consumed here, on the first tick after it is set.
                    // m_bDestReachedLately then keeps the result text size stable until the next
                    // arming, and tvTime is hidden so the result takes its place.
                    if (Globals.m_bDestReached) {
                        Globals.m_bDestReachedLately = true;
                        Globals.m_bDestReached = false;
                        tvTime.setVisibility(View.GONE);

                        String strRes = Globals.mblBeacons.getResults(Globals.mlTime);
                        // Adjust font Size according to number of records

                        MblBeacon endMb = null;
                        try  {
                            // A failure to find the finish beacon is logged. endMb stays null, so
                            // the texts below fall back to placeholders.
                            endMb = Globals.mblBeacons.getFinishBeacon();
                        } catch (Exception e) {
                            Globals.logBeacon("Ende Beacon", "Konnte Ende beacon nicht bestimmen " + e.getLocalizedMessage());
                        }
                        Globals.log("Destreached in 1 Sec timer in MblBeaconsUpdate ");

                        try {
                            String[] strings = strRes.split("\n");

                            int len = strings.length;

                            // The font shrinks by 5 dip per result line, starting from 45. One
                            // line gives 40, three lines give 30 and five lines give 20. An empty
                            // result still splits into one element and gets 40. A null result
                            // throws, and only the resizing step is skipped.
                            float fSize = 45 - len * 5;
                            tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP , fSize);

                            findViewById(R.id.relLayoutMainView).invalidate();
                        }
                        catch ( Exception e) {

                            Globals.logBeacon( (endMb != null ? endMb.sName : "Ende Beacon"), "Konnte Result nicht formatieren " + e.getLocalizedMessage());
                        }

                        tvResult.setText( strRes );
                        // Both run flags are cleared before logging and before the dialog, so the
                        // finish is handled only once even while the dialog stays open.
                        Globals.m_bStarted = false;
                        Globals.m_bReadyToStart = false;

                        if (Globals.m_bLog && Globals.mbl.mBoundToGPSService) {
                            if (!Globals.m_bGpsAssistance) {

                                Globals.mbl.mService.shutdownLoggerService();
                            }
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                Calendar cal = new GregorianCalendar(Locale.GERMANY);
                                // Unlike the other log inserts, the event text here is bound to
                                // the ? placeholder through the argument array. It reads "Ende
                                // Lauf", then the finish beacon name or a null placeholder, plus "
                                // GPS" when the last range came from GPS.
                                String q = "INSERT INTO tGpsLog(sSIM,dtStart,lTimestamp,gmtTimeStamp,blSended,sProgVersion) " +
                                        "VALUES(?,'" + Globals.Today() + "'," + System.currentTimeMillis() + ",'" + sdf.format(cal.getTime()) + "',1,'" + Globals.sVersion + "');";
                                Globals.m_dbLog.execSQL(q, new Object[]{"Ende Lauf " + (endMb != null ? endMb.sName : "Ende Beacon null") + (endMb != null && endMb.bLastRangeFromGPS ? " GPS" : "")});
                                Globals.Toast("Ende Lauf " + (endMb != null ? endMb.sName : "Ende Beacon null") + (endMb != null && endMb.bLastRangeFromGPS ? " GPS" : ""));
                            } catch (SQLException se) {
                                Globals.log(se.getLocalizedMessage());
                            }
                        }

                        Globals.m_bStarted = false;
                        Globals.m_bReadyToStart = false;
                        btnStart.setText(R.string.msg_startbutton_start);
                        // WriteResultsToDb returns the id of the stored result row. The No button
                        // uses it to exclude that row from upload; it is final so the listener can
                        // capture it.
                        final int nId = Globals.mblBeacons.WriteResultsToDb();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(Globals.context);
                        builder.setTitle("Upload");
                        builder.setMessage(R.string.results_upload);
                        // Yes resets the start time and shows the time of the last finished beacon
                        // before the list is cleared, then starts the upload task. The No button
                        // follows the same order but skips the upload.
                        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Globals.mlTime = 0;
                                tvTime.setText(Globals.mblBeacons.getTimeOfLastFinishedBeacon());
                                Globals.mblBeacons.clearBeacons(true);

                                UploadResults();
                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Globals.mlTime = 0;
                                tvTime.setText(Globals.mblBeacons.getTimeOfLastFinishedBeacon());
                                Globals.mblBeacons.clearBeacons(true);

                                // Setting bMelden=0 removes the row from the count in
                                // onPrepareOptionsMenu (bGemeldet=0 AND bMelden=1), so it never
                                // enables the upload item. The database is reopened read-write if
                                // needed and closed again in finally, the pattern used for m_db
                                // throughout this class.
                                try {
                                    synchronized (Globals.m_db) {

                                        if (Globals.m_db != null) {

                                            if (!Globals.m_db.isOpen())
                                                Globals.m_db = SQLiteDatabase.openDatabase(Globals.currentDBPath, null, SQLiteDatabase.OPEN_READWRITE);


                                            Globals.execSQL("UPDATE tLog SET bMelden=0 WHERE ID=" + nId);
                                        }
                                    }
                                } catch (Exception e) {

                                    Globals.log(e.getLocalizedMessage());
                                } finally {

                                    if (Globals.m_db.isOpen())
                                        Globals.m_db.close();
                                }
                                dialog.cancel();
                            }
                        });
                        // The dialog sits at the top of the screen and cannot be dismissed by
                        // touching outside it, so one of the two buttons has to finish the result
                        // handling.
                        AlertDialog alert = builder.create();
                        alert.getWindow().setGravity(Gravity.TOP);
                        alert.setCanceledOnTouchOutside(false);
                        alert.show();
                    }
                    // While a run is started, each tick redraws the elapsed time from the
                    // milliseconds since mlTime at 35 dip. This runs after the status branches, so
                    // it overrides whatever they wrote to tvTime.
                    if (Globals.mlTime > 0 && Globals.m_bStarted) {

                        Globals.log(String.valueOf(tvTime.getTextSize()));
                        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 35);
                        tvTime.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
                        tvTime.setText(Globals.getDurationBreakdown(System.currentTimeMillis() - Globals.mlTime));
                    }
                }
            });
        }
    }

    /**
     * Sets up the beacon library (parser, foreground scanning, background region) and binds to it.
     */
    public void startBluetoothLib() {

        // The library manager is a per-application singleton, so repeated calls get the same
        // instance and its bound state.
        LogManager.setVerboseLoggingEnabled(false);
        mBeaconManager = BeaconManager.getInstanceForApplication(this);

        BeaconManager.setDebug(false);

        // An already-bound manager is left untouched. That is why mReceiver unbinds before calling
        // this again.
        if (mBeaconManager.isAnyConsumerBound() == true) {

            Globals.log("startbluetoothLib already bound");
            return;
        }

        // Beacons are reported only if they match a registered parser layout. The layout is kept
        // exactly as written.
        mBeaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        // On API 26 and above, scanning runs as a foreground service with a notification. The
        // channel and builder are created only while the library's background mode is still
        // uninitialized and are kept in Globals; later calls reuse the stored builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if ( mBeaconManager.isBackgroundModeUninitialized()) {
                Globals.log("startBluetoothLib isBackgroundModeUninitialized ");

                // Configure a channel
                Globals.notification_channel_beaconservice =
                        new NotificationChannel("BeaconParser Channel",
                                "BeaconParser Notification",
                                NotificationManager.IMPORTANCE_DEFAULT);
                Globals.notification_channel_beaconservice.setDescription("Meldungen des Bluetooth Beacon Parsers");

                // Get the notification manager from the system and register the channel
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.createNotificationChannel(Globals.notification_channel_beaconservice);
                Globals.notification_builder_beaconservice =
                        new Notification.Builder(this, Globals.notification_channel_beaconservice.getId());

                Globals.notification_builder_beaconservice.setSmallIcon(R.mipmap.ic_launcher2);
                Globals.notification_builder_beaconservice.setContentTitle("Scanning for Beacons");
                Intent intent = new Intent(this, MblActivity.class);
                // Tapping the scanning notification reopens MblActivity. FLAG_UPDATE_CURRENT makes
                // repeated calls update the existing PendingIntent instead of creating another.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                Globals.notification_builder_beaconservice.setContentIntent(pendingIntent);
                Globals.notification_builder_beaconservice.setChannelId(Globals.notification_channel_beaconservice.getId());
            }
            // The library rejects foreground-service setup with IllegalStateException once the
            // manager is bound. That case is only logged, and the remaining scan settings in this
            // block are skipped.
            try {
                mBeaconManager.enableForegroundServiceScanning(Globals.notification_builder_beaconservice.build(), 456);
                // With scheduled scan jobs off, no pause between background cycles and an 1100 ms
                // background scan period, scanning continues in back-to-back cycles while in the
                // background.
                mBeaconManager.setEnableScheduledScanJobs(false);
                mBeaconManager.setBackgroundBetweenScanPeriod(0);
                mBeaconManager.setBackgroundScanPeriod(1100);
            } catch (IllegalStateException ile) {
                    Globals.log("startBluetoth setForeground " + ile.getLocalizedMessage());
            }
            // A region with all identifiers null matches any beacon. RegionBootstrap monitors it
            // and reports events to this activity through the BootstrapNotifier methods
            // didEnterRegion, didExitRegion and didDetermineStateForRegion.
            Region rbg = new Region("backgroundRegion", null, null, null);
            regionBootstrap = new RegionBootstrap(this, rbg);
        }
        // Binding triggers onBeaconServiceConnect once the service is ready. That callback
        // installs the notifiers and starts the one-second timer.
        mBeaconManager.bind(this);
    }

    /**
     * For the accounts request, up to three account lookups are tried, and the login screen opens
     * whether or not permission was granted. For fine location, a grant starts the GPS logger if
     * m_bGpsAssistance is on; a denial shows a warning. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_GET_ACCOUNTS:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        AccountManager m = (AccountManager) this.getSystemService(ACCOUNT_SERVICE);
                        Account[] accounts = m.getAccountsByType("com.google");
                        if (accounts.length > 0) {
                            // Lookup order: the first type, then the second type, then any
                            // account. The first non-empty result supplies g_sUser; with no
                            // accounts it stays unchanged.
                            Globals.g_sUser = accounts[0].name;
                        } else {
                            accounts = m.getAccountsByType("com.googlemail");
                            if (accounts.length > 0) {
                                Globals.g_sUser = accounts[0].name;
                            } else {
                                accounts = m.getAccounts();
                                if (accounts.length > 0) {
                                    Globals.g_sUser = accounts[0].name;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The login screen opens here even when permission was denied, so the user can
                // type the address by hand.
                Intent i = new Intent( this , LoginActivity.class);
                startActivityForResult(i, ACTIVITY_RESULT_LOGIN);
                break;

            case PERMISSION_REQUEST_FINE_LOCATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Globals.log("fine location permission granted");

                    try {
                        // Location permission alone does not start logging. The GPS logger starts
                        // here only when m_bGpsAssistance is on, using the same bound-or-start
                        // choice as the start button.
                        if (Globals.m_bGpsAssistance) {


                            if(Globals.mbl.mBoundToGPSService == false) {
                                Globals.mbl.startLoggerService();
                            }
                            else {
                                Globals.mbl.mService.startLoggerService();
                            }
                        }
                    } catch (Exception e) {

                        Globals.log("onRequestPermissionsResult Start Gps " + e.getLocalizedMessage() );
                    }
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Funktion eingeschränkt!");
                    builder.setMessage("Die App benötigt die Berechtigung Standortdienste zu nutzen, sonst ist keine Ortung von iBeacons möglich.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
                break;
        }
    }

    /**
     * checkAvailability returns false when Bluetooth is off. It throws a RuntimeException when the
     * device has no Bluetooth LE. Both cases show a dialog whose dismissal finishes the activity
     * and ends the process.
     */
    private void verifyBluetooth() {

        try {
            if (!BeaconManager.getInstanceForApplication(this).checkAvailability()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Bluetooth ist nicht eingeschaltet");
                builder.setMessage("Bitte Bluetooth einschalten und App neu starten.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                        System.exit(0);
                    }

                });
                builder.show();

            }
        }
        catch (RuntimeException e) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Bluetooth LE ist nicht verfügbar");
            builder.setMessage("Dieses Gerät oder die Androidversion erfüllt die Vorausetzungen für die App nicht.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    finish();
                    System.exit(0);
                }

            });
            builder.show();
        }
    }

    /**
     * Sets the destroy flag that the next onCreate checks, stops the GPS service and closes both
     * databases. It then saves Globals, cancels this app's notifications and tears down the beacon
     * library. Finally it finishes and ends the process, so it runs both for system destruction
     * and for the explicit exit paths that call it.
     */
    @Override
    protected void onDestroy() {

        Globals.log("Livecycle onDestroy");
        Prefs.setDestroyCalled(this, true);


        if (Globals.m_bStarted) {

            Toast.makeText(this, R.string.msg_on_destroy, Toast.LENGTH_LONG).show();
            Globals.log("Livecycle onDestroy Lauf abgebrochen");
        }
        try {
            // stopLoggerService unbinds mServiceConn. Unbinding a connection that was never bound
            // throws, which this try absorbs.
            stopLoggerService(); //stoppt BackgroundService
        }
        catch (Exception e) {

            Globals.log(e.getLocalizedMessage());
        }

        try {

            // Each handle is closed only if it is open, so the next process start reopens both.
            synchronized (Globals.m_db) {

                if (Globals.m_db != null) {

                    if (Globals.m_db.isOpen())
                        Globals.m_db.close();
                }
            }
            if (Globals.m_dbLog != null) {

                if (Globals.m_dbLog.isOpen()) {
                    Globals.m_dbLog.close();
                }
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }

        try {

            // These steps share one try, so an exception in Save or cancelAll skips
            // super.onDestroy and stopBluetoothLib; finish and the exit below still run.
            Globals.Save();
            Globals.m_bSonarTone = false;
            // dismiss all Notifications from this app
            NotificationManager manager = (NotificationManager)Globals.context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();

            super.onDestroy();

            stopBluetoothLib();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ending the process clears all static Globals state, so the next launch always goes
        // through onCreate and Globals.Load again.
        finish();
        System.exit(0);
    }

    /**
     * Tears the library down in a fixed order: the bootstrap, the notifiers, the binding, then
     * foreground scanning. Each step has its own try, so a failure is logged and the later steps
     * still run. The ready flag is cleared last, which stops the timer from fetching or
     * registering beacons.
     */
    public void stopBluetoothLib() {
        Globals.log( "stopBluetoothLib");

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (regionBootstrap != null) {

                    regionBootstrap.disable();
                    regionBootstrap = null;
                    Globals.log( "disable region bootstrap");
                }
            }
        }
        catch (Exception e) {
            Globals.log( "stopBluetoothLib sregionbootstrap " +  e.getLocalizedMessage());
        }

        try {
            // Removing the notifiers first means that events still arriving during unbinding no
            // longer reach EnterRegion, ExitRegion or the ranging handler.
            mBeaconManager.removeAllRangeNotifiers();
            mBeaconManager.removeAllMonitorNotifiers();
        }
        catch(Exception e){

            Globals.log( "stopBluetoothLib stop Monitoring/Ranging" +  e.getLocalizedMessage());
        }

        try {

            mBeaconManager.unbind(this);
            Globals.log("unbind mBeaconManager");
        }
        catch (Exception e) {
            Globals.log( "stopBluetoothLib unbind service" +  e.getLocalizedMessage());
        }
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Foreground scanning can be turned off only when no consumer is bound, so this
                // must follow unbind. The two checks below only log if something is still bound.
                mBeaconManager.disableForegroundServiceScanning();
                Globals.log("disableForegroundServiceScanning");

                if (mBeaconManager.isAnyConsumerBound()) {

                    Globals.log("isAnyConsumerBound");
                }
                if (mBeaconManager.isBound(this)) {

                    Globals.log("isBound");
                }
            }
        }
        catch(IllegalStateException ill) {

            Globals.log( "stopBluetoothLib disable Foregroundservice" +  ill.getLocalizedMessage());
        }

        m_bAltBeaconServiceReady = false;
    }

    /**
     * The receivers registered in onResume are unregistered here, so score and login broadcasts
     * are handled only while the activity is in the foreground.
     */
    @Override
    protected void onPause() {

        Globals.log("Livecycle onPause");
        unregisterReceiver(scoreReceiver);
        unregisterReceiver(loginReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Globals.log("Livecycle onResume");

        // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts sent from this app.
        ContextCompat.registerReceiver(this, scoreReceiver, new IntentFilter("com.pg.android.MSG_SCORE_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, loginReceiver, new IntentFilter("com.pg.android.MSG_LOGIN_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Refreshing on resume reapplies the visibility for Globals.actSport, which may have
        // changed while the activity was paused.
        refreshSportsButtons();
    }

    /**
     * SPORT.NONE shows the sport label and the four sport buttons, and hides the time, result,
     * distance and start views. Any other sport does the reverse. tvTime is only ever hidden here;
     * making it visible again is left to the start button.
     */
    public void refreshSportsButtons(){

        if (Globals.actSport == Globals.SPORT.NONE) {

            layoutSportBtns.setVisibility(View.VISIBLE);
            btnWandern.setVisibility(View.VISIBLE);
            btnLaufen.setVisibility(View.VISIBLE);
            btnSchneeschuh.setVisibility(View.VISIBLE);
            btnSkitour.setVisibility(View.VISIBLE);
            tvSportLabel.setVisibility(View.VISIBLE);

            tvTime.setVisibility(View.GONE);
            tvResult.setVisibility(View.GONE);
            tvDistance.setVisibility(View.GONE);
            btnStart.setVisibility(View.GONE);
            tvBeacon.setVisibility(View.VISIBLE);
        }
        else {

            tvSportLabel.setVisibility(View.GONE);
            btnWandern.setVisibility(View.GONE);
            btnLaufen.setVisibility(View.GONE);
            btnSchneeschuh.setVisibility(View.GONE);
            btnSkitour.setVisibility(View.GONE);
            layoutSportBtns.setVisibility(View.GONE);

            tvResult.setVisibility(View.VISIBLE);
            tvDistance.setVisibility(View.VISIBLE);
            btnStart.setVisibility(View.VISIBLE);
            tvBeacon.setVisibility(View.VISIBLE);
        }
        mainView.invalidate();
    }

    /**
     * Handles a score reply. A positive Score shows Text1 and Text2 or a points line; otherwise
     * Err is shown. Both go into a dialog when no sport is selected, else into tvResult. A
     * non-empty Link opens in a browser, and the menu is rebuilt so the upload item matches the
     * database.
     */
    private final BroadcastReceiver scoreReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                Bundle bundle = intent.getExtras();

                // A missing Score reads as 0 and takes the error branch. A missing bundle throws
                // and is only logged.
                int p = bundle.getInt("Score");


                if (p > 0) {

                    String txt = "";

                    if (bundle.containsKey("Text1"))
                        txt = bundle.getString("Text1");

                    // Text1 "A" and Text2 "B" give "A\nB". With only Text2 present, txt is just
                    // "B".
                    if (bundle.containsKey("Text2")) {
                        if (txt.isEmpty()) {

                            txt = bundle.getString("Text2");
                        }
                        else
                            txt += "\n" + bundle.getString("Text2");
                    }

                    if (txt.isEmpty()) {

                        // With no text supplied, the points are appended to whatever tvResult
                        // currently shows.
                        txt = tvResult.getText() + " Erreichte Punkte für den letzten Lauf: " + p;
                    }
                    if (Globals.actSport == Globals.SPORT.NONE) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(Globals.context);
                        builder.setTitle(R.string.results_score);
                        builder.setMessage( txt );
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    }
                    else {

                        tvResult.setText(txt);
                    }
                } else {
                    final String err = bundle.getString("Err");

                    if (Globals.actSport == Globals.SPORT.NONE) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(Globals.context);
                        builder.setTitle(R.string.results_error);
                        builder.setMessage(err);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    }
                    else {
                        tvResult.setText(err);
                    }
                }
                final String webLink = bundle.getString("Link");

                if (webLink != null){

                    if ( !webLink.isEmpty()) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                        startActivity(i);
                    }
                }
                // RefreshMenu(null) reuses the menu stored in Globals.mainMenu. It does nothing if
                // no menu has been created yet.
                RefreshMenu(null);
            }
            catch (Exception e) {

                Globals.log("scoreReceiver " +e.getLocalizedMessage());
            }
        }
    };

    /**
     * Handles a login reply. The menu is always invalidated. A UID of 0 or less shows an error: -1
     * gives the invalid-email text, -2 the wrong-password text, and anything else the Err extra.
     * Dismissing the dialog opens the login screen again.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                Bundle bundle = intent.getExtras();
                invalidateOptionsMenu();

                if (bundle != null) {
                    // A missing UID reads as 0, so it also counts as a failed login and shows the
                    // Err text.
                    int uid = bundle.getInt("UID");

                    final String err = bundle.getString("Err");

                    if (uid <= 0) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(Globals.context);
                        builder.setTitle("Fehler beim Zugriff auf "  + getString(R.string.url_domain));
                        if (uid == -1) {
                            builder.setMessage(getString(R.string.error_invalid_email));
                        } else if (uid == -2) {
                            builder.setMessage(getString(R.string.error_incorrect_password));
                        } else {
                            builder.setMessage(err);
                        }
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            public void onDismiss(DialogInterface dialog) {

                                Intent i = new Intent( Globals.context , LoginActivity.class);
                                startActivityForResult(i, ACTIVITY_RESULT_LOGIN);
                            }
                        });
                        builder.show();
                    }
                }
            }
            catch (Exception e) {

                e.printStackTrace();
            }
        }
    };

    /**
     * RefreshMenu stores the menu in Globals.mainMenu, which lets the receivers rebuild it later
     * without a Menu argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        RefreshMenu(menu);
        return true;
    }

    /**
     * Rebuilds the whole menu on each call: clear, inflate the resource menu, then add items. The
     * version item, Exit, upload, logout and privacy items are always added. Settings is added
     * only for admins, and the log items only when m_bLog is set. A null argument reuses the
     * stored menu, and nothing happens if none exists yet.
     */
    public void RefreshMenu(Menu m) {

        if (m != null)
            Globals.mainMenu = m;

        if (Globals.mainMenu == null) {

            return;
        }

        try {

            // The version string reads "V ", then versionName, then the last-update time formatted
            // as d.M.yyyy HH:mm. It is also written into each log row, so a failed lookup leaves
            // the previous value there.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

            Globals.sVersion = "V " + info.versionName + " ";
            SimpleDateFormat formatter = new SimpleDateFormat("d.M.yyyy HH:mm");
            Globals.sVersion += formatter.format(new Date(info.lastUpdateTime));
        }
        catch (PackageManager.NameNotFoundException e) {

            Globals.log( "RefreshMenu getVersion " + e.getLocalizedMessage());
        }

        Globals.mainMenu.clear();
        getMenuInflater().inflate(R.menu.menu_mbl, Globals.mainMenu);

        Globals.mainMenu.add(0, MENU_VERSION, MENU_VERSION, Globals.sVersion);
        Globals.mainMenu.add(0, MENU_EXIT, MENU_EXIT, "Exit");
        if (Globals.m_bAdmin) {
            MenuItem mi = Globals.mainMenu.add(0, MENU_SETTINGS, MENU_SETTINGS, "Einstellungen");
            mi.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_settings));
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (Globals.m_bLog){
            Globals.mainMenu.add(0, MENU_LOG_EMAIL, MENU_LOG_EMAIL, "Logdatenbank versenden").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            Globals.mainMenu.add(0, MENU_LOG_DELETE, MENU_LOG_DELETE, "Logdatenbank löschen").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        Globals.mainMenu.add(0, MENU_POINTS, MENU_POINTS, "Ergebnisse hochladen").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        Globals.mainMenu.add(0, MENU_LOGOUT, MENU_LOGOUT, "Abmelden").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        Globals.mainMenu.add(0, MENU_DATENSCHUTZ, MENU_DATENSCHUTZ, "Datenschutz").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // The tone-test item comes from the inflated resource. Its icon mirrors m_bSonarTone, so
        // the item shows its state after every rebuild.
        MenuItem menuItem = Globals.mainMenu.findItem(R.id.action_tone_test);

        if ( menuItem != null) {
            if (Globals.m_bSonarTone)
                menuItem.setIcon(R.mipmap.ic_speaker_phone_white_48dp);
            else
                menuItem.setIcon(R.mipmap.ic_speaker_phone_white_48dp_disabled);
        }
        // Calling onPrepareOptionsMenu directly applies the upload item's enabled state right
        // after a rebuild, without waiting for the framework.
        onPrepareOptionsMenu(Globals.mainMenu);     // activate necessary menu items
    }


    /**
     * The upload item starts disabled with its icon dimmed to alpha 130. It is enabled with full
     * alpha 255 only when tLog has at least one row with bGemeldet=0 and bMelden=1. The database
     * is opened read-only if closed, then closed in finally; on any error the item stays disabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Manage what is active in the main menu
        MenuItem menuItem = menu.findItem(MENU_POINTS);

        if (menuItem != null) {

            menuItem.setEnabled(false);
            if (menuItem.getIcon() != null)
                menuItem.getIcon().setAlpha(130);

            synchronized (Globals.m_db) {
                try {
                    if (Globals.m_db != null) {

                        if (!Globals.m_db.isOpen())
                            Globals.m_db = SQLiteDatabase.openDatabase(Globals.currentDBPath, null, SQLiteDatabase.OPEN_READONLY);

                        String select = "SELECT COUNT(*) AS C FROM tLog WHERE bGemeldet=0 AND bMelden=1";
                        Cursor c = Globals.m_db.rawQuery(select, null);
                        if ((c != null) && (c.moveToFirst())) {

                            if (c.getInt(0) > 0) {
                                menuItem.setEnabled(true);
                                if (menuItem.getIcon() != null)
                                    menuItem.getIcon().setAlpha(255);
                            }
                            c.close();
                        }
                    }
                } catch (Exception e) {

                    Globals.log(e.getLocalizedMessage());
                } finally {

                    if (Globals.m_db.isOpen())
                        Globals.m_db.close();
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Product_defines sees every selected item before this switch. Its return value is not
        // used, so the switch below always runs too.
        Product_defines.onOptionsItemSelected(item);
        int id = item.getItemId();

        switch (id) {

            case MENU_POINTS:

                // The old result text is cleared before uploading, because scoreReceiver may
                // append the points to whatever tvResult holds.
                tvResult.setText("");
                UploadResults();
                break;
            case MENU_EXIT:

                onDestroy();
                finish();
                System.exit(0);
                break;

            case MENU_SETTINGS:

                Intent intent = new Intent(Globals.context, Settings.class);
                // Start and stop modes are passed as "meter" or "rssi". Settings returns
                // every value as a string, and onActivityResult parses them.
                intent.putExtra("rssiStart", Globals.m_nNahfeldRssiStart );
                intent.putExtra("meterStart", Globals.m_nNahfeldMeterStart);
                if (Globals.m_bNahfeldMeterActivStart)
                    intent.putExtra("activStart", "meter");
                else
                    intent.putExtra("activStart", "rssi");
                intent.putExtra("rssiStop", Globals.m_nNahfeldRssiStop );
                intent.putExtra("meterStop", Globals.m_nNahfeldMeterStop);
                if (Globals.m_bNahfeldMeterActivStop)
                    intent.putExtra("activStop", "meter");
                else
                    intent.putExtra("activStop", "rssi");
                intent.putExtra("sonar", Globals.m_bSonarTone);
                // The result returns through onActivityResult under ACTIVITY_SETTINGS, which
                // expects every extra back as a string, including admin and sonar.
                Globals.mbl.startActivityForResult(intent, ACTIVITY_SETTINGS);
                break;

            case MENU_LOG_EMAIL:


                // Sends the log database only while it is open. It is vacuumed and closed first,
                // so the file holds everything written so far. After the mail chooser starts, both
                // handles are closed and Globals.openDb is called.
                if (Globals.m_dbLog != null) {
                    if (Globals.m_dbLog.isOpen()) {
                        try {
                            Globals.m_dbLog.execSQL("VACUUM;");

                            Globals.m_dbLog.close();

                            File fl = new File(Globals.currentDBLogPath);

                            SendFilePerMail(Uri.fromFile(fl), "LOG " + Globals.g_sUser + " " + Globals.Today(), "LOG " + Globals.g_sUser + " ProgVersion:" + Globals.sVersion);
                            Globals.m_db.close();
                            Globals.openDb();

                        } catch (Exception e) {
                            Globals.log(e.getLocalizedMessage());

                            Globals.AfxMessageBox("Fehler:" + e.getLocalizedMessage(), "LOG Daten senden");
                        }
                    }
                }
                break;
            case MENU_LOG_DELETE:

                if (Globals.m_dbLog != null) {
                    if (Globals.m_dbLog.isOpen()) {
                        try {

                            // Empties the three log tables, and VACUUM then shrinks the file. Both
                            // handles are closed and Globals.openDb is called, as in the send
                            // branch.
                            Globals.m_dbLog.execSQL("DELETE FROM tGpsLog;");
                            Globals.m_dbLog.execSQL("DELETE FROM tBeaconLog;");
                            Globals.m_dbLog.execSQL("DELETE FROM tExceptionLog;");

                            Globals.m_dbLog.execSQL("VACUUM;");
                            Globals.m_dbLog.close();
                            Globals.m_db.close();
                            Globals.openDb();
                            Globals.AfxMessageBox("Erfolgreich", "LOG Daten löschen");
                        } catch (SQLException se) {

                            Globals.log(se.getLocalizedMessage());

                            Globals.AfxMessageBox("Fehler:" + se.getLocalizedMessage(), "LOG Daten löschen");
                        }
                    }
                }
                break;

            case MENU_LOGOUT:

                // Clears and saves the credentials before opening the login screen. Cancelling
                // that screen ends the app through onActivityResult.
                Globals.g_sUser = "";
                Globals.g_sPasswd = "";
                Globals.Save();
                Intent i = new Intent( this , LoginActivity.class);
                startActivityForResult(i, ACTIVITY_RESULT_LOGIN);

                break;

            case MENU_DATENSCHUTZ:

                {
                    Intent webLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Globals.context.getString(R.string.url_datenschutz)));
                    startActivity(webLinkIntent);
                }
                break;
            case R.id.action_tone_test: {

                // Toggles the tone flag. A new sonarTask is started only when the flag turns on
                // and no task is running. Turning it off only changes the flag and icon. Returning
                // true skips the superclass handling.
                Globals.m_bSonarTone = !Globals.m_bSonarTone;
                item.setChecked(Globals.m_bSonarTone);
                if (Globals.m_bSonarTone && !Globals.m_bSonarToneTaskRunning) {

                    sonarTask sonar = new sonarTask();
                    sonar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.context);
                    item.setIcon(R.mipmap.ic_speaker_phone_white_48dp);
                }
                else {

                    item.setIcon(R.mipmap.ic_speaker_phone_white_48dp_disabled);
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies returned settings, reacts to the login outcome and handles a refused Bluetooth
     * request. Other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case ACTIVITY_SETTINGS:
                if (resultCode == RESULT_OK) {

                    // "meter", in any letter case, selects the meter mode; any other text selects
                    // RSSI. A missing extra throws here.
                    if (data.getStringExtra("activStart").compareToIgnoreCase("meter") == 0)
                        Globals.m_bNahfeldMeterActivStart = true;
                    else
                        Globals.m_bNahfeldMeterActivStart = false;
                    // Every numeric setting arrives as a string and is parsed here. A non-numeric
                    // value throws out of onActivityResult before Save runs.
                    Globals.m_nNahfeldMeterStart = Double.parseDouble(data.getStringExtra("meterStart"));
                    Globals.m_nNahfeldRssiStart = Integer.parseInt(data.getStringExtra("rssiStart"));

                    if (data.getStringExtra("activStop").compareToIgnoreCase("meter") == 0)
                        Globals.m_bNahfeldMeterActivStop = true;
                    else
                        Globals.m_bNahfeldMeterActivStop = false;
                    Globals.m_nNahfeldMeterStop = Double.parseDouble(data.getStringExtra("meterStop"));
                    Globals.m_nNahfeldRssiStop = Integer.parseInt(data.getStringExtra("rssiStop"));

                    Globals.m_bSonarTone = (Integer.parseInt(data.getStringExtra("sonar")) > 0);

                    Globals.m_bAdmin = (Integer.parseInt(data.getStringExtra("admin")) > 0);

                    Globals.Save();
                    // bNeedUpdate makes the next timer tick register every beacon region again.
                    // Invalidating the menu shows or hides the admin-only Settings item.
                    Globals.mblBeacons.bNeedUpdate = true;
                    invalidateOptionsMenu();
                }
                break;

            case ACTIVITY_RESULT_LOGIN:

                // Any result other than cancellation counts as a login, and only the menu is
                // refreshed. Cancellation cancels all notifications and shows a dialog; dismissing
                // it clears the user and ends the app.
                if (resultCode != RESULT_CANCELED) {

                    invalidateOptionsMenu();
                }
                else{

                    NotificationManager manager = (NotificationManager)Globals.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancelAll();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Anmeldung fehlgeschlagen");
                    builder.setMessage(R.string.error_invalid_login);
                    builder.setPositiveButton( android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        public void onDismiss(DialogInterface dialog) {

                            Globals.g_sUser = "";
                            onDestroy();
                            finish();
                            System.exit(0);
                        }

                    });
                    builder.show();
                }
                break;

            case REQUEST_ENABLE_BT:
                // When the user refuses to turn Bluetooth on, the library is not started. It
                // starts only once mReceiver sees STATE_ON.
                if (resultCode == RESULT_CANCELED) {
                    tvBeacon.setText("Bitte Bluetooth anschalten");
                    tvTime.setText("");
                    tvResult.setText("");
                    tvDistance.setText("");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Back moves the task to the background instead of finishing, so the timer, scanning and
        // any running run continue.
        moveTaskToBack(true);
    }

    /**
     * Handles a region enter, either from the beacon library (bIsCalledByBT true) or from GPS
     * (false, which only changes the log text). It records the enter in the beacon list with code
     * 1 and re-enables the start button on the UI thread. It then starts ranging the region so
     * distance updates follow.
     */
    public void EnterRegion( Region region , boolean bIsCalledByBT) {

        if (bIsCalledByBT) {

            Globals.log( "Enter " + region.getUniqueId());
            Globals.logBeacon(region.getUniqueId(), "Enter");
        }
        else {
            Globals.log("Enter FROM GPS "+ region.getUniqueId() );
            Globals.logBeacon(region.getUniqueId(), "Enter From GPS");
        }

        Globals.mblBeacons.update(region, 1, 0, 0.0);
        // All three flags false except the last select the beacon checked below. The flag it sets
        // is only read elsewhere.
        MblBeacon actMb = Globals.mblBeacons.getActiveMblBeacon(false, false, true);

        // Flags the beacon once when the run is started, the beacon is not the start beacon, has
        // never been entered and has the END bit of nFunction set. The flag stays true, so later
        // enters skip this.
        if (actMb != null && Globals.m_bStarted && actMb.lLastEntered == 0 && actMb.bIsStartBeacon == false && (actMb.nFunction & MblBeacon.BEACON_FUNCTION_END) > 0 && actMb.bFinishedSoundPlayed == false) {
            actMb.bFinishedSoundPlayed = true;
        }
        if (btnStart != null)

            UIhandler.post(new Runnable() {
                public void run() {

                    btnStart.setEnabled(true);
                }
            });

        try {
            mBeaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records an exit with code 2 and stops ranging the region, so no more ranging updates arrive
     * until the next enter. A RemoteException is only printed.
     */
    public void ExitRegion(Region region, boolean bIsCalledByBT) {

        if (bIsCalledByBT) {

            Globals.logBeacon(region.getUniqueId(), "Exit");
            Globals.log("Exit " + region.getUniqueId());
        }
        else  {

            Globals.logBeacon(region.getUniqueId(), "Exit From GPS");
            Globals.log("Exit From GPS " + region.getUniqueId());
        }
        try {
            Globals.mblBeacons.update(region, 2, 0, 0.0);
            mBeaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the library's state value: 0 is handled as an exit and 1 as an enter, both marked as
     * Bluetooth events. Any other value is ignored.
     */
    public void DetermineStateForRegion(int state, Region region) {

        if (state == 0)
            ExitRegion(region, true);
        else if (state == 1)
            EnterRegion(region, true);
    }


    /**
     * Each ranged beacon is logged. Ranging info is then passed on with a fixed distance one below
     * m_nNahfeldMeterStart instead of the measured distance, together with the measured RSSI. For
     * example, a start value of 3.0 passes 2.0.
     */
    void RangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

            if (beacons != null && beacons.size() > 0) {

                Iterator iter = beacons.iterator();

                while (iter.hasNext()) {

                    Beacon currentBeacon = (Beacon) iter.next();
                    String bText = "Ranging " + beacons.size() + " RSSI:" + currentBeacon.getRssi() + " Distanz:" + currentBeacon.getDistance();

                    Globals.logBeacon(region.getUniqueId(), bText);

                    UpdateBeaconsListWithRangingInfo(region, Globals.m_nNahfeldMeterStart - 1, currentBeacon.getRssi());
                }
            }
    }

    /**
     * GPS ranging passes the computed distance with an RSSI of 0, which is what makes a run start
     * from here log "From GPS".
     */
    public void RangeBeaconsInRegionFromGps(Region region, double distance) {

        String bText = "Ranging FROM GPS Distanz:" + distance + " Eingestellter Radius:" + Globals.m_nGpsRadius + " Cnt:" + Globals.m_nGpsPosUntilEnterBeacon + " Beacon:" + region.getUniqueId();

        Globals.logBeacon(region.getUniqueId(), bText);

        UpdateBeaconsListWithRangingInfo(region, distance, 0);
    }

    /**
     * Shared by Bluetooth and GPS ranging. While armed and not started, the start beacon is marked
     * on each call. update with code 3 returns true when the run starts; the list is then partly
     * cleared and m_bStarted set. Both paths end by recording the time since the previous ranging.
     */
    public void UpdateBeaconsListWithRangingInfo(Region region, double distance, int rssi ) {

        if (Globals.m_bReadyToStart && !Globals.m_bStarted ) {

            Globals.mblBeacons.markStartBeacon();
        }
        if ( Globals.mblBeacons.update(region, 3, rssi, distance) ) {

            //Lauf ist gestartet
            Globals.mblBeacons.clearBeacons(false);
            Globals.m_bStarted = true;
            Globals.log("Lauf gestartet in Ranging " + distance + (rssi == 0 ? " From GPS" : " From Bluetooth"));
        }
        // The difference is taken before the timestamp is replaced. For example, a previous
        // ranging 1200 ms ago stores 1200. On the very first call it is measured from the field's
        // initial value.
        Globals.m_lLastRangingDiff = System.currentTimeMillis() - Globals.m_lLastRanging;
        Globals.m_lLastRanging = System.currentTimeMillis();
    }

    /**
     * This method is called either immediately upon binding, or asynchronously some time later when the BeaconService has been
     * connected to the Bluetooth LE radio and is available to use
     */
    @Override
    public void onBeaconServiceConnect() {

        // Existing notifiers are removed first, so a reconnect does not stack a second set and
        // deliver each event twice.
        mBeaconManager.removeAllMonitorNotifiers();
        mBeaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                EnterRegion(region, true);
            }

            @Override
            public void didExitRegion(Region region) {
                ExitRegion(region, true);
            }
            @Override
            public void didDetermineStateForRegion(int i, Region region) {
                DetermineStateForRegion(i, region);
            }

        });

        mBeaconManager.removeAllRangeNotifiers();
        mBeaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                RangeBeaconsInRegion(beacons, region);
            }
        });

        // The timer is scheduled before the ready flag is set. Its first tick comes 3000 ms later,
        // so it always sees the flag set.
        Globals.log("Beaconservice Ready, starting 1 Secs Timer");
        // A reconnect replaces the timer of the earlier connection.
        if (m_timer != null) {
            m_timer.cancel();
        }
        m_timer = new Timer();
        m_timer.schedule(new OneSecondTimerTask(), 3000, 1000);

        m_bAltBeaconServiceReady = true;
    }

    /**
     * BootstrapNotifier callbacks from RegionBootstrap are routed to the same handlers as the
     * MonitorNotifier, marked as Bluetooth events.
     */
    @Override
    public void didEnterRegion(Region region) {

        EnterRegion(region, true);
    }

    @Override
    public void didExitRegion(Region region) {

        ExitRegion(region, true);
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {

        DetermineStateForRegion(i, region);
    }

    /**
     * Starts the upload task on the thread-pool executor with Globals.context, unless
     * Globals.m_bUploadRunning is set. The main database is closed in finally right after the task
     * is launched. Results arrive through scoreReceiver. The method always returns false.
     */
    public boolean UploadResults() {

        if (!Globals.m_bUploadRunning) {
            synchronized (Globals.m_db) {

                try {

                    if (Globals.m_db != null) {

                        taskUploadResults uploadTask = new taskUploadResults();
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{Globals.context});
                    }
                } catch (Exception e) {

                    Globals.log(e.getLocalizedMessage());
                } finally {

                    if (Globals.m_db.isOpen())
                        Globals.m_db.close();
                }
            }
        }
        return false;
    }

    /**
     * Posting through UIhandler lets any thread call this. The toast is centred, and its default
     * offsets are halved.
     */
    public void showToast(final String msg) {
        UIhandler.post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(Globals.context, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,toast.getXOffset()/2,toast.getYOffset()/2);
                toast.show();
            }
        });
    }

    /**
     * getGlobalVisibleRect returns false when no part of the view is on screen, and the toast then
     * falls back to showToast. Otherwise TOP gravity with the view's bottom edge as y offset
     * places the toast's top at that edge. A bottom at 1500 px gives an offset of 1500.
     */
    private void displayToastAboveButton(View v, String s) {
        // Get the location of the button on the screen

        Rect anchorRect = new Rect();
        if (v.getGlobalVisibleRect(anchorRect))
        {
            Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, anchorRect.bottom);
            toast.show();
        }
        else
        {
            // Fallback if getting the screen location failed
            showToast(s);
        }
}
/********************************************************
 * Handling GPS foreground service
 ********************************************************/
    public GPSLoggerService mService = null;

    /**
     * Becomes true only in onServiceConnected after a successful cast, and false again on
     * disconnect. The start and stop paths use it to choose between starting the service and
     * calling the bound one.
     */
    public boolean mBoundToGPSService = false;

    public ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            try {

                // If the binder is not a LocalBinder, the exception is swallowed.
                // mBoundToGPSService then stays false, and the next start request tries
                // startLoggerService again.
                mService = ((GPSLoggerService.LocalBinder) binder).getService();
                mBoundToGPSService = true;
            } catch(Exception e) {


            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; mService keeps its last value.
            mBoundToGPSService = false;
        }
    };

    /**
     * Starts the GPS service, in the foreground on API 26 and above, and binds to it with no
     * flags. The binding therefore does not create the service itself; the start call keeps it
     * running. mService becomes usable only after onServiceConnected.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void startLoggerService() {

        Intent i = new Intent(this, GPSLoggerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            startForegroundService(i);
        }
        else
            startService(i);
        bindService(i, mServiceConn, 0);
    }

    /**
     * The service is stopped before unbinding. An unbind without an earlier bind throws, and
     * onDestroy catches that.
     */
    public void stopLoggerService() {

        stopService(new Intent(this, GPSLoggerService.class));
        unbindService(mServiceConn);
    }

    /**
     * Opens the mail chooser with m_sKmlMail as recipient, the given subject and text, and the Uri
     * as attachment. The second setType call wins, so the intent type is message/rfc822. Any
     * failure is logged without telling the user.
     */
    public void SendFilePerMail( Uri ur , String subject, String text )
    {
        try {

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ Globals.m_sKmlMail });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, ur );
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        } catch (Exception e) {

            Globals.log(e.getLocalizedMessage());
        }
    }
}
