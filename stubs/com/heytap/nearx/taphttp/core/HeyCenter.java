// Stand-in for the network SDK's HeyCenter: the registry that the HTTP DNS service, the cloud-config
// client and the IP switcher hook into (components, services, lookup interceptors, header hooks,
// event listeners) and its shared IO pool.
package com.heytap.nearx.taphttp.core;

import android.content.Context;

import com.heytap.common.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.httpdns.base.Interceptor;
import app.httpdns.common.api.RequestHeaderHandler;
import app.httpdns.common.api.ResponseHeaderInterceptor;
import app.net.common.HeyEvent;
import app.net.common.api.HeyCall;
import app.net.common.api.HeyEventListener;

public class HeyCenter {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private static volatile ExecutorService ioPool;

    private final Context context;
    private final Logger logger;
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
    public final List<Interceptor> lookupInterceptors = new CopyOnWriteArrayList<>();
    public final List<RequestHeaderHandler> requestHeaderHandlers = new CopyOnWriteArrayList<>();
    public final List<ResponseHeaderInterceptor> responseHeaderInterceptors = new CopyOnWriteArrayList<>();
    private final List<HeyEventListener> eventListeners = new CopyOnWriteArrayList<>();

    public HeyCenter(Context context, Logger logger) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.logger = logger;
    }

    public Context getContext() { return context; }

    public Logger getLogger() { return logger; }

    public <T> void regComponent(Class<T> clazz, T impl) { components.put(clazz, impl); }

    public <T> T getComponent(Class<T> clazz) { return clazz.cast(components.get(clazz)); }

    public static <T> void regService(Class<T> clazz, T impl) { services.put(clazz, impl); }

    public static <T> T getService(Class<T> clazz) { return clazz.cast(services.get(clazz)); }

    public static ExecutorService getIOExcPool() {
        if (ioPool == null) {
            synchronized (HeyCenter.class) {
                if (ioPool == null) ioPool = Executors.newCachedThreadPool();
            }
        }
        return ioPool;
    }

    public void addLookupInterceptors(Interceptor interceptor) { lookupInterceptors.add(interceptor); }

    public void addRequestHeaderHandle(RequestHeaderHandler handler) { requestHeaderHandlers.add(handler); }

    public void addResponseHeaderInterceptors(ResponseHeaderInterceptor interceptor) {
        responseHeaderInterceptors.add(interceptor);
    }

    public void registerEvent(HeyEventListener listener) { eventListeners.add(listener); }

    /** Hands an event of [call] to every registered listener. */
    public void dispatch(HeyEvent event, HeyCall call, Object... args) {
        for (HeyEventListener l : eventListeners) l.onEvent(event, call, args);
    }
}
