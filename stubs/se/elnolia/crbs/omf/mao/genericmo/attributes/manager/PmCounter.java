/*
 * Stand-in for the MO layer's counter type: a counter name and its multiplicity.
 */
package se.elnolia.crbs.omf.mao.genericmo.attributes.manager;

public class PmCounter {

    private final String m_counterName;
    private final int m_multiplicity;

    public PmCounter(String counterName, int multiplicity) {
        m_counterName = counterName;
        m_multiplicity = multiplicity;
    }

    public String getCounterName() {
        return m_counterName;
    }

    public int getMultiplicity() {
        return m_multiplicity;
    }
}
