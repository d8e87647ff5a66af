package se.elnolia.crbs.cat.pmapplication;

/**
 * Hands work from any thread to the main thread.
 */
public interface PmThreadSwitcherI {

    void executeInMainThread(Runnable runnable);
}
