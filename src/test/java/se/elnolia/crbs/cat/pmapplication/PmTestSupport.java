/*
 * Test helpers that start the application on a free TCP port and act as the other programs around
 * it. They run sessions either as a full PmSession on a daemon thread or as a raw socket that only
 * registers, create scanners through PMS, and read instant counters through the service
 * repository. Reads can be made directly, in the background, or by polling until a condition
 * holds. Every session helper connects to m_port, so startApplication must run first.
 */
package se.elnolia.crbs.cat.pmapplication;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import se.elnolia.cello.pms.generic.BasicScanner;
import se.elnolia.cello.pms.generic.PmsPortalImpl;
import se.elnolia.cello.support.servloc.ServiceLocatorFacade;
import se.elnolia.crbs.cat.pminstantcounters.PmInstantCountersHandler;
import se.elnolia.crbs.cat.pmproxy.PmProxy;
import se.elnolia.node.PmSession;

/**
 * Starts the application as the host does, on a free port, with sessions as other programs.
 */
final class PmTestSupport {

    /**
     * Set by the most recent startApplication and used by each session that connects afterwards.
     */
    private static int m_port;

    static PmApplication startApplication() throws IOException {
        // Binding port 0 gets a free port from the OS; closing the socket at once leaves the port
        // open for the application.
        try (ServerSocket free = new ServerSocket(0)) {
            m_port = free.getLocalPort();
        }
        // The port is published as a system property before the application is created,
        // initialised and started.
        System.setProperty(PmProxy.PORT_PROPERTY, Integer.toString(m_port));
        PmApplication application = new PmApplication();
        application.init();
        application.start();
        PmsPortalImpl.getPortal().start();
        return application;
    }

    static void startSession(String... moInstances) {
        Thread session = new Thread(() -> {
            try {
                // Run cannot throw checked exceptions, so a failure is rethrown unchecked and ends
                // only this thread.
                new PmSession(moInstances).run(m_port);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread, so a session that never ends does not keep the JVM alive.
        session.setDaemon(true);
        session.start();
    }

    /**
     * A session that registers and then never answers.
     */
    static Socket startSilentSession(String moInstance) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), m_port);
        // Sends the single line REGISTER followed by the instance, then returns the socket still
        // open so that the caller keeps the connection.
        socket.getOutputStream().write(("REGISTER " + moInstance + "\n").getBytes());
        return socket;
    }

    static BasicScanner createScanner(int scannerId, int granularityPeriod, boolean active,
            String moClassName, String... counterNames) {
        // Wraps the one class and its counters in the one-element arrays that createScanner takes;
        // the scanner tests expect null when PMS refuses.
        return PmsPortalImpl.getPortal().createScanner(scannerId, granularityPeriod, active,
                new String[] { moClassName }, new String[][] { counterNames });
    }

    static long[][] read(String moLDN, String... counterNames) throws Exception {
        return ServiceLocatorFacade.getRepository().getService(PmInstantCountersHandler.class)
                .getInstantCounterValues(moLDN, counterNames);
    }

    static FutureTask<long[][]> readInBackground(String moLDN, String... counterNames) {
        // With a FutureTask, get() rethrows a failure of read wrapped in an ExecutionException,
        // which is what the timeout tests inspect.
        FutureTask<long[][]> reading = new FutureTask<long[][]>(() -> read(moLDN, counterNames));
        Thread reader = new Thread(reading);
        reader.setDaemon(true);
        reader.start();
        return reading;
    }

    /**
     * Reads until the values meet the condition, for at most 15 s.
     */
    static long[][] readUntil(Predicate<long[][]> condition, String moLDN, String... counterNames)
            throws Exception {
        // The assertion fails on the first unmet read after 15 s; reads are spaced 200 ms apart.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            long[][] values = read(moLDN, counterNames);
            if (condition.test(values)) {
                return values;
            }
            assertTrue("values never met the condition", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * Reads until the first value of the counter stands still for 300 ms.
     */
    static long[] readWhenStill(String moLDN, String counterName) throws Exception {
        long[] before = read(moLDN, counterName)[0];
        Thread.sleep(300);
        // The predicate overwrites before[0], so each poll is compared with the previous one. For
        // example, 5 then 8 is not still; 8 read again 200 ms later is still, so 8 is returned.
        return readUntil(values -> {
            boolean still = values[0][0] == before[0];
            before[0] = values[0][0];
            return still;
        }, moLDN, counterName)[0];
    }
}
