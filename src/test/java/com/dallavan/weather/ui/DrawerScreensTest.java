/*
 * Opens each drawer screen of the main activity and checks what it stores, schedules, starts or
 * shows. Every test begins from a relaunch whose location prompt is denied, so the pager starts
 * with the home page alone. open() clicks a drawer button and idles the main looper so the screen
 * or dialog is in place. The NamedPlaces shadow replaces the device geocoder for the whole class,
 * so places can be added by name. Results are read back from AppPreferences, Robolectric's records
 * of started services, activities and alarms, and the views.
 */
package com.dallavan.weather.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dallavan.weather.Host;
import com.dallavan.weather.services.WeatherService;
import com.dallavan.weather.utils.AppPreferences;
import com.dallavan.weather.utils.WeatherUtils;
import com.dallavan.weather.widget.WeatherWidget4x1;
import com.lux.weather.forecast.accu.top.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawerScreensTest.NamedPlaces.class)
public class DrawerScreensTest extends Host {
    private AppPreferences prefs;
    private MainActivity activity;

    /** The device's geocoder: any name but "Nowhere" is found at 48.85, 2.35; no point has a name. */
    @Implements(Geocoder.class)
    public static class NamedPlaces {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.emptyList();
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLatitude(48.85);
            address.setLongitude(2.35);
            address.setLocality(name);
            // Only the exact, case-sensitive name "Nowhere" finds nothing; every other query gets
            // the same address, named after the query.
            return name.equals("Nowhere") ? Collections.emptyList() : Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() throws Exception {
        server();
        prefs = AppPreferences.getInstance();
        activity = relaunch();
        answerPermission(activity, false);
    }

    /**
     * Idling after the click lets posted work, such as fragment transactions and dialog shows, run
     * before the test looks for views.
     */
    private void open(int button) {
        activity.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private int pages() {
        return ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount();
    }

    @Test
    public void locationsAreAddedByNameKeptRemovedAndOpened() throws Exception {
        // The button_about screen holds the location list. "Nowhere" is refused, so only Paris
        // makes a row, keyed from its geocoded 48.85, 2.35.
        open(R.id.button_about);
        EditText name = activity.findViewById(R.id.edit_location_name);
        name.setText("Nowhere");
        activity.findViewById(R.id.button_add).performClick();
        name.setText("Paris");
        activity.findViewById(R.id.button_add).performClick();
        ViewGroup list = activity.findViewById(R.id.list_locations);
        runUntil(() -> list.getChildCount() == 1);
        assertEquals("4885_235", WeatherUtils.loadLocations(activity).get(0).getLocationKey());
        // Closing the screen leaves the pager with home plus Paris, and a fresh launch reads the
        // saved list back to the same two pages.
        activity.onBackPressed();
        assertEquals(2, pages());
        assertEquals(2, launch().<ViewPager>findViewById(R.id.view_pager).getAdapter().getCount());

        open(R.id.button_about);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.list_locations)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        open(R.id.button_about);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.list_locations)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(WeatherUtils.loadLocations(activity).isEmpty());
        activity.onBackPressed();
        assertEquals(1, pages());
    }

