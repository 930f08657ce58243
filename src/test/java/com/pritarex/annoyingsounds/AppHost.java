package com.pritarex.annoyingsounds;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the Android system does for the app and Robolectric leaves out: binds the app's local
 * services to real instances and hands them the start commands sent to them; media files play for
 * one second.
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
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(app, new Intent("com.pritarex.annoyingsounds.audio.action.START", null, app, AudioService.class), audioService);
        bind(app, new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioService);
        bind(app, new Intent(app, AudioCacheService.class), cacheService);
    }

    /**
     * Hands every start command sent so far to the bound playback or cache service, then lets the
     * main thread run what that posted. Commands for other services are dropped.
     */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String className = intent.getComponent().getClassName();
            if(intent.getAction() == null) {
                // Robolectric lists binds here too; Audio165829 binds the cache service without
                // an action and starts it only with one.
                continue;
            } else if(className.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if(className.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void bind(Application app, Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service.getClass()), service.onBind(intent));
    }
}
