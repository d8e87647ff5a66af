package se.elnolia.crbs.cat.pmapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import se.elnolia.cello.pms.generic.BasicScanner;

/**
 * A scanner's life cycle as the session sees it, and the shared granularity period.
 */
public class PmScannerTest {

    @Test
    public void scannerEventsActivateAndDeactivateCountersInTheSessions() throws Exception {
        PmTestSupport.startApplication();
        PmTestSupport.startSession("RiPort=1");
        BasicScanner scanner = PmTestSupport.createScanner(1, 900, false, "RiPort", "pmBitError");
        assertEquals(0L, PmTestSupport.read("RiPort=1", "pmBitError")[0][0]);

        scanner.resume();
        long[] counting = PmTestSupport.readUntil(values -> values[0].length == 6 && values[0][0] > 0,
                "RiPort=1", "pmBitError")[0];

        // A second scanner with an id already held is refused, and deleting it leaves the first.
        PmTestSupport.createScanner(1, 900, true, "RiPort", "pmSfpVoltage").delete();
        scanner.suspend();
        long[] stopped = PmTestSupport.readWhenStill("RiPort=1", "pmBitError");
        assertEquals(0L, PmTestSupport.read("RiPort=1", "pmSfpVoltage")[0][0]);
        // Another period next to an existing scanner is refused.
        assertNull(PmTestSupport.createScanner(2, 60, true, "RiPort", "pmSfpVoltage"));

        scanner.resume();
        PmTestSupport.readUntil(values -> values[0][0] > stopped[0], "RiPort=1", "pmBitError");

        // Deleting the last scanner stops its counters and resets the period.
        scanner.delete();
        PmTestSupport.readWhenStill("RiPort=1", "pmBitError");
        assertNotNull(PmTestSupport.createScanner(3, 60, true, "RiPort", "pmSfpVoltage"));
    }
}
