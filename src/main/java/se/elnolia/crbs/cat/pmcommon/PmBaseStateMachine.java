/*
 * Keeps one current state and checks or moves it on request, comparing states only by their
 * integer code, so two PmBaseState objects with the same code count as the same state. The
 * validate calls first ask the subclass hook onValidateState, which can refuse without any log
 * from here, and then log an error on a mismatch. updateState moves only from the expected state
 * and then runs onUpdateState, while terminate forces the fault state with no check and no hook.
 */
package se.elnolia.crbs.cat.pmcommon;

/**
 * State machine with a fault state. States compare by code. The validate calls consult
 * onValidateState and log an error when the machine is not at the expected state; the check and is
 * calls only answer. updateState moves from one state to another and returns onUpdateState.
 */
public class PmBaseStateMachine extends PmBase {

    private PmBaseState m_currentState;
    private final PmBaseState m_faultState;

    public PmBaseStateMachine(final PmBaseState initialState, final PmBaseState faultState) {
        m_currentState = initialState;
        m_faultState = faultState;
    }

    public PmBaseState getCurrentState() {
        return m_currentState;
    }

    public boolean isAtState(final PmBaseState state) {
        return m_currentState.toInt() == state.toInt();
    }

    public boolean isBetweenStates(final PmBaseState first, final PmBaseState last) {
        // Both ends are inclusive and the test relies on the numeric order of the codes: with
        // first 0x10 and last 0x30, a current 0x20 or 0x30 passes while 0x31 fails.
        return first.toInt() <= m_currentState.toInt() && m_currentState.toInt() <= last.toInt();
    }

    public boolean checkState(final PmBaseState state) {
        enter("checkState");
        return isAtState(state);
    }

    public boolean validateState(final PmBaseState state) {
        enter("validateState");
        return validateStates(new PmBaseState[] { state });
    }

    public boolean validateStateRange(final PmBaseState first, final PmBaseState last) {
        enter("validateStateRange");
        // A false from the hook returns at once without this method logging anything; any message
        // is the hook's own.
        if (!onValidateState(m_currentState)) {
            return false;
        }
        if (!isBetweenStates(first, last)) {
            error(new StringBuffer().append("State ").append(m_currentState)
                    .append(" is not between ").append(first).append(" and ").append(last)
                    .toString());
            return false;
        }
        return true;
    }

    public boolean validateStates(final PmBaseState[] states) {
        enter("validateStates");
        if (!onValidateState(m_currentState)) {
            return false;
        }
        final StringBuffer expected = new StringBuffer();
        // Stops at the first match, and the states checked are collected only for the error line,
        // so once the hook has passed an empty array logs an error and returns false.
        for (int i = 0; i < states.length; i++) {
            if (isAtState(states[i])) {
                return true;
            }
            expected.append(" ").append(states[i]);
        }
        error(new StringBuffer().append("State ").append(m_currentState)
                .append(" is not one of:").append(expected).toString());
        return false;
    }

    public boolean updateState(final PmBaseState from, final PmBaseState to) {
        enter("updateState");
        if (!isAtState(from)) {
            error(new StringBuffer().append("Cannot move from ").append(from).append(" to ")
                    .append(to).append(", state is ").append(m_currentState).toString());
            return false;
        }
        general(new StringBuffer().append("State ").append(from).append(" -> ").append(to)
                .toString());
        // The state is set before onUpdateState runs, so the hook already sees the new state, and
        // it stays moved even when the hook returns false.
        m_currentState = to;
        return onUpdateState(from, to);
    }

    public void terminate() {
        error(new StringBuffer().append("Terminated in state ").append(m_currentState).toString());
        // Skips both the from-state check and onUpdateState, so the move to the fault state cannot
        // be refused.
        m_currentState = m_faultState;
    }

    protected boolean onValidateState(final PmBaseState currentState) {
        return true;
    }

    protected boolean onUpdateState(final PmBaseState from, final PmBaseState to) {
        return true;
    }
}
