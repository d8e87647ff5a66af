/*
 * Builds PmScanner objects for PMS from its parallel arrays of class names, counter names and
 * multiplicities, and admits them by granularity period. The period check and its update share one
 * lock with resetAllowedGranularityPeriod, so concurrent PMS calls cannot both set different
 * periods.
 */
package se.elnolia.crbs.cat.pmpms;

import se.elnolia.cello.pms.generic.BasicScanner;
import se.elnolia.cello.pms.generic.BasicScannerFactory;
import se.elnolia.crbs.cat.pmapplication.PmThreadSwitcherI;
import se.elnolia.crbs.cat.pmcommon.PmBase;
import se.elnolia.crbs.cat.pmcommon.PmClassCounter;

/**
 * Makes PmScanners for PMS. All scanners share one granularity period: the first scanner sets it
 * and a scanner with another one is refused until resetAllowedGranularityPeriod().
 */
public class PmScannerFactory extends PmBase implements BasicScannerFactory {

    private final PmThreadSwitcherI m_threadSwitcher;
    private final PmScanner.Callback m_callback;
    /**
     * 0 while any period is allowed.
     */
    private int m_allowedGranularityPeriod = 0;

    public PmScannerFactory(final PmThreadSwitcherI threadSwitcher,
            final PmScanner.Callback callback) {
        m_threadSwitcher = threadSwitcher;
        m_callback = callback;
    }

    public synchronized BasicScanner createScanner(final int scannerId,
            final int granularityPeriod, final boolean active, final String[] moClassNames,
            final String[][] counterNames, final int[][] multiplicities) {
        enter("createScanner");
        // Example: the first scanner asks for 900, which becomes the allowed period; a later one
        // asking for 60 gets null and no PmScanner, so no add event is posted; one asking for 900
        // is built. A request for 0 passes and keeps every period allowed.
        if (m_allowedGranularityPeriod != 0 && granularityPeriod != m_allowedGranularityPeriod) {
            abnormal(new StringBuffer().append("Scanner with id: ").append(scannerId)
                    .append(" refused, granularity period ").append(granularityPeriod)
                    .append(" is not the allowed ").append(m_allowedGranularityPeriod)
                    .toString());
            return null;
        }
        m_allowedGranularityPeriod = granularityPeriod;

        final PmClassCounter[] classCounters = new PmClassCounter[moClassNames.length];
        // counterNames[i] and multiplicities[i] belong to moClassNames[i]; the length of
        // counterNames[i] sets the counter count, so multiplicities[i] must be at least that long.
        for (int i = 0; i < moClassNames.length; i++) {
            final PmClassCounter.PmCounter[] counters =
                    new PmClassCounter.PmCounter[counterNames[i].length];
            for (int j = 0; j < counters.length; j++) {
                counters[j] = new PmClassCounter.PmCounter(counterNames[i][j],
                        multiplicities[i][j]);
            }
            classCounters[i] = new PmClassCounter(moClassNames[i], counters);
        }
        return new PmScanner(scannerId, classCounters, active, m_threadSwitcher, m_callback);
    }

    public synchronized void resetAllowedGranularityPeriod() {
        enter("resetAllowedGranularityPeriod");
        m_allowedGranularityPeriod = 0;
    }
}
