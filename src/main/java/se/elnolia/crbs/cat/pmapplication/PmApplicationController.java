/*
 * Runs performance-measurement work as a state machine that lets only one job run at a time,
 * feeding counter activation, deactivation, periodic counter reports and instant counter reads
 * through two FIFO-style job queues. Public entry points wrap requests in Job objects and enqueue
 * them; checkJob then pops from the standard queue first and from the instant queue only if no
 * standard job started. While a job runs, m_currentJob holds it and notifications from sessions
 * (done freezing, done reporting, values, timeouts) are forwarded to it after a state-range check.
 * A job ends by cancelling its timer and moving the state back to Running_Awaiting, and
 * onUpdateState then clears m_currentJob and launches the next queued job. Scanners are kept in a
 * map keyed by scanner id and supply the active counter sets.
 */
package se.elnolia.crbs.cat.pmapplication;

import se.elnolia.cello.pms.generic.DataConsumer;
import se.elnolia.cello.pms.generic.MeasuredData;
import se.elnolia.crbs.cat.pmcommon.PmBaseState;
import se.elnolia.crbs.cat.pmcommon.PmBaseStateMachine;
import se.elnolia.crbs.cat.pmcommon.PmClassCounter;
import se.elnolia.crbs.cat.pmcommon.PmLists;
import se.elnolia.crbs.cat.pmcommon.PmMaps;
import se.elnolia.crbs.cat.pmcommon.PmQueues;
import se.elnolia.crbs.cat.pminstantcounters.PmInstantCountersHandler;
import se.elnolia.crbs.cat.pmpms.PmMeasuredDataI;
import se.elnolia.crbs.cat.pmpms.PmMeasuredInstantData;
import se.elnolia.crbs.cat.pmpms.PmScannerI;
import se.elnolia.crbs.omf.mao.commonmo.ResourceUnavailableException;

public class PmApplicationController extends PmBaseStateMachine implements Runnable {

    public PmApplicationController(final Callback callback) {
        // Starts in Setup_Initial; Terminated_Fault is handed to the base state machine as the
        // fault state.
        super(State.Setup_Initial, State.Terminated_Fault);
        enter("PmApplicationController");
        m_callback = callback;
    }

    /**
     * Must be called first: moves Setup_Initial to Setup_AwaitingCounters, the state in which
     * countersRegistered and startupDeadlineReached are accepted.
     */
    public void init() {
        enter("init");

        if (!validateState(State.Setup_Initial)) {
            return;
        }

        if (!updateState(State.Setup_Initial, State.Setup_AwaitingCounters)) {
            return;
        }
    }

    public void mopplet_applicationStarted() {
        enter("mopplet_applicationStarted");

    }

    /**
     * The callback is asked to start a thread for this Runnable, so run below executes on that
     * thread rather than on the caller's.
     */
    public void mopplet_pmServiceStarted() {
        enter("mopplet_pmServiceStarted");
        m_callback.applicationController_mopplet_startThread(this, "PmApplicationController");
    }

    /**
     * The whole thread body is the callback's signal loop; the controller keeps no loop of its
     * own.
     */
    public void run() {
        enter("run");
        m_callback.applicationController_listenToSignals();
    }

    /**
     * Does not change state; it only arms the registration deadline, and startupDeadlineReached
     * performs the move to Running_Awaiting when that timer fires.
     */
    public boolean countersRegistered() {
        enter("countersRegistered");

        if (!checkState(State.Setup_AwaitingCounters)) {
            return false;
        }

        // will give some time to scanners to register
        final int millis = 5000; // 5000 ms
        m_callback.applicationController_startCounterRegistrationDeadlineTimer(millis);

        return true;
    }

    /**
     * Leaving setup for Running_Awaiting triggers onUpdateState, which runs checkJob, so jobs
     * queued while awaiting counters are launched here.
     */
    public boolean startupDeadlineReached() {
        enter("startupDeadlineReached");

        if (!validateState(State.Setup_AwaitingCounters)) {
            return false;
        }

        if (!updateState(State.Setup_AwaitingCounters, State.Running_Awaiting)) {
            return true;
        }

        return true;
    }

