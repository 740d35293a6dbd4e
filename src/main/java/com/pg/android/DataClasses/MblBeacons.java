/*
 * Keeps the known MblBeacon objects and turns region and range events into run start, ZW and
 * finish events. update() is the central path. For every stored beacon matching the region it
 * applies an enter, leave or distance action, and for distance readings it tests stop, start and
 * ZW conditions. It sets beacon flags and shared Globals state. markStartBeacon() arms start
 * detection, and after a run getResults() and WriteResultsToDb() read the recorded times and
 * locations. Most methods lock on the list itself; getFinishBeacon, getTimeOfLastFinishedBeacon
 * and WriteResultsToDb do not.
 */
package com.pg.android.DataClasses;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.pg.android.Globals;
import com.pg.android.Prefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.altbeacon.beacon.Region;

public class MblBeacons<T> extends ArrayList<T> {

    public boolean bHasStartBeacon = false;
    /**
     * Set by markStartBeacon and cleared by update once a start fires, so each arming yields at
     * most one start.
     */
    public boolean bLookForStartBeacon = false;
    /**
     * While true, update refuses a new start; it is cleared when the start beacon reads as outside
     * the start zone, or by clearBeacons(true).
     */
    public boolean bLookForFernzoneStartBeacon = false;
    public boolean bNeedUpdate = false;

    public MblBeacons() {
        super();
    }

