/*
 * Serves as the mopplet entry point and as the hub that links the PM parts. init builds the proxy,
 * thread switcher, scanner factory, session handler, application controller, MO repository,
 * instant counter handler and state listener, and passes this object as the callback to most of
 * them. After that, controller events are forwarded to the session handler, while session handler,
 * scanner and instant counter callbacks are forwarded to the controller. The job timer and the
 * startup deadline timer run on the thread switcher and call the inner runnables when they expire.
 * init must run before start, and the controller must exist before the state listener is built.
 */
package se.elnolia.crbs.cat.pmapplication;

import se.elnolia.cello.moframework.Mopplet;
import se.elnolia.cello.pms.generic.DataConsumer;
import se.elnolia.cello.pms.generic.PmsPortal;
import se.elnolia.cello.pms.generic.PmsPortalImpl;
import se.elnolia.crbs.cat.pmcommon.PmBase;
import se.elnolia.crbs.cat.pmcommon.PmClassCounter;
import se.elnolia.crbs.cat.pmcommon.PmMoRepository;
import se.elnolia.crbs.cat.pmcommon.PmMoRepositoryI;
import se.elnolia.crbs.cat.pminstantcounters.PmInstantCountersHandler;
import se.elnolia.crbs.cat.pmpms.PmMeasuredData;
import se.elnolia.crbs.cat.pmpms.PmMeasuredDataI;
import se.elnolia.crbs.cat.pmpms.PmMeasuredInstantData;
import se.elnolia.crbs.cat.pmpms.PmScanner;
import se.elnolia.crbs.cat.pmpms.PmScannerFactory;
import se.elnolia.crbs.cat.pmpms.PmScannerI;
import se.elnolia.crbs.cat.pmproxy.PmProxy;
import se.elnolia.crbs.cat.pmproxy.PmProxyI;
import se.elnolia.crbs.cat.pmproxy.PmSessionHandler;

/**
 * Each nested Callback interface lets one collaborator call back into this object; most bodies log
 * entry and delegate to the session handler or the controller.
 */