    /**
     * Logs each MO class name followed by each of its counter names; used by the activate and
     * deactivate jobs before they call the callback.
     */
    private void traceClassCounterSets(final PmClassCounter[] classCounterSets) {
        enter("traceClassCounterSets");

        for (int i = 0; i < classCounterSets.length; ++i) {
            final PmClassCounter classCounterSet = classCounterSets[i];
            general(new StringBuffer().append("MO class: ").append(classCounterSet.moClassName)
                    .toString());

            final PmClassCounter.PmCounter[] counters = classCounterSet.counters;
            for (int idx = 0; idx < counters.length; ++idx) {
                final PmClassCounter.PmCounter counter = counters[idx];
                general(new StringBuffer().append("Counter: ").append(counter.counterName)
                        .toString());
            }
        }
    }

    /**
     * Ids must be unique: a second scanner with an id already in the map is rejected with false
     * and the first one is kept.
     */
    public boolean addScanner(final PmScannerI scanner) {
        enter("addScanner");
        if (scanner == null) {
            error("scanner is null");
            return false;
        }

        int scannerId = scanner.getScannerId();
        boolean inserted = m_scannerMap.add(scannerId, scanner);
        if (!inserted) {
            abnormal(new StringBuffer().append("Scanner with id: ").append(scannerId).append(
                    " already exists").toString());
            return false;
        }

        return true;
    }

    /**
     * Returns the number of scanners left after removal, also when the id was not present and
     * nothing was removed.
     */
    public int removeScanner(final int scannerId) {
        enter("removeScanner");
        if (!m_scannerMap.remove(scannerId)) {
            error(new StringBuffer().append("PmScanner with id: ").append(scannerId).append(
                    " doesn't exist in PmApplicationController").toString());
        }

        return m_scannerMap.size();
    }

    /**
     * Concatenates every scanner's active counter sets into one array in the order the map returns
     * its values; for example, scanners with 2 and 3 sets give an array of 5, and no scanners give
     * an empty array.
     */
    public PmClassCounter[] getActiveCountersFromScanners() {
        enter("getActiveCountersFromScanners");

        final PmLists.PmClassCounterList allActiveCounters = new PmLists.PmClassCounterList();

        PmScannerI[] scanners = m_scannerMap.getValues();

        for (int i = 0; i < scanners.length; i++) {
            PmClassCounter[] singleActiveCounters = scanners[i].getActiveCounters();

            for (int classCntIdx = 0; classCntIdx < singleActiveCounters.length; classCntIdx++)
                allActiveCounters.add(singleActiveCounters[classCntIdx]);
        }
        return allActiveCounters.toArray();
    }

    /**
     * Always returns true because the work is only queued; whether it starts now or later is
     * decided by checkJob.
     */
    public boolean activateScannerCounters(final PmClassCounter[] classCounters) {
        enter("activateScannerCounters");

        final Job job = new ActivateCountersJob(classCounters);
        addJob(job);

        return true;
    }

    public boolean deactivateScannerCounters(final PmClassCounter[] classCounters) {
        enter("deactivateScannerCounters");

        final Job job = new DeactivateCountersJob(classCounters);
        addJob(job);

        return true;
    }

    /**
     * Returns false without queueing when not yet running or when a report is already between
     * freezing and reporting; newly added counters are still enabled in the first of those two
     * cases only if running.
     */
    public boolean reportScannerCounters(final DataConsumer consumer,
            boolean enableNewCounters, final int seqNo, final PmClassCounter[] classCounters) {
        enter("reportScannerCounters");

        if (!isBetweenStates(State.Running_Begin, State.Running_End)) {
            info("Report job skipped as we are not in a running state yet");
            return false;
        }

        if (enableNewCounters) {
            general("Counters connected to newly added Scanner are enabled!");
            m_callback.applicationController_enableCounters(classCounters);
        }

        // Do not start a report job if we already are reporting counters
        if (isBetweenStates(State.Running_Job_FreezingCounters,
                State.Running_Job_ReportingCounters)) {
            debug(new StringBuffer().append("Report job is already running for sequence number: ")
                    .append(m_currentReportingSeqNo).toString());
            return false;
        }

        final Job job = new ReportCountersJob(consumer, seqNo);
        addJob(job);

        return true;
    }

    public void reportInstantCounters(final String moLDN, final String moClassName,
            final String[] counterNames, final PmInstantCountersHandler.InstantCounterReceiver receiver) {
        enter("reportInstantCounters");

        final Job job = new ReportInstantCountersJob(moLDN, moClassName, counterNames,
                receiver);
        addInstantJob(job);
    }

