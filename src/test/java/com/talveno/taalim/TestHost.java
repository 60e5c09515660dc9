/*
 * Sets up the app's two bound services for Robolectric tests. Its setup first clears static state
 * kept in the JVM, then creates one AudioService and one AudioCacheService, then registers their
 * binders for the intents the app binds with. After the screen starts, a test calls
 * runStartedServices, which hands queued start requests to those same instances. Any other service
 * is built, started and destroyed for each request. idleMain drains the main looper so posted work
 * and local broadcasts arrive.
 */
package com.talveno.taalim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the tests: it creates the services that the app binds to and starts,
 * as the system would, and lets the main looper deliver what they broadcast.
 */
final class TestHost {
    {
        // A new process holds none of the static state that earlier tests left: no cache maps, and
        // no broadcast manager (one for the JVM) still delivering to their screens and services.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
    final Application application = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApplication = shadowOf(application);
    /**
     * Java runs field initializers and the block above in the order they are written, so these
     * services are created only after the static state is cleared.
     */
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * Incremented before each start, so start ids begin at 1 and never repeat across all services
     * started here.
     */
    private int startId;

    TestHost() {
        // Each action the app binds with needs its own registered intent, and both of these lead
        // to the same AudioService binder.
        for (String action : new String[]{"com.talveno.taalim.audio.action.START",
                "com.talveno.taalim.audio.action.PLAY"}) {
            bind(new Intent(action, null, application, AudioService.class), audioService);
        }
        bind(new Intent("com.talveno.taalim.AudioCache.action.START", null, application,
                AudioCacheService.class), cacheService);
    }

    private void bind(Intent intent, Service service) {
        // onBind is called once here, so every later bind with this intent reaches this same
        // service instance.
        shadowApplication.setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service start that the app asks for, in order, until none is left. An
     * IntentService gets an instance of its own, which handles its intent on its worker thread.
     */
    void runStartedServices() throws Exception {
        // Idling first lets work posted during the screen's setup queue its service starts before
        // the loop reads them.
        idleMain();
        // The main looper is idled after each start because handling one start may broadcast or
        // queue further starts, which the loop then reads; it ends only when nothing is queued.
        for (Intent intent; (intent = shadowApplication.getNextStartedService()) != null; idleMain()) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (serviceClass == AudioService.class) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (serviceClass == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, ++startId);
            } else {
                @SuppressWarnings("unchecked")
                ServiceController<? extends Service> controller = Robolectric.buildService(
                        (Class<? extends Service>) serviceClass, intent).create().startCommand(0, ++startId);
                if (controller.get() instanceof IntentService) {
                    // An IntentService hands its intent to a handler on the looper in
                    // mServiceLooper, so idling that looper runs the work now, before destroy
                    // quits it.
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(worker).idle();
                }
                // The instance is dropped after its one start, so the next start of that class
                // builds a new one.
                controller.destroy();
            }
        }
    }
}
