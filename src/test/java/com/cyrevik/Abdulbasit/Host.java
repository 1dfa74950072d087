package com.cyrevik.Abdulbasit;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

/**
 * Does for the app what Android would, where Robolectric does not: launches Audio23470 from its
 * launcher intent, binds it to real AudioService and AudioCacheService instances, hands every
 * intent the app starts (startService, startForegroundService, PendingIntent.send) to a real
 * instance of its service, destroys a service that stopped itself, and idles until the app is
 * quiet: main looper, IntentService worker threads and AsyncTasks (run on a tracked pool).
 *
 * Bindings: AudioService for its START and PLAY intents, AudioCacheService for an intent with no
 * action or its AudioCache.action.START. Open a row's context menu with {@link #rowMenu}.
 */
public final class Host {
    public static ActivityController<Audio23470> controller;
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static final Map<Service, Integer> lastStartId = new LinkedHashMap<>();
    private static final AtomicInteger tasks = new AtomicInteger();
    private static ExecutorService pool;

    private Host() {}

    public static Audio23470 launch() {
        return launch(null);
    }

    /** Starts the app from its launcher intent, with the extras of extras if given. */
    public static Audio23470 launch(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        running.clear();
        lastStartId.clear();
        Audio23470_PlaylistManager.setCurrentPlaylist(null);
        // A new test is a new process: no cache map or local receivers of an earlier test
        LocalBroadcastManager manager = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (manager != null && ReflectionHelpers.getField(manager, "mAppContext") != app) {
            AudioCacheService.registerCache("audio_cache.dat", null);
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        pool = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            tasks.incrementAndGet();
            pool.execute(() -> {
                try { command.run(); } finally { tasks.decrementAndGet(); }
            });
        });
        bind(app, AudioService.class, "com.cyrevik.Abdulbasit.audio.action.START", "com.cyrevik.Abdulbasit.audio.action.PLAY");
        bind(app, AudioCacheService.class, null, "com.cyrevik.Abdulbasit.AudioCache.action.START");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) { intent.putExtras(extras); }
        controller = Robolectric.buildActivity(Audio23470.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Saves the screen's playlist file as the app would; a launch loads it. The arrays run in parallel. */
    public static void savePlaylist(String[] uris, String[] titles, String[] descriptions, String[] types) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio23470/playlist_231259_62321_23470";
        builder.ownerClassName = Audio23470.class.getName();
        builder.setTracks(uris, titles, descriptions, types);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio23470_playlist.json", 0))) {
            new Playlist.Storage(builder.build()).write(out);
        }
    }

    private static void bind(Application app, Class<? extends Service> type, String... actions) {
        Service service = instance(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** The running instance of a service, created as Android would when it is first needed. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T instance(Class<T> type) {
        ServiceController<? extends Service> c = running.get(type);
        if (c == null) {
            c = Robolectric.buildService(type).create();
            running.put(type, c);
        }
        return (T)c.get();
    }

    /** Runs everything that is due until nothing more happens (at most 30 s). */
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 30000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
                busy = true;
            }
            for (ServiceController<? extends Service> c : running.values().toArray(new ServiceController[0])) {
                if (c.get() instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(c.get(), "mServiceLooper");
                    if (looper != null && looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                }
                busy |= stopIfStopped(c);
            }
            if (tasks.get() > 0) {
                busy = true;
                try { Thread.sleep(5); } catch (InterruptedException e) { return; }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** Lets time pass on the main looper (players, timers), idling as it goes. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    private static void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = instance(type.asSubclass(Service.class));
            int startId = lastStartId.getOrDefault(service, 0) + 1;
            lastStartId.put(service, startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A started-only service that stopped itself for its latest start is destroyed. */
    private static boolean stopIfStopped(ServiceController<? extends Service> c) {
        Service service = c.get();
        if (service instanceof AudioService || service instanceof AudioCacheService) { return false; }
        ShadowService shadow = shadowOf(service);
        if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.getOrDefault(service, 0))) {
            c.destroy();
            running.remove(service.getClass());
            lastStartId.remove(service);
            return true;
        }
        return false;
    }

    /**
     * Long-presses the row at position as Android would (the row builds its context menu) and
     * chooses the item with that title; false when the menu has no such item.
     */
    public static boolean rowMenu(Audio23470 activity, int position, String title) {
        View row = activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                idle();
                return true;
            }
        }
        return false;
    }

    /**
     * Android's own managed dialogs for every activity (robolectric.properties names this shadow):
     * showDialog prepares the dialog each time, removeDialog dismisses it, and showing dialogs
     * come back after a restart. Robolectric's ShadowActivity keeps its own map instead.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation protected void showDialog(int id) { reflector(Direct.class, realActivity).showDialog(id); }
        @Implementation protected boolean showDialog(int id, Bundle args) { return reflector(Direct.class, realActivity).showDialog(id, args); }
        @Implementation protected void dismissDialog(int id) { reflector(Direct.class, realActivity).dismissDialog(id); }
        @Implementation protected void removeDialog(int id) { reflector(Direct.class, realActivity).removeDialog(id); }

        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct void showDialog(int id);
            @org.robolectric.util.reflector.Direct boolean showDialog(int id, Bundle args);
            @org.robolectric.util.reflector.Direct void dismissDialog(int id);
            @org.robolectric.util.reflector.Direct void removeDialog(int id);
        }
    }
}
