/*
 * A shared JUnit fixture. Before each test it marks external storage mounted, registers a receiver
 * that records every broadcast of the five sources, and starts AudioCacheService with START; after
 * each test it destroys the service and unregisters the receiver. The helpers send further
 * commands through the same controller, drain the main looper and the AsyncTask serial executor,
 * run the IntentServices the app started, and look up the last broadcast of an action.
 */
package com.lorbelia.awasjatuhcinta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs AudioCacheService as Android would under Robolectric: started with START on mounted
 * external storage, every local broadcast recorded, and the services it starts run on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestBase {

    Application application;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Broadcasts are kept in delivery order; JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Raised on every startCommand, so each command gets its own start id, starting at 1.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startService() {
        // Set before the service is created, so StorageCheck.isAvailable is true from the first
        // command on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        application = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        // Each broadcast adds CATEGORY_DEFAULT, and a filter only matches an intent whose
        // categories it lists all, so without this nothing would be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // This registers 55 actions, one for each pair of source and event; a pair that is never
        // sent does no harm.
        for(String source : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"}) {
            for(String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE",
                    "LOADED", "FILE_NOT_FOUND", "SAVED", "CANCELLED", "DELETED", "ERROR"}) {
                filter.addAction("com.lorbelia.awasjatuhcinta." + source + ".broadcast." + event);
            }
        }
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.lorbelia.awasjatuhcinta.AudioCache.action.START")).create().startCommand(0, ++startId);
        service = controller.get();
    }

    @After
    public void stopService() {
        controller.destroy();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
    }

    /**
     * Sends an AudioCache action, such as DOWNLOAD, with extras given as name and value pairs.
     */
    void send(String action, Object... extras) {
        final Intent intent = new Intent("com.lorbelia.awasjatuhcinta.AudioCache.action." + action);
        // Extras come in pairs: even slots hold names and odd slots hold values. For example,
        // send("SET_ITEM", "FROM_URI", key, "STATUS", "ERROR") adds two string extras. An odd
        // count throws ArrayIndexOutOfBoundsException, and a value that is neither a Boolean nor a
        // String throws ClassCastException.
        for(int index = 0; index < extras.length; index += 2) {
            final String name = "com.lorbelia.awasjatuhcinta.extra." + extras[index];
            if(extras[index + 1] instanceof Boolean) {
                intent.putExtra(name, (Boolean) extras[index + 1]);
            }
            else {
                intent.putExtra(name, (String) extras[index + 1]);
            }
        }
        // withIntent replaces the intent that startCommand delivers to onStartCommand.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Delivers the pending broadcasts and lets the started AsyncTasks finish and report.
     */
    void idle() throws Exception {
        // The first drain delivers broadcasts, which can queue AsyncTasks. The marker runs on the
        // serial executor after any task queued before it, so waiting on it (up to 10 seconds)
        // waits for their background work. The second drain then runs their onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
        final FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service that the app starts, in order, until none is left.
     */
    void runServices() throws Exception {
        idle();
        // getNextStartedService removes each intent as it returns it, and services started during
        // a run are queued behind it, so the loop ends only when none is left.
        for(Intent next = nextService(); null != next; next = nextService()) {
            Robolectric.buildIntentService(Class.forName(next.getComponent().getClassName())
                    .asSubclass(IntentService.class), next).create().handleIntent();
            idle();
        }
    }

    Intent nextService() {
        return shadowOf(application).getNextStartedService();
    }

    /**
     * The last recorded broadcast of the AudioCache action, or null.
     */
    Intent received(String action) {
        Intent found = null;
        for(Intent intent : broadcasts) {
            // Only AudioCache broadcasts match, and a later match replaces an earlier one, so the
            // most recent one is returned.
            if(intent.getAction().equals("com.lorbelia.awasjatuhcinta.AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }
}
