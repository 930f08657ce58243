package com.pritarex.annoyingsounds;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the Android system does for the app and Robolectric leaves out: binds the app's local
 * services to real instances.
 */
final class AppHost {
    static AudioService audioService;
    static AudioCacheService cacheService;

    private AppHost() {
    }

    /**
     * Creates the playback and cache services and hands their binders to the binds Audio165829
     * makes.
     */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(app, new Intent("com.pritarex.annoyingsounds.audio.action.START", null, app, AudioService.class), audioService);
        bind(app, new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioService);
        bind(app, new Intent(app, AudioCacheService.class), cacheService);
    }

    private static void bind(Application app, Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service.getClass()), service.onBind(intent));
    }
}
