package se.elnolia.crbs.cat.pmcommon;

/**
 * A state of a PmBaseStateMachine, identified by its code.
 */
public class PmBaseState {

    private final int m_state;

    public PmBaseState(final int state) {
        m_state = state;
    }

    public int toInt() {
        return m_state;
    }

    public String toString() {
        return new StringBuffer().append("0x").append(Integer.toHexString(m_state)).toString();
    }
}
