/*
 * Acts as the PMS state listener and as the PmCounterRegistration service. Callers of
 * registerCounters have their counter definitions validated and copied, then handed to the main
 * thread through the thread switcher, which appends them to the stored list while the caller waits
 * for up to 3000 ms. init registers two fixed MO classes, RiLink and RiPort, with the portal, and
 * then every stored registration. The constructor reports the start event to its callback before
 * it returns.
 */
package se.elnolia.crbs.cat.pmapplication;

import se.elnolia.cello.pms.generic.BasicScannerFactory;
import se.elnolia.cello.pms.generic.PmStateListener;
import se.elnolia.cello.pms.generic.PmsPortal;
import se.elnolia.cello.support.servloc.ServiceLocatorFacade;
import se.elnolia.cello.support.servloc.ServiceRepository;
import se.elnolia.crbs.cat.pmcommon.PmBase;
import se.elnolia.crbs.cat.pmcommon.PmCounterRegistrationItem;
import se.elnolia.crbs.cat.pmcommon.PmLists;
import se.elnolia.crbs.omf.mao.genericmo.attributes.manager.PmCounter;
import se.elnolia.crbs.omf.mao.genericmo.attributes.manager.PmCounterRegistration;
import se.elnolia.crbs.omf.mao.genericmo.attributes.manager.PmMoClassCounterType;

