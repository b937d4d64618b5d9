/*
 * Builds JDK dynamic proxies that implement one interface and send every call to the given
 * InvocationHandler; the request, response and session factories wrap their stubs this way.
 */
package at.talvitor.opencms.testing.servlet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class FactoryUtils {
    private FactoryUtils() {
        // utils class
    }

    /**
     * Creates a proxy for the given interface.
     */
    @SuppressWarnings("unchecked")
    public static <C> C createProxy(Class<C> interfaceClass, InvocationHandler handler) {
        return (C) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[] { interfaceClass }, handler);
    }

}
