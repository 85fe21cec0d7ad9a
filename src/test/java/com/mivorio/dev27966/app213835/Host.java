/*
 * Supplies the device behaviour the app needs under Robolectric: setUp resets the per-test service
 * registry and installs the AsyncTask, storage, media-player and binding behaviour, and pump then
 * moves every started-service intent into a service until none remain. Non-IntentService classes
 * keep one instance per test in services, so later calls and bindings reach the same object, while
 * each IntentService delivery gets a fresh instance. The RadioServer is held statically and
 * started at most once until stopServer.
 */
package com.mivorio.dev27966.app213835;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.standin.RadioServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * What Android and the device do for the app under Robolectric: it delivers started intents to
 * the services, binds AudioService, runs AsyncTasks in place, knows the media the player opens,
 * and mounts external storage. The stand-in radio server answers the tracks' localhost URLs.
 */
final class Host {
    /** Every playable source lasts this long. */
    static final int DURATION = 5000;
    /**
     * Cleared by setUp, so each test gets new service instances; IntentServices never enter it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static RadioServer server;
    /**
     * Counts deliveries to onStartCommand across all tests; it is never reset.
     */
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the device up for one test; AudioService is created and bound on demand. */
    static void setUp() {
        // Clearing first means the AudioService created below for binding is a new one, and is the
        // same instance that later service calls return.
        services.clear();
        // AsyncTask work runs inline on the calling thread, so its results are ready when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), service(AudioService.class).onBind(null));
    }

    /** Makes the player fail on this URL. */
    static void fail(String url) {
        // The exception is raised only when the player is given exactly this URL as its source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    static AudioService player() {
        return service(AudioService.class);
    }

    static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        pump();
        return activity;
    }

    /** Delivers every started intent to its service and lets the main thread run. */
    static void pump() {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        // Idling before the loop runs posted work that may start services; idling after each
        // delivery does the same for work the delivery posted, so the loop ends only when nothing
        // new was started.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    static void deliver(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each IntentService intent gets a freshly created instance whose handleIntent
                // runs the work at once on this thread.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            } else {
                service(type).onStartCommand(intent, 0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            // An unknown component class fails the test rather than silently dropping the intent.
            throw new AssertionError(e);
        }
    }

    /** The stand-in server on the port the track URLs name. */
    static void startServer() throws IOException {
        if (server == null) {
            // A running server is reused, so repeated calls start nothing new; stopServer clears
            // the field so the next call starts another.
            server = RadioServer.start(RadioServer.DEFAULT_PORT, new File("stubs/server/files"));
        }
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Android's own managed dialogs (showDialog, dismissDialog, removeDialog): Robolectric's
     * removeDialog leaves the dialog on screen and its dialogs are not saved across a rotation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls the framework's own Activity method, bypassing this shadow, so the
            // real managed-dialog bookkeeping runs.
            return reflector(Original.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Original.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Original.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Original {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