    @Test
    public void settingsSwitchesTheWeatherNotification() {
        open(R.id.button_settings);
        // Drains the services started during launch, so the next recorded start is the one the
        // switch sends; the loop has no body.
        while (shadowOf(activity.getApplication()).getNextStartedService() != null) {
        }
        activity.findViewById(R.id.switch_notification).performClick();
        assertTrue(prefs.getBoolean("enable_notification", false));
        assertEquals(WeatherService.ACTION_START_NOTIFICATION, shadowOf(activity.getApplication()).getNextStartedService().getAction());
        activity.findViewById(R.id.switch_notification).performClick();
        assertEquals(WeatherService.ACTION_STOP_NOTIFICATION, shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void theUnitScreenRedrawsTheToggleThePagesAndPlacedWidgetsOnClosing() throws Exception {
        // Waits for the Fahrenheit reading shown when Celsius was never picked, so the later
        // switch to Celsius is visible.
        runUntil(() -> ((TextView) activity.findViewById(R.id.text_temperature)).getText().toString().endsWith("°F"));
        // A placed 4x1 widget must be redrawn too; Robolectric keeps its view so it can be
        // inspected by id.
        int widget = shadowOf(AppWidgetManager.getInstance(activity)).createWidget(WeatherWidget4x1.class, R.layout.weather_widget4x1);
        // The button_help screen holds the unit choice, which the test checks after the screen is
        // closed and the looper idles.
        open(R.id.button_help);
        activity.findViewById(R.id.radio_celsius).performClick();
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        View widgetView = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widget);
        assertTrue(((TextView) widgetView.findViewById(R.id.text_temperature)).getText().toString().endsWith("°C"));
        assertTrue(((TextView) activity.findViewById(R.id.text_temperature)).getText().toString().endsWith("°C"));
    }

    @Test
    public void theWarningScreenStoresAndSchedulesTheDailyWarningAndDropsTheNewMarker() {
        open(R.id.button_warning);
        // Opening the warning screen is enough to clear the new-feature flag.
        assertFalse(prefs.getBoolean("new_warning_feature", true));
        NumberPicker hour = activity.findViewById(R.id.picker_hour);
        hour.setValue(9);
        // NumberPicker.setValue does not notify its listener, so the change from 7 to 9 is
        // delivered by hand.
        shadowOf(hour).getOnValueChangeListener().onValueChange(hour, 7, 9);
        assertEquals(9, prefs.getInt("warning_time_of_day", 0));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The next alarm must fire at hour 9 in the device's time zone, matching the stored hour.
        long next = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
        assertEquals(9, java.time.Instant.ofEpochMilli(next).atZone(java.time.ZoneId.systemDefault()).getHour());
        activity.findViewById(R.id.switch_warning).performClick();
        assertFalse(prefs.getBoolean("enable_warning_notification", true));
        activity.onBackPressed();
        // After the screen closes, the new-feature marker in the drawer is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.text_new_prepare).getVisibility());
    }

    @Test
    public void privacyShowsItsText() {
        open(R.id.button_privacy);
        // The privacy screen is a dialog whose title view shows the privacy string.
        assertEquals(activity.getString(R.string.privacy), ((TextView) activity.findViewById(R.id.text_menu_title)).getText());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theWallpaperDialogShowsAPickedWallpaperOrNone() {
        open(R.id.button_wallpaper);
        ((ViewGroup) wallpapers().getChildAt(1)).getChildAt(1).performClick();
        assertEquals(5, prefs.getInt("wallpaper_number", -1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_wallpaper).getVisibility());
        open(R.id.button_wallpaper);
        wallpapers().getChildAt(3).performClick();
        assertEquals(-1, prefs.getInt("wallpaper_number", 0));
        assertEquals(View.GONE, activity.findViewById(R.id.iv_wallpaper).getVisibility());

        // An 8x8 PNG is registered under a content URI so the picker result below has a readable
        // image. Child 4 starts a picker for a result, and answering RESULT_OK with that URI
        // stores -2 and shows the image.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://pictures/1");
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        open(R.id.button_wallpaper);
        wallpapers().getChildAt(4).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(-2, prefs.getInt("wallpaper_number", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_wallpaper).getVisibility());
    }

    private ViewGroup wallpapers() {
        // The grid is the first child of the custom area of the dialog held by the fragment tagged
        // "DialogChangeWallpaper".
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogChangeWallpaper")).getDialog();
        return (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
    }

    @Test
    public void shareRateAndFeedbackSendTheirIntents() {
        open(R.id.button_share);
        // Share and feedback wrap their intents, so the real intent is read from EXTRA_INTENT,
        // while rate starts its store link directly.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.lux.weather.forecast.accu.top"));
        open(R.id.button_rate);
        assertEquals("market://details?id=com.lux.weather.forecast.accu.top", shadowOf(activity).getNextStartedActivity().getDataString());
        open(R.id.button_feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@mail.example", mail.getDataString());
    }
}
