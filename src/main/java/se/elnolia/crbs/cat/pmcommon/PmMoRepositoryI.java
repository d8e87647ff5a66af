package se.elnolia.crbs.cat.pmcommon;

/**
 * What the PM application needs to know about the node's MO instances.
 */
public interface PmMoRepositoryI {

    /**
     * The MO class of an instance given by its local distinguished name.
     */
    String getMoClassName(String moLocalDistinguishedName);
}
