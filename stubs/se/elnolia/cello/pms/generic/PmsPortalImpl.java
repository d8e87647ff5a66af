/*
 * Stand-in for the PM service (PMS) of the platform. It keeps the counter types that applications
 * register, starts its state listeners, and offers the calls with which the example host and the
 * tests play PMS: start() and createScanner(). Reports are asked of the scanners it returns.
 */
package se.elnolia.cello.pms.generic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class PmsPortalImpl implements PmsPortal {

    private static final PmsPortalImpl m_portal = new PmsPortalImpl();

    private final ArrayList<PmStateListener> m_listeners = new ArrayList<PmStateListener>();
    private final LinkedHashMap<String, CounterType> m_counterTypes =
            new LinkedHashMap<String, CounterType>();
    private boolean m_started = false;

    public static PmsPortalImpl getPortal() {
        return m_portal;
    }

    public synchronized void addPmStateListener(PmStateListener listener) {
        m_listeners.add(listener);
        if (m_started) {
            listener.init();
            listener.start();
        }
    }

    public synchronized void registerCounterTypes(String moClassName, String[] counterNames,
            int[] multiplicities, BasicScannerFactory scannerFactory) {
        m_counterTypes.put(moClassName,
                new CounterType(counterNames, multiplicities, scannerFactory));
    }

    public synchronized void start() {
        m_started = true;
        for (PmStateListener listener : m_listeners) {
            listener.init();
            listener.start();
        }
    }

    /**
     * The registered counter types of an MO class, or null.
     */
    public synchronized CounterType getCounterType(String moClassName) {
        return m_counterTypes.get(moClassName);
    }

    /**
     * Has the factory registered with the first class create a scanner over the named counters of
     * each class. Returns null when a counter is not registered or the application refuses.
     */
    public BasicScanner createScanner(int scannerId, int granularityPeriod, boolean active,
            String[] moClassNames, String[][] counterNames) {
        int[][] multiplicities = new int[moClassNames.length][];
        BasicScannerFactory factory = null;
        for (int i = 0; i < moClassNames.length; i++) {
            CounterType type = getCounterType(moClassNames[i]);
            if (type == null) {
                return null;
            }
            factory = (factory == null) ? type.scannerFactory : factory;
            multiplicities[i] = new int[counterNames[i].length];
            for (int j = 0; j < counterNames[i].length; j++) {
                int index = Arrays.asList(type.counterNames).indexOf(counterNames[i][j]);
                if (index < 0) {
                    return null;
                }
                multiplicities[i][j] = type.multiplicities[index];
            }
        }
        return factory.createScanner(scannerId, granularityPeriod, active, moClassNames,
                counterNames, multiplicities);
    }

    public static class CounterType {

        public final String[] counterNames;
        public final int[] multiplicities;
        public final BasicScannerFactory scannerFactory;

        CounterType(String[] counterNames, int[] multiplicities,
                BasicScannerFactory scannerFactory) {
            this.counterNames = counterNames;
            this.multiplicities = multiplicities;
            this.scannerFactory = scannerFactory;
        }
    }
}
