package se.elnolia.crbs.cat.pmpms;

import se.elnolia.cello.pms.generic.MeasuredData;

/**
 * One MO instance's counter values in a report.
 */
public interface PmMeasuredDataI {

    void setMoInstance(String moInstance);

    void setCounterValues(String counterName, long[] values);

    MeasuredData getMeasuredData();
}
