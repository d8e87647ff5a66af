/*
 * Starts the application and registers counters for two valid MO classes and four invalid ones
 * through the PmCounterRegistration service, all before PMS is started, and keeps each result in a
 * static field for the tests. The tests then check three things: the controller thread is alive
 * and the instant counter handler is published; PMS holds the RiLink and RiPort types, which are
 * not registered here, plus the registered RiSfp and RiCable types; and each invalid registration
 * returned false and left no counter type behind.
 */
package se.elnolia.crbs.cat.pmapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import se.elnolia.cello.pms.generic.PmsPortalImpl;
import se.elnolia.cello.support.servloc.ServiceLocatorFacade;
import se.elnolia.crbs.cat.pminstantcounters.PmInstantCountersHandler;
import se.elnolia.crbs.omf.mao.genericmo.attributes.manager.PmCounter;
import se.elnolia.crbs.omf.mao.genericmo.attributes.manager.PmCounterRegistration;
import se.elnolia.crbs.omf.mao.genericmo.attributes.manager.PmMoClassCounterType;

/**
 * Start and counter registration: the MO layer registers before PMS starts.
 */
public class PmApplicationStartTest {

    /**
     * Result of the one valid registration call, which covers both RiSfp and RiCable.
     */
    private static boolean m_registered;
    /**
     * Results of the invalid calls, in this order: empty class name, an empty counter name,
     * multiplicity 0, multiplicity 257. Each is expected to be false.
     */
    private static boolean[] m_refused = new boolean[4];

    @BeforeClass
    public static void registerThenStartPms() throws Exception {
        PmApplication application = new PmApplication();
        application.init();
        application.start();
        PmCounterRegistration registration = ServiceLocatorFacade.getRepository()
                .getService(PmCounterRegistration.class);
        m_registered = registration.registerCounters(new PmMoClassCounterType[] {
                type("RiSfp", new PmCounter("pmSfpErrors", 1), new PmCounter("pmSfpHistogram", 4)),
                type("RiCable", new PmCounter("pmCableFaults", 1)) });
        m_refused[0] = registration.registerCounters(new PmMoClassCounterType[] {
                type("", new PmCounter("pmA", 1)) });
        // pmA is valid on its own, yet the test expects no EmptyCounter type at all, so one empty
        // counter name refuses the whole class.
        m_refused[1] = registration.registerCounters(new PmMoClassCounterType[] {
                type("EmptyCounter", new PmCounter("pmA", 1), new PmCounter("", 1)) });
        // Multiplicities 0 and 257 lie just outside the accepted range of 1 to 256 named by the
        // test.
        m_refused[2] = registration.registerCounters(new PmMoClassCounterType[] {
                type("ZeroMultiplicity", new PmCounter("pmA", 0)) });
        m_refused[3] = registration.registerCounters(new PmMoClassCounterType[] {
                type("HighMultiplicity", new PmCounter("pmA", 257)) });
        // PMS is started only after the registrations, which is the order this test's description
        // requires.
        PmsPortalImpl.getPortal().start();
    }

    private static PmMoClassCounterType type(String moClassName, PmCounter... counters) {
        return new PmMoClassCounterType(moClassName, counters);
    }

    @Test
    public void initStartsTheMainThreadAndPublishesTheServices() {
        boolean mainThreadRunning = false;
        // The controller thread is found by its name among all live threads; with |=, any single
        // match keeps the flag true.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            mainThreadRunning |= thread.getName().equals("PmApplicationController") && thread.isAlive();
        }
        assertTrue(mainThreadRunning);
        assertNotNull(ServiceLocatorFacade.getRepository().getService(PmInstantCountersHandler.class));
    }

    @Test
    public void pmsHoldsRiLinkRiPortAndTheRegisteredClasses() {
        PmsPortalImpl pms = PmsPortalImpl.getPortal();
        assertTrue(m_registered);
        // RiLink has four counters, each of multiplicity 1; RiPort's first counter has 6 values
        // and its other nine counters have 1.
        assertArrayEquals(new int[] { 1, 1, 1, 1 }, pms.getCounterType("RiLink").multiplicities);
        assertArrayEquals(new int[] { 6, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, pms.getCounterType("RiPort").multiplicities);
        assertArrayEquals(new String[] { "pmSfpErrors", "pmSfpHistogram" }, pms.getCounterType("RiSfp").counterNames);
        assertArrayEquals(new int[] { 1, 4 }, pms.getCounterType("RiSfp").multiplicities);
        assertArrayEquals(new String[] { "pmCableFaults" }, pms.getCounterType("RiCable").counterNames);
    }

    @Test
    public void emptyNamesAndMultiplicitiesOutside1To256AreRefusedAndNotStored() {
        // A new boolean[4] is all false, so this checks that every invalid call returned false.
        assertArrayEquals(new boolean[4], m_refused);
        for (String moClassName : new String[] { "", "EmptyCounter", "ZeroMultiplicity", "HighMultiplicity" }) {
            assertNull(PmsPortalImpl.getPortal().getCounterType(moClassName));
        }
    }
}
