package se.elnolia.crbs.cat.pmpms;

import se.elnolia.crbs.omf.mao.commonmo.ResourceUnavailableException;

/**
 * The answer to an instant read: one row of values per counter, or the exception.
 */
public class PmMeasuredInstantData {

    private final long[][] m_values;
    private final ResourceUnavailableException m_exception;

    public PmMeasuredInstantData(final long[][] values,
            final ResourceUnavailableException exception) {
        m_values = values;
        m_exception = exception;
    }

    public long[][] getValues() {
        return m_values;
    }

    public ResourceUnavailableException getException() {
        return m_exception;
    }
}
