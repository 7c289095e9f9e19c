package com.tordenex.mayada.hanawi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plays the part of Android that Robolectric leaves out: it creates each of the app's services
 * once, hands its binder to the app's bindService, and delivers every started intent to the
 * service's onStartCommand (an IntentService then runs it on its own worker thread).
 */
final class Host {

    private static final Map<Class<?>, ServiceController<? extends Service>> services =
            new LinkedHashMap<>();
    /** Intents the app only binds with; Robolectric lists them among the started ones too. */
    private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private static int startId;

    private Host() {
    }

    /**
     * Destroys the services of an earlier test and makes the bound services bindable. Call before
     * the activity is launched.
     */
    static void install() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        bindOnly.clear();
        bindOnly.add(bindable(new Intent("com.tordenex.mayada.hanawi.audio.action.START", null, app,
                AudioService.class)));
        bindable(new Intent("com.tordenex.mayada.hanawi.audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
    }

    private static Intent.FilterComparison bindable(Intent intent) {
        Service service = service(classOf(intent));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        return new Intent.FilterComparison(intent);
    }

    /**
     * The app's service of that class, created on first use.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T)controller.get();
    }

    private static Class<? extends Service> classOf(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            return Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("No service " + component, e);
        }
    }

    /**
     * Delivers the started intents and runs the services' workers and the main looper until
     * nothing more is started.
     */
    static void run() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 100; round++) {
            boolean started = deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!started && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /**
     * Delivers the started intents without waiting for the services' workers.
     *
     * @return whether any was delivered
     */
    static boolean deliver() {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                service(classOf(intent)).onStartCommand(intent, 0, ++startId);
                started = true;
            }
        }
        return started;
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Runs the host until the condition holds, for work on other threads (downloads, AsyncTasks).
     */
    static void await(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
