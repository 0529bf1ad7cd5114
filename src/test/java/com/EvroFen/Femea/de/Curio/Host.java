/*
 * Sets up, for each test, what the app's screens and services expect from Android under
 * Robolectric. The constructor starts the StandInServer once for the whole JVM, clears the process
 * statics earlier tests left behind, makes every MediaPlayer source report TRACK_MS of length, and
 * binds AudioService and AudioCacheService to the instances kept in running. Tests then act on the
 * app and call settle or advance. These alternate between idling the main looper and passing each
 * queued started-service intent to deliver, so a bound service and its start commands reach one
 * instance.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the launcher: keeps the stand-in server running, gives
 * Robolectric's MediaPlayer a length for every track, binds the app's services and runs each service
 * the app starts, as the system would.
 */
final class Host {
    /**
     * Length in milliseconds that every media source reports through the provider set in the
     * constructor. Tests measure durations and positions against it: 3000 ms is shown as 0:03, and
     * half of it is 1500 ms.
     */
    static final int TRACK_MS = 3000;
    /**
     * Static and guarded by Host's class lock, so it is started once and shared by every later
     * Host. stopServer clears it, and the next constructor then starts a new one.
     */
    private static StandInServer server;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, so binding, service() and the deliveries to services that
     * are not IntentServices all reach the same object.
     */
    final Map<Class<?>, Service> running = new HashMap<>();

    Host() throws java.io.IOException {
        synchronized (Host.class) {
            if (server == null) {
                server = StandInServer.start(8765, new File("src/main/assets/audio"));
            }
        }
        // Runs before the services below are built, because resetting afterwards would discard
        // whatever they register with the singletons in onCreate.
        resetProcessStatics();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowApplication shadowApp = shadowOf(app);
        // Binding hands the screens the binder of the same AudioService instance that service()
        // returns, so tests inspect the very service the screens control.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class, null).onBind(null));
        // Matched by intent, so only a bind that uses this action and this component gets this
        // binder.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent("com.EvroFen.Femea.de.Curio.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class, null).onBind(null));
    }

    /** Stops the stand-in server, so the feed and the stream can't be reached; the next new Host() starts it again. */
    static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Each test is a new process: Robolectric keeps the statics of the app and the support library
     * between tests, so the receivers earlier tests' screens and services registered with the
     * LocalBroadcastManager singleton, and AudioCacheService's registry of cache maps, go here.
     */
    private static void resetProcessStatics() {
        try {
            // Each entry is a class name and a static field name, split at the colon. Setting the
            // field to null means LocalBroadcastManager.getInstance builds a new instance on its
            // next call.
            for (String name : new String[] {"android.support.v4.content.LocalBroadcastManager:mInstance", "com.EvroFen.Femea.de.Curio.AudioCacheService:caches"}) {
                java.lang.reflect.Field field = Class.forName(name.split(":")[0]).getDeclaredField(name.split(":")[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or field fails the test at once instead of letting old state carry
            // over.
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls, Intent intent) {
        // The intent is used only when the instance is first built. Later calls return the stored
        // instance whatever intent they pass.
        Service s = running.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls, intent).create().get();
            running.put(cls, s);
        }
        return (T) s;
    }

    /** Runs the main looper and every service the app has started until nothing is left to do. */
    void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        // Each round first runs all due main-looper work, which may start services, then delivers
        // one started intent. It returns once nothing is queued, and it gives up after 100 rounds.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowApp.getNextStartedService();
            if (next == null) {
                return;
            }
            deliver(next);
        }
    }

    /** Lets time pass on the main looper (media playback, timers), then settles. */
    void advance(long ms) {
        // Moves the looper clock forward by ms and runs the tasks due in that span, such as a
        // playback completion. settle then delivers any services those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Runs one started service's intent, as the system would. */
    void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // Each IntentService intent gets a fresh instance that is never stored in running and
            // is destroyed after handling, so no state carries from one delivery to the next.
            if (IntentService.class.isAssignableFrom(cls)) {
                // The system runs an IntentService's work on its worker thread; here it runs in line.
                Service s = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                // onHandleIntent is protected, so it is looked up on the class and made
                // accessible. getDeclaredMethod finds it only if cls itself declares it.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(s, intent);
                s.onDestroy();
            } else {
                // Other services get onStartCommand on the shared instance, with flags 0 and start
                // id 1 on every delivery.
                service(cls.asSubclass(Service.class), intent).onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
