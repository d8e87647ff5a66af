/*
 * Wraps a LinkedHashMap so scanners are stored by integer id and listed in the order they were
 * first added.
 */
package se.elnolia.crbs.cat.pmcommon;

import java.util.LinkedHashMap;

import se.elnolia.crbs.cat.pmpms.PmScannerI;

/**
 * Typed maps.
 */
public class PmMaps {

    /**
     * Scanners by id, in the order they were added.
     */
    public static class PmScannerMap {

        private final LinkedHashMap<Integer, PmScannerI> m_scanners =
                new LinkedHashMap<Integer, PmScannerI>();

        public boolean add(final int scannerId, final PmScannerI scanner) {
            // putIfAbsent keeps the scanner already stored under a duplicate id and reports false;
            // an id removed and then added again moves to the end of the order.
            return m_scanners.putIfAbsent(scannerId, scanner) == null;
        }

        public boolean remove(final int scannerId) {
            // False when no scanner was stored under the id.
            return m_scanners.remove(scannerId) != null;
        }

        public int size() {
            return m_scanners.size();
        }

        public boolean isEmpty() {
            return m_scanners.isEmpty();
        }

        public PmScannerI[] getValues() {
            return m_scanners.values().toArray(new PmScannerI[m_scanners.size()]);
        }
    }
}
