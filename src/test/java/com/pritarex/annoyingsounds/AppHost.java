package com.pritarex.annoyingsounds;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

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
     * Hands every start command sent so far to the bound playback or cache service, or runs it on
     * a new instance of the app's other services (IntentServices, here in turn on this thread),
     * then lets the main thread run what that posted.
     */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String className = intent.getComponent().getClassName();
            if(className.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if(className.equals(AudioCacheService.class.getName())) {
                // Robolectric lists binds here too; Audio165829 binds the cache service without
                // an action and starts it only with one.
                if(intent.getAction() != null) {
                    cacheService.onStartCommand(intent, 0, 1);
                }
            } else {
                handle(intent);
            }
        }
    }

    /**
     * The next start command sent to a service of the class, passing over those to others.
     */
    static Intent nextStartedService(Class<?> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while((intent != null) && !intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }

    /**
     * The context menu a long press on a row of the sound list opens.
     */
    static ContextMenuBuilder contextMenu(Audio165829 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * The item of a group in a row's context menu, null when the menu has none.
     */
    static MenuItem contextItem(Audio165829 screen, int position, int group) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        for(int i = 0; i < menu.size(); i++) {
            if(menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Lets the main thread run until the condition holds, for at most five seconds of real time
     * while background work goes on.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while(!condition.getAsBoolean() && (System.currentTimeMillis() < end)) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch(InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs an IntentService's work for the command on a new instance of the service, on this thread.
     */
    static void handle(Intent intent) {
        try {
            Class<? extends IntentService> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(Robolectric.buildService(serviceClass, intent).create().get(), intent);
        } catch(ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps a dashboard entry and closes the interstitial the tap shows, which opens the entry.
     */
    static void tapEntry(DashboardActivity dashboard, int position) {
        ((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, position, 0);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void bind(Application app, Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service.getClass()), service.onBind(intent));
    }
}
