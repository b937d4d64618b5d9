/*
 * Stand-in for the OpenCms test framework's org.opencms.flex.TestCmsFlexResponse: only its
 * RecordingMock, the invocation handler behind the servlet request, response and session mocks.
 */
package org.opencms.flex;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TestCmsFlexResponse {

    private TestCmsFlexResponse() {
    }

    /**
     * Forwards each call to the stub's public method of the same signature; a method the stub does
     * not have returns null, false or 0.
     */
    public static class RecordingMock implements InvocationHandler {

        private final Object m_stub;

        public RecordingMock(final Object stub) {
            m_stub = stub;
        }

        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            if (method.getName().equals("equals") && (args != null) && (args.length == 1)) {
                return Boolean.valueOf(proxy == args[0]);
            }
            if (method.getName().equals("hashCode") && (args == null)) {
                return Integer.valueOf(System.identityHashCode(proxy));
            }
            Method target;
            try {
                target = m_stub.getClass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return Boolean.FALSE;
                }
                if (type.isPrimitive() && (type != void.class)) {
                    return type == long.class ? Long.valueOf(0) : Integer.valueOf(0);
                }
                return null;
            }
            try {
                return target.invoke(m_stub, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
