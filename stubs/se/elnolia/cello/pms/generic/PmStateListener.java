/*
 * Stand-in for PMS's state listener interface. When PMS starts (or at once for a listener added
 * after it started) it calls init(), where the listener registers its counter types, then start().
 */
package se.elnolia.cello.pms.generic;

public interface PmStateListener {

    void init();

    void start();
}
