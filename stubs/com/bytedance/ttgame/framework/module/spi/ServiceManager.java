// Stand-in for the SDK framework's ServiceManager: hands out the services registered as
// java.util.ServiceLoader files (META-INF/services/<interface>), one instance per interface, and the
// framework's own IRetrofitService.
package com.bytedance.ttgame.framework.module.spi;

import com.bytedance.ttgame.framework.module.network.IRetrofitService;
import com.bytedance.ttgame.framework.module.network.RetrofitService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    private final Map<Class<?>, Object> services = new HashMap<>();

    public static ServiceManager get() {
        return INSTANCE;
    }

    /** The registered implementation of the interface, or null when there is none. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends IService> T getService(Class<T> clazz) {
        if (services.containsKey(clazz)) {
            return (T) services.get(clazz);
        }
        T service = null;
        Iterator<T> it = ServiceLoader.load(clazz, clazz.getClassLoader()).iterator();
        if (it.hasNext()) {
            service = it.next();
        } else if (clazz == IRetrofitService.class) {
            service = (T) new RetrofitService();
        }
        services.put(clazz, service);
        return service;
    }
}
