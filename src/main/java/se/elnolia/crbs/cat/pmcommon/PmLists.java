/*
 * Wraps ArrayList in small typed containers: one collects PmClassCounter objects and gives them
 * back as an array in adding order, the other collects PmCounterRegistrationItem objects for
 * reading by index.
 */
package se.elnolia.crbs.cat.pmcommon;

import java.util.ArrayList;

/**
 * Typed lists.
 */
public class PmLists {

    public static class PmClassCounterList {

        private final ArrayList<PmClassCounter> m_items = new ArrayList<PmClassCounter>();

        public void add(final PmClassCounter item) {
            m_items.add(item);
        }

        public PmClassCounter[] toArray() {
            // The array is sized to the list, so it is filled exactly, in the order the items were
            // added.
            return m_items.toArray(new PmClassCounter[m_items.size()]);
        }
    }

    public static class PmCounterRegistrationItemList {

        private final ArrayList<PmCounterRegistrationItem> m_items =
                new ArrayList<PmCounterRegistrationItem>();

        public void add(final PmCounterRegistrationItem item) {
            m_items.add(item);
        }

        public int size() {
            return m_items.size();
        }

        public PmCounterRegistrationItem get(final int index) {
            // An index outside 0 to size() - 1 throws IndexOutOfBoundsException.
            return m_items.get(index);
        }
    }
}
