/*
 * Android background service that fetches weather for the home location and pushes the results
 * into home-screen widgets and a status-bar notification. Work starts from the action strings
 * handled in onStartCommand or from a per-minute time-tick receiver. A location is taken from the
 * intent, from saved JSON in preferences, or from an IP lookup, and then current, hourly and daily
 * tasks run whose results come back through the WeatherDataListener callbacks. The gotCurrent,
 * gotHourly and gotDaily flags are reset before each home fetch and decide when widgets reload and
 * when the notification and warning are posted. Each callback also passes its data on to a
 * listener registered under "tab_" plus the location key.
 */
package com.dallavan.weather.services;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.dallavan.weather.MyApplication;
import com.dallavan.weather.receiver.AlarmReceiver;
import com.dallavan.weather.ui.MainActivity;
import com.dallavan.weather.utils.AppLog;
import com.dallavan.weather.utils.NotificationHelper;
import com.dallavan.weather.utils.AppPreferences;
import com.dallavan.weather.utils.WeatherUtils;
import com.dallavan.weather.widget.BaseWidget;
import com.dallavan.weather.widget.WeatherWidget4x1;
import com.dallavan.weather.widget.WeatherWidget4x2;
import com.dallavan.weather.widget.WeatherWidget4x4;
import com.dallavan.weather.widget.WeatherWidgetBg1;
import com.dallavan.weather.widget.WeatherWidgetBg2;
import com.dallavan.weather.widget.WeatherWidgetDaily;
import com.dallavan.weather.widget.WeatherWidgetHourly;
import com.bstech.weatherlib.models.CurrentCondition;
import com.bstech.weatherlib.models.DailyWeather;
import com.bstech.weatherlib.models.HourlyWeather;
import com.bstech.weatherlib.models.LocationModel;
import com.bstech.weatherlib.models.WeatherIndex;
import com.bstech.weatherlib.models.WeatherInfo;
import com.bstech.weatherlib.tasks.CurrentConditionTask;
import com.bstech.weatherlib.tasks.DailyWeatherTask;
import com.bstech.weatherlib.tasks.HourlyWeatherTask;
import com.bstech.weatherlib.tasks.LocationKeyTask;
import com.alroren.core.utils.AnalyticsLogger;
import com.lux.weather.forecast.accu.top.R;

import listener.ListenerRegistry;
import listener.WeatherDataListener;

import network.HttpClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WeatherDataListener so the service can register itself in ListenerRegistry under a
 * location key and receive the results of the weather tasks it starts.
 */
public class WeatherService extends Service implements WeatherDataListener {
    /**
     * Action strings dispatched by the switch in onStartCommand; an action not listed there does
     * no work and still returns START_STICKY.
     */
    public static final String ACTION_WEATHER_HOME = "action_weather_home";
    public static final String ACTION_START_NOTIFICATION = "action_start_notification";
    public static final String ACTION_STOP_NOTIFICATION = "action_stop_notification";
    public static final String ACTION_RELOAD_NOTIFICATION = "action_reload_notification";
    public static final String ACTION_RELOAD_WIDGET = "action_reload_widget";
    public static final String ACTION_REGISTER_TIME_TICK_RECEIVER = "action_register_time_tick_receiver";
    public static final String ACTION_UNREGISTER_TIME_TICK_RECEIVER = "action_unregister_time_tick_receiver";
    public static final String ACTION_RELOAD_DATA = "action_reload_data";
    public static final String ACTION_NOTIFY_WARNING = "action_notify_warning";
    /**
     * Set true in onCreate only after the foreground start succeeds and false in onDestroy; being
     * static, it can be read without binding.
     */
    public static boolean IS_RUNNING = false;
    /**
     * The same binder instance is returned from every onBind call.
     */
    private final WeatherBinder binder = new WeatherBinder();
    /**
     * Null means not registered; registerTimeTickReceiver and unregisterTimeTickReceiver use that
     * as their marker, so the receiver is registered at most once.
     */
    private BroadcastReceiver timeTickReceiver;
    /**
     * Created in onCreate, but onCreate can return before that line, so runStartForegroundIfNeed,
     * getSavedLocation and onStartCommand create it when it is still null.
     */
    private AppPreferences preferences;
    private NotificationManager notificationManager;
    private NotificationHelper notificationHelper;
    /**
     * mCurLocation is the last location sent for fetching; mHomeLocation comes from
     * ACTION_WEATHER_HOME and is preferred by loadSavedLocation over the saved JSON.
     */
    private LocationModel mCurLocation, mHomeLocation;
    /**
     * The three got flags record which position-0 results arrived since the last reset; hasCache
     * is set once getWeatherCur has run, and the parameter of the same name in autoUpdateData is a
     * separate value.
     */
    private boolean gotCurrent = false, gotDaily = false, gotHourly = false, hasCache = false;
    /**
     * Latest position-0 current conditions; buildNotication does nothing while this is null.
     */
    private CurrentCondition mCurCond;
    /**
     * First entry of the last non-empty hourly list for position 0, passed with mCurCond to the
     * warning notification.
     */
    private HourlyWeather mFirstHourly;


