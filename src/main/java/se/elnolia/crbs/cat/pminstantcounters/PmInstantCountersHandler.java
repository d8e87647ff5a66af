/*
 * Serves blocking reads of current counter values: the reader's thread resolves the MO class,
 * posts the request to the main thread through the thread switcher, and waits on a private
 * Receiver until the callback hands back a PmMeasuredInstantData or thirty seconds pass. The
 * Receiver is the only state shared between the two threads, and its monitor guards both the
 * stored answer and the wake-up. publishService must run before outside readers can find the
 * handler in the service repository.
 */
package se.elnolia.crbs.cat.pminstantcounters;

import se.elnolia.cello.support.servloc.ServiceLocatorFacade;
import se.elnolia.cello.support.servloc.ServiceRepository;
import se.elnolia.crbs.cat.pmapplication.PmThreadSwitcherI;
import se.elnolia.crbs.cat.pmcommon.PmBase;
import se.elnolia.crbs.cat.pmcommon.PmMoRepositoryI;
import se.elnolia.crbs.cat.pmpms.PmMeasuredInstantData;
import se.elnolia.crbs.omf.mao.commonmo.ResourceUnavailableException;

/**
 * Answers instant counter reads. Published in the service repository under this class; a read
 * runs on the caller's thread and waits while the main thread gathers the values.
 */
public class PmInstantCountersHandler extends PmBase {

    /**
     * How long a reader waits for any answer at all, for example while the application is
     * still awaiting its sessions.
     */
    private static final long MAX_WAIT_MS = 30000L;

    /**
     * Called in the main thread; the implementation must pass an answer to the receiver later,
     * from any thread, or the reader waits out the full timeout and gets
     * ResourceUnavailableException.
     */
    public interface Callback {
        void instantCounter_getCounterValues(String moLocalDistinguishedName, String moClassName,
                String[] counterNames, InstantCounterReceiver receiver);
    } // Callback

    public interface InstantCounterReceiver {
        void receiveInstantCounters(PmMeasuredInstantData measuredInstantData);
    } // InstantCounterReceiver

    private final PmThreadSwitcherI m_threadSwitcher;
    private final PmMoRepositoryI m_moRepository;
    private final Callback m_callback;

    public PmInstantCountersHandler(final PmThreadSwitcherI threadSwitcher,
            final PmMoRepositoryI moRepository, final Callback callback) {
        m_threadSwitcher = threadSwitcher;
        m_moRepository = moRepository;
        m_callback = callback;
    }

    public void publishService() {
        enter("publishService");
        final ServiceRepository serviceRepository = ServiceLocatorFacade.getRepository();
        if (serviceRepository == null) {
            error("ServiceRepository is NULL");
            return;
        }
        // When no repository exists the error is logged and the handler stays unpublished.
        serviceRepository.addService(this, PmInstantCountersHandler.class, null);
    }

    /**
     * The current values of counters of one MO instance, one row per counter.
     */
    public long[][] getInstantCounterValues(final String moLocalDistinguishedName,
            final String[] counterNames) throws ResourceUnavailableException {
        enter("getInstantCounterValues");
        // Resolved on the reader's thread before the switch, so the main thread only gets the
        // finished class name.
        final String moClassName = m_moRepository.getMoClassName(moLocalDistinguishedName);
        final Receiver receiver = new Receiver();
        m_threadSwitcher.executeInMainThread(new Runnable() {
            public void run() {
                m_callback.instantCounter_getCounterValues(moLocalDistinguishedName, moClassName,
                        counterNames, receiver);
            }
        });

        final PmMeasuredInstantData data;
        // The check of m_data runs under the receiver's lock, the same lock receiveInstantCounters
        // takes, so an answer that arrives before the wait starts is seen at once and no wake-up
        // is lost.
        synchronized (receiver) {
            final long endTime = System.currentTimeMillis() + MAX_WAIT_MS;
            long timeLeft = MAX_WAIT_MS;
            while (receiver.m_data == null && timeLeft > 0L) {
                try {
                    receiver.wait(timeLeft);
                } catch (InterruptedException e) {
                    // Retry
                }
                // Recomputed after every wake-up, so spurious wake-ups and interrupts do not
                // extend the deadline: a wake-up after 12000 ms with no data waits at most 18000
                // ms more.
                timeLeft = endTime - System.currentTimeMillis();
            }
            data = receiver.m_data;
        }
        if (data == null) {
            throw new ResourceUnavailableException("PmInstantCountersHandler",
                    new StringBuffer().append("No answer for ").append(moLocalDistinguishedName)
                            .toString());
        }
        // A carried exception is rethrown to the reader in place of values.
        if (data.getException() != null) {
            throw data.getException();
        }
        return data.getValues();
    }

    /**
     * Keeps the first answer and wakes the reader.
     */
    private static class Receiver implements InstantCounterReceiver {
        private PmMeasuredInstantData m_data = null;

        public synchronized void receiveInstantCounters(
                final PmMeasuredInstantData measuredInstantData) {
            // Only the first answer is kept and later calls on the same receiver are ignored;
            // notify wakes the one reader waiting on this receiver.
            if (m_data == null) {
                m_data = measuredInstantData;
                notify();
            }
        }
    }
}
