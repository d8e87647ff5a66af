/*
 * Stand-in for PMS's measurement of one MO instance: its counter names and, for each, its values
 * (one for a scalar counter, several for a PDF counter).
 */
package se.elnolia.cello.pms.generic;

public class MeasuredData {

    private final String m_moInstance;
    private final String[] m_counterNames;
    private final long[][] m_values;

    public MeasuredData(String moInstance, String[] counterNames, long[][] values) {
        m_moInstance = moInstance;
        m_counterNames = counterNames;
        m_values = values;
    }

    public String getMoInstance() {
        return m_moInstance;
    }

    public String[] getCounterNames() {
        return m_counterNames;
    }

    public long[][] getValues() {
        return m_values;
    }
}
