/*
 * Stand-in for the node's service repository: services registered under a class, looked up by
 * that class. A service added again under the same class replaces the one before.
 */
package se.elnolia.cello.support.servloc;

import java.util.concurrent.ConcurrentHashMap;

public class ServiceRepository {

    private final ConcurrentHashMap<Class, Object> m_services = new ConcurrentHashMap<Class, Object>();

    /**
     * The third parameter stands for the service's properties; none are used.
     */
    public void addService(Object service, Class serviceClass, Object properties) {
        m_services.put(serviceClass, service);
    }

    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(m_services.get(serviceClass));
    }
}
