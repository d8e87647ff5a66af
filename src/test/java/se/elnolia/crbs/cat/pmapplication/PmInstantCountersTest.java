/*
 * Shares one running application for its tests: active scanner 1 over RiPort's pmSfpTemperature
 * and pmBitError, and a session that owns RiPort=1. The tests check that values rise over time,
 * that an instance with no owning session reads -2 for each counter, and that reads sent to
 * sessions that never answer fail one after the other with ResourceUnavailableException. After
 * such a timeout the silent session is dropped.
 */
package se.elnolia.crbs.cat.pmapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import se.elnolia.crbs.omf.mao.commonmo.ResourceUnavailableException;

/**
 * Instant counter reads through the service repository.
 */
public class PmInstantCountersTest {

    /**
     * The first read that showed the session's live values; it is captured once in setup and
     * shared with the tests.
     */
    private static long[][] m_first;

    @BeforeClass
    public static void startWithOneSession() throws Exception {
        PmTestSupport.startApplication();
        PmTestSupport.createScanner(1, 900, true, "RiPort", "pmSfpTemperature", "pmBitError");
        PmTestSupport.startSession("RiPort=1");
        // Polls until pmBitError comes back as a six-element array, because earlier reads do not
        // yet carry the session's values.
        m_first = PmTestSupport.readUntil(values -> values[1].length == 6, "RiPort=1",
                "pmSfpTemperature", "pmBitError");
    }

    @Test
    public void readReturnsTheOwningSessionsLiveValues() throws Exception {
        long[][] first = m_first;
        assertEquals(1, first[0].length);
        Thread.sleep(300);
        long[][] later = PmTestSupport.read("RiPort=1", "pmSfpTemperature", "pmBitError");
        // Index 5 is the last element of pmBitError; both it and the one-element pmSfpTemperature
        // must rise over the 300 ms.
        assertTrue(later[0][0] > first[0][0] && later[1][5] > first[1][5]);
    }

    @Test
    public void noOwnerReadsMinus2AndASilentOwnerTimesOut() throws Exception {
        // With no owner, each counter gives a one-element array holding -2.
        assertArrayEquals(new long[][] { { -2 }, { -2 } },
                PmTestSupport.read("RiPort=2", "pmSfpTemperature", "pmBitError"));

        PmTestSupport.startSilentSession("RiPort=3");
        PmTestSupport.startSilentSession("RiPort=4");
        // Gives both raw sockets time to register before they are asked for values.
        Thread.sleep(500);
        // The second read starts as the first times out, and times out in its turn.
        long asked = System.currentTimeMillis();
        FutureTask<long[][]> first = PmTestSupport.readInBackground("RiPort=3", "pmSfpTemperature");
        // The 200 ms gap makes sure the read for RiPort=3 is queued ahead of the read for
        // RiPort=4.
        Thread.sleep(200);
        FutureTask<long[][]> second = PmTestSupport.readInBackground("RiPort=4", "pmSfpTemperature");
        for (FutureTask<long[][]> reading : Arrays.asList(first, second)) {
            try {
                reading.get(20, TimeUnit.SECONDS);
                fail("a silent session answered");
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof ResourceUnavailableException);
            }
        }
        long waited = System.currentTimeMillis() - asked;
        // The two timeouts run back to back, so the 10 to 15 s window puts each one between 5 and
        // 7.5 s.
        assertTrue(waited >= 10000 && waited < 15000);
        // The silent session was dropped: the next read is answered at once.
        asked = System.currentTimeMillis();
        assertArrayEquals(new long[][] { { -2 } }, PmTestSupport.read("RiPort=3", "pmSfpTemperature"));
        // An answer within 1 s shows that no timeout was waited out, so RiPort=3 no longer has an
        // owner.
        assertTrue(System.currentTimeMillis() - asked < 1000);
    }
}
