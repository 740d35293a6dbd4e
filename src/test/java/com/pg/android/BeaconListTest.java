/*
 * Checks that the activity's timer ticks fetch the beacon list from the test server, that a fetch
 * failing because the server is down leaves the list empty, and that a later tick retries. It also
 * checks that the parsed beacon fields match the server data and that each beacon's region is both
 * ranged and monitored by the beacon manager.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pg.android.Activities.MblActivity;
import com.pg.android.DataClasses.MblBeacon;

import org.altbeacon.beacon.Region;
import org.junit.Test;

import java.util.Set;
import java.util.TreeSet;

import stubs.MblServer;

public class BeaconListTest extends AppTest {

    /**
     * A TreeSet of the regions' unique ids lets the sets be compared regardless of order.
     */
    private static Set<String> names(Iterable<Region> regions) {
        Set<String> names = new TreeSet<>();
        for (Region r : regions) {
            names.add(r.getUniqueId());
        }
        return names;
    }

    @Test
    public void ticksFetchTheServersBeaconsAndRegisterTheirRegions() throws Exception {
        storeUser(false);
        MblActivity a = launch();

        // Stopping the server makes the first fetch fail.
        server.stop(0);     // a failed fetch leaves the list empty, and a later tick tries again
        tick(a);
        waitFor(() -> !Globals.m_bGetBeaconsRunning);
        assertTrue(Globals.mblBeacons.isEmpty());

        // Restarted on the same port with the same data directory, so the app's URL reaches it
        // again.
        server = MblServer.start(18080, serverData);
        loadBeacons(a);
        assertEquals(3, Globals.mblBeacons.size());
        // bNeedUpdate being false again shows that the second tick in loadBeacons registered the
        // regions.
        assertFalse(Globals.mblBeacons.bNeedUpdate);
        MblBeacon start = beacon("Start Talstation");
        assertEquals("a1b2c3d4-0000-4000-8000-00000000ae01", start.region.getId1().toString());
        assertEquals("1", start.region.getId3().toString());
        assertEquals(MblBeacon.BEACON_FUNCTION_START, start.nFunction);
        assertEquals(5, start.lDistStart);
        assertEquals(47.268, start.location.getLatitude(), 1e-9);
        assertEquals(MblBeacon.BEACON_FUNCTION_ZW, beacon("Zwischen Alm").nFunction);

        Set<String> all = new TreeSet<>(Set.of("Start Talstation", "Zwischen Alm", "Ziel Gipfel"));
        assertEquals(all, names(a.mBeaconManager.getRangedRegions()));
        // containsAll rather than equality, since the monitored set may hold more regions than
        // these three.
        assertTrue(names(a.mBeaconManager.getMonitoredRegions()).containsAll(all));
    }
}