public class PmApplication extends PmBase implements Mopplet,
        PmStateListenerImpl.Callback, PmSessionHandler.Callback,
        PmApplicationController.Callback, PmScanner.Callback,
        PmInstantCountersHandler.Callback {

    // Reference to external Service Repository
    private PmsPortal m_pmsPortal = null;

    /**
     * Signal proxy shared by the thread switcher and the session handler; it is only started when
     * the controller asks to listen to signals.
     */
    private PmProxyI m_pmProxy = null;

    /**
     * Passed to each component that hands work to the main thread, and to every PmTimer built
     * here.
     */
    private PmThreadSwitcherI m_threadSwitcher = null;

    /**
     * Given to the portal as the scanner factory for counter types; its allowed granularity period
     * is reset when the last scanner is removed.
     */
    private PmScannerFactory m_scannerFactory = null;

    // Contained class references

    private PmStateListenerImpl m_pmStateListenerImpl = null;
    private PmSessionHandler m_sessionHandler = null;
    private PmApplicationController m_applicationController = null;
    /**
     * Refers to the thread most recently started for the controller; a later start request
     * replaces the reference.
     */
    private Thread m_mainThread = null;
    private PmInstantCountersHandler m_instantCountersHandler = null;
    /**
     * Shared with the instant counter handler, which receives it at construction.
     */
    private PmMoRepositoryI m_moRepository = null;

    // Job timer
    private PmTimer m_jobTimer = null;
    /**
     * Built once in init and given to each new job timer, so every job timeout reaches the
     * controller the same way.
     */
    private Runnable m_jobRunnable = null;

    // Counter registration deadline timer
    private PmTimer m_startupDeadlineTimer = null;
    /**
     * Built once in init and given to the counter registration deadline timer.
     */
    private Runnable m_startupDeadlineRunnable = null;

    /**
     * All collaborators stay null here; init or test_init must run before any callback is used.
     */
    public PmApplication() {
        super();
        general("PmApplication created");
    }

    @Override
    public void init() {
        enter("init");
        general("Starting rbsPmApplicationLm");

        // The portal is fetched first because the state listener and the listener registration
        // below both need it.
        m_pmsPortal = PmsPortalImpl.getPortal();
        m_pmProxy = new PmProxy();
        // The thread switcher wraps the proxy, and is then passed into the scanner factory,
        // session handler and instant counter handler.
        m_threadSwitcher = new PmThreadSwitcher(m_pmProxy);
        m_scannerFactory = new PmScannerFactory(m_threadSwitcher, this);
        m_sessionHandler = new PmSessionHandler(m_pmProxy, this,
                m_threadSwitcher);
        // The controller must exist and be initialised before the state listener is constructed,
        // because that constructor calls stateListener_mopplet_startEvent, which uses
        // m_applicationController.
        m_applicationController = new PmApplicationController(this);
        m_moRepository = new PmMoRepository();
        m_instantCountersHandler = new PmInstantCountersHandler(
                m_threadSwitcher, m_moRepository, this);
        m_jobRunnable = new PmJobRunnable();
        m_startupDeadlineRunnable = new PmStartupDeadlineRunnable();
        m_applicationController.init();
        // The instant counter service is published before the state listener, so it is available
        // once PMS starts calling the listener.
        m_instantCountersHandler.publishService();
        m_pmStateListenerImpl = new PmStateListenerImpl(this, m_pmsPortal,
                m_scannerFactory, m_threadSwitcher);
        // Publishing makes the listener reachable as the PmCounterRegistration service; adding it
        // to the portal then makes it receive PMS state calls.
        m_pmStateListenerImpl.publishService();
        m_pmsPortal.addPmStateListener(m_pmStateListenerImpl);
        return;
    }

    // This method is used in the unit test of this class for injecting mocked
    // classes
    public void test_init(PmsPortal pmsPortal, PmProxyI pmProxy,
            PmThreadSwitcherI threadSwitcher,
            PmStateListenerImpl pmStateListenerImpl, Runnable jobRunnable,
            Runnable startupDeadlineRunnable,
            PmApplicationController.Callback controllerCallback,
            PmScanner.Callback scannerCallback,
            PmSessionHandler.Callback sessionCallback,
            PmInstantCountersHandler.Callback instantCountersCallback) {
        // Mirrors init with injected objects; the scanner factory, session handler, controller and
        // instant counter handler receive the supplied callbacks instead of this object. The state
        // listener is passed in already built, so its constructor callback does not run here.
        enter("test_init");
        general("Unit test of PmApplication");

        m_pmsPortal = pmsPortal;
        m_pmProxy = pmProxy;
        m_threadSwitcher = threadSwitcher;
        m_scannerFactory = new PmScannerFactory(m_threadSwitcher,
                scannerCallback);
        m_pmStateListenerImpl = pmStateListenerImpl;
        m_sessionHandler = new PmSessionHandler(m_pmProxy, sessionCallback,
                m_threadSwitcher);
        m_applicationController = new PmApplicationController(controllerCallback);
        m_moRepository = new PmMoRepository();
        m_instantCountersHandler = new PmInstantCountersHandler(
                m_threadSwitcher, m_moRepository, instantCountersCallback);
        m_jobRunnable = jobRunnable;
        m_startupDeadlineRunnable = startupDeadlineRunnable;
        // Same order as init: controller first, then the two services, then the listener
        // registration.
        m_applicationController.init();
        m_instantCountersHandler.publishService();
        m_pmStateListenerImpl.publishService();
        m_pmsPortal.addPmStateListener(m_pmStateListenerImpl);
    }

    @Override
    public void start() {
        enter("start");
        info("Started rbsPmApplicationLm");

        // Only the controller is notified; the proxy is started later, through
        // applicationController_listenToSignals.
        m_applicationController.mopplet_applicationStarted();
    }

    /* Callback from the PmStateListenerImpl constructor */
    @Override
    public void stateListener_mopplet_startEvent() {
        enter("stateListener_mopplet_startEvent");
        // Reached from inside the PmStateListenerImpl constructor during init, so it runs before
        // init has published the listener.
        m_applicationController.mopplet_pmServiceStarted();
    }

    /* Callback from PmSessionHandler.registerCounters() */
    @Override
    public boolean sessionHandler_registerCounters() {
        enter("sessionHandler_registerCounters");
        // The controller's answer is returned unchanged to the session handler.
        return m_applicationController.countersRegistered();
    }

    /* Callback from PmSessionHandler.reportCounterValues() */
    @Override
    public boolean sessionHandler_reportCounterValues(
            PmMeasuredDataI[] measurements, boolean dataToReport) {
        enter("sessionHandler_reportCounterValues");
        return m_applicationController.reportCounterValues(measurements,
                dataToReport);
    }

    /* Callback from PmSessionHandler.reportInstantCounterValues() */
    @Override
    public boolean sessionHandler_reportInstantCounterValues(
            PmMeasuredInstantData measuredInstantData) {
        enter("sessionHandler_reportInstantCounterValues");
        return m_applicationController
                .reportInstantCounterValues(measuredInstantData);
    }

    /* Callback from PmSessionHandler.allSessionsAreDoneUpdatingActive() */
    @Override
    public boolean sessionHandler_allSessionsAreDoneUpdatingActive() {
        enter("sessionHandler_allSessionsAreDoneUpdatingActive");
        return m_applicationController.allSessionsAreDoneUpdatingActive();
    }

    /* Callback from PmSessionHandler.allSessionsAreDoneFreezing() */
    @Override
    public boolean sessionHandler_allSessionsAreDoneFreezing() {
        enter("sessionHandler_allSessionsAreDoneFreezing");
        return m_applicationController.allSessionsAreDoneFreezing();
    }

    /* Callback from PmSessionHandler.allSessionsAreDoneReporting() */
    @Override
    public boolean sessionHandler_allSessionsAreDoneReporting() {
        enter("sessionHandler_allSessionsAreDoneReporting");
        return m_applicationController.allSessionsAreDoneReporting();
    }

    /* Callback from PmSessionHandler.allSessionsAreDoneReportingInstantCounters() */
    @Override
    public boolean sessionHandler_allSessionsAreDoneReportingInstantCounters() {
        enter("sessionHandler_allSessionsAreDoneReportingInstantCounters");
        return m_applicationController
                .allSessionsAreDoneReportingInstantCounters();
    }

    /* Callback from PmSessionHandler.createMeasuredDataContainer() */
    @Override
    public PmMeasuredDataI sessionHandler_createMeasuredDataContainer(
            String[] scalarCounterNames, String[] pdfCounterNames) {
        // Each call builds a new container from the given scalar and PDF counter names; nothing is
        // cached.
        return new PmMeasuredData(scalarCounterNames, pdfCounterNames);
    }

    /* Callback from PmApplicationController.startThread() */
    @Override
    public boolean applicationController_mopplet_startThread(Runnable runnable,
            String name) {
        enter("applicationController_mopplet_startThread");
        // The runnable and name come from the controller; always returns true once the thread has
        // been started.
        m_mainThread = new Thread(runnable, name);
        m_mainThread.start();
        return true;
    }

    /* Callback from PmApplicationController.listenToSignals() */
    @Override
    public boolean applicationController_listenToSignals() {
        enter("applicationController_listenToSignals");
        // Starting the proxy here, not in init, keeps signal handling off until the controller
        // requests it.
        m_pmProxy.start();
        return true;
    }

    /* Callback from PmApplicationController.freezeCountersEvent() */
    @Override
    public boolean applicationController_freezeCountersEvent() {
        enter("applicationController_freezeCountersEvent");
        // The session handler's result is passed back, so a failed freeze is reported to the
        // controller.
        return m_sessionHandler.freezeCounters();
    }

    /* Callback from PmApplicationController.reportCountersEvent() */
    @Override
    public boolean applicationController_reportCountersEvent() {
        enter("applicationController_reportCountersEvent");
        return m_sessionHandler.reportCounters();
    }

    /* Callback from PmApplicationController.reportInstantCountersEvent() */
    @Override
    public boolean applicationController_reportInstantCountersEvent(
            String moLocalDistinguishedName, String moClassName,
            String[] counterNames) {
        enter("applicationController_reportInstantCountersEvent");
        // The controller's request is passed through to the session handler with the same
        // arguments.
        return m_sessionHandler.reportInstantCounters(
                moLocalDistinguishedName, moClassName, counterNames);
    }

    /* Callback from PmApplicationController.activateCounters */
    @Override
    public boolean applicationController_activateCounters(
            PmClassCounter[] activatedClassCounters) {
        enter("applicationController_activateCounters");
        return m_sessionHandler.activateCounters(activatedClassCounters);
    }

    /* Callback from PmApplicationController.deactivateCounters */
    @Override
    public boolean applicationController_deactivateCounters(
            PmClassCounter[] deactivatedClassCounters) {
        enter("applicationController_deactivateCounters");
        return m_sessionHandler.deactivateCounters(deactivatedClassCounters);
    }

    /* Callback from PmApplicationController.enableCounters */
    @Override
    public boolean applicationController_enableCounters(
            PmClassCounter[] enabledForReportingClassCounters) {
        enter("applicationController_enableCounters");
        // Always returns true, since enableCountersForReporting gives no result.
        m_sessionHandler.enableCountersForReporting(enabledForReportingClassCounters);
        return true;
    }

    /* Callback from PmApplicationController.startJobTimer */
    @Override
    public boolean applicationController_startJobTimer(int milliseconds) {
        enter("applicationController_startJobTimer");
        // Only one job timer may exist; a second start request logs an abnormal event, keeps the
        // existing timer, ignores the new milliseconds and still returns true.
        if (m_jobTimer != null)
            abnormal("Tried to create job timer, but a job timer already exists");
        else
            m_jobTimer = new PmTimer(m_threadSwitcher, milliseconds,
                    m_jobRunnable);
        return true;
    }

    /* Callback from PmApplicationController.cancelJobTimer */
    @Override
    public boolean applicationController_cancelJobTimer() {
        enter("applicationController_cancelJobTimer");
        // Cancelling with no timer only logs; otherwise the timer is cancelled and the reference
        // cleared, which lets the next start create a new one.
        if (m_jobTimer == null)
            abnormal("Tried to cancel job timer, but no job timer is active");
        else {
            m_jobTimer.cancel();
            m_jobTimer = null;
        }
        return true;
    }

    /*
     * Callback from
     * PmApplicationController.startCounterRegistrationDeadlineTimer
     */
    @Override
    public boolean applicationController_startCounterRegistrationDeadlineTimer(
            int milliseconds) {
        enter("applicationController_startCounterRegistrationDeadlineTimer");
        // Same single-timer rule as the job timer; the reference is cleared by
        // PmStartupDeadlineRunnable after it fires.
        if (m_startupDeadlineTimer != null)
            abnormal("Tried to create startup timer, but a startup timer already exists");
        else
            m_startupDeadlineTimer = new PmTimer(m_threadSwitcher,
                    milliseconds, m_startupDeadlineRunnable);
        return true;
    }

    /* Callback from PmApplicationController.resetNonRespondingSessions */
    @Override
    public boolean applicationController_resetNonRespondingSessions() {
        enter("applicationController_resetNonRespondingSessions");
        m_sessionHandler.resetNonRespondingSessions();
        return true;
    }

    /* Callback from PmScanner.addScannerEvent() */
    @Override
    public boolean scanner_addScannerEvent(PmScannerI scanner,
            PmClassCounter[] classCounters, boolean activated) {
        enter("scanner_addScannerEvent");

        // A scanner the controller refuses is reported as failed and its counters are not
        // activated.
        if (!m_applicationController.addScanner(scanner)) {
            return false;
        }

        // Counters are activated only for a scanner that arrives already active; otherwise adding
        // it is enough and true is returned.
        if (activated) {
            return m_applicationController
                    .activateScannerCounters(classCounters);
        } else {
            return true;
        }
    }

    /* Callback from PmScanner.removeScannerEvent() */
    @Override
    public boolean scanner_removeScannerEvent(int scannerId) {
        // removeScanner returns how many scanners remain; for example, removing the only scanner
        // gives 0 and resets the granularity period.
        int numScanners = m_applicationController.removeScanner(scannerId);
        if (numScanners == 0) {
            // If there are no more scanners, reset the allowed granularity
            // period
            m_scannerFactory.resetAllowedGranularityPeriod();
        }
        return true;
    }

    /* Callback from PmScanner.reportScannerEvent() */
    @Override
    public boolean scanner_reportScannerEvent(PmScanner scanner,
            DataConsumer consumer, boolean enableCounters, int seqNo,
            PmClassCounter[] classCounters) {
        enter("scanner_reportScannerEvent");
        // The consumer, enable flag, sequence number and counters are passed to the controller as
        // received.
        return m_applicationController.reportScannerCounters(consumer,
                enableCounters, seqNo, classCounters);
    }

    /* Callback from PmScanner.activateCountersEvent() */
    @Override
    public boolean scanner_activateCountersEvent(PmScanner scanner,
            PmClassCounter[] activatedClassCounters) {
        enter("scanner_activateCountersEvent");

        return m_applicationController
                .activateScannerCounters(activatedClassCounters);
    }

    /* Callback from PmScanner.deactivateCountersEvent() */
    @Override
    public boolean scanner_deactivateCountersEvent(
            PmClassCounter[] deactivatedClassCounters) {
        enter("scanner_deactivateCountersEvent");

        return m_applicationController
                .deactivateScannerCounters(deactivatedClassCounters);
    }

    /*
     * Callback from PmInstantCountersHandler when it receives a request for
     * measurement data It connects the PM Application controller with a
     * PmInstantCountersHandler.InstantCounterReceiver, enabling the
     * PmInstantCountersHandler.InstantCounterReceiver to step in and gather the
     * counter from the other parts of the application
     */
    @Override
    public void instantCounter_getCounterValues(
            String moLocalDistinguishedName, String moClassName,
            String[] counterNames,
            PmInstantCountersHandler.InstantCounterReceiver receiver) {
        enter("instantCounter_getCounterValues");
        // The receiver is handed to the controller, which delivers the counter values through it
        // rather than returning them.
        m_applicationController.reportInstantCounters(
                moLocalDistinguishedName, moClassName, counterNames, receiver);

    }

    /**
     * Run by the job timer on expiry; it leaves m_jobTimer set so the controller can still cancel
     * it.
     */
    public class PmJobRunnable implements Runnable {

        @Override
        public void run() {
            enter("PmJobRunnable.run");
            // The expired timer stays set until the timed-out job cancels it, before the state
            // change that may start the next job and its timer.
            m_applicationController.jobTimeoutReached();
        }
    }

    public class PmStartupDeadlineRunnable implements Runnable {

        @Override
        public void run() {
            // The controller is told first, and the timer reference is cleared afterwards, so a
            // new deadline timer can then be started.
            enter("PmRegistrationRunnable.run");
            m_applicationController.startupDeadlineReached();
            m_startupDeadlineTimer = null;
        }
    }
}