    /**
     * This and the following forwarding methods accept calls only while a job state is current,
     * where onValidateState guarantees m_currentJob is set.
     */
    public boolean allSessionsAreDoneUpdatingActive() {
        enter("allSessionsAreDoneUpdatingActive");

        if (!validateStateRange(State.Running_Job_Begin, State.Running_Job_End)) {
            return false;
        }

        return m_currentJob.allSessionsAreDoneUpdatingActive();
    }

    public boolean allSessionsAreDoneFreezing() {
        enter("allSessionsAreDoneFreezing");

        if (!validateStateRange(State.Running_Job_Begin, State.Running_Job_End)) {
            return false;
        }

        return m_currentJob.allSessionsAreDoneFreezing();
    }

    public boolean reportCounterValues(final PmMeasuredDataI[] measurements, boolean dataToReport) {
        enter("reportCounterValues");

        if (!validateStateRange(State.Running_Job_Begin, State.Running_Job_End)) {
            return false;
        }

        // Unwraps each scanner measurement into the MeasuredData the job pushes to its consumer;
        // the result has the same length as the input.
        final MeasuredData[] measuredDataArray = new MeasuredData[measurements.length];
        for (int idx = 0; idx < measurements.length; idx++)
            measuredDataArray[idx] = measurements[idx].getMeasuredData();

        return m_currentJob.reportCounterValues(measuredDataArray, dataToReport);
    }

    public boolean reportInstantCounterValues(final PmMeasuredInstantData measuredInstantData) {
        enter("reportInstantCounterValues");

        if (!validateStateRange(State.Running_Job_Begin, State.Running_Job_End)) {
            return false;
        }

        return m_currentJob.reportInstantCounterValues(measuredInstantData);
    }

    public boolean allSessionsAreDoneReporting() {
        enter("allSessionsAreDoneReporting");

        if (!validateStateRange(State.Running_Job_Begin, State.Running_Job_End)) {
            return false;
        }

        return m_currentJob.allSessionsAreDoneReporting();
    }

    public boolean allSessionsAreDoneReportingInstantCounters() {
        enter("allSessionsAreDoneReportingInstantCounters");

        if (!validateStateRange(State.Running_Job_Begin, State.Running_Job_End)) {
            return false;
        }

        return m_currentJob.allSessionsAreDoneReportingInstantCounters();
    }

    /**
     * Single launch point for queued work; it does nothing during setup or while a job is running,
     * so at most one job holds the state at a time.
     */
    public void checkJob() {
        enter("checkJob");

        if (!validateStateRange(State.Setup_AwaitingCounters, State.Running_End)) {
            return;
        }

        if (isAtState(State.Setup_AwaitingCounters)) {
            debug("Job not started as we are awaiting counters");
            return;
        }

        if (isBetweenStates(State.Running_Job_Begin, State.Running_Job_End)) {
            debug(new StringBuffer().append("Job is running: ").append(
                    getCurrentState().toString()).toString());
            return;
        }

        // Job launch precedence
        // 1: standard job queue
        // 2: instant job queue
        boolean stdLaunchSuccess = launchJob(m_jobQueue, "Standard jobs");
        if (!stdLaunchSuccess)
            launchJob(m_instantJobQueue, "Instant jobs");
    }

    /**
     * Pops jobs until one starts: skipped and failed jobs are dropped from the queue and not
     * retried. For example, with queue [A skip, B start, C], A is discarded, B becomes current
     * with its timer started, and C stays queued. Returns true only if a job was started.
     */
    public boolean launchJob(final PmQueues.JobQueue jobQueue, String queueName) {
        enter("launchJob");

        debug(new StringBuffer().append("Jobs in ").append(queueName).append(" queue: ").append(jobQueue.size()).toString());

        boolean cont = true;

        while (cont && jobQueue.size() > 0) {
            final Job job = jobQueue.pop();

            final String description = job.description();
            int jobInit = job.init();

            // The job's init has already moved the state into a job state, so m_currentJob is
            // assigned here before anything else can validate that state.
            if (jobInit == JobInit_Started) {
                cont = false;
                m_currentJob = job;

                debug(new StringBuffer().append("Started job: ").append(description)
                        .toString());

                int timeout = job.getTimeoutInMs();
                m_callback.applicationController_startJobTimer(timeout);
            } else if (jobInit == JobInit_Skip) {
                debug(new StringBuffer().append("Skipped job: ").append(description)
                        .toString());
            } else {
                error(new StringBuffer().append("Failed to initialize job: ")
                        .append(description).toString());
            }
        }

        debug(new StringBuffer().append("Remaining jobs in ").append(queueName).append(" queue ").append(jobQueue.size()).toString());
        return !cont;
    }

