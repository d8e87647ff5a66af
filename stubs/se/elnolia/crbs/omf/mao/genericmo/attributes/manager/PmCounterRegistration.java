/*
 * Stand-in for the MO layer's counter registration service interface, which the PM application
 * implements and publishes in the service repository.
 */
package se.elnolia.crbs.omf.mao.genericmo.attributes.manager;

public interface PmCounterRegistration {

    boolean registerCounters(PmMoClassCounterType[] counterTypes);
}
