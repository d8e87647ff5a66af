/*
 * Stand-in for the MO layer's exception for a resource that cannot answer.
 */
package se.elnolia.crbs.omf.mao.commonmo;

public class ResourceUnavailableException extends Exception {

    public ResourceUnavailableException(String source, String message) {
        super(source + ": " + message);
    }
}
