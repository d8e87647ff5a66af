package se.elnolia.crbs.cat.pmapplication;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a runnable once in the main thread when the time has passed. Created and cancelled in the
 * main thread, so after cancel() the runnable never runs.
 */
public class PmTimer {

    private static final Timer m_timer = new Timer("PmTimer", true);

    private final TimerTask m_task;
    private boolean m_cancelled = false;

    public PmTimer(final PmThreadSwitcherI threadSwitcher, final int milliseconds,
            final Runnable runnable) {
        final Runnable expiry = new Runnable() {
            public void run() {
                if (!m_cancelled) {
                    runnable.run();
                }
            }
        };
        m_task = new TimerTask() {
            public void run() {
                threadSwitcher.executeInMainThread(expiry);
            }
        };
        m_timer.schedule(m_task, milliseconds);
    }

    public void cancel() {
        m_cancelled = true;
        m_task.cancel();
    }
}
