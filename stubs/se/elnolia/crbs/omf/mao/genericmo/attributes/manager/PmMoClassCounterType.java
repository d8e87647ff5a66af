/*
 * Stand-in for the MO layer's counter types of one MO class.
 */
package se.elnolia.crbs.omf.mao.genericmo.attributes.manager;

public class PmMoClassCounterType {

    private final String m_moClassName;
    private final PmCounter[] m_pmCounters;

    public PmMoClassCounterType(String moClassName, PmCounter[] pmCounters) {
        m_moClassName = moClassName;
        m_pmCounters = pmCounters;
    }

    public String getMoClassName() {
        return m_moClassName;
    }

    public PmCounter[] getPmCounters() {
        return m_pmCounters;
    }
}
