/*
 * Stand-in for PMS's receiver of a period's measurements.
 */
package se.elnolia.cello.pms.generic;

public interface DataConsumer {

    void push(MeasuredData[] measuredData, int seqNo);
}
