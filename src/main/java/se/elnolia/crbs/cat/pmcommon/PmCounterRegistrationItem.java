package se.elnolia.crbs.cat.pmcommon;

import se.elnolia.crbs.omf.mao.genericmo.attributes.manager.PmCounter;

/**
 * One MO class's counter types as registered by the MO layer.
 */
public class PmCounterRegistrationItem {

    public final String moClassName;
    public final PmCounter[] pmCounters;

    public PmCounterRegistrationItem(final String moClassName, final PmCounter[] pmCounters) {
        this.moClassName = moClassName;
        this.pmCounters = pmCounters;
    }
}