    /**
     * Enqueues and immediately tries to launch; if a job is running the instant job waits until
     * the state returns to Running_Awaiting.
     */
    public void addInstantJob(final Job instantJob) {
        enter("addInstantJob");

        if (instantJob == null) {
            return;
        }

        final String description = instantJob.description();
        debug(new StringBuffer().append("Enqueued instant job: ").append(description).toString());

        m_instantJobQueue.push(instantJob);
        checkJob();
    }

    /**
     * Null jobs are ignored; otherwise the job is enqueued and launched at once when the
     * controller is idle in Running_Awaiting.
     */
    public void addJob(final Job job) {
        enter("addJob");

        if (job == null) {
            return;
        }

        final String description = job.description();
        debug(new StringBuffer().append("Enqueued job: ").append(description).toString());

        m_jobQueue.push(job);
        checkJob();
    }

    /**
     * Routes the job timer's expiry to the running job; each job's onTimeout decides whether the
     * job ends or moves to its next phase.
     */
    public boolean jobTimeoutReached() {
        enter("jobTimeoutReached");

        if (!validateStateRange(State.Running_Job_Begin, State.Running_Job_End)) {
            return false;
        }

        m_currentJob.onTimeout();
        return true;
    }

    /**
     * Enforces the link between state and current job: Running_Awaiting requires no current job
     * and every job state requires one; a violation terminates the state machine and fails
     * validation.
     */
    protected boolean onValidateState(final PmBaseState currentState) {
        enter("onValidateState");

        if (State.Running_Awaiting.toInt() == currentState.toInt() && m_currentJob != null) {
            error("m_currentJob should be null when state is State.Running_Awaiting");
            terminate();
            return false;
        }

        if (State.Running_Job_Begin.toInt() <= currentState.toInt()
                && currentState.toInt() <= State.Running_Job_End.toInt() && m_currentJob == null) {
            error("m_currentJob should not be null when state is between State.Running_Job_Begin and State.Running_Job_End");
            terminate();
            return false;
        }

        return true;
    }

    protected boolean onUpdateState(final PmBaseState from, final PmBaseState to) {
        enter("onUpdateState");

        // Reaching Running_Awaiting ends the current job, so the next queued job is launched here;
        // any job that finishes must therefore cancel its timer before this change.
        if (to.toInt() == State.Running_Awaiting.toInt()) {
            m_currentJob = null;
            checkJob();
            return true;
        }

        return true;
    }

    /**
     * Result codes of Job.init used by launchJob: Started makes the job current, Skip and Error
     * both drop it, and only Error is logged as a failure.
     */
    public final int JobInit_Started = 0x100;
    public final int JobInit_Skip = 0x101;
    public final int JobInit_Error = 0x1FF;

    /**
     * A job's init must either move the state into a job state and return JobInit_Started, or
     * leave the state unchanged and return Skip or Error.
     */
    public static interface Job {
        public String description();

        public int init();

        public boolean allSessionsAreDoneUpdatingActive();

        public boolean allSessionsAreDoneFreezing();

        public boolean reportCounterValues(final MeasuredData[] measurements, boolean dataToReport);

        public boolean allSessionsAreDoneReporting();

        public boolean reportInstantCounterValues(final PmMeasuredInstantData measuredInstantData);

        public boolean allSessionsAreDoneReportingInstantCounters();

        public int getTimeoutInMs();

        public void onTimeout();
    }

    /**
     * Hooks into the host: thread and signal handling, counter events sent to sessions, and the
     * job and registration timers whose expiry comes back through jobTimeoutReached and
     * startupDeadlineReached.
     */
    public static interface Callback {
        public boolean applicationController_mopplet_startThread(Runnable runnable, String name);

        public boolean applicationController_listenToSignals();

        public boolean applicationController_activateCounters(PmClassCounter[] classCounters);

        public boolean applicationController_deactivateCounters(PmClassCounter[] classCounters);

        public boolean applicationController_enableCounters(PmClassCounter[] classCounters);

        public boolean applicationController_freezeCountersEvent();

