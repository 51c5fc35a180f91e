/*
 * Keeps one ServiceController per service class in services, created on first use by service(), so
 * binds and starts reach the same instances. The constructor binds the audio intents in advance,
 * so the app's bindService calls receive each instance's binder. step() drains Robolectric's
 * record of started services, skips intents in bindOnly and delivers the rest through startCommand
 * with a rising start id. runUntil repeats step until a condition holds. shutdown destroys every
 * instance and clears the shared broadcast manager between tests.
 */
package com.mivorio.chikhchoadev786971.app893464;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: runs the services the app starts, one instance per class as
 * Android keeps them, and connects the app's binds to the same instances.
 */
final class ServiceHost {
    /**
     * Package prefix of the app's action strings; the constructor builds full action names from
     * it.
     */
    static final String PREFIX = "com.mivorio.chikhchoadev786971.app893464.";
    private final Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    // Robolectric records each bind as a start too: these intents are only ever bound
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Counts across all services, so each delivered start gets a new id, beginning at 1.
     */
    private int startId;

    ServiceHost(Application app) {
        this.app = app;
        // The PLAY intent is bound but kept out of bindOnly, so when the app also starts it, step
        // delivers the start to onStartCommand.
        bindOnly.add(new Intent.FilterComparison(bind(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class))));
        bind(new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(new Intent.FilterComparison(bind(new Intent(app, AudioCacheService.class))));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs onCreate once; later calls reuse the stored controller, keeping one
            // instance per class.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    private Intent bind(Intent intent) {
        Service service = service(serviceClass(intent));
        // Registers the binder this instance returns for the intent, so the app's bindService
        // receives it from the same instance that gets the starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return intent;
    }

    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The intent needs an explicit component, and the named class must extend Service, or
            // asSubclass throws ClassCastException.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Delivers every intent started so far to its service, then runs the main looper's due work
    void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // FilterComparison ignores extras, so an intent matches bindOnly on action, data,
            // type, component and categories alone.
            if (bindOnly.contains(new Intent.FilterComparison(intent)))
                continue;
            Class<? extends Service> cls = serviceClass(intent);
            // Creates the instance first if this is its first start.
            service(cls);
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        }
        // Idling afterwards runs whatever the services posted to the main thread while handling
        // their starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the services and the main looper until done holds, for at most timeoutMillis
    boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        // Uses a wall-clock deadline because the work waited on can run on other threads, such as
        // the local HTTP servers.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                // The short pause gives other threads time to make progress between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and reports failure instead of waiting on.
                return false;
            }
        }
    }

    /**
     * After this, the next service() call for the class creates a fresh instance.
     */
    void destroy(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null)
            controller.destroy();
    }

    // Destroys every service, as Android does when the app's process ends
    void shutdown() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
        // Idling runs any work that the destroyed services posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The process-wide broadcast manager goes with the process, with every receiver in it
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
