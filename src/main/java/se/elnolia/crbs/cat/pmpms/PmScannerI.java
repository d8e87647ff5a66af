package se.elnolia.crbs.cat.pmpms;

import se.elnolia.crbs.cat.pmcommon.PmClassCounter;

public interface PmScannerI {

    int getScannerId();

    /**
     * The scanner's counters, or none while it is suspended.
     */
    PmClassCounter[] getActiveCounters();
}
