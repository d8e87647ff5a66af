package se.elnolia.crbs.cat.pmapplication;

import se.elnolia.crbs.cat.pmproxy.PmProxyI;

/**
 * Puts work into the signal proxy's loop, which is the main thread.
 */
public class PmThreadSwitcher implements PmThreadSwitcherI {

    private final PmProxyI m_pmProxy;

    public PmThreadSwitcher(final PmProxyI pmProxy) {
        m_pmProxy = pmProxy;
    }

    public void executeInMainThread(final Runnable runnable) {
        m_pmProxy.execute(runnable);
    }
}