        public boolean applicationController_reportCountersEvent();

        public boolean applicationController_reportInstantCountersEvent(final String moLDN,
                final String moClassName, final String[] counterNames);

        public boolean applicationController_startJobTimer(int timeoutInMs);

        public boolean applicationController_cancelJobTimer();

        public boolean applicationController_resetNonRespondingSessions();

        public boolean applicationController_startCounterRegistrationDeadlineTimer(int timeoutInMs);

    }

    /**
     * The default implementations log a callback that does not belong to this job and return
     * false. Jobs are inner classes, so they act on this controller's callback, state and sequence
     * number. A finishing job cancels its timer before the state change that may start the next
     * job and its timer.
     */
    public abstract class BaseJob implements Job {

        private final String m_description;
        /**
         * Timeout in milliseconds used by launchJob to start the job timer; the report job also
         * reuses it for its reporting phase.
         */
        protected int m_defaultTimeout = 5000;

        protected BaseJob(final String description) {
            enter("BaseJob");
            m_description = description;
        }

        public String description() {
            enter("BaseJob.description");
            return m_description;
        }

        public boolean allSessionsAreDoneUpdatingActive() {
            enter("BaseJob.allSessionsAreDoneUpdatingActive");
            error("Unexpected call to allSessionsAreDoneUpdatingActive");
            return false;
        }

        public boolean allSessionsAreDoneFreezing() {
            enter("BaseJob.allSessionsAreDoneFreezing");
            error("Unexpected call to allSessionsAreDoneFreezing");
            return false;
        }

        public boolean reportCounterValues(final MeasuredData[] measurements, boolean dataToReport) {
            enter("BaseJob.reportCounterValues");
            error("Unexpected call to reportCounterValues");
            return false;
        }

        public boolean reportInstantCounterValues(final PmMeasuredInstantData measuredInstantData) {
            enter("BaseJob.reportInstantCounterValues");
            error("Unexpected call to reportInstantCounterValues");
            return false;
        }

        public boolean allSessionsAreDoneReporting() {
            enter("BaseJob.allSessionsAreDoneReporting");
            error("Unexpected call to allSessionsAreDoneReporting");
            return false;
        }

        public boolean allSessionsAreDoneReportingInstantCounters() {
            enter("BaseJob.allSessionsAreDoneReportingInstantCounters");
            error("Unexpected call to allSessionsAreDoneReportingInstantCounters");
            return false;
        }

        public int getTimeoutInMs() {
            enter("BaseJob.getTimeoutInMs");
            return m_defaultTimeout;
        }

        /**
         * Shared timeout handling: logs the expired job and asks the callback to reset sessions
         * that did not answer; subclasses then finish or advance the job.
         */
        public void onTimeout() {
            enter("BaseJob.onTimeout");
            final String description = description();
            error(new StringBuffer().append("Job: ").append(description).append(" timed out")
                    .toString());

            m_callback.applicationController_resetNonRespondingSessions();
        }

    } // BaseJob

    /**
     * Adds the counter sets a job applies to; the array is kept as given and handed to
     * traceClassCounterSets and the callback.
     */
    public abstract class BaseCounterJob extends BaseJob {

        private final PmClassCounter[] m_classCounters;

        protected BaseCounterJob(final String description, final PmClassCounter[] classCounters) {
            super(description);
            enter("BaseCounterJob");
            m_classCounters = classCounters;
        }

        protected PmClassCounter[] classCounters() {
            enter("BaseCounterJob.classCounters");
            return m_classCounters;
        }
    } // BaseCounterJob

    public class ActivateCountersJob extends BaseCounterJob {

        public ActivateCountersJob(final PmClassCounter[] classCounters) {
            super("ActivateCountersJob", classCounters);
            enter("ActivateCountersJob");
        }

        /**
         * A false return from the callback drops the job as skipped with the state still
         * Running_Awaiting; only a successful call enters ActivatingCounters.
         */
        public int init() {
            enter("ActivateCountersJob.init");

            if (!validateState(State.Running_Awaiting)) {
                return JobInit_Error;
            }

            traceClassCounterSets(classCounters());

            if (!m_callback.applicationController_activateCounters(classCounters())) {
                return JobInit_Skip;
            }

            if (!updateState(State.Running_Awaiting, State.Running_Job_ActivatingCounters)) {
                return JobInit_Error;
            }

            return JobInit_Started;
        }

