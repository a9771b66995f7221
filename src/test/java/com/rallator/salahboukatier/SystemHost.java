package com.rallator.salahboukatier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: creates each service the app starts or
 * binds, hands it the intents sent to it (its onStartCommand, as the system calls it) and idles
 * the main looper. The app's static state starts afresh, as in a new process.
 */
final class SystemHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final Set<ComponentName> bound = new HashSet<>();
    private int startId;

    SystemHost() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMapsByName");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audioplayer_1615057304_906e24d3f5_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1615057303_b075a586c3_PlaylistManager.setLastPlaylist(null);
        new ConnectivityChecker().onReceive(app, new Intent());
    }

    /** The running instance of the service, created on first use. */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return serviceClass.cast(service);
    }

    /** Creates the service now, so that the app's bindService connects to it. */
    <T extends Service> T bindable(Class<T> serviceClass) {
        T service = service(serviceClass);
        ComponentName componentName = new ComponentName(app, serviceClass);
        bound.add(componentName);
        shadowOf(app).setComponentNameAndServiceForBindService(componentName, service.onBind(null));
        return service;
    }

    /** Delivers the intents started so far and idles the main looper until done holds. */
    void runUntil(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records a bindService among the started intents; the system would not start it.
                if (intent.getAction() == null && bound.contains(intent.getComponent())) {
                    continue;
                }
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
