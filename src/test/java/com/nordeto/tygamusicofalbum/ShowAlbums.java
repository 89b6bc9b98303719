/*
 * Robolectric test that opens each album screen and prints what it shows. It first registers the
 * audio cache service so screens can bind to it. Then, for each id, it starts that screen's
 * activity and drains the services the screen started. Intent services among them run in place,
 * and player intents are only collected. Finally it prints the screen's title, album title and
 * numbered track list.
 */
package com.nordeto.tygamusicofalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * Starts each album screen under Robolectric, which stands in for the device, and prints what
 * it shows: mvn -q test -Dtest=ShowAlbums
 */
@RunWith(RobolectricTestRunner.class)
public class ShowAlbums {
    /**
     * Each id is appended to "Audio" to form an activity class name, so "471013" resolves to
     * Audio471013.
     */
    static final String[] IDS = {"471013", "472452", "472455", "472457", "472459", "472461"};

    /** The host's part: the audio cache to bind to. */
    static ServiceController<AudioCacheService> bindAudioCache() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // After this, a bindService call for that component receives the cache's binder, so the
        // registration must come before any screen's setup.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        return cache;
    }

    /**
     * The host's part: runs the services the app started, as the platform would, until nothing
     * more is started. Intents for the player are handed to played.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices(List<Intent> played) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first lets work the screen posted to the main looper start its services before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The intent must name an explicit component, since the class is loaded from its name.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                // Player intents are recorded, never run.
                played.add(intent);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                // Other intent services are handled synchronously, and started services of any
                // other kind are dropped.
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
            }
            // Idling after each handled intent queues any services it started, so the loop also
            // picks those up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, List<Intent> played) throws ClassNotFoundException {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        runStartedServices(played);
        return controller;
    }

    @Test
    public void showEveryAlbum() throws Exception {
        bindAudioCache();
        for (String id : IDS) {
            // Each screen gets a fresh list of player intents, which is then discarded.
            Activity screen = start(Class.forName("com.nordeto.tygamusicofalbum.Audio" + id).asSubclass(Activity.class), new java.util.ArrayList<>()).get();
            System.out.println(screen.getTitle() + ": " + ((TextView) screen.findViewById(R.id.album_title)).getText());
            ListAdapter tracks = ((ListView) screen.findViewById(R.id.tracks)).getAdapter();
            for (int i = 0; i < tracks.getCount(); i++) {
                // Tracks are numbered from 1, and each item is printed through its string form.
                System.out.println("  " + (i + 1) + ". " + tracks.getItem(i));
            }
        }
    }
}
