/*
 * Builds a PmApplicationController with a null argument and calls init() directly, then exercises
 * its state checks from the test thread. The first test checks that while in
 * Setup_AwaitingCounters, checks against other states fail, a report is refused and an update from
 * a wrong state changes nothing; that startupDeadlineReached moves it into the running range; and
 * that terminate ends in Terminated_Fault. The second test checks that a job state entered with no
 * job terminates the machine once the job range is checked.
 */
package se.elnolia.crbs.cat.pmcommon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.elnolia.crbs.cat.pmapplication.PmApplicationController;
import se.elnolia.crbs.cat.pmapplication.PmApplicationController.State;

/**
 * The state machine's rules, as the controller uses them.
 */
public class PmBaseStateMachineTest {

    @Test
    public void checksValidatesAndUpdatesOnlyFromTheExpectedState() {
        PmApplicationController controller = new PmApplicationController(null);
        controller.init();
        assertSame(State.Setup_AwaitingCounters, controller.getState());

        assertFalse(controller.checkState(State.Setup_Initial));
        assertFalse(controller.validateState(State.Running_Awaiting));
        assertFalse(controller.validateStateRange(State.Running_Begin, State.Running_End));
        // A report before the running state is refused, not queued.
        assertFalse(controller.reportScannerCounters(null, false, 1, new PmClassCounter[0]));
        // An update from a state the machine is not at changes nothing.
        assertFalse(controller.updateState(State.Running_Awaiting, State.Running_Job_FreezingCounters));
        // This confirms that the refused update left the state unchanged.
        assertSame(State.Setup_AwaitingCounters, controller.getState());

        assertTrue(controller.startupDeadlineReached());
        // This passes because one of the listed states holds once the deadline has moved the
        // machine into the running range.
        assertTrue(controller.validateStates(new State[] { State.Setup_Initial, State.Running_Awaiting }));
        assertTrue(controller.isBetweenStates(State.Running_Begin, State.Running_End));

        controller.terminate();
        assertSame(State.Terminated_Fault, controller.getState());
    }

    @Test
    public void aJobStateWithoutAJobTerminatesTheMachine() {
        PmApplicationController controller = new PmApplicationController(null);
        controller.init();
        controller.startupDeadlineReached();
        // The deadline left the machine in Running_Awaiting, so this update from that state
        // succeeds.
        assertTrue(controller.updateState(State.Running_Awaiting, State.Running_Job_ActivatingCounters));

        // The range check itself moves the machine to Terminated_Fault, as the next assertion
        // confirms.
        assertFalse(controller.validateStateRange(State.Running_Job_Begin, State.Running_Job_End));
        assertSame(State.Terminated_Fault, controller.getState());
    }
}