        public boolean allSessionsAreDoneUpdatingActive() {
            enter("ActivateCountersJob.allSessionsAreDoneUpdatingActive");

            if (!validateState(State.Running_Job_ActivatingCounters)) {
                return false;
            }

            // The timer is cancelled before the state change, because the change back to
            // Running_Awaiting may start the next job and its own timer.
            m_callback.applicationController_cancelJobTimer();

            if (!updateState(State.Running_Job_ActivatingCounters, State.Running_Awaiting)) {
                return false;
            }
            return true;
        }

        /**
         * A timeout finishes the job as if every session had answered, so the controller returns
         * to Running_Awaiting instead of staying stuck.
         */
        public void onTimeout() {
            super.onTimeout();
            allSessionsAreDoneUpdatingActive();
        }

    } // ActivateCountersJob

    public class DeactivateCountersJob extends BaseCounterJob {

        public DeactivateCountersJob(final PmClassCounter[] classCounters) {
            super("DeactivateCountersJob", classCounters);
            enter("DeactivateCountersJob");
        }

        public int init() {
            enter("DeactivateCountersJob.init");

            if (!validateState(State.Running_Awaiting)) {
                return JobInit_Error;
            }

            traceClassCounterSets(classCounters());

            if (!m_callback.applicationController_deactivateCounters(classCounters())) {
                return JobInit_Skip;
            }

            if (!updateState(State.Running_Awaiting, State.Running_Job_DeactivatingCounters)) {
                return JobInit_Error;
            }

            return JobInit_Started;
        }

        public boolean allSessionsAreDoneUpdatingActive() {
            enter("DeactivateCountersJob.allSessionsAreDoneUpdatingActive");

            if (!validateState(State.Running_Job_DeactivatingCounters)) {
                return false;
            }

            m_callback.applicationController_cancelJobTimer();

            // The stored report sequence number is reset when the map is empty or when any one
            // scanner has no active counters, since the flag is OR-ed across scanners. For
            // example, after seqNo 7 was reported and this reset happens, a new report with seqNo
            // 7 is no longer skipped by ReportCountersJob.init.
            boolean resetCurrentSeqNo = m_scannerMap.isEmpty();

            PmScannerI[] scanners = m_scannerMap.getValues();

            for (int i = 0; i < scanners.length; ++i) {
                PmScannerI scanner = scanners[i];
                if (scanner == null) {
                    continue;
                }

                resetCurrentSeqNo |= scanner.getActiveCounters().length == 0;
            }

            if (resetCurrentSeqNo) {
                general("No scanners are currently active, reset currentSeqNo");
                m_currentReportingSeqNo = -1;
            }

            // Last, as the state change may start a queued report job, which records its number.
            if (!updateState(State.Running_Job_DeactivatingCounters, State.Running_Awaiting)) {
                return false;
            }

            return true;
        }

        /**
         * As with activation, a timeout completes the deactivation so the queue can move on.
         */
        public void onTimeout() {
            super.onTimeout();
            allSessionsAreDoneUpdatingActive();
        }

    } // DeactivateCountersJob

    /**
     * Two-phase report: freeze counters, then collect and push values to the consumer under the
     * given sequence number.
     */
    public class ReportCountersJob extends BaseJob {

        private final DataConsumer m_consumer;
        private final int m_seqNo;

        public ReportCountersJob(final DataConsumer consumer, final int seqNo) {
            super("ReportCountersJob");
            enter("ReportCountersJob");
            m_consumer = consumer;
            m_seqNo = seqNo;
        }

        public int init() {
            enter("ReportCountersJob.init");
            if (!validateState(State.Running_Awaiting)) {
                return JobInit_Error;
            }

            // Guards against reporting the same period twice: with m_currentReportingSeqNo 7, a
            // job for seqNo 7 is skipped while one for 8 proceeds.
            if (m_currentReportingSeqNo == m_seqNo) {
                general(new StringBuffer().append(
                        "Already reported counters for sequence number: ").append(m_seqNo)
                        .toString());
                return JobInit_Skip;
            }

            if (!m_callback.applicationController_freezeCountersEvent()) {
                return JobInit_Skip;
            }

            // The number is recorded only after the freeze event was accepted, so a refused freeze
            // leaves the previous number in place and a later job with the same number can still
            // run.
            m_currentReportingSeqNo = m_seqNo;
            general(new StringBuffer().append("Begin reporting counters for sequence number: ")
                    .append(m_seqNo).toString());

            if (!updateState(State.Running_Awaiting, State.Running_Job_FreezingCounters)) {
                return JobInit_Error;
            }

            return JobInit_Started;
        }

