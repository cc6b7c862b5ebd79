/*
 * Checks the home pager with one saved place besides home: page titles, forecast text, unit
 * changes, the minute tick, the drawer and premium mode. setUp saves Paris before relaunching, so
 * the pager holds the IP home at page 0 and Paris at page 1. It then waits until both pages show
 * Fahrenheit and the hourly and daily texts are filled. The text and temperature helpers read
 * views from HomePagerFragment's current page, moving the ViewPager first when another page is
 * asked for.
 */
package com.dallavan.weather.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.bstech.weatherlib.models.LocationModel;
import com.dallavan.weather.Host;
import com.dallavan.weather.MyApplication;
import com.dallavan.weather.services.WeatherService;
import com.dallavan.weather.utils.AppPreferences;
import com.dallavan.weather.utils.WeatherUtils;
import com.lux.weather.forecast.accu.top.R;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagerTest extends Host {
    private AppPreferences prefs;
    private MainActivity activity;
    private HomePagerFragment pager;

    /** Launches with Paris saved, the location prompt denied, once both pages show their weather. */
    @Before
    public void setUp() throws Exception {
        server();
        prefs = AppPreferences.getInstance();
        WeatherUtils.saveLocations(RuntimeEnvironment.getApplication(),
                Collections.singletonList(new LocationModel("4885_235", "Paris", null, 1)));
        activity = relaunch();
        answerPermission(activity, false);
        pager = (HomePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_main);
        // temperature(1) runs first and moves to page 1, and page 0 is shown and checked only once
        // page 1 is ready, so a passing wait leaves page 0 current.
        runUntil(() -> temperature(1).endsWith("°F") && temperature(0).endsWith("°F")
                && !text(R.id.text_hourly).isEmpty() && !text(R.id.text_daily).isEmpty());
    }

    private String text(int id) {
        return ((TextView) pager.getCurrentPage().getView().findViewById(id)).getText().toString();
    }

    private String temperature(int page) {
        LocationPageFragment fragment = pager.getCurrentPage();
        ViewPager viewPager = activity.findViewById(R.id.view_pager);
        if (viewPager.getCurrentItem() != page) {
            viewPager.setCurrentItem(page);
            // Moving the pager changes the current page, so the fragment is read again.
            fragment = pager.getCurrentPage();
        }
        // Returning an empty string while the page or its view is not yet created keeps a wait
        // condition false instead of throwing.
        return fragment == null || fragment.getView() == null ? ""
                : ((TextView) fragment.getView().findViewById(R.id.text_temperature)).getText().toString();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void eachPageShowsItsPlaceAndSwipingSetsTheTitle() {
        ViewPager viewPager = activity.findViewById(R.id.view_pager);
        assertEquals(2, viewPager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.page_indicator)).getChildCount());
        // The title follows the page: Paris on page 1, the IP place name on page 0.
        viewPager.setCurrentItem(1);
        assertEquals("Paris", title());
        viewPager.setCurrentItem(0);
        assertEquals("Lyon, France", title());
        // The hourly text has 12 lines and the daily text 5, matching the 12 hourly and 5 daily
        // entries the service delivers.
        assertEquals(12, text(R.id.text_hourly).split("\n").length);
        assertEquals(5, text(R.id.text_daily).split("\n").length);
    }

    @Test
    public void theUnitToggleRedrawsEveryPageAndRestartsTheNotification() {
        // With the notification enabled and earlier service starts drained, the next recorded
        // start comes from the toggle.
        prefs.putBoolean("enable_notification", true);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        ((ViewGroup) activity.findViewById(R.id.toggle_unit)).getChildAt(0).performClick();
        assertTrue(prefs.getBoolean("is_celsius_unit", false));
        assertTrue(temperature(0).endsWith("°C"));
        assertTrue(temperature(1).endsWith("°C"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WeatherService.ACTION_START_NOTIFICATION, started.getAction());
    }

    @Test
    public void theMinuteTickRedrawsTheCurrentPage() {
        // The unit is changed in preferences only, so the time tick alone must redraw the current
        // page.
        prefs.putBoolean("is_celsius_unit", true);
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(getMainLooper()).idle();
        assertTrue(temperature(0).endsWith("°C"));
    }

    @Test
    public void theDrawerOpensClosesAndHomeGoesToPageZeroAndLocatesAgain() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.button_menu).performClick();
        settle(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.findViewById(R.id.button_close_drawer).performClick();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        Object asked = shadowOf(activity).getLastRequestedPermission();
        activity.findViewById(R.id.button_home).performClick();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void premiumHidesTheCloseButton() {
        // isPremium is a static flag, so it is reset in finally to keep later tests in the same
        // process unaffected.
        MyApplication.isPremium = true;
        try {
            MainActivity premium = launch();
            shadowOf(getMainLooper()).idle();
            // Premium hides the drawer's close button and leaves the ad banner empty.
            assertEquals(View.GONE, premium.findViewById(R.id.button_close_drawer).getVisibility());
            assertEquals(0, ((ViewGroup) premium.findViewById(R.id.fl_ad_banner)).getChildCount());
        } finally {
            MyApplication.isPremium = false;
        }
    }
}
