/*
 * Holds one monitored beacon's state for a timed run: the region, its latest RSSI and distance
 * reading, enter/leave/update times, start, finish and ZW flags, and its own start and stop
 * thresholds. clear() resets only the run state. It leaves region, beacon, name, location,
 * nFunction and the threshold fields as they are, so the same object serves the next run.
 */
package com.pg.android.DataClasses;

import android.location.Location;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

public class MblBeacon {
    public static final int BEACON_FUNCTION_UNKNOWN = 0;
    public static final int BEACON_FUNCTION_START = 1;
    public static final int BEACON_FUNCTION_END = 2;
    public static final int BEACON_FUNCTION_BOTH = 3;
    public static final int BEACON_FUNCTION_ZW = 4;
    public Beacon beacon = null;
    public Region region = null;
    public boolean bInRange = false;
    public boolean bZwischenBeachonChecked = false;
    public boolean bLastRangeFromGPS = false;
    public double fDistance = 0;
    public int nRssi = 0;
    public long lLastEntered = 0;
    public long lLastLeave = 0;
    public long lLastUpdate = 0;
    public long lLastRestart = 0;
    public int nRestartCount = 0;
    public boolean bIsStartBeacon = false;
    public boolean bIsFinishedBeacon = false;
    public boolean bFinishedSoundPlayed = false;
    public String sName;
    public String sFinishTime;
    public Location location = null;
    public Location locationAction = null;
    /**
     * Tested with & against START (1), END (2) and ZW (4); the default 1|2 = 3 equals
     * BEACON_FUNCTION_BOTH.
     */
    public int nFunction = BEACON_FUNCTION_END | BEACON_FUNCTION_START; // Bitcode von Funktionen an einem Beacon (Start und Ziel or nur Zwischen oder beides)
    /**
     * For non-admin users MblBeacons uses the RSSI limits only when the matching lDist value is 0,
     * and a reading counts as near when RSSI is above the limit, e.g. -60 > -70.
     */
    public int lRssiStart = -70;
    public int lRssiStop = -70;
    public int lDistStart = 0;
    public int lDistStop = 0;
    public int nActGpsPosCnt = 0;

    public MblBeacon(Region region) {
        this.region = region;
    }

    public void clear() {
        bInRange = false;
        fDistance = 0;
        nRssi = 0;
        lLastEntered = 0;
        lLastLeave = 0;
        lLastUpdate = 0;
        lLastRestart = 0;
        nRestartCount = 0;
        bIsStartBeacon = false;
        bIsFinishedBeacon = false;
        bFinishedSoundPlayed = false;
        bLastRangeFromGPS = false;
        bZwischenBeachonChecked = false;
        nActGpsPosCnt = 0;
        locationAction = null;
    }
}
