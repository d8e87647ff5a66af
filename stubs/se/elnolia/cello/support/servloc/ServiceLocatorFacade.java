/*
 * Stand-in for the node's service locator: gives the one service repository of the process.
 */
package se.elnolia.cello.support.servloc;

public class ServiceLocatorFacade {

    private static final ServiceRepository m_repository = new ServiceRepository();

    public static ServiceRepository getRepository() {
        return m_repository;
    }
}
