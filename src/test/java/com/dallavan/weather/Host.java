/*
 * Gives Robolectric tests what Android would supply: a shared StubServer reached through the JVM
 * HTTP proxy, a WeatherService built once per application that receives queued start intents,
 * looper pumping with a timeout, animation settling, permission answers and launching through
 * SplashActivity. Its state is static and outlives each test, so drain runs after every test to
 * flush late work and restore the proxy. Tests usually call server first, then launch or service,
 * then runUntil to wait for fetched results.
 */
package com.dallavan.weather;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.dallavan.weather.services.WeatherService;
import com.dallavan.weather.ui.MainActivity;
import com.dallavan.weather.utils.AppPreferences;
import com.dallavan.weather.ui.SplashActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubs.StubServer;

/**
 * Android's part under Robolectric: it starts the services the app asks for, answers permission
 * prompts and runs the main looper. The tests extend it.
 */
public class Host {
    /**
     * Shared by every test in the JVM and built at most once.
     */
    private static StubServer server;
    /**
     * The http.proxyPort value found right after the server was built, kept so unreachable(false)
     * can put it back.
     */
    private static String serverPort;
    /**
     * The Application the cached service belongs to; a different one makes service() build a new
     * service.
     */
    private static Application serviceApp;
    private static WeatherService service;

    /** The stand-in server, started once, with this JVM's HTTP proxy pointed at it. */
    public static StubServer server() throws Exception {
        if (server == null) {
            server = new StubServer();
            serverPort = System.getProperty("http.proxyPort");
        }
        return server;
    }

    /** Makes the servers unreachable, or reachable again. */
    public static void unreachable(boolean down) {
        // Requires server() to have run: with false, the saved port is restored, and
        // System.setProperty throws NullPointerException on a null value.
        System.setProperty("http.proxyPort", down ? "1" : serverPort);
    }

    /** After each test: lets the work it started end here, so that no answer lands in the next test. */
    @After
    public void drain() throws InterruptedException {
        // The restore is skipped before server() has run, since no port was saved then.
        if (server != null) {
            unreachable(false);
        }
        // About 400 ms in all: each sleep lets background threads finish and post, and each idle
        // runs what they posted on the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** For tests of the service alone: earlier tests' activities, never stopped, leave these set. */
    public static void noActivity() {
        MainActivity.IS_VISIBLE = false;
        MainActivity.HANDLER = null;
    }

    /** The app's WeatherService, created on first use as Android would. */
    public static WeatherService service() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so this identity check builds the service
        // once per test and reuses it within that test.
        if (serviceApp != app) {
            serviceApp = app;
            service = Robolectric.buildService(WeatherService.class).create().get();
        }
        return service;
    }

    /** Hands each started WeatherService intent to the service. */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the queue of started-service intents; intents for other services are taken off
        // the queue and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (WeatherService.class.getName().equals(intent.getComponent().getClassName())) {
                // Each intent is delivered synchronously with flags 0 and start id 1.
                service().onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Runs the main looper and the started services until done, for at most 15 s. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Wall-clock deadline: each pass delivers services, runs the looper, then checks, and the
        // 10 ms sleep gives worker threads time between passes.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            runServices();
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // Reached only when done stayed false for the full 15 s.
        throw new AssertionError("timed out");
    }

    /** Lets the activity's animations run to their end, drawing frames as a screen would. */
    public static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 20; i++) {
            // Twenty steps of 50 ms advance one second of looper time, with a frame drawn after
            // each step.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            // Math.max keeps the bitmap at least 1×1, since createBitmap rejects a zero size, as
            // before layout.
            root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the activity's last permission prompt as the user would. */
    public static void answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array holds zeros, which equal PERMISSION_GRANTED, so granting only needs the
        // application's grant; denying fills every slot.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The answer goes straight to the activity, and the looper then runs whatever the activity
        // posts in response.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(getMainLooper()).idle();
    }

    /** A launch after the first, with the rate and notification prompts out of the way. */
    public static MainActivity relaunch() {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.putInt("open_app_count", 1);
        prefs.putLong("last_time_remind_rate", System.currentTimeMillis());
        prefs.putBoolean("show_notification_permission", false);
        return launch();
    }

    /** Starts the launcher activity and the MainActivity it opens. */
    public static MainActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the intent SplashActivity started, so it receives whatever
        // extras the splash put there.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }
}