    /**
     * Runs the IP geolocation request off the main thread and hands the raw response to
     * getGeoFromIP in onPostExecute on the main thread; the service is held weakly so a pending
     * task does not keep a destroyed service alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static class TaskWrapper extends AsyncTask<Void, Void, String> {
        private final WeakReference<WeatherService> weakService;

        TaskWrapper(WeatherService service) {
            weakService = new WeakReference<>(service);
        }

        @Override
        protected String doInBackground(Void... params) {
            // The raw body is returned unparsed; getGeoFromIP treats a null or empty result as a
            // failed lookup.
            return HttpClient.fetch("http://ip-api.com/json");
        }

        @Override
        protected void onPostExecute(String ipData) {
            super.onPostExecute(ipData);
            // If the service has already been collected, the response is dropped.
            final WeatherService service = weakService.get();
            if (service != null) {
                service.getGeoFromIP(ipData);
            }
        }
    }

    /**
     * Registers the service for the model key before the tasks start so their results reach the
     * callbacks; only the hourly and daily tasks receive MyApplication.forceUpdate.
     */
    private void refreshWeather(LocationModel model) {
        Context context = getApplicationContext();
        String providerName = MyApplication.provider;
        ListenerRegistry.getInstance().register(this, model.getKey());
        CurrentConditionTask.execute(context, providerName, model);
        HourlyWeatherTask.execute(context, providerName, model, MyApplication.forceUpdate);
        DailyWeatherTask.execute(context, providerName, model, MyApplication.forceUpdate);
    }

    /**
     * Starts the same three tasks as refreshWeather, but only after a home location JSON has been
     * saved; otherwise nothing is fetched. The passed model, not the saved JSON, is what gets
     * fetched.
     */
    private void getSavedLocation(LocationModel model) {
        Context context = getApplicationContext();
        if (preferences == null) {
            preferences = new AppPreferences(getApplicationContext());
        }
        if (TextUtils.isEmpty(preferences.getString("home_location_model", null)))
            return;
        ListenerRegistry.getInstance().register(this, model.getKey());
        String providerName = MyApplication.provider;
        CurrentConditionTask.execute(context, providerName, model);
        HourlyWeatherTask.execute(context, providerName, model, MyApplication.forceUpdate);
        DailyWeatherTask.execute(context, providerName, model, MyApplication.forceUpdate);
    }