        public boolean allSessionsAreDoneFreezing() {
            enter("ReportCountersJob.allSessionsAreDoneFreezing");

            if (!validateState(State.Running_Job_FreezingCounters)) {
                return false;
            }

            // The state is already Running_Job_ReportingCounters when the report event is raised,
            // so values that come back pass the check in reportCounterValues; the method's result
            // is the callback's.
            if (!updateState(State.Running_Job_FreezingCounters,
                    State.Running_Job_ReportingCounters)) {
                return false;
            }

            return m_callback.applicationController_reportCountersEvent();
        }

        public boolean reportCounterValues(final MeasuredData[] measurements, boolean dataToReport) {
            enter("ReportCountersJob.reportCounterValues");

            if (!validateState(State.Running_Job_ReportingCounters)) {
                return false;
            }

            // dataToReport is false when there is no data. Nothing is pushed to the consumer, and
            // the job stays in the reporting phase until allSessionsAreDoneReporting.
            if (dataToReport) {
                general(new StringBuffer().append("Pushing measurements for sequence number: ")
                        .append(m_seqNo).toString());
                m_consumer.push(measurements, m_seqNo);

            } else {
                general(new StringBuffer().append(
                        "No measurement data exists for sequence number: ").append(
                        m_seqNo).toString());
            }

            return true;
        }

        /**
         * Ends the report job: the timer is cancelled first and the state change to
         * Running_Awaiting then clears this job and may launch the next one.
         */
        public boolean allSessionsAreDoneReporting() {
            enter("ReportCountersJob.allSessionsAreDoneReporting");

            if (!validateState(State.Running_Job_ReportingCounters)) {
                return false;
            }

            general(new StringBuffer().append(
                    "Done reporting counters for sequence number: ").append(m_seqNo)
                    .toString());

            m_callback.applicationController_cancelJobTimer();

            if (!updateState(State.Running_Job_ReportingCounters, State.Running_Awaiting)) {
                return false;
            }
            return true;
        }

        public void onTimeout() {
            super.onTimeout();

            // A timeout while freezing moves on to the reporting phase, raises the report event
            // and times that phase anew; it does not end the job. Only a timeout while reporting
            // returns the controller to Running_Awaiting.
            if (!validateStates(new State[]{State.Running_Job_FreezingCounters,
                    State.Running_Job_ReportingCounters})) {
                return;
            }

            // States are compared by reference here; each named State is a single static instance,
            // so this matches the value check done by validateStates.
            PmBaseState currentState = getCurrentState();

            if (currentState == State.Running_Job_FreezingCounters) {
                allSessionsAreDoneFreezing();
                // The reporting phase gets a timer of its own.
                m_callback.applicationController_cancelJobTimer();
                m_callback.applicationController_startJobTimer(getTimeoutInMs());

            } else if (currentState == State.Running_Job_ReportingCounters) {
                allSessionsAreDoneReporting();
            }
        }

    } // ReportCountersJob

    /**
     * Reads named counters of one MO for a single receiver; the receiver always gets an answer,
     * either values, a placeholder array or a timeout exception.
     */
    public class ReportInstantCountersJob extends BaseJob {

        private String m_moLDN;
        private String m_moClassName;
        private String[] m_counterNames;
        private PmInstantCountersHandler.InstantCounterReceiver m_receiver;

        public ReportInstantCountersJob(final String moLDN, final String moClassName,
                final String[] counterNames, final PmInstantCountersHandler.InstantCounterReceiver receiver) {
            super("ReportInstantCountersJob");
            enter("ReportInstantCountersJob");
            m_moLDN = moLDN;
            m_moClassName = moClassName;
            m_counterNames = counterNames;
            m_receiver = receiver;
        }

