package se.elnolia.crbs.cat.pmapplication;

import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import se.elnolia.crbs.omf.mao.commonmo.ResourceUnavailableException;

/**
 * Sessions: the registration deadline, and a job that a session does not answer.
 */
public class PmSessionsTest {

    @Test
    public void firstRegistrationStartsTheDeadlineThenQueuedJobsRunAndASilentSessionIsDropped()
            throws Exception {
        PmTestSupport.startApplication();
        long started = System.currentTimeMillis();
        PmTestSupport.startSession("RiPort=1");
        Socket silent = PmTestSupport.startSilentSession("RiPort=3");

        // Both jobs are queued during setup; the second starts as the first ends.
        FutureTask<long[][]> answered = PmTestSupport.readInBackground("RiPort=1", "pmBitError");
        Thread.sleep(200);
        FutureTask<long[][]> unanswered = PmTestSupport.readInBackground("RiPort=3", "pmBitError");

        answered.get(15, TimeUnit.SECONDS);
        assertTrue(System.currentTimeMillis() - started >= 5000);
        try {
            unanswered.get(15, TimeUnit.SECONDS);
            assertTrue("a silent session answered", false);
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof ResourceUnavailableException);
        }
        // Dropped: the application has closed the connection.
        silent.setSoTimeout(10000);
        silent.getInputStream().readAllBytes();
    }
}
