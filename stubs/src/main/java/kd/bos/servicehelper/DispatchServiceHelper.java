// Stand-in for the host platform's service dispatch: cloud "isc" goes to the integration-server
// stand-in; any other call goes to the app's own service factory and invokes the method on the
// service it gives.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.standin.Isc;
import kd.bos.standin.Values;

import yrpg.gmscm.rc.rcd.tools.ServiceFactory;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        // This stub ignores appId and checks cloudId only against "isc", whereas the platform uses
        // both the cloud and the app to route the call to its service.
        if ("isc".equals(cloudId)) {
            return Isc.execute((String) params[0], (List<Object>) params[1]);
        }
        Object service = ServiceFactory.getService(serviceName);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                Object[] args = new Object[params.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> t = m.getParameterTypes()[i];
                    args[i] = t == int.class || t == Integer.class ? Values.toInteger(params[i])
                            : t == long.class || t == Long.class ? Values.toLong(params[i]) : params[i];
                }
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("服务 " + serviceName + " 没有方法 " + methodName);
    }
}
