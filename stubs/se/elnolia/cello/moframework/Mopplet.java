/*
 * Stand-in for the MO framework's plug-in interface: the framework creates a Mopplet, calls
 * init() and then start().
 */
package se.elnolia.cello.moframework;

public interface Mopplet {

    void init();

    void start();
}
