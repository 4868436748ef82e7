package com.mivorio.dev137436.app448507;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the part of Android that Robolectric leaves out: it creates the app's services, hands
 * them the intents the app starts and the bindings it asks for, and tells the media player that
 * every source is playable, as a device that can play the stations would.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindOnly = new ArrayList<>();
    private int startId;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindOnly.add(new Intent("com.mivorio.dev137436.app448507.audio.action.START", null, app, AudioService.class));
        bindOnly.add(new Intent(app, AudioCacheService.class));
        for (Intent intent : bindOnly) {
            bindable(intent);
        }
        bindable(new Intent(service(AudioService.class).getPlayAction(), null, app, AudioService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> IntentService.class.isAssignableFrom(t)
            ? Robolectric.buildIntentService((Class<? extends IntentService>) t).create().get()
            : Robolectric.buildService((Class<? extends Service>) t).create().get());
    }

    private void bindable(Intent intent) {
        Service service = service(type(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private static Class<? extends Service> type(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hands each intent the app started to its service; Robolectric lists the intents that only
     * bound a service among them too.
     */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!bindOnly.stream().anyMatch(intent::filterEquals)) {
                service(type(intent)).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Starts the launcher activity as the launcher would and waits for its rows.
     */
    Radio88683 launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Radio88683 screen = Robolectric.buildActivity(Radio88683.class, launch).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        if (!await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0)) {
            throw new AssertionError("the radio screen shows no rows");
        }
        return screen;
    }

    /**
     * Collects the broadcasts with these actions, as a receiver of the app would get them.
     */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static MenuItem menuItem(int groupId, int itemId) {
        RoboMenuItem item = new RoboMenuItem(itemId);
        item.setGroupId(groupId);
        return item;
    }

    /**
     * Lets the app run, services and main looper, until done says so; false after 15 s.
     */
    boolean await(BooleanSupplier done) {
        return await(done, 15000);
    }

    /**
     * Lets the app run for a while, for what must not happen.
     */
    void settle() {
        await(() -> false, 500);
    }

    private boolean await(BooleanSupplier done, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }
}