    /**
     * Returns true only when this call detected a run start. nAction is 1 enter, 2 leave or 3
     * distance. nRange is the RSSI, where 0 marks a GPS-derived reading, and fDistance above 0
     * means in range. Every stored entry that matches is processed, not just the first.
     */
    public boolean update(Region region, int nAction, int nRange, double fDistance) {
        boolean bReturn = false;

        synchronized (this) {
            // The double cast through the raw type lets this generic list be iterated as
            // MblBeacon, so every element must really be an MblBeacon.
            Iterator<MblBeacon> it = ((MblBeacons<MblBeacon>) (MblBeacons) this).iterator();
            MblBeacon beacon;
            int nCnt = 0;

            // Logs only once the minimum lap time since the run start time mlTime has passed,
            // which keeps the early part of a run quiet.
            if (System.currentTimeMillis() - Globals.mlTime > Globals.g_nMinRundenzeit_pulverer) {
                Globals.log("Update Beacon " + nAction + " " + fDistance + " " + nRange + " Anzahl bekannter Beacons " + this.size() + " " + region.toString());
            }

            while (it.hasNext()) {
                beacon = it.next();

                if (region.equals(beacon.region) && region.getId3().toString().contentEquals(beacon.region.getId3().toString())) {
                    // A second match means the same region is stored more than once.
                    if (nCnt > 0) {
                        Globals.log("Update Beacons Step > 0 Anzahl bekannter Beacons " + this.size() + " " + region.toString());
                    }
                    nCnt++;
                    if (!region.getId3().toString().contentEquals(beacon.region.getId3().toString())) {
                        Globals.log("Schwerer Fehler");
                    }

                    // Uebertragen
                    beacon.lLastUpdate = System.currentTimeMillis();

                    // 1: Region betreten, 2: Region verlassen, 3: Entfernung gemessen
                    if (nAction == 1) {
                        beacon.bInRange = true;
                    } else if (nAction == 2) {
                        // Leaving resets bFinishedSoundPlayed, so it starts out false on the next
                        // approach.
                        beacon.lLastLeave = System.currentTimeMillis();
                        beacon.bInRange = false;
                        beacon.bFinishedSoundPlayed = false;
                    } else if (nAction == 3) {
                        // A zero RSSI marks the reading as GPS-derived; the stop test below adds
                        // nRange != 0 so such readings never pass its RSSI branch.
                        if (nRange == 0) {
                            beacon.bLastRangeFromGPS = true;
                        } else {
                            beacon.bLastRangeFromGPS = false;
                        }

                        beacon.nRssi = nRange;
                        beacon.fDistance = fDistance;
                        // Zero or negative distance counts as out of range, and the getActive*
                        // selectors also require fDistance > 0.
                        beacon.bInRange = (fDistance > 0);

                        // The shared current distance follows only beacons not yet flagged as
                        // start or finish.
                        if (!beacon.bIsStartBeacon && !beacon.bIsFinishedBeacon) {
                            Globals.m_fActDistance = fDistance;
                        }

                        // Stop erkannt
                        if ((Globals.m_bAdmin && Globals.m_bNahfeldMeterActivStop && fDistance < Globals.m_nNahfeldMeterStop && fDistance > 0 || Globals.m_bAdmin && !Globals.m_bNahfeldMeterActivStop && nRange > Globals.m_nNahfeldRssiStop && nRange != 0
                                || !Globals.m_bAdmin && (beacon.lDistStop > 0 && fDistance < beacon.lDistStop && fDistance > 0 || beacon.lDistStop == 0 && nRange > beacon.lRssiStop && nRange != 0))

                                // Zeit muss vergangen sein
                                && beacon.lLastEntered == 0 && Globals.m_bStarted && !beacon.bIsStartBeacon &&
                                (beacon.nFunction & MblBeacon.BEACON_FUNCTION_END) > 0 &&
                                System.currentTimeMillis() - Globals.mlTime > Globals.g_nMinRundenzeit_pulverer) {
                            // Stop fires when the near test passes and all other gates hold. For
                            // admins the test uses the global metre limit if
                            // m_bNahfeldMeterActivStop is set, else the global RSSI limit; for
                            // others it uses lDistStop if above 0, else lRssiStop. The gates:
                            // lLastEntered still 0, run started, not the start beacon, END bit set
                            // and minimum lap time elapsed. Example: non-admin, lDistStop 0,
                            // lRssiStop -70, nRange -60 passes because -60 > -70.
                            Globals.log("Run stopped in MblBeaconsUpdate " + beacon.region.getId3());

                            // A nonzero lLastEntered keeps this stop from firing again until
                            // clear() or clearBeacons(false) resets it.
                            beacon.lLastEntered = System.currentTimeMillis();  // Beacon als zeit markieren
                            beacon.locationAction = Globals.m_lastLocation;

                            Globals.playSound(3);
                            beacon.bIsFinishedBeacon = true;
                            // Publishes the finish: current distance -1, destination reached, and
                            // the workout flag stored off through Prefs.
                            Globals.m_fActDistance = -1;
                            Globals.m_bDestReached = true;
                            Prefs.setWorkoutActiv(Globals.context, false);
                        }

                        // Startbeacon ausserhalb des Bereichs
                        // Ein Startbeacon wird einen Teil Laufbereich entfernt,
                        // Erst wenn er klar entfernt ist, wird ein neuausloesung angenommen

                        if ((Globals.m_bAdmin && (Globals.m_bNahfeldMeterActivStart && fDistance > Globals.m_nNahfeldMeterStart || !Globals.m_bNahfeldMeterActivStart && nRange < Globals.m_nNahfeldRssiStart)
                                || !Globals.m_bAdmin && (beacon.lDistStart > 0 && fDistance > beacon.lDistStart || beacon.lDistStart == 0 && nRange < beacon.lRssiStart))
                                && (bLookForFernzoneStartBeacon && beacon.bIsStartBeacon)) {
                            // Once the start beacon reads beyond the start limit (distance above
                            // it, or RSSI below it), the block on a new start is lifted.
                            bLookForFernzoneStartBeacon = false;
                        }

                        if ((Globals.m_bAdmin && (Globals.m_bNahfeldMeterActivStart && fDistance < Globals.m_nNahfeldMeterStart || !Globals.m_bNahfeldMeterActivStart && nRange > Globals.m_nNahfeldRssiStart)
                                || !Globals.m_bAdmin && (beacon.lDistStart > 0 && fDistance < beacon.lDistStart || beacon.lDistStart == 0 && nRange > beacon.lRssiStart))
                                && (!bLookForFernzoneStartBeacon
                                && Globals.m_bReadyToStart && bLookForStartBeacon
                                && (beacon.nFunction & MblBeacon.BEACON_FUNCTION_START) > 0)) {
                            // Startbeacon gefunden
                            Globals.log("Run startet in MblBeaconsUpdate " + beacon.region.getId1() + " " + beacon.region.getId2() + " " + beacon.region.getId3());

                            // Start needs the near test on the start limits, no block from
                            // bLookForFernzoneStartBeacon, m_bReadyToStart, an armed
                            // bLookForStartBeacon and the START bit. Unlike the stop test, the
                            // RSSI branch has no nRange != 0 gate, so with a negative limit such
                            // as -70 a GPS reading (0 > -70) can start a run; the log then adds "
                            // GPS".
                            beacon.bIsStartBeacon = true;
                            // mlTime becomes the run start time that the minimum lap time checks
                            // in this method measure from.
                            Globals.mlTime = System.currentTimeMillis();
                            beacon.lLastEntered = System.currentTimeMillis();  // Erster Veruch Starten
                            beacon.locationAction = Globals.m_lastLocation;
                            bLookForStartBeacon = false;
                            Globals.playSound(1);

                            if (Globals.m_bLog) {
                                try {
                                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US);
                                    Calendar calendar = new GregorianCalendar(Locale.GERMANY);

                                    // Quotes in the name are doubled to stay inside the SQL string
                                    // literal; the timestamp is the current time formatted as
                                    // yyyyMMddHHmmss.
                                    String sSql = "INSERT INTO tGpsLog(sSIM,dtStart,lTimestamp,gmtTimeStamp,blSended,sProgVersion) VALUES('Start Lauf " + String.valueOf(beacon.sName).replace("'", "''") + (beacon.bLastRangeFromGPS ? " GPS" : "") + "','" + Globals.Today() + "'," + System.currentTimeMillis() + ",'" + df.format(calendar.getTime()) + "',1,'" + Globals.sVersion + "');";
                                    Globals.m_dbLog.execSQL(sSql);
                                    Globals.Toast("Start Lauf " + beacon.sName + (beacon.bLastRangeFromGPS ? " GPS" : ""));
                                } catch (SQLException ex) {
                                    Globals.log(ex.getLocalizedMessage());
                                }
                            }

                            bReturn = true;
                            // Startbeacon ende
                        }

                        // Zwischboverbeachon
                        if (Globals.m_bReadyToStart && Globals.m_bStarted &&
                                (beacon.nFunction & MblBeacon.BEACON_FUNCTION_ZW) > 0 &&
                                !beacon.bZwischenBeachonChecked &&
                                beacon.fDistance < Globals.m_nNahfeldMeterStart && beacon.fDistance > 0
                                ) {
                            // ZW detection uses the global metre start limit for every user, admin
                            // or not, and fires once per beacon because the checked flag stays set
                            // until clear().
                            beacon.bZwischenBeachonChecked = true;

                            // This time later becomes the ZW split in getResults and
                            // WriteResultsToDb.
                            beacon.lLastEntered = System.currentTimeMillis();
                            beacon.locationAction = Globals.m_lastLocation;

                            Globals.playSound(0);

                            if (Globals.m_bLog) {
                                try {
                                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US);
                                    Calendar calendar = new GregorianCalendar(Locale.GERMANY);

                                    String sSql = "INSERT INTO tGpsLog(sSIM,dtStart,lTimestamp,gmtTimeStamp,blSended,sProgVersion) VALUES('Zwischenbeacon erreicht " + String.valueOf(beacon.sName).replace("'", "''") + (beacon.bLastRangeFromGPS ? " GPS" : "") + "','" + Globals.Today() + "'," + System.currentTimeMillis() + ",'" + df.format(calendar.getTime()) + "',1,'" + Globals.sVersion + "');";
                                    Globals.m_dbLog.execSQL(sSql);
                                    Globals.Toast("Zwischenbeacon " + beacon.sName + (beacon.bLastRangeFromGPS ? " GPS" : ""));
                                } catch (SQLException ex) {
                                    Globals.log(ex.getLocalizedMessage());
                                }
                            }
                        }

                    }

                }
            }

        }

        return bReturn;
    }


    /**
     * Picks the nearest in-range beacon, excluding beacons whose nFunction is exactly END (2) or
     * exactly ZW (4), flags it as start and arms start detection. Because the filters compare by
     * equality, a mask such as 3 or 6 stays eligible.
     */
    synchronized public void markStartBeacon() {
        MblBeacon beacon;

        // Startbeacon nur von 1 Beacon ausloesen

        beacon = getActiveMblBeacon(false, true, true);
        if (beacon != null) {
            beacon.bIsStartBeacon = true;
            bLookForStartBeacon = true;

            if (Globals.m_bAdmin && (Globals.m_bNahfeldMeterActivStart && beacon.fDistance < Globals.m_nNahfeldMeterStart
                    || !Globals.m_bNahfeldMeterActivStart && beacon.nRssi > Globals.m_nNahfeldRssiStart)
                    || !Globals.m_bAdmin && beacon.lDistStart > 0 && beacon.fDistance < beacon.lDistStart
                    || !Globals.m_bAdmin && beacon.lDistStart == 0 && beacon.nRssi > beacon.lRssiStart

            ) {
                // Nahfeldpruefung ohne weitere Aktion
            }
        }
    }

    /**
     * With true, every beacon is fully cleared and the start block is lifted. With false, only
     * non-start beacons get lLastEntered reset, so they can trigger again while the start beacon
     * keeps its start time. Both modes reset the finish-sound flag.
     */
    public void clearBeacons(boolean bClearStartBeacon) {
        synchronized (this) {

            if (bClearStartBeacon) {
                Globals.log("Clear with StartBeacon");
            }
            for (MblBeacon beacon : (MblBeacons<MblBeacon>) (MblBeacons) this) {
                if (bClearStartBeacon) {
                    beacon.clear();
                }
                if (!bClearStartBeacon && !beacon.bIsStartBeacon) {
                    beacon.lLastEntered = 0;
                }
                beacon.bFinishedSoundPlayed = false;
            }
            if (bClearStartBeacon) {
                bLookForFernzoneStartBeacon = false;
            }
        }
    }

    /**
     * Returns the region of the nearest beacon that is in range with positive distance and passes
     * the filters, or null if none does. Each filter excludes only an exact nFunction match. Every
     * candidate is logged.
     */
    synchronized public Region getActiveBeacon(boolean bNoStartBeacon, boolean bNoZielBeacon, boolean bNoZwichenBeacon) {
        MblBeacon beaconTemp = null;
        Region region = null;

        for (MblBeacon beacon : (MblBeacons<MblBeacon>) (MblBeacons) this) {
            if (beacon.bInRange && beacon.fDistance > 0 && (!bNoStartBeacon || !beacon.bIsStartBeacon) && (!bNoZielBeacon || beacon.nFunction != MblBeacon.BEACON_FUNCTION_END)
                    && (!bNoZwichenBeacon || beacon.nFunction != MblBeacon.BEACON_FUNCTION_ZW)) {
                // Strict < keeps the earlier list entry on equal distances.
                if (beaconTemp == null || beacon.fDistance < beaconTemp.fDistance) {
                    beaconTemp = beacon;
                }
                Globals.log(beacon.region.getUniqueId() + " " + beacon.fDistance);
            }
        }

        if (beaconTemp != null) {
            Globals.log("Region gefunden " + beaconTemp.region.getUniqueId());
        } else {
            Globals.log("Keine Region gefunden");
        }

        if (beaconTemp != null) {
            region = beaconTemp.region;
        }


        return region;
    }

    /**
     * Same selection as getActiveBeacon but returns the beacon itself and logs nothing.
     */
    synchronized public MblBeacon getActiveMblBeacon(boolean bNoStartBeacon, boolean bNoZielBeacon, boolean bNoZwichenBeacon) {
        MblBeacon beaconTemp = null;

        for (MblBeacon beacon : (MblBeacons<MblBeacon>) (MblBeacons) this) {
            if (beacon.bInRange && beacon.fDistance > 0 && (!bNoStartBeacon || !beacon.bIsStartBeacon) && (!bNoZielBeacon || beacon.nFunction != MblBeacon.BEACON_FUNCTION_END)
                    && (!bNoZwichenBeacon || beacon.nFunction != MblBeacon.BEACON_FUNCTION_ZW)) {
                if (beaconTemp == null || beacon.fDistance < beaconTemp.fDistance) {
                    beaconTemp = beacon;
                }
            }
        }

        return beaconTemp;
    }

    /**
     * Uses the same match rule as update and returns the first match in list order, or null.
     */
    synchronized public MblBeacon getBeaconForRegion(Region region) {
        for (MblBeacon beacon : (MblBeacons<MblBeacon>) (MblBeacons) this) {
            if (region.equals(beacon.region) && region.getId3().toString().contentEquals(beacon.region.getId3().toString())) {
                return beacon;
            }
        }
        return null;
    }

    /**
     * Sorts the list in place by lLastEntered ascending, which changes the order seen by every
     * later caller. It then lists each non-start beacon entered after lStartTime and stores its
     * duration in sFinishTime. Example: lStartTime 1000 and lLastEntered 61000 pass 60000 ms to
     * getDurationBreakdown. Beacons never entered keep lLastEntered 0 and drop out for any
     * positive start time.
     */
    synchronized public String getResults(long lStartTime) {
        String sResult = "";
        int nCnt = 0;

        Collections.sort((MblBeacons<MblBeacon>) (MblBeacons) this, new Comparator<MblBeacon>() {
            public int compare(MblBeacon obj1, MblBeacon obj2) {
                return (obj1.lLastEntered > obj2.lLastEntered) ? 1 : ((obj1.lLastEntered < obj2.lLastEntered) ? -1 : 0);
            }
        });

        for (MblBeacon beacon : (MblBeacons<MblBeacon>) (MblBeacons) this) {
            if (beacon.lLastEntered - lStartTime > 0 && !beacon.bIsStartBeacon)
            {
                sResult += beacon.region.getUniqueId() + " erreicht nach " + Globals.getDurationBreakdown(beacon.lLastEntered - lStartTime) + "\n";
                beacon.sFinishTime = Globals.getDurationBreakdown(beacon.lLastEntered - lStartTime);
                if ("".contentEquals(beacon.region.getUniqueId())) {
                    Globals.log("getResults Beaconlist defect " + nCnt + "/" + this.size());
                }
            }
            // Counts every position, reported only in the log line above.
            nCnt++;
        }

        return sResult;
    }


    /**
     * Returns the first beacon flagged as finished, or null.
     */
    public MblBeacon getFinishBeacon() {
        for (MblBeacon beacon : (MblBeacons<MblBeacon>) (MblBeacons) this) {
            if (beacon.bIsFinishedBeacon) {
                return beacon;
            }
        }
        return null;
    }


    /**
     * Hands out each stored finish time once, because it is emptied before return. Repeated calls
     * walk the beacons in list order and end with "".
     */
    public String getTimeOfLastFinishedBeacon() {
        for (MblBeacon beacon : (MblBeacons<MblBeacon>) (MblBeacons) this) {
            if (beacon.sFinishTime != null && !beacon.sFinishTime.isEmpty()) {
                String s = beacon.sFinishTime;
                beacon.sFinishTime = "";
                return s;
            }
        }
        return "";
    }


    /**
     * Collects start, finish and ZW data from the beacons, writes one tLog row, then writes one
     * tLogZW row per ZW beacon linked to the new tLog ID. Returns that ID only when ZW rows exist.
     * It returns -1 when there are none, even though the tLog row is written, and also when m_db
     * is null. After an exception it returns whatever nBerId held.
     */
    public int WriteResultsToDb() {
        String sStart;
        String sEnd;
        String sStartBeacon = "";
        String sEndBeacon = "";
        int nBerId = -1;
        Cursor cursor;
        double dStartLon = 0;
        double dStartLat = 0;
        double dEndLon = 0;
        double dEndLat = 0;
        long lStartTime = 0;
        long lEndTime = 0;
        long lDauer = 0;
        long lDauerZwischenBeacons;

        Location location;

        ArrayList<String> ListBeaconSql = new ArrayList<String>();

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        df.setTimeZone(TimeZone.getDefault());
        sStart = "";
        sEnd = "";

        for (MblBeacon beacon : (MblBeacons<MblBeacon>) (MblBeacons) this) {
            // The position captured at the event is preferred over the beacon's configured
            // location.
            if (beacon.locationAction == null) {
                location = beacon.location;
            } else {
                location = beacon.locationAction;
            }

            if (beacon.bIsStartBeacon) {
                sStart = df.format(new Date(beacon.lLastEntered));
                lStartTime = beacon.lLastEntered;
                // Builds the ID as the hex of id1, id2 and id3 joined, with every "0x" removed and
                // upper-cased, e.g. "0xab" becomes "AB".
                sStartBeacon = (beacon.region.getId1().toHexString() + beacon.region.getId2().toHexString() + beacon.region.getId3().toHexString()).replace("0x", "").toUpperCase();
                if (location != null) {
                    dStartLon = location.getLongitude();
                    dStartLat = location.getLatitude();
                }
            }

            if (beacon.bIsFinishedBeacon) {
                sEnd = df.format(new Date(beacon.lLastEntered));
                lEndTime = beacon.lLastEntered;
                sEndBeacon = (beacon.region.getId1().toHexString() + beacon.region.getId2().toHexString() + beacon.region.getId3().toHexString()).replace("0x", "").toUpperCase();
                if (location != null) {
                    dEndLon = location.getLongitude();
                    dEndLat = location.getLatitude();
                }
            }

            // Zwischenzeitbeacons verarbeiten

            if (beacon.bZwischenBeachonChecked) {
                // Dauer ist die Zwischenzeit, d.h. von Start bis Beacon in Sekunden

                lDauerZwischenBeacons = (long) (((beacon.lLastEntered - lStartTime) / 1000.0f) + 0.5f);
                // Split in whole seconds, rounded by adding 0.5 before truncation: 61499 ms gives
                // 61, 61500 ms gives 62. lStartTime holds the start time only if the start beacon
                // came earlier in this loop, as it does after getResults' sort, where the start
                // usually has the earliest lLastEntered. The statement is left open, and ID_LOG is
                // appended after the insert.
                ListBeaconSql.add("INSERT INTO tLogZW (zwBeacon,zwDate,dauer,fLon,fLat,ID_LOG) VALUES('" + (beacon.region.getId1().toHexString() + beacon.region.getId2().toHexString() + beacon.region.getId3().toHexString()).replace("0x", "").toUpperCase() + "','" + df.format(new Date(beacon.lLastEntered)) + "'," + lDauerZwischenBeacons + "," + Globals.sevenSigDigits.format(location != null ? location.getLongitude() : 0) + "," + Globals.sevenSigDigits.format(location != null ? location.getLatitude() : 0) + ",");
            }
            // Zwischenzeitbeacons verarbeiten end
        }

        // Uses the same rounding; with no start or finish beacon the missing time stays 0.
        lDauer = (long) (((lEndTime - lStartTime) / 1000.0f) + 0.5f);

        // In die Datenbank schreiben
        try {
            synchronized (Globals.m_db) {
                if (Globals.m_db != null) {
                    if (Globals.m_db.isOpen() == false) {
                        // The database is closed at the end of every call, so this reopens it
                        // read-write from currentDBPath.
                        Globals.m_db = SQLiteDatabase.openDatabase(Globals.currentDBPath, null, SQLiteDatabase.OPEN_READWRITE);
                    }

                    StringBuffer strSql = new StringBuffer();
                    // WALK gives 1, RUN 2 and SNOW 3; SKI keeps this initial 4 and any other sport
                    // gives 0.
                    int nSportArt = 4;

                    switch (Globals.actSport) {
                        case WALK:
                            nSportArt = 1;
                            break;
                        case RUN:
                            nSportArt = 2;
                            break;
                        case SNOW:
                            nSportArt = 3;
                            break;
                        case SKI:
                            break;
                        default:
                            nSportArt = 0;
                            break;
                    }

                    strSql.append("INSERT INTO tLog(startBeacon,endBeacon,startDate,endDate,dauer,bGemeldet,bMelden,nSportart,fStartLon,fStartLat,fEndLon,fEndLat) VALUES " +
                            "('" + sStartBeacon + "','" + sEndBeacon + "','" + sStart + "','" + sEnd + "'," + lDauer + ",0,1," + nSportArt + "," + Globals.sevenSigDigits.format(dStartLon) + "," + Globals.sevenSigDigits.format(dStartLat) + "," + Globals.sevenSigDigits.format(dEndLon) + "," + Globals.sevenSigDigits.format(dEndLat) + ");");
                    // A missing start beacon is only logged; the row is still inserted with an
                    // empty ID.
                    if (sStartBeacon.isEmpty()) {
                        Globals.log("Ungueltige Laufdaten " + sStartBeacon + sEndBeacon);
                    }

                    Globals.execSQL(strSql.toString());

                    if (ListBeaconSql.isEmpty() == false) {
                        // ID von eingefuegtem Daten herausfinden
                        cursor = Globals.m_db.rawQuery("SELECT MAX(ID) FROM tLog", null);
                        if (cursor != null && cursor.moveToFirst()) {
                            nBerId = cursor.getInt(0);
                        } else {
                            nBerId = -1;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        for (String sZwSql : ListBeaconSql) {
                            // Each stored ZW statement is completed with the tLog ID and the
                            // closing parenthesis.
                            sZwSql += nBerId + ")";
                            Globals.execSQL(sZwSql);
                        }
                    } else {
                        return -1;
                    }

                } else {
                    return -1;
                }
            }
        } catch (Exception e) {
            Globals.log("WriteResultsToDb " + e.getLocalizedMessage());
            if (Globals.m_db != null && Globals.m_db.isOpen()) {
                Globals.m_db.close();
            }
            return nBerId;
        } finally {
            // Runs on every path, including the early returns, so the next call reopens the
            // database.
            if (Globals.m_db != null && Globals.m_db.isOpen()) {
                Globals.m_db.close();
            }
        }

        return nBerId;
    }
}
