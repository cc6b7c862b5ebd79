/*
 * Checks the main activity's start-up and navigation: the first-run setup, the ways the home place
 * is found, the dialogs that lead to system settings, and handler messages. It also covers the
 * rate and notification prompts and back handling. setUp only prepares the server, so each test
 * picks launch, which in the first-run test opens on the setup screen, or relaunch followed by an
 * answer to the location prompt. Places found by the IP lookup come out as Lyon, France, which
 * awaitIpHome waits for.
 */
package com.dallavan.weather.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bstech.weatherlib.models.LocationModel;
import com.dallavan.weather.Host;
import com.dallavan.weather.services.WeatherService;
import com.dallavan.weather.utils.AppPreferences;
import com.lux.weather.forecast.accu.top.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Host {
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance();
    }

    private static Fragment fragment(MainActivity activity, int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_title)).getText().toString();
    }

    /** Waits until the home page shows the weather of the IP lookup's place. */
    private static void awaitIpHome(MainActivity activity) throws InterruptedException {
        runUntil(() -> title(activity).equals("Lyon, France")
                && !"--".contentEquals(((TextView) activity.findViewById(R.id.text_temperature)).getText()));
    }

    /**
     * Idling afterwards lets whatever the button posts, such as a started activity or a new
     * dialog, run before the test checks it.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void firstLaunchSetsUpTheUnitThenShowsThePagerWallpaperAndBanner() throws Exception {
        // A preset wallpaper number makes the wallpaper view visible once the home pager is up.
        prefs.putInt("wallpaper_number", 3);
        MainActivity activity = launch();
        assertTrue(fragment(activity, R.id.layout_main) instanceof SetupFragment);
        // Picking Celsius and then start replaces the setup fragment with the home pager, stores
        // the unit, clears the setup flag and counts this as the first opening.
        activity.findViewById(R.id.radio_celsius).performClick();
        activity.findViewById(R.id.button_start).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(fragment(activity, R.id.layout_main) instanceof HomePagerFragment);
        assertTrue(prefs.getBoolean("is_celsius_unit", false));
        assertFalse(prefs.getBoolean("setup_unit_value", true));
        assertEquals(1, prefs.getInt("open_app_count", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_wallpaper).getVisibility());
        // On this first opening the rate prompt stays hidden, while the ad banner has been filled.
        assertEquals(View.GONE, activity.findViewById(R.id.dialog_useful).getVisibility());
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.fl_ad_banner)).getChildCount() > 0);
    }

    @Test
    public void deniedLocationLocatesByIp() throws Exception {
        MainActivity activity = relaunch();
        // Denying the prompt sends the home lookup through the IP service, which saves the city
        // Lyon; the loading layer then goes away.
        answerPermission(activity, false);
        awaitIpHome(activity);
        assertEquals("Lyon", prefs.getString("cur_city_name", null));
        runUntil(() -> activity.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
    }

    @Test
    public void grantedLocationTriesTheDeviceFixThenFallsBackToIp() throws Exception {
        MainActivity activity = relaunch();
        // Even with permission granted, the home page still ends on the IP place.
        answerPermission(activity, true);
        awaitIpHome(activity);
    }

    @Test
    public void aHomeModelCachedUnderAMinuteAgoIsUsedWithoutLocating() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A home model saved 30 seconds ago is within the one-minute window. Launch therefore
        // starts the service once with the cached model, starts nothing else and never looks up a
        // city.
        prefs.putString("home_location_model", "{\"lat\":1,\"lon\":2,\"name\":\"Cached Town\",\"locationKey\":\"100_200\"}");
        prefs.putLong("last_time_get_home_location", System.currentTimeMillis() - 30_000);
        relaunch();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WeatherService.ACTION_WEATHER_HOME, started.getAction());
        assertEquals("Cached Town", ((LocationModel) started.getParcelableExtra("LocationModel")).name);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(prefs.getString("cur_city_name", null));
    }

    @Test
    public void offlineTheNetworkDialogOpensWifiSettings() throws Exception {
        // A null active network counts as offline, and the dialog's positive button opens Wi-Fi
        // settings for a result.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = relaunch();
        answerPermission(activity, false);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aForcedRequestWithLocationOffOpensLocationSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No permission answer is needed here: with permission held but location turned off, the
        // dialog appears at launch and its positive button opens the location source settings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        MainActivity activity = relaunch();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aFailedKeyLookupAfterTheIpLookupOffersARestartThroughSplash() throws Exception {
        MainActivity activity = relaunch();
        answerPermission(activity, false);
        awaitIpHome(activity);
        // The handler is called directly, so the failure dialog shows synchronously; accepting it
        // restarts through SplashActivity and finishes this activity.
        MainActivity.HANDLER.handleMessage(Message.obtain(null, MainActivity.MSG_LOCATION_FAILED));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reloadMessagesLocateAgainAndTheSilentOneShowsNoLoading() throws Exception {
        MainActivity activity = relaunch();
        answerPermission(activity, false);
        awaitIpHome(activity);
        View loading = activity.findViewById(R.id.layout_loading);
        runUntil(() -> loading.getVisibility() == View.GONE);
        // Resetting the last locate time to 0 puts the cached home past the one-minute window, so
        // each message really locates. The silent one leaves the loading layer hidden, and the
        // refresh shows it.
        prefs.putLong("last_time_get_home_location", 0);
        MainActivity.HANDLER.handleMessage(Message.obtain(null, MainActivity.MSG_RELOAD_LOCATION_SILENT));
        assertEquals(View.GONE, loading.getVisibility());
        prefs.putLong("last_time_get_home_location", 0);
        MainActivity.HANDLER.handleMessage(Message.obtain(null, MainActivity.MSG_REFRESH_WEATHER));
        assertEquals(View.VISIBLE, loading.getVisibility());
    }

    @Test
    public void aDeniedExplicitRequestOffersSettingsOrFallsBackToIp() throws Exception {
        MainActivity activity = relaunch();
        // A denied explicit permission request leads to a dialog; its negative button declines
        // settings, and the home falls back to the IP city.
        activity.checkLocationPermission();
        answerPermission(activity, false);
        click(DialogInterface.BUTTON_NEGATIVE);
        runUntil(() -> "Lyon".equals(prefs.getString("cur_city_name", null)));
    }

    @Test
    public void theRatePromptFollowsItsAnswersAndGates() throws Exception {
        // With one earlier opening counted, launch shows the rate prompt. Yes leads to the rate
        // dialog, and rating hides it and stamps last_time_rate_app, which keeps the prompt away
        // on the next launch.
        prefs.putInt("open_app_count", 1);
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_yes).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialog_rate_app).getVisibility());
        activity.findViewById(R.id.btn_rate).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.dialog_rate_app).getVisibility());
        assertTrue(prefs.getLong("last_time_rate_app", 0) > 0);
        assertEquals(View.GONE, launch().findViewById(R.id.dialog_useful).getVisibility());

        prefs.putLong("last_time_rate_app", 0);
        MainActivity again = launch();
        // Answering no hides the prompt and keeps it hidden on the next launch; backdating
        // last_time_no_rate by four days, 4 × 86,400,000 ms, brings it back.
        again.findViewById(R.id.btn_no).performClick();
        assertEquals(View.GONE, again.findViewById(R.id.dialog_useful).getVisibility());
        assertEquals(View.GONE, launch().findViewById(R.id.dialog_useful).getVisibility());
        prefs.putLong("last_time_no_rate", System.currentTimeMillis() - 4 * 86_400_000L);
        assertEquals(View.VISIBLE, launch().findViewById(R.id.dialog_useful).getVisibility());
    }

    @Test
    public void allowingNotificationsStartsTheWeatherNotification() throws Exception {
        prefs.putInt("open_app_count", 1);
        MainActivity activity = launch();
        // With one earlier opening counted, the notification permission layer shows; allowing and
        // granting starts the weather notification and clears its flag.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_notification_permission).getVisibility());
        activity.findViewById(R.id.btn_allow).performClick();
        answerPermission(activity, true);
        Intent started;
        // Other services may start first, so the loop skips recorded starts until it reaches the
        // notification one.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!WeatherService.ACTION_START_NOTIFICATION.equals(started.getAction()));
        assertFalse(prefs.getBoolean("show_notification_permission", true));
        activity.findViewById(R.id.btn_later_notification).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_notification_permission).getVisibility());
    }

    @Test
    public void backClosesTheDrawerAndScreensFirstThenShowsAndRemovesTheExitScreen() throws Exception {
        MainActivity activity = relaunch();
        shadowOf(getMainLooper()).idle();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Back first closes the open drawer, without showing the exit screen.
        activity.findViewById(R.id.button_menu).performClick();
        settle(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(fragment(activity, R.id.layout_exit));
        // Back from the privacy screen returns to the home pager rather than exiting.
        activity.findViewById(R.id.button_privacy).performClick();
        shadowOf(getMainLooper()).idle();
        activity.onBackPressed();
        assertTrue(fragment(activity, R.id.layout_main) instanceof HomePagerFragment);
        // On the home pager, back shows the exit screen, a second back removes it, and a third
        // shows it again; there the exit button finishes the activity.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(fragment(activity, R.id.layout_exit) instanceof ExitFragment);
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertNull(fragment(activity, R.id.layout_exit));
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.btn_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringSetupFinishes() {
        // Back while the setup screen is showing finishes the activity at once.
        MainActivity activity = launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
