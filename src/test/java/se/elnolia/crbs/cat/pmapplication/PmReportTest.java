/*
 * Sends scanner 1, which covers RiLink pmLinkRestart and RiPort pmBitError, a series of report
 * calls and collects everything pushed to its DataConsumer. The checks are: a report sent before
 * the controller runs pushes nothing; a push holds one MeasuredData per instance, in class order,
 * with the values of each counter; a repeated sequence number pushes nothing; a report sent right
 * after suspend still pushes and records its number.
 */
package se.elnolia.crbs.cat.pmapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import se.elnolia.cello.pms.generic.BasicScanner;
import se.elnolia.cello.pms.generic.DataConsumer;
import se.elnolia.cello.pms.generic.MeasuredData;
import se.elnolia.cello.pms.generic.PmsPortalImpl;

/**
 * Periodic reports pushed to PMS's DataConsumer.
 */
public class PmReportTest {

    /**
     * Lets the test block, with a timeout, until a push arrives, while m_pushed keeps the data in
     * the same order.
     */
    private final LinkedBlockingQueue<Integer> m_seqNos = new LinkedBlockingQueue<Integer>();
    private final List<MeasuredData[]> m_pushed = new ArrayList<MeasuredData[]>();

    private final DataConsumer m_consumer = new DataConsumer() {
        // The test waits on the queue for pushes that arrive later, and synchronized keeps the
        // list and the queue updated together.
        public synchronized void push(MeasuredData[] measuredData, int seqNo) {
            m_pushed.add(measuredData);
            m_seqNos.add(seqNo);
        }
    };

    @Test
    public void reportPushesEachInstancesFrozenValuesOncePerSequenceNumber() throws Exception {
        PmTestSupport.startApplication();
        BasicScanner scanner = PmsPortalImpl.getPortal().createScanner(1, 900, true,
                new String[] { "RiLink", "RiPort" },
                new String[][] { { "pmLinkRestart" }, { "pmBitError" } });
        // Asked before the controller runs: refused.
        scanner.report(m_consumer, 1);
        PmTestSupport.startSession("RiLink=1", "RiPort=1");
        // Waits until pmBitError's last element is above zero, so the frozen values are not all
        // zero.
        PmTestSupport.readUntil(values -> values[0][5] > 0, "RiPort=1", "pmBitError");

        scanner.report(m_consumer, 2);
        assertEquals(Integer.valueOf(2), m_seqNos.poll(10, TimeUnit.SECONDS));
        MeasuredData[] first = m_pushed.get(0);
        assertEquals(2, first.length);
        assertEquals("RiLink=1", first[0].getMoInstance());
        assertArrayEquals(new String[] { "pmLinkRestart" }, first[0].getCounterNames());
        assertEquals(1, first[0].getValues()[0].length);
        assertEquals("RiPort=1", first[1].getMoInstance());
        // pmBitError carries six values here, while pmLinkRestart carries one.
        assertEquals(6, first[1].getValues()[0].length);

        // The same sequence number again is skipped, so the next push is number 3.
        scanner.report(m_consumer, 2);
        // The pause gives the repeated number 2 time to be handled. A size of 2 after push 3 then
        // shows that the repeat added nothing.
        Thread.sleep(300);
        scanner.report(m_consumer, 3);
        assertEquals(Integer.valueOf(3), m_seqNos.poll(10, TimeUnit.SECONDS));
        assertEquals(2, m_pushed.size());
        assertTrue(m_pushed.get(1)[1].getValues()[0][5] > first[1].getValues()[0][5]);

        // A report queued behind a deactivation keeps its number, so its repeat is skipped too.
        scanner.suspend();
        // The report queued right after suspend is still pushed with number 4.
        scanner.report(m_consumer, 4);
        assertEquals(Integer.valueOf(4), m_seqNos.poll(10, TimeUnit.SECONDS));
        Thread.sleep(300);
        scanner.report(m_consumer, 4);
        scanner.report(m_consumer, 5);
        assertEquals(Integer.valueOf(5), m_seqNos.poll(10, TimeUnit.SECONDS));
    }
}
