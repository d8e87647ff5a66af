package se.elnolia.crbs.cat.pmpms;

import java.util.HashMap;

import se.elnolia.cello.pms.generic.MeasuredData;

/**
 * One MO instance's values: a scalar counter has one value, a PDF counter several. PMS gets the
 * scalar counters first, then the PDF counters; a counter with no values set reports none.
 */
public class PmMeasuredData implements PmMeasuredDataI {

    private final String[] m_counterNames;
    private final HashMap<String, long[]> m_values = new HashMap<String, long[]>();
    private String m_moInstance = null;

    public PmMeasuredData(final String[] scalarCounterNames, final String[] pdfCounterNames) {
        m_counterNames = new String[scalarCounterNames.length + pdfCounterNames.length];
        System.arraycopy(scalarCounterNames, 0, m_counterNames, 0, scalarCounterNames.length);
        System.arraycopy(pdfCounterNames, 0, m_counterNames, scalarCounterNames.length,
                pdfCounterNames.length);
    }

    public void setMoInstance(final String moInstance) {
        m_moInstance = moInstance;
    }

    public void setCounterValues(final String counterName, final long[] values) {
        m_values.put(counterName, values);
    }

    public MeasuredData getMeasuredData() {
        final long[][] values = new long[m_counterNames.length][];
        for (int i = 0; i < values.length; i++) {
            values[i] = m_values.getOrDefault(m_counterNames[i], new long[0]);
        }
        return new MeasuredData(m_moInstance, m_counterNames, values);
    }
}
