/*
 * Stand-in for the Android device that hosts the app: Robolectric runs it here. AppHost starts
 * the stand-in game server, points the app's settings at it, launches StartActivity and does the
 * host's part from then on: each activity and service that the app starts (or stops) is built and
 * started (or destroyed), while the main looper runs.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garravel.spinthebottle.activities.StartActivity;
import com.garravel.spinthebottle.api.APIClient;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import gameserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

/** On a usual phone's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public abstract class AppHost {
    public static GameServer server;
    /** The activity on screen, and what drives it. */
    public static Activity activity;
    public static ActivityController<? extends Activity> controller;
    public static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    public static void startServer() throws IOException {
        if (server == null) {
            server = new GameServer(0, 0);
            server.start();
            APIClient.setServer(server.apiUrl(), server.socketUrl());
        }
    }

    /** Starts the app as the launcher would, and follows it to the screen it reaches. */
    public static Activity launch() throws IOException {
        startServer();
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        follow();
        return activity;
    }

    /** Builds each activity and service that the app has started since the last call. */
    @SuppressWarnings("unchecked")
    public static void follow() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        try {
            for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
                for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
                    if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                        service.destroy();
                        services.remove(service);
                    }
                }
            }
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
            }
            for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
                if (intent.getComponent() == null) continue;
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                controller = Robolectric.buildActivity(type, intent).setup();
                activity = controller.get();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, its clock in step with real time, and follows the app until the condition holds (10 s at most). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            follow();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting; on screen: " + texts());
            Thread.sleep(20);
        }
    }

    /** Runs the main looper and follows the app for the given time. */
    public static void idleFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /** The texts shown on the screen, in view order. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void screenshot(String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Each test starts from a new server: what the app started ends with the test. */
    @After
    public void stopServices() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        services.clear();
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