    /**
     * Models with a non-zero position are refreshed directly; position 0 becomes the home location
     * and resets the three flags. A locationType of 1 skips the key lookup; any other type
     * resolves a key first, then saves the resolved model and refreshes it.
     */
    private void getWeatherHome(LocationModel model) {
        Context context = getApplicationContext();
        String providerName = MyApplication.provider;
        if (model.getPosition() != 0) {
            refreshWeather(model);
        } else {
            // Stored before the lookup so that onFailed can report its coordinates.
            this.mHomeLocation = model;
            gotCurrent = false;
            gotHourly = false;
            gotDaily = false;
            if (model.locationType == 1) {
                getSavedLocation(model);
                return;
            }
            LocationKeyTask.execute(context, providerName, model, new LocationKeyTask.Callback() {
                // Logs the coordinates as "lat,lon", or the text "null" when no home location
                // exists, then tells MainActivity through its static handler only if that handler
                // is set.
                @Override
                public void onFailed() {
                    Bundle bundle = new Bundle();
                    if (mHomeLocation != null) {
                        String value = mHomeLocation.getLatitude() + "," + mHomeLocation.getLongitude();
                        bundle.putString("location", value);
                    } else {
                        bundle.putString("location", "null");
                    }
                    AnalyticsLogger.logEvent("found_location_key_failed", bundle);
                    Handler handler = MainActivity.HANDLER;
                    if (handler != null) {
                        handler.sendEmptyMessage(MainActivity.MSG_LOCATION_FAILED);
                    }
                }

                // Writing last_time_update here defers the next time-tick refresh by thirty
                // minutes.
                @Override
                public void onSuccess(LocationModel newModel) {
                    preferences.putLong("last_time_update", System.currentTimeMillis());
                    try {
                        // If serialization throws, the weather is still fetched, but
                        // home_location_model keeps its earlier value, which getSavedLocation and
                        // getWeatherCur go on to use.
                        String strLocation = WeatherUtils.toJson(newModel);
                        preferences.putString("home_location_model", strLocation);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    refreshWeather(newModel);
                }
            });
        }
    }

    /**
     * Called from onCreate, several start actions and every successful widget build; once a
     * receiver exists, further calls do nothing.
     */
    private void registerTimeTickReceiver() {
        if (timeTickReceiver == null) {
            timeTickReceiver = new BroadcastReceiver() {

                // Runs on every minute tick while registered and reads preferences, so it depends
                // on preferences having been created first.
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Data is refreshed at most every 30 minutes
                    if (System.currentTimeMillis() - preferences.getLong("last_time_update", 0L) >= 30 * 60 * 1000L) {
                        // A missing stored time defaults to 0, so the first tick refreshes; after
                        // an update at 10:00, the 10:29 tick skips, while the 10:30 tick gives
                        // 1,800,000 ms, which meets the bound, so it refreshes and stores the new
                        // time.
                        autoUpdateData(true);
                        preferences.putLong("last_time_update", System.currentTimeMillis());
                    }
                    // Widgets are redrawn in time-only mode on every tick, whether or not data was
                    // refreshed.
                    rebuildWidgets();
                }
            };
            // ACTION_TIME_TICK is delivered only to receivers registered at run time, which is why
            // it is registered here and not declared statically.
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }

    }

