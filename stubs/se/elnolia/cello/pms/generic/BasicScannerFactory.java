/*
 * Stand-in for PMS's scanner factory interface: how PMS has an application create a scanner over
 * registered counters, given per MO class the counter names and their multiplicities.
 */
package se.elnolia.cello.pms.generic;

public interface BasicScannerFactory {

    /**
     * Returns null when the application refuses the scanner.
     */
    BasicScanner createScanner(int scannerId, int granularityPeriod, boolean active,
            String[] moClassNames, String[][] counterNames, int[][] multiplicities);
}
