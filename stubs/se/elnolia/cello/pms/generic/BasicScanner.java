/*
 * Stand-in for PMS's scanner interface: what PMS asks of a scanner that an application made.
 */
package se.elnolia.cello.pms.generic;

public interface BasicScanner {

    void resume();

    void suspend();

    void delete();

    /**
     * Report the values of this granularity period, numbered seqNo, to the consumer.
     */
    void report(DataConsumer consumer, int seqNo);
}