    /**
     * When MainActivity is visible and has a handler, the activity is asked to reload, silently
     * when hasCache is true; otherwise the service loads data itself if the network is up.
     */
    private void autoUpdateData(boolean hasCache) {
        Handler handler;
        if (MainActivity.IS_VISIBLE && (handler = MainActivity.HANDLER) != null) {
            if (hasCache)
                handler.sendEmptyMessage(MainActivity.MSG_RELOAD_LOCATION_SILENT);
            else handler.sendEmptyMessage(MainActivity.MSG_REFRESH_WEATHER);
        } else if (WeatherUtils.isNetworkAvailable(getApplicationContext())) {
            loadSavedLocation();
        }
        // When offline, a toast is shown even if the activity was messaged, and the notification
        // (if enabled) and the widgets are redrawn from existing data without reloading.
        if (!WeatherUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.network_not_found, Toast.LENGTH_SHORT).show();
            if (preferences.getBoolean("enable_notification", false))
                buildNotication(false);
            buildWidgets(false);
        }
    }

    /**
     * On API 26 and above, when the user notification is off, the service enters the foreground
     * with an empty notification (below API 34 only) and schedules its removal one second later.
     */
    private void runStartForegroundIfNeed() {
        if (preferences == null)
            preferences = new AppPreferences(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !preferences.getBoolean("enable_notification", false)) {
            if (Build.VERSION.SDK_INT < 34)
                startForeground(1234, notificationHelper.createEmptyNotification());
            // A Handler built with no arguments uses the calling thread's looper; from
            // onStartCommand that is the main thread, so removeForeground runs there after 1000
            // ms.
            new Handler().postDelayed(this::removeForeground, 1000);
        }
    }

    /**
     * Any exception from unregistering is printed and swallowed; the field is cleared only when
     * unregistering succeeds.
     */
    private void unregisterTimeTickReceiver() {
        try {
            if (timeTickReceiver != null) {
                unregisterReceiver(timeTickReceiver);
                timeTickReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing true leaves the foreground state and also removes its notification.
     */
    private void removeForeground() {
        stopForeground(true);
    }

    /**
     * Redraws five widget classes in time-only mode; the daily and hourly widgets are left out.
     * updateTimeOnly is reset afterwards so later builds default to a full update.
     */
    private void rebuildWidgets() {
        redrawWidget(WeatherWidget4x1.class, R.layout.weather_widget4x1);
        redrawWidget(WeatherWidget4x2.class, R.layout.weather_widget4x2);
        redrawWidget(WeatherWidget4x4.class, R.layout.weather_widget4x4);
        redrawWidget(WeatherWidgetBg1.class, R.layout.weather_widget_bg_1);
        redrawWidget(WeatherWidgetBg2.class, R.layout.weather_widget_bg_2);
        BaseWidget.updateTimeOnly = false;
    }

    /**
     * Skips classes with no placed instances. For the rest, it sets the global BaseWidget flags
     * just before updateWidget; if updateWidget returns false, the update broadcast and the
     * receiver registration are skipped for that class.
     */
    private void redrawWidget(Class<?> widget, int idWidgetLayout) {
        int ids[] = AppWidgetManager.getInstance(getApplicationContext())
                .getAppWidgetIds(new ComponentName(getApplicationContext(), widget));
        if (ids.length > 0) {
            BaseWidget.reloadData = false;
            BaseWidget.updateTimeOnly = true;
            RemoteViews remoteViews = new RemoteViews(getPackageName(), idWidgetLayout);
            ComponentName componentName = new ComponentName(this, widget);
            if (!BaseWidget.updateWidget(AppWidgetManager.getInstance(this), componentName, remoteViews)) {
                return;
            }
            Intent intent = new Intent(this, widget);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);
            registerTimeTickReceiver();
        }

    }

    /**
     * Fully rebuilds all seven widget classes, passing reload through so each one knows whether to
     * reload its data.
     */
    private void buildWidgets(boolean reload) {
        buildWidget(WeatherWidget4x1.class, R.layout.weather_widget4x1, reload);
        buildWidget(WeatherWidget4x2.class, R.layout.weather_widget4x2, reload);
        buildWidget(WeatherWidget4x4.class, R.layout.weather_widget4x4, reload);
        buildWidget(WeatherWidgetBg1.class, R.layout.weather_widget_bg_1, reload);
        buildWidget(WeatherWidgetBg2.class, R.layout.weather_widget_bg_2, reload);
        buildWidget(WeatherWidgetDaily.class, R.layout.weather_widget_daily, reload);
        buildWidget(WeatherWidgetHourly.class, R.layout.weather_widget_hourly, reload);
    }

    /**
     * Works like redrawWidget, but sets reloadData to the argument and asks for a full update
     * instead of a time-only update.
     */
    private void buildWidget(Class<?> widget, int idWidgetLayout, boolean reload) {
        int ids[] = AppWidgetManager.getInstance(getApplicationContext())
                .getAppWidgetIds(new ComponentName(getApplicationContext(), widget));
        if (ids.length > 0) {
            BaseWidget.reloadData = reload;
            BaseWidget.updateTimeOnly = false;
            RemoteViews remoteViews = new RemoteViews(getPackageName(), idWidgetLayout);
            ComponentName componentName = new ComponentName(this, widget);
            if (!BaseWidget.updateWidget(AppWidgetManager.getInstance(this), componentName, remoteViews)) {
                return;
            }
            Intent intent = new Intent(this, widget);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);
            registerTimeTickReceiver();
        }

    }

    /**
     * Loads the saved home JSON and fetches current and hourly data without forcing, and daily
     * data only when a widget exists. If the JSON is missing or cannot be parsed, it falls back to
     * the IP lookup.
     */
    private void getWeatherCur() {
        // Set before any lookup, so a later key failure in getWeatherFor redraws instead of
        // calling back here; that bounds the chain getWeatherFor, getWeatherCur, IP lookup,
        // getWeatherFor to one retry.
        hasCache = true;
        String strLocation = preferences.getString("home_location_model", null);
        if (!TextUtils.isEmpty(strLocation)) {
            try {
                Context context = getApplicationContext();
                mCurLocation = WeatherUtils.fromJson(strLocation);
                ListenerRegistry.getInstance().register(this, mCurLocation.getKey());
                String providerName = MyApplication.provider;
                CurrentConditionTask.execute(context, providerName, mCurLocation);
                boolean forceUpdate = false;
                HourlyWeatherTask.execute(context, providerName, mCurLocation, forceUpdate);
                if (hasWidget()) {
                    DailyWeatherTask.execute(context, providerName, mCurLocation, forceUpdate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                TaskWrapper task = new TaskWrapper(this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            TaskWrapper task = new TaskWrapper(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * An empty response redraws from existing data. Otherwise lat and lon build the model and the
     * name becomes "city, country", for example "Hanoi, Vietnam". A missing field throws
     * JSONException before any fetch, and the exception is only printed.
     */
    private void getGeoFromIP(String response) {
        if (TextUtils.isEmpty(response)) {
            buildNotication(false);
            buildWidgets(false);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            LocationModel locationModel = new LocationModel(jsonObject.getDouble("lat"), jsonObject.getDouble("lon"));
            locationModel.name = jsonObject.getString("city")
                    + ", " + jsonObject.getString("country");
            getWeatherFor(locationModel);
            // Stored after getWeatherFor has started the asynchronous key lookup, so the callbacks
            // can run before this value changes.
            preferences.putString("cur_city_name", jsonObject.getString("city"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as any of the seven widget classes has at least one placed instance.
     */
    private boolean hasWidget() {
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int ids41[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, WeatherWidget4x1.class));
        int ids42[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, WeatherWidget4x2.class));
        int ids44[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, WeatherWidget4x4.class));
        int idsBg1[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, WeatherWidgetBg1.class));
        int idsBg2[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, WeatherWidgetBg2.class));
        int idsDaily[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, WeatherWidgetDaily.class));
        int idsHourly[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, WeatherWidgetHourly.class));
        if (ids41.length > 0 || ids42.length > 0 || ids44.length > 0
                || idsBg1.length > 0 || idsBg2.length > 0
                || idsDaily.length > 0 || idsHourly.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Redraws widgets and the notification from current state without reloading, then posts a
     * warning if one is pending.
     */
    private void reloadAllData() {
        buildWidgets(false);
        buildNotication(false);
        notifyWarning();
    }

    /**
     * Resets the flags and fills in a missing name by reverse lookup from the coordinates, then
     * resolves the location key before any weather task runs.
     */
    private void getWeatherFor(LocationModel locationModel) {
        gotCurrent = false;
        gotHourly = false;
        gotDaily = false;
        mCurLocation = locationModel;
        if (locationModel.name == null) {
            locationModel.name = WeatherUtils.getLocationName(this, mCurLocation.getLatitude(), mCurLocation.getLongitude());
        }
        Context context = getApplicationContext();
        String providerName = MyApplication.provider;
        LocationKeyTask.execute(context, providerName, locationModel, new LocationKeyTask.Callback() {
            // Without a cache, this tries the saved or IP location through getWeatherCur; with a
            // cache, it only redraws from existing data.
            @Override
            public void onFailed() {
                if (!hasCache) {
                    getWeatherCur();
                } else {
                    buildNotication(false);
                    buildWidgets(false);
                }
            }

            // Stamps the update time and registers the resolved model's key; daily data is fetched
            // only when a widget will show it.
            @Override
            public void onSuccess(LocationModel locationModel) {
                preferences.putLong("last_time_update", System.currentTimeMillis());
                mCurLocation = locationModel;
                ListenerRegistry.getInstance().register(WeatherService.this, locationModel.getKey());
                CurrentConditionTask.execute(context, providerName, locationModel);
                HourlyWeatherTask.execute(context, providerName, locationModel, MyApplication.forceUpdate);
                if (hasWidget())
                    DailyWeatherTask.execute(context, providerName, locationModel, MyApplication.forceUpdate);
            }
        });
    }

    /**
     * Does nothing until current conditions exist. From API 34 the notification is only posted;
     * earlier versions call startForeground with id 111, the same id onCreate used, so it replaces
     * the service notification.
     */
    public void buildNotication(boolean reload) {
        if (mCurCond == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            notificationManager.notify(111, notificationHelper.createWeatherNotification(mCurCond, reload));
        } else {
            startForeground(111, notificationHelper.createWeatherNotification(mCurCond, reload));
        }
    }

    /**
     * Shows a warning only within one minute of the time stamped by ACTION_NOTIFY_WARNING. For
     * example, with a stamp at T, data arriving at T+40 s shows it and resets the stamp to 0, so
     * it shows once; arriving at T+90 s shows nothing and keeps the stamp.
     */
    public void notifyWarning() {
        if (System.currentTimeMillis() - preferences.getLong("time_notify_warning", 0L) <= 1 * 60 * 1000L) {
            notificationHelper.showWarningNotification(mCurCond, mFirstHourly);
            preferences.putLong("time_notify_warning", 0L);
        }
    }

    /**
     * Below API 34 the weather notification belongs to the foreground state, and
     * stopForeground(true) removes it.
     */
    public void stopNotification() {
        stopForeground(true);
        // From UPSIDE_DOWN_CAKE the weather notification was only posted, so it is cancelled too.
        notificationManager.cancel(111);
    }

    /**
     * Gives in-process clients the service instance through WeatherBinder.getService.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Only position 0 changes service state. Widgets are rebuilt with reload until both other
     * parts have arrived. Notification positions 0 and 1 are posted here when the notification is
     * enabled; position 3 is posted when hourly data is also present, and position 2 when daily
     * data is also present.
     */
    @Override
    public void onCurrentConditionPackage(CurrentCondition currentCondition, LocationModel locationModel) {
        AppLog.debug("zzz", "onCurrentConditionPackage");
        if (locationModel.getPosition() == 0) {
            gotCurrent = true;
            buildWidgets(!gotDaily || !gotHourly);
            // A null result still counts as received through gotCurrent, but it does not replace
            // mCurCond.
            if (currentCondition != null) {
                mCurCond = currentCondition;
                if (!TextUtils.isEmpty(locationModel.name)) {
                    preferences.putString("cur_location_name", locationModel.name);
                }
                AppPreferences asPref = AppPreferences.getInstance();
                // The position is read from AppPreferences.getInstance(), while the enable flag is
                // read from the service's own preferences instance.
                int position = asPref.getInt("notification_position", 0);
                if (preferences.getBoolean("enable_notification", false)) {
                    if (position == 0 || position == 1) {
                        buildNotication(false);
                    }
                }
                if (gotHourly) {
                    notifyWarning();
                    if (position == 3) {
                        buildNotication(false);
                    }
                }
                if (gotDaily && position == 2) {
                    buildNotication(false);
                }
            }
        }
        // Forwarding happens for every position and for null data, so a tab listener sees the same
        // results as the service.
        WeatherDataListener autoRefreshListener = ListenerRegistry.getInstance().getListener("tab_" + locationModel.getKey());
        if (autoRefreshListener != null) {
            autoRefreshListener.onCurrentConditionPackage(currentCondition, locationModel);
        }
    }

    /**
     * For position 0, this keeps the first hourly entry and rebuilds widgets with reload until
     * current and daily data have both arrived; once current data exists, it checks the warning
     * and posts a position-3 notification.
     */
    @Override
    public void onHourlyWeatherPackage(List<HourlyWeather> hourlyWeatherList, LocationModel locationModel) {
        AppLog.debug("zzz", "onHourlyWeatherPackage");
        if (locationModel.getPosition() == 0) {
            if (hourlyWeatherList != null && !hourlyWeatherList.isEmpty()) {
                mFirstHourly = hourlyWeatherList.get(0);
            }
            gotHourly = true;
            buildWidgets(!gotCurrent || !gotDaily);
            if (gotCurrent) {
                notifyWarning();
                AppPreferences asPref = AppPreferences.getInstance();
                int position = asPref.getInt("notification_position", 0);
                if (position == 3) {
                    buildNotication(false);
                }
            }
        }
        WeatherDataListener autoRefreshListener = ListenerRegistry.getInstance().getListener("tab_" + locationModel.getKey());
        if (autoRefreshListener != null) {
            autoRefreshListener.onHourlyWeatherPackage(hourlyWeatherList, locationModel);
        }
    }

    /**
     * For position 0, this rebuilds widgets with reload until current and hourly data have both
     * arrived, then posts a position-2 notification once current data exists.
     */
    @Override
    public void onDailyWeatherPackage(List<DailyWeather> dailyWeatherList, LocationModel locationModel) {
        if (locationModel.getPosition() == 0) {
            gotDaily = true;
            buildWidgets(!gotCurrent || !gotHourly);
            if (gotCurrent) {
                AppPreferences asPref = AppPreferences.getInstance();
                int positionNoti = asPref.getInt("notification_position", 0);
                if (positionNoti == 2) {
                    buildNotication(false);
                }
            }
        }
        WeatherDataListener autoRefreshListener = ListenerRegistry.getInstance().getListener("tab_" + locationModel.getKey());
        if (autoRefreshListener != null) {
            autoRefreshListener.onDailyWeatherPackage(dailyWeatherList, locationModel);
        }
    }

    /**
     * This and the next two callbacks change no service state; they only forward to the tab
     * listener for the location key.
     */
    @Override
    public void onWeatherInfoPackage(List<WeatherInfo> weatherInfoList, LocationModel locationModel) {
        WeatherDataListener autoRefreshListener = ListenerRegistry.getInstance().getListener("tab_" + locationModel.getKey());
        if (autoRefreshListener != null) {
            autoRefreshListener.onWeatherInfoPackage(weatherInfoList, locationModel);
        }
    }

    @Override
    public void onAirQualityPackage(List<WeatherIndex> airQualityList, LocationModel locationModel) {
        WeatherDataListener autoRefreshListener = ListenerRegistry.getInstance().getListener("tab_" + locationModel.getKey());
        if (autoRefreshListener != null) {
            autoRefreshListener.onAirQualityPackage(airQualityList, locationModel);
        }
    }

    @Override
    public void onUvIndexPackage(List<WeatherIndex> uvList, LocationModel locationModel) {
        WeatherDataListener autoRefreshListener = ListenerRegistry.getInstance().getListener("tab_" + locationModel.getKey());
        if (autoRefreshListener != null) {
            autoRefreshListener.onUvIndexPackage(uvList, locationModel);
        }
    }

    /**
     * Below API 34, the service enters the foreground with notification id 111. A RuntimeException
     * ends creation early, leaving IS_RUNNING false, preferences null, and no alarm or receiver
     * set up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationHelper = new NotificationHelper(this);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(111, notificationHelper.createServiceNotification());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        IS_RUNNING = true;
        preferences = new AppPreferences(getApplicationContext());
        // The warning alarm is scheduled on every creation while enabled (default true), using
        // warning_time_of_day with a default of 7.
        if (preferences.getBoolean("enable_warning_notification", true)) {
            int time = preferences.getInt("warning_time_of_day", 7);
            AlarmReceiver.scheduleWarningAlarm(getApplicationContext(), time);

        }
        registerTimeTickReceiver();
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before super.onDestroy so no tick arrives for a destroyed
        // service.
        unregisterTimeTickReceiver();
        super.onDestroy();
        IS_RUNNING = false;
    }

    /**
     * A null intent or action, as after a sticky restart, does no work; every path returns
     * START_STICKY so the system restarts the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null)
            return START_STICKY;
        if (preferences == null)
            preferences = new AppPreferences(getApplicationContext());
        LocationModel locationModel;
        switch (intent.getAction()) {
            case WeatherService.ACTION_WEATHER_HOME:
                // The home model arrives as a Parcelable extra under the key "LocationModel"; a
                // missing extra is ignored.
                locationModel = intent.getParcelableExtra("LocationModel");
                if (locationModel != null) {
                    mHomeLocation = locationModel;
                    getWeatherHome(locationModel);
                }
                break;
            case WeatherService.ACTION_REGISTER_TIME_TICK_RECEIVER:
                runStartForegroundIfNeed();
                registerTimeTickReceiver();
                break;
            case WeatherService.ACTION_UNREGISTER_TIME_TICK_RECEIVER:
                // The receiver is kept while the notification is enabled or any widget exists,
                // because both are redrawn on each tick.
                runStartForegroundIfNeed();
                if (preferences.getBoolean("enable_notification", false)
                        || hasWidget()) {
                    return START_STICKY;
                }
                unregisterTimeTickReceiver();
                break;
            case WeatherService.ACTION_START_NOTIFICATION:
                buildNotication(false);
                registerTimeTickReceiver();
                break;
            case WeatherService.ACTION_STOP_NOTIFICATION:
                // The receiver stays registered while widgets remain, since they still need
                // per-minute redraws.
                if (!hasWidget())
                    unregisterTimeTickReceiver();
                stopNotification();
                break;
            case WeatherService.ACTION_RELOAD_WIDGET:
                // Widgets are rebuilt with reload before the fetch; the fetch later redraws them
                // through the callbacks.
                buildWidgets(true);
                runStartForegroundIfNeed();
                autoUpdateData(false);
                break;
            case WeatherService.ACTION_RELOAD_NOTIFICATION:
                buildNotication(true);
                autoUpdateData(false);
                break;
            case WeatherService.ACTION_RELOAD_DATA:
                runStartForegroundIfNeed();
                autoUpdateData(false);
                break;
            case WeatherService.ACTION_NOTIFY_WARNING:
                // The stamp opens the one-minute window used by notifyWarning, the silent reload
                // brings fresh data, and last_time_update is stamped to defer the next tick
                // refresh.
                preferences.putLong("time_notify_warning",
                        System.currentTimeMillis());

                autoUpdateData(true);
                preferences.putLong("last_time_update",
                        System.currentTimeMillis());
                break;
        }

        return START_STICKY;
    }

    /**
     * Lets a bound client call service methods such as buildNotication directly.
     */
    public class WeatherBinder extends Binder {
        public WeatherService getService() {
            return WeatherService.this;
        }
    }

    /**
     * If home_current.json was modified at most 60 s ago, only a redraw is scheduled after 500 ms;
     * for example, a file 45 s old is reused and one 61 s old leads to a fetch.
     */
    public void loadSavedLocation() {
        File savedLocation = new File(HttpClient.getDataDir(getApplicationContext()),
                "home_current.json");
        // Data saved less than a minute ago is reused instead of being fetched again
        if (savedLocation.exists()) {
            long timeLastCreate = savedLocation.lastModified();
            if (System.currentTimeMillis() - timeLastCreate <= 60 * 1000) {
                new Handler().postDelayed(this::reloadAllData, 500);
                return;
            }
        }
        // A home location received through ACTION_WEATHER_HOME takes precedence; otherwise the
        // saved JSON is used, with the IP lookup as fallback.
        if (mHomeLocation != null) {
            getWeatherFor(mHomeLocation);
        } else {
            getWeatherCur();
        }
    }
}
