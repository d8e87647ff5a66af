/*
 * Stand-in for the PM service's (PMS's) portal: where an application adds its state listener and
 * registers the counter types of an MO class together with the factory of its scanners.
 */
package se.elnolia.cello.pms.generic;

public interface PmsPortal {

    void addPmStateListener(PmStateListener listener);

    void registerCounterTypes(String moClassName, String[] counterNames, int[] multiplicities,
            BasicScannerFactory scannerFactory);
}
