/*
 * Each test class creates one AppHost per test as a field, reaches services through it, then calls
 * start() or deliver() and inspects the results through received() or the broadcasts list. Every
 * service runs in one shared controller per class, with start ids counted per class so that
 * deliver() can tell when each IntentService worker has stopped itself after its last intent.
 * deliver() loops over three sources of pending work (AsyncTask threads, recorded service starts
 * and the main looper) until one pass finds none. LocalBroadcastManager queues its deliveries on
 * the main looper, so broadcasts are recorded while deliver() idles it. run() feeds a command file
 * through parse() and deliver(), printing each recorded broadcast.
 */
package com.bramero.blackpink_all_songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part of starting the app: Robolectric records the services the app starts and
 * starts none, so this starts them, one ServiceController per service class, created once and
 * kept, and runs worker threads and the main looper until nothing more happens. It records the
 * broadcasts that the services send their clients. Surefire's default patterns leave it out; run
 * it as {@code mvn -q test -Dtest=AppHost -Dintents=FILE}, FILE holding one command a line:
 * {@code startservice -n .Name [-a ACTION] [--es K V] [--ez K B] [--ei K N|@array/name] [--el K N]},
 * {@code push LOCALFILE NAME} and {@code pull NAME}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String AUDIO_CACHE = "com.bramero.blackpink_all_songs.AudioCache.broadcast.";
    static final String DOWNLOADER = "com.bramero.blackpink_all_songs.FileDownloader.broadcast.";
    /**
     * Built from the manager's own prefix, so a change to that prefix carries over to the recorded
     * actions.
     */
    static final String PLAYLIST = Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * The receiver is registered for these actions only; a broadcast with any other action is
     * never added to broadcasts, and received() returns null for it.
     */
    static final String[] ACTIONS = {
            AUDIO_CACHE + "STATUS_CHANGE", AUDIO_CACHE + "DOWNLOADING", AUDIO_CACHE + "DOWNLOADED",
            AUDIO_CACHE + "ALREADY_IN_CACHE", AUDIO_CACHE + "DELETED", AUDIO_CACHE + "LOADED",
            AUDIO_CACHE + "SAVED", AUDIO_CACHE + "ERROR", AUDIO_CACHE + "CANCELLED",
            DOWNLOADER + "DOWNLOADING", DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED", DOWNLOADER + "ERROR",
            PLAYLIST + "ERROR", PLAYLIST + "PLAYLIST_LOADED", PLAYLIST + "PLAYLIST_NOT_LOADED",
            PLAYLIST + "PLAYLIST_EXPANDED", PLAYLIST + "PLAYLIST_SAVED"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; tests may clear it to index only what follows.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Set only by run(), so ordinary tests record without printing.
     */
    private boolean print;
    /**
     * One controller per service class: starts, binds and service() calls all reach the same
     * instance.
     */
    private final Map<Class<?>, ServiceController<?>> controllers = new HashMap<>();
    /**
     * The last start id handed to each service class; workersBusy compares it with the id the
     * service last stopped itself for.
     */
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    /**
     * Number of AsyncTask runnables submitted and not yet finished.
     */
    private final AtomicInteger tasks = new AtomicInteger();

    public AppHost() {
        // A new process: the support library's LocalBroadcastManager is a static singleton that
        // would keep the receivers of the services of an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTask work runs on threads of its own, counted so that deliver() waits for it.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> {
            // Counted before the thread starts, so deliver() can't see zero between submission and
            // the start of the run.
            tasks.incrementAndGet();
            new Thread(() -> {
                try {
                    runnable.run();
                } finally {
                    // In a finally block, so a task that throws still releases its count and
                    // deliver() doesn't wait out its deadline.
                    tasks.decrementAndGet();
                }
            }).start();
        });
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds every category the intent carries, so this
        // admits broadcasts that add CATEGORY_DEFAULT as well as those with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Recorded whether or not printing is on.
                broadcasts.add(intent);
                if (print) {
                    System.out.println(intent.getAction());
                    if (intent.getExtras() != null) {
                        // Keys are sorted so the printed extras come out in a stable order.
                        for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                            System.out.println("    " + key + "=" + intent.getExtras().get(key));
                        }
                    }
                }
            }
        }, filter);
    }

    /** The last broadcast of that action, or null. */
    Intent received(String action) {
        // Scans from the end so the latest wins: after two SAVED broadcasts, the second is
        // returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** The running instance of that service, created (as a bind would) when there is none yet. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<?> controller = controllers.get(cls);
        if (controller == null) {
            // Only onCreate runs here; onStartCommand runs later in deliver(), against this same
            // controller.
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            controllers.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** What a bound client of AudioCacheService reaches through its binder. */
    @SuppressWarnings("unchecked")
    AudioCacheService bindAudioCache() {
        AudioCacheService service = service(AudioCacheService.class);
        // A ClassCastException here means onBind returned something other than a ServiceBinder.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** Starts as the app would, then delivers. */
    void start(Intent intent) {
        // The start is only recorded at this point; deliver() is what runs it.
        app.startService(intent);
        deliver();
    }

    /**
     * Starts every service the app asked for, in turn, and lets worker threads and the main
     * looper run until nothing more happens.
     */
    void deliver() {
        // Bounds the loop at 60 s so a worker that never settles fails the test instead of hanging
        // it.
        long deadline = System.currentTimeMillis() + 60000;
        boolean busy = true;
        while (busy) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("still busy after 60 s");
            }
            // Taken first: what a worker posted before it finished is then idled below.
            busy = tasks.get() > 0 || workersBusy();
            if (busy) {
                sleep();
            }
            Intent next;
            // Drains every start recorded so far, including those made by services started earlier
            // in this loop.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = classOf(next);
                service(cls);
                // merge yields the new count, so a class's first start gets id 1, its second id 2,
                // and so on, as the framework numbers them.
                int id = startIds.merge(cls, 1, Integer::sum);
                controllers.get(cls).withIntent(next).startCommand(0, id);
                // A new command may queue work, so another pass is forced.
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // Runs everything posted to the main looper, broadcast deliveries included; since
                // they can start more work, the pass counts as busy.
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        }
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            // The intent must name a component; without one, getComponent() returns null and this
            // line throws.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    /** An IntentService is busy until it has stopped itself for the last start it was given. */
    private boolean workersBusy() {
        for (ServiceController<?> controller : controllers.values()) {
            Service service = controller.get();
            // An IntentService calls stopSelf with the id of each intent it finishes; while the
            // last id it stopped for is behind the last id given, intents remain. For example,
            // after starts 1 and 2 with a stop id of 1, it is still busy.
            if (service instanceof IntentService
                    && shadowOf(service).getStopSelfId() != startIds.getOrDefault(service.getClass(), 0)) {
                // A dead worker thread would never stop the service, so it fails at once instead
                // of waiting out the deadline.
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                if (!looper.getThread().isAlive()) {
                    throw new IllegalStateException("the worker of " + service.getClass().getSimpleName() + " died");
                }
                return true;
            }
        }
        return false;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption isn't lost; the loop simply goes on.
            Thread.currentThread().interrupt();
        }
    }

    /** The runner: the commands of the file named by -Dintents, each followed by delivery. */
    @Test
    public void run() throws Exception {
        String path = System.getProperty("intents");
        // Without -Dintents the method returns at once, so a normal test run passes it without
        // doing anything.
        if (path == null) {
            return;
        }
        print = true;
        for (String line : Files.readAllLines(Paths.get(path))) {
            // A blank line splits into a single empty word; it is skipped along with lines
            // starting with #.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if ("startservice".equals(words[0])) {
                app.startService(parse(words));
            } else if ("push".equals(words[0])) {
                // Copies LOCALFILE into the app's files directory under NAME, replacing any file
                // already there.
                Files.copy(Paths.get(words[1]), new File(app.getFilesDir(), words[2]).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if ("pull".equals(words[0])) {
                // Prints the file as UTF-8 with no newline added.
                System.out.print(new String(Files.readAllBytes(new File(app.getFilesDir(), words[1]).toPath()), StandardCharsets.UTF_8));
            } else {
                throw new IllegalArgumentException("unknown command: " + line);
            }
            // Every command is followed by delivery, so the next one sees a settled state.
            deliver();
        }
    }

    /** An intent from the flags of the device's am command. */
    private Intent parse(String[] words) {
        Intent intent = new Intent();
        for (int i = 1; i < words.length; i++) {
            String flag = words[i];
            if ("-n".equals(flag)) {
                String name = words[++i];
                // A name starting with a dot is prefixed with the app's package name; any other
                // name is taken as a full class name.
                intent.setComponent(new ComponentName(app, name.startsWith(".") ? app.getPackageName() + name : name));
            } else if ("-a".equals(flag)) {
                intent.setAction(words[++i]);
            } else if ("--es".equals(flag)) {
                // Java evaluates arguments left to right, so the first ++i reads the key and the
                // second the value; a missing value throws ArrayIndexOutOfBoundsException.
                intent.putExtra(words[++i], words[++i]);
            } else if ("--ez".equals(flag)) {
                // parseBoolean gives true only for "true" in any case, and false for every other
                // word.
                intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
            } else if ("--ei".equals(flag)) {
                String key = words[++i];
                String value = words[++i];
                // "@array/name" is resolved to that array's resource id (substring(7) drops the
                // "@array/" prefix); getIdentifier gives 0 for an unknown name.
                intent.putExtra(key, value.startsWith("@array/")
                        ? app.getResources().getIdentifier(value.substring(7), "array", app.getPackageName())
                        : Integer.parseInt(value));
            } else if ("--el".equals(flag)) {
                intent.putExtra(words[++i], Long.parseLong(words[++i]));
            } else {
                throw new IllegalArgumentException("unknown flag: " + flag);
            }
        }
        return intent;
    }
}
