/*
 * Adapts one PMS scanner to the application: each PMS call (construction, resume, suspend, delete,
 * report) only posts a runnable through the thread switcher, and every state change and callback
 * event happens inside that runnable on the main thread. The add event posted by the constructor
 * sets m_added from the callback's answer, and the later runnables do nothing until it is true;
 * with a first-in, first-out switcher such as PmThreadSwitcher the add runs before them.
 * m_countersEnabled makes the first report after activation ask for counter enabling.
 */
package se.elnolia.crbs.cat.pmpms;

import se.elnolia.cello.pms.generic.BasicScanner;
import se.elnolia.cello.pms.generic.DataConsumer;
import se.elnolia.crbs.cat.pmapplication.PmThreadSwitcherI;
import se.elnolia.crbs.cat.pmcommon.PmBase;
import se.elnolia.crbs.cat.pmcommon.PmClassCounter;

/**
 * A scanner that PMS had the application create. What PMS asks of it is handed to the main
 * thread, where the scanner's state changes and the callback is called.
 */
public class PmScanner extends PmBase implements PmScannerI, BasicScanner {

    public interface Callback {
        boolean scanner_addScannerEvent(PmScannerI scanner, PmClassCounter[] classCounters,
                boolean activated);

        boolean scanner_removeScannerEvent(int scannerId);

        boolean scanner_reportScannerEvent(PmScanner scanner, DataConsumer consumer,
                boolean enableCounters, int seqNo, PmClassCounter[] classCounters);

        boolean scanner_activateCountersEvent(PmScanner scanner,
                PmClassCounter[] activatedClassCounters);

        boolean scanner_deactivateCountersEvent(PmClassCounter[] deactivatedClassCounters);
    } // Callback

    private final int m_scannerId;
    private final PmClassCounter[] m_classCounters;
    private final PmThreadSwitcherI m_threadSwitcher;
    private final Callback m_callback;

    // Main thread only
    private boolean m_active;
    /**
     * False until the application has added the scanner, and again once it is deleted.
     */
    private boolean m_added = false;
    /**
     * False until the first report after the counters were activated.
     */
    private boolean m_countersEnabled = false;

    public PmScanner(final int scannerId, final PmClassCounter[] classCounters,
            final boolean active, final PmThreadSwitcherI threadSwitcher,
            final Callback callback) {
        m_scannerId = scannerId;
        m_classCounters = classCounters;
        m_active = active;
        m_threadSwitcher = threadSwitcher;
        m_callback = callback;
        // A false answer from the callback leaves m_added false, which turns every later resume,
        // suspend, delete and report into a no-op.
        m_threadSwitcher.executeInMainThread(new Runnable() {
            public void run() {
                m_added = m_callback.scanner_addScannerEvent(PmScanner.this, m_classCounters,
                        m_active);
            }
        });
    }

    public int getScannerId() {
        return m_scannerId;
    }

    public PmClassCounter[] getActiveCounters() {
        // A fresh empty array while suspended, so a report of a suspended scanner carries no class
        // counters.
        return m_active ? m_classCounters : new PmClassCounter[0];
    }

    public void resume() {
        m_threadSwitcher.executeInMainThread(new Runnable() {
            public void run() {
                enter("resume");
                if (m_added && !m_active) {
                    m_active = true;
                    // Reset so the next report passes enableCounters as true for the newly
                    // activated counters.
                    m_countersEnabled = false;
                    m_callback.scanner_activateCountersEvent(PmScanner.this, m_classCounters);
                }
            }
        });
    }

    public void suspend() {
        m_threadSwitcher.executeInMainThread(new Runnable() {
            public void run() {
                enter("suspend");
                if (m_added && m_active) {
                    m_active = false;
                    // m_countersEnabled is left as it is; resume resets it when the counters come
                    // back.
                    m_callback.scanner_deactivateCountersEvent(m_classCounters);
                }
            }
        });
    }

    public void delete() {
        m_threadSwitcher.executeInMainThread(new Runnable() {
            public void run() {
                enter("delete");
                if (!m_added) {
                    return;
                }
                // Active counters are deactivated first, so the deactivate event always precedes
                // the remove event.
                if (m_active) {
                    m_active = false;
                    m_callback.scanner_deactivateCountersEvent(m_classCounters);
                }
                // Cleared before the remove event, so any later resume, suspend, report or second
                // delete does nothing.
                m_added = false;
                m_callback.scanner_removeScannerEvent(m_scannerId);
            }
        });
    }

    public void report(final DataConsumer consumer, final int seqNo) {
        m_threadSwitcher.executeInMainThread(new Runnable() {
            public void run() {
                enter("report");
                // enableCounters stays true until a report succeeds: after resume, report 1 passes
                // true; if the callback returns true, report 2 passes false, and if it returns
                // false, report 2 passes true again.
                if (m_added && m_callback.scanner_reportScannerEvent(PmScanner.this, consumer,
                        !m_countersEnabled, seqNo, getActiveCounters())) {
                    m_countersEnabled = true;
                }
            }
        });
    }
}
