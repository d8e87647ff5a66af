package se.elnolia.crbs.cat.pmcommon;

/**
 * The counters of one MO class, each with its multiplicity (1 for a scalar counter).
 */
public class PmClassCounter {

    public final String moClassName;
    public final PmCounter[] counters;

    public PmClassCounter(final String moClassName, final PmCounter[] counters) {
        this.moClassName = moClassName;
        this.counters = counters;
    }

    public static class PmCounter {

        public final String counterName;
        public final int multiplicity;

        public PmCounter(final String counterName, final int multiplicity) {
            this.counterName = counterName;
            this.multiplicity = multiplicity;
        }
    }
}
