/*
 * Launches the Audio512875 activity under Robolectric with external storage mounted and
 * AudioCacheService bound. It then pumps started services and loopers until the tracks list has
 * rows, and prints each row's title and status. Service controllers are built once per class name
 * and cached in a static map, so every start of the same class reaches one instance.
 */
package com.lannerel.nipsey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's start: the launcher activity on a host with storage mounted, its services run. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Shared by launch and run, so the bound cache service and any later starts of it use one
     * controller.
     */
    static final Map<String, ServiceController<?>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        Audio512875 screen = launch();
        run(() -> tracks(screen).getCount() > 0);
        for (int i = 0; i < tracks(screen).getCount(); i++)
            System.out.println(row(screen, i));
    }

    static Audio512875 launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is reported as mounted before the activity is built, so setup already sees it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binding to AudioCacheService returns the binder from the cached controller's
        // onBind(null), the same service that run later drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class.getName()).get().onBind(null));
        // setup takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(Audio512875.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    static ServiceController<?> service(String name) {
        // Creates the service and calls onCreate only the first time a name is requested; an
        // unknown class name becomes a RuntimeException.
        return services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(n)).create();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Runs the started services and the loopers until done, for at most about ten seconds. */
    static void run(BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // There are 500 rounds with 20 ms sleeps; when done never turns true, run returns without
        // failing, and start prints whatever rows exist.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Drains each recorded startService intent into the controller cached for its
            // component class, using the round number as the start id.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, i);
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            // Background loopers are idled first and the main looper last, so results they post to
            // it are handled in the same round.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    static ListView tracks(Audio512875 screen) {
        return screen.findViewById(R.id.tracks);
    }

    static View view(Audio512875 screen, int position) {
        // Builds a fresh row view with no recycled view, reflecting the adapter's current data
        // even though nothing is on screen.
        return tracks(screen).getAdapter().getView(position, null, tracks(screen));
    }

    static String row(Audio512875 screen, int position) {
        View row = view(screen, position);
        // Gives "title - status" for the row.
        return ((TextView) row.findViewById(R.id.title)).getText() + " - "
                + ((TextView) row.findViewById(R.id.status)).getText();
    }
}