public class PmStateListenerImpl extends PmBase implements PmStateListener,
        PmCounterRegistration {

    // Reference to external Service Repository (Set in constructor)
    private PmsPortal m_pmsPortal;
    /**
     * Passed to every registerCounterTypes call, so all counter types here share one scanner
     * factory.
     */
    private BasicScannerFactory m_scannerFactory;
    // Reference to Callback interface (Set in constructor)
    private Callback m_callback;
    /**
     * Used only to move the storing of counter registrations onto the main thread.
     */
    private PmThreadSwitcherI m_threadSwitcher;

    // Stored counters
    private PmLists.PmCounterRegistrationItemList m_counterRegistrationItems;

    public interface Callback {
        void stateListener_mopplet_startEvent();
    } // Callback

    // Constructor
    public PmStateListenerImpl(Callback callback, PmsPortal pmsPortal,
            BasicScannerFactory scannerFactory,
            PmThreadSwitcherI threadSwitcher) {
        info("PmStateListener created");
        m_pmsPortal = pmsPortal;
        m_scannerFactory = scannerFactory;
        m_callback = callback;
        m_threadSwitcher = threadSwitcher;
        m_counterRegistrationItems = new PmLists.PmCounterRegistrationItemList();
        // The callback runs before the constructor returns, so the callee must not rely on this
        // object being published or added to the portal yet.
        m_callback.stateListener_mopplet_startEvent(); // Mopplet Life Cycle
    }

    // Registers the RiLink and RiPort counter types and all stored counter
    // registrations to PMS
    public synchronized void init() {
        // Synchronized on this listener; registrations already appended by the runnable are
        // included, and the fixed classes are always registered first.
        enter("init");
        general("Start signal proxy and wait for counter registrations");

        String riLinkName = "RiLink";
        String riPortName = "RiPort";

        // Counters for RiLink
        String[] riLinkCounterNames = { "pmLinkDelayHigh", "pmLinkDelayLow",
                "pmLinkRestart", "pmLinkStabilityError" };

        // Counters for RiPort
        String[] riPortCounterNames = { "pmBitError", "pmL3OamBadCrc",
                "pmL3OamRetransmission", "pmLossOfFrame", "pmLossOfSignal",
                "pmSfpRxPower", "pmSfpTemperature", "pmSfpTxBias",
                "pmSfpTxPower", "pmSfpVoltage" };

        // All RiLink counters have multiplicity 1
        int[] riLinkMultiplicities = { 1, 1, 1, 1 };

        // pmBitError has multiplicity 6, all other RiPort counters have
        // multiplicity 1
        int[] riPortMultiplicities = { 6, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

        m_pmsPortal.registerCounterTypes(riLinkName, riLinkCounterNames,
                riLinkMultiplicities, m_scannerFactory);

        m_pmsPortal.registerCounterTypes(riPortName, riPortCounterNames,
                riPortMultiplicities, m_scannerFactory);

        // Stored registrations reach the portal only through this loop, one call per MO class.
        for (int i = 0; i < m_counterRegistrationItems.size(); i++) {
            PmCounterRegistrationItem counterRegistrationItem = m_counterRegistrationItems
                    .get(i);
            String moClassName = counterRegistrationItem.moClassName;
            PmCounter[] pmCounters = counterRegistrationItem.pmCounters;

            // The portal takes parallel arrays, so each PmCounter is split into a name and a
            // multiplicity at the same index.
            String[] counterNames = new String[pmCounters.length];
            int[] counterMultiplicities = new int[pmCounters.length];

            for (int j = 0; j < counterNames.length; j++) {
                counterNames[j] = pmCounters[j].getCounterName();
                counterMultiplicities[j] = pmCounters[j].getMultiplicity();
            }

            m_pmsPortal.registerCounterTypes(moClassName, counterNames,
                    counterMultiplicities, m_scannerFactory);
        }

        // The count covers stored MO classes only and leaves out RiLink and RiPort.
        info("PmsiAdaptor registered counters for "
                + m_counterRegistrationItems.size() + " MO classes to PMS");
    } // init

    @Override
    public void start() {
        enter("start");
    }

    /**
     * Appends a line in the form key: (length)'value'; for example, moClassName with RiPort gives
     * moClassName: (6)'RiPort', and a null value is shown as length 0 and <NULL>.
     */
    private static void appendKeyValue(final StringBuffer buffer,
            final String key, String value) {
        int length;
        if (value == null) {
            length = 0;
            value = "<NULL>";
        } else {
            length = value.length();
        }
        buffer.append("\n");
        buffer.append(key);
        buffer.append(": (");
        buffer.append(length);
        buffer.append(")'");
        buffer.append(value);
        buffer.append("'");
    }

    /**
     * Numeric overload without length or quotes; for example, multiplicity 6 gives multiplicity:
     * 6.
     */
    private static void appendKeyValue(final StringBuffer buffer,
            final String key, long value) {
        buffer.append("\n");
        buffer.append(key);
        buffer.append(": ");
        buffer.append(value);
    }

    @Override
    public boolean registerCounters(PmMoClassCounterType[] counterTypes) {
        // Nothing is stored unless every check passes. The names must be non-empty and each
        // multiplicity must lie in 1 to 256, and any failure makes the call return false.
        enter("registerCounters");

        boolean validCounterTypes = true;

        // Check counter type parameters
        for (int i = 0; i < counterTypes.length; i++) {
            PmMoClassCounterType pmCounterType = counterTypes[i];
            String moClassName = pmCounterType.getMoClassName();
            PmCounter[] pmCounters = pmCounterType.getPmCounters();

            if (moClassName.equals("")) {
                error("Empty moClassName name.");
                validCounterTypes = false;
                // This break leaves the outer loop, so a single empty class name rejects the call
                // and later classes are not checked.
                break;
            }

            for (int j = 0; j < pmCounters.length; j++) {
                PmCounter pmCounter = pmCounters[j];
                String pmCounterName = pmCounter.getCounterName();
                int counterMultiplicity = pmCounter.getMultiplicity();

                if (pmCounterName.equals("")) {
                    error("Found empty counter name for moClassName ("
                            + moClassName + ").");
                    validCounterTypes = false;
                    // This break ends only the counter loop; the next MO class is still checked,
                    // so its errors are logged too.
                    break;
                }

                if (counterMultiplicity < 1 || counterMultiplicity > 256) {
                    error("Found invalid counter multiplicity ("
                            + counterMultiplicity + ") for pmCounterName ("
                            + pmCounterName + "), moClassName (" + moClassName
                            + "). Minimum is 1 and maximum is 256");
                    validCounterTypes = false;
                    // continue keeps checking the remaining counters so that each bad value is
                    // logged; for example, 0 and 257 fail while 1 and 256 pass.
                    continue;
                }
            }
        }

        boolean countersRegistered = false;

        if (validCounterTypes) {
            // The runnable copies the counters here on the calling thread; the list is only
            // changed later, on the main thread.
            StoreCounterTypesRunnable storeCounterTypesRunnable = new StoreCounterTypesRunnable(
                    counterTypes);

            m_threadSwitcher.executeInMainThread(storeCounterTypesRunnable);

            // run() takes the same lock before it sets the flag and calls notify, so a run that
            // finishes before this point is seen through the flag instead of being missed.
            synchronized (storeCounterTypesRunnable) {
                long waitTime = 3000L;
                // The deadline is fixed once, so spurious wakeups and retries still end 3000 ms
                // after this point.
                long endTime = System.currentTimeMillis() + waitTime;

                // Wait until the main thread has stored the counters or the
                // deadline has passed
                while (storeCounterTypesRunnable.hasStoredCounters() == false) {
                    try {
                        long timeLeft = endTime - System.currentTimeMillis();

                        // Waits only for the time still left; for example, 1200 ms after the start
                        // it waits 1800 ms. When no time is left, or more than 3000 ms is left,
                        // the loop ends.
                        if (waitTime >= timeLeft && timeLeft > 0L) {
                            storeCounterTypesRunnable.wait(timeLeft);
                            continue;
                        }
                    } catch (InterruptedException e) {
                        // Retry
                        continue;
                    }
                    break;
                }

                // The flag is checked once more after the loop. If the main thread runs the
                // runnable later, its counters are still appended, although false has been
                // returned.
                if (storeCounterTypesRunnable.hasStoredCounters()) {
                    countersRegistered = true;
                } else {
                    StringBuffer moClasses = new StringBuffer();
                    for (int i = 0; i < counterTypes.length; i++) {
                        PmMoClassCounterType pmCounterType = counterTypes[i];
                        String moClassName = pmCounterType.getMoClassName();
                        // Builds a space-separated list of class names, such as " RiLink RiPort",
                        // for the error message.
                        moClasses.append(" " + moClassName);
                    }
                    error("PmsiAdaptor failed to store counter registrations, PM counters will not be reported for MO class(es):"
                            + moClasses.toString());
                }
                return countersRegistered;
            }
        }
        // Reached only when validation failed, so countersRegistered is still false.
        return countersRegistered;
    } // registerCounters

    public void publishService() {
        // Without a repository the service is not registered, and the call only logs an error.
        enter("publishService");
        ServiceRepository serviceRepository = ServiceLocatorFacade
                .getRepository();
        if (serviceRepository == null) {
            error("ServiceRepository is NULL");
            return;
        }
        // The service is registered under the PmCounterRegistration interface.
        serviceRepository.addService(this, PmCounterRegistration.class, null);
    }

    /**
     * Copies each counter into a new PmCounter, so later changes to the caller's arrays do not
     * change what is stored, and logs each definition it receives.
     */
    public class StoreCounterTypesRunnable implements Runnable {
        public StoreCounterTypesRunnable(PmMoClassCounterType[] counterTypes) {
            m_innerCounterTypes = new PmLists.PmCounterRegistrationItemList();

            for (int i = 0; i < counterTypes.length; i++) {
                String moClassName = counterTypes[i].getMoClassName();
                PmCounter[] pmCounters = counterTypes[i].getPmCounters();

                PmCounter[] innerPmCounters = new PmCounter[pmCounters.length];

                for (int j = 0; j < innerPmCounters.length; j++) {
                    PmCounter pmCounter = pmCounters[j];
                    String innerCounterName = pmCounter.getCounterName();
                    int innerCounterMultiplicity = pmCounter.getMultiplicity();

                    final StringBuffer buffer = new StringBuffer();
                    buffer.append("Received counter definition.");
                    appendKeyValue(buffer, "moClassName", moClassName);
                    appendKeyValue(buffer, "counterName", innerCounterName);
                    appendKeyValue(buffer, "multiplicity",
                            innerCounterMultiplicity);
                    general(buffer.toString());

                    innerPmCounters[j] = new PmCounter(innerCounterName,
                            innerCounterMultiplicity);
                }

                m_innerCounterTypes.add(new PmCounterRegistrationItem(
                        moClassName, innerPmCounters));
            }
        }

        @Override
        public void run() {
            enter("StoreCounterTypesRunnable.run");

            // Appends to the outer listener's list before setting the flag, so a waiter that sees
            // the flag set finds the items already in the list.
            for (int i = 0; i < m_innerCounterTypes.size(); i++) {
                m_counterRegistrationItems.add(m_innerCounterTypes.get(i));
            }

            synchronized (this) {
                m_hasStoredCounters = true;
                notify();
            }
        }

        public boolean hasStoredCounters() {
            // Read by registerCounters while it holds this runnable's lock, which run() also takes
            // when it sets the flag.
            return m_hasStoredCounters;
        }

        public PmLists.PmCounterRegistrationItemList getInnerCounterTypes() {
            return m_innerCounterTypes;
        }

        private PmLists.PmCounterRegistrationItemList m_innerCounterTypes;
        /**
         * Becomes true only in run(), after the counters have been appended to the outer list.
         */
        private boolean m_hasStoredCounters = false;
    }

}