        public int init() {
            enter("ReportInstantCountersJob.init");

            if (!validateState(State.Running_Awaiting)) {
                return JobInit_Error;
            }

            general("Begin reporting instant counters");

            // When the callback refuses the request, the receiver still gets a result right away:
            // one single-value row per counter name, so 3 names give a 3 by 1 array, and the job
            // is skipped.
            if (!m_callback.applicationController_reportInstantCountersEvent(m_moLDN, m_moClassName, m_counterNames)) {
                // sends an instant counter measurement with all counters with -2
                final long[][] values = new long[m_counterNames.length][1];
                for (int i = 0; i < values.length; i++)
                    values[i][0] = -2;

                m_receiver
                        .receiveInstantCounters(new PmMeasuredInstantData(values, null));

                return JobInit_Skip;
            }

            if (!updateState(State.Running_Awaiting,
                    State.Running_Job_ReportingInstantCounters)) {
                return JobInit_Error;
            }

            return JobInit_Started;
        }

        /**
         * Each call forwards one batch to the receiver; the job stays in its state until
         * allSessionsAreDoneReportingInstantCounters.
         */
        public boolean reportInstantCounterValues(final PmMeasuredInstantData measuredInstantData) {
            enter("ReportInstantCountersJob.reportInstantCounterValues");

            if (!validateState(State.Running_Job_ReportingInstantCounters)) {
                return false;
            }

            general("Reporting instant counter measurements");
            m_receiver.receiveInstantCounters(measuredInstantData);

            return true;
        }

        public boolean allSessionsAreDoneReportingInstantCounters() {
            enter("ReportInstantCountersJob.allSessionsAreDoneReportingInstantCounters");

            if (!validateState(State.Running_Job_ReportingInstantCounters)) {
                return false;
            }

            general("Done reporting instant counters");

            m_callback.applicationController_cancelJobTimer();

            if (!updateState(State.Running_Job_ReportingInstantCounters, State.Running_Awaiting)) {
                return false;
            }
            return true;
        }

        /**
         * On timeout the receiver gets data with no values and a ResourceUnavailableException, and
         * the job then ends as if all sessions were done.
         */
        public void onTimeout() {
            super.onTimeout();
            m_receiver.receiveInstantCounters(new PmMeasuredInstantData(
                    null, new ResourceUnavailableException("PmApplicationController",
                            "Timeout while fetching instant counters")));

            allSessionsAreDoneReportingInstantCounters();
        }

    } // ReportInstantCountersJob

    public State getState() {
        return (State) getCurrentState();
    }

    /**
     * States are ordered by their integer values so ranges can be checked: setup below 0x510200,
     * running from 0x510200, job states from 0x510400 up to 0x510800, and the fault state above
     * all.
     */
    public static class State extends PmBaseState {

        public State(final int state) {
            super(state);
        }

        public static final State Setup_Initial = new State(0x510100);
        public static final State Setup_AwaitingCounters = new State(0x510110);

        /**
         * Running_Begin has the same value as Running_Awaiting, so a range starting at
         * Running_Begin starts at the idle running state.
         */
        public static final State Running_Begin = new State(0x510200);
        public static final State Running_Awaiting = new State(0x510200);

        /**
         * Running_Job_Begin has the same value as the first job state, and Running_Job_End the
         * same as Running_End, placing every job state inside the running range.
         */
        public static final State Running_Job_Begin = new State(0x510400);
        public static final State Running_Job_AddingScanner = new State(0x510400);
        public static final State Running_Job_DeletingScanner = new State(0x510410);
        public static final State Running_Job_ActivatingCounters = new State(0x510420);
        public static final State Running_Job_DeactivatingCounters = new State(0x510430);
        public static final State Running_Job_FreezingCounters = new State(0x510440);
        public static final State Running_Job_ReportingCounters = new State(0x510450);
        public static final State Running_Job_ReportingInstantCounters = new State(0x510460);
        public static final State Running_Job_End = new State(0x510800);

        public static final State Running_End = new State(0x510800);

        public static final State Terminated_Fault = new State(0x51FFFF);

    }

    private final Callback m_callback;

    private final PmQueues.JobQueue m_jobQueue = new PmQueues.JobQueue();
    private final PmQueues.JobQueue m_instantJobQueue = new PmQueues.JobQueue();
    private final PmMaps.PmScannerMap m_scannerMap = new PmMaps.PmScannerMap();

    /**
     * Set only by launchJob and cleared on the change to Running_Awaiting; onValidateState checks
     * it against the current state.
     */
    private Job m_currentJob = null;
    /**
     * Sequence number of the last report that was started; -1 means none, which is the value at
     * start and after DeactivateCountersJob resets it.
     */
    private int m_currentReportingSeqNo = -1;

}
