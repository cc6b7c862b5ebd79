/*
 * Hosts the main weather screen: it shows a setup page or the home pager, and works out the
 * device's home location to feed that screen's weather. Location flows from permission and
 * connectivity checks to a location-settings check, then to the fused provider's last fix or a
 * short run of updates, and falls back to an IP-based lookup when a step fails. Each route
 * geocodes a name into the shared homeLocation and hands it to the pager or to WeatherService; a
 * fix under a minute old is reused from preferences. The activity also drives the wallpaper, a
 * banner ad, rate and notification prompts, and a static Handler through which messages trigger
 * reloads or the failure path.
 */
package com.dallavan.weather.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dallavan.core.AppUtils;
import com.dallavan.core.NativeAdDialog;
import com.dallavan.weather.MyApplication;
import com.dallavan.weather.MyApplicationKT;
import com.dallavan.weather.services.WeatherService;
import com.dallavan.weather.utils.AppLog;
import com.dallavan.weather.utils.AppPreferences;
import com.dallavan.weather.utils.CurrentLocationStore;
import com.dallavan.weather.utils.WeatherUtils;
import com.bstech.weatherlib.models.LocationModel;
import com.alroren.core.AdManager;
import com.alroren.core.activity.BActivity;
import com.alroren.core.listeners.AppEventListener;
import com.alroren.core.listeners.ListenerRegistry;
import com.alroren.core.utils.ActivityInitializer;
import com.alroren.core.utils.ActivityUtils;
import com.alroren.core.utils.ReviewUtils;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.lux.weather.forecast.accu.top.R;
import com.tbruyelle.rxpermissions3.Permission;
import com.tbruyelle.rxpermissions3.RxPermissions;

import network.HttpClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets setup completion through SetupListener, and onCreate registers it with ListenerRegistry as
 * an AppEventListener under its simple class name.
 */
public class MainActivity extends BActivity implements AppEventListener, SetupFragment.SetupListener {
    private static final String TAG = "WeatherApp";
    /**
     * Set true in onStart and false in onStop; it is static so it can be read without a reference
     * to the activity.
     */
    public static boolean IS_VISIBLE = false;
    /**
     * The fused request asks for a fix every 10 s (10 * 1000 ms), and the next constant lets fixes
     * arrive as often as every 5 s.
     */
    private static final long UPDATE_INTERVAL_MS = 10 * 1000;
    private static final long MIN_UPDATE_INTERVAL_MS = 5 * 1000;
    /**
     * Request codes for startActivityForResult and the resolution dialog; onActivityResult
     * switches on them to resume the location flow.
     */
    private static final int REQUEST_GPS_SETTINGS = 100;
    private static final int REQUEST_WIFI_SETTINGS = 101;
    private static final int REQUEST_RESOLVE_LOCATION = 102;
    private static final int REQUEST_LOCATION_PERMISSION = 103;
    /**
     * Message codes handled by HANDLER: a normal reload, a reload without the loading overlay or
     * network dialog, and the location-failure path.
     */
    public static final int MSG_REFRESH_WEATHER = 122;
    public static final int MSG_RELOAD_LOCATION_SILENT = 123;
    public static final int MSG_LOCATION_FAILED = 124;
    /**
     * Created in initMainContent and set to null in onDestroy, so it is null before setup finishes
     * and after destruction, and a sender must check it first.
     */
    public static Handler HANDLER;
    private View usefulDialogView, rateDialogView, notificationPermissionView;
    private FrameLayout adBannerContainer;
    private BroadcastReceiver timeTickReceiver;
    /**
     * One-shot flag set by MSG_RELOAD_LOCATION_SILENT; the next call to showLoading or
     * showNetworkDialog consumes it and shows nothing.
     */
    private boolean skipLoading = false;
    private LocationManager locationManager;
    private Location currentLocation;
    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    private LocationCallback locationCallback;
    private ImageView wallpaperView;
    private View loadingView;
    /**
     * The single home LocationModel filled by both the fused and the IP routes; its state field is
     * 0 for a new lookup, 1 when restored from cache and 2 after a large move.
     */
    private LocationModel homeLocation;
    private AppPreferences prefs;
    private NativeAdDialog nativeAd;
    private RxPermissions permissions;
    /**
     * Non-negative wallpaper numbers index this array, so they must lie from 0 to 11.
     */
    private final int[] wallpapers = new int[]{
            R.drawable.wallpaper0, R.drawable.wallpaper1, R.drawable.wallpaper2,
            R.drawable.wallpaper3, R.drawable.wallpaper4, R.drawable.wallpaper5,
            R.drawable.wallpaper6, R.drawable.wallpaper7, R.drawable.wallpaper8,
            R.drawable.wallpaper9, R.drawable.wallpaper10, R.drawable.wallpaper11};
    /**
     * False while a fused lookup runs and true once the IP lookup has started; MSG_LOCATION_FAILED
     * reads it to decide between trying the IP lookup and showing the no-data dialog.
     */
    private boolean locationRequested = false;

    @Override
    public void onSetupFinished() {
        // Builds the home pager and starts the location flow, which onCreate skipped while the
        // setup page was shown.
        initMainContent();
        AdManager.showInterstitial(this, "unknown", null, false);
    }

    @Override
    public void onRefresh() {
        ActivityUtils.refresh(this);


    }

    void loadBannerAd() {
        if (MyApplication.isPremium) {
            return;
        }
        // Premium users return above, so no banner is loaded into the container for them.
        AdManager.loadBanner(this, adBannerContainer, false, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment;
        switch (requestCode) {
            case REQUEST_GPS_SETTINGS:
                // The user is back from the system location settings; with a provider now on, the
                // fused flow runs, otherwise the IP lookup does.
                if (isLocationProviderEnabled()) {
                    requestLocationSettings();
                } else {
                    requestLocationFromIp();
                }
                break;
            case REQUEST_WIFI_SETTINGS:
                // Back from Wi-Fi settings: with a connection, home weather is reloaded with
                // forced checks and the pager's other pages refresh too.
                if (WeatherUtils.isNetworkAvailable(this)) {
                    loadHomeWeather(true);
                    fragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
                    if (fragment instanceof HomePagerFragment) {
                        ((HomePagerFragment) fragment).refreshOtherPages();
                    }
                } else {
                    Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_RESOLVE_LOCATION:
                // The user accepted the location settings change.
                if (resultCode == RESULT_OK) {
                    loadHomeWeather(false);
                } else {
                    requestLocationFromIp();
                }
                break;
            case REQUEST_LOCATION_PERMISSION:
                // Re-checks the permission after the denied-permission dialog, since the user may
                // have granted it elsewhere.
                if (hasLocationPermission()) {
                    checkLocationAndFetch();
                } else {
                    requestLocationFromIp();
                }
                break;
            default:
        }
    }

    @Override
    public void onBackPressed() {
        // While a rate, usefulness or notification prompt is shown, back does nothing, so the user
        // must answer it with its buttons.
        if (rateDialogView.getVisibility() == View.VISIBLE || usefulDialogView.getVisibility() == View.VISIBLE || notificationPermissionView.getVisibility() == View.VISIBLE) {
            return;
        }
        // Checks run in priority order: an open exit page is popped, an open menu closed, the
        // setup page finishes the activity, an open drawer is closed, and only then is the exit
        // page pushed.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_exit);
        if (fragment instanceof ExitFragment) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        fragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
        if (fragment instanceof MenuFragment) {
            ((MenuFragment) fragment).close();
            return;
        }
        if (fragment instanceof SetupFragment) {
            finish();
            return;
        }
        if (fragment instanceof HomePagerFragment && ((HomePagerFragment) fragment).closeDrawerIfOpen()) {
            return;
        }
        // The exit page goes on the back stack so the next back press pops it through the branch
        // above.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_exit, new ExitFragment())
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // The AppState value 1 is set before the first onRefresh call and before the listener is
        // registered.
        new ActivityInitializer(this).init();
        MyApplicationKT.getAppState().set(1);
        onRefresh();
        ListenerRegistry.register(MainActivity.class.getSimpleName(), this);
        permissions = new RxPermissions(this);
        prefs = AppPreferences.getInstance();
        // The native ad is built with auto-load off and gets finish as its callback.
        nativeAd = new NativeAdDialog.Builder(this, getString(R.string.ad_native_advanced_id), this::finish)
                .setPremium(MyApplication.isPremium)
                .setAutoLoad(false)
                .build();
        notificationPermissionView = findViewById(R.id.layout_notification_permission);
        adBannerContainer = findViewById(R.id.fl_ad_banner);
        loadingView = findViewById(R.id.layout_loading);
        wallpaperView = findViewById(R.id.iv_wallpaper);
        // A missing preference gives -1, which hides the wallpaper.
        setWallpaper(prefs.getInt("wallpaper_number", -1));

        // Must run before initMainContent, since loadHomeWeather reads homeLocation and the
        // location clients built here.
        initLocationClients();
        // When setup_unit_value is true the setup page is shown instead, and the location flow,
        // the receiver and HANDLER wait for onSetupFinished.
        if (prefs.getBoolean("setup_unit_value", false)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.layout_main, SetupFragment.newInstance(this)).commit();
        } else {
            initMainContent();
        }
        // The rate dialogs are bound before checkRateReminder, which sets their visibility.
        initRateDialogs();
        // The count is incremented before it is checked, so the first launch stores 1 and shows no
        // reminder, and the second launch (count 2) is the first to check.
        int openCount = prefs.getInt("open_app_count", 0) + 1;
        if (openCount > 1) {
            checkRateReminder();
        }
        prefs.putInt("open_app_count", openCount);
        loadBannerAd();

    }

    private void initRateDialogs() {
        usefulDialogView = findViewById(R.id.dialog_useful);
        usefulDialogView.findViewById(R.id.btn_yes).setOnClickListener(this::onUsefulYes);
        usefulDialogView.findViewById(R.id.btn_no).setOnClickListener(this::onUsefulNo);
        rateDialogView = findViewById(R.id.dialog_rate_app);
        rateDialogView.findViewById(R.id.btn_rate).setOnClickListener(this::onRateClicked);
        rateDialogView.findViewById(R.id.btn_later).setOnClickListener(this::onRateLater);
    }

    private void initMainContent() {
        // The pager is placed first so that loadHomeWeather, and later updateHomeWeather, find it
        // in layout_main.
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_main, new HomePagerFragment()).commit();

        if (hasLocationPermission()) {
            loadHomeWeather(true);
        } else {
            // Without fine location the permission is requested first, and onFinePermissionResult
            // decides between the fused flow, the IP lookup and the network dialog.
            permissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(this::onFinePermissionResult);
        }

        // ACTION_TIME_TICK arrives once a minute, and the receiver refreshes only the pager's
        // current page.
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
                if (fragment instanceof HomePagerFragment) {
                    ((HomePagerFragment) fragment).refreshCurrentPage();
                }
            }
        };
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        HANDLER = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message message) {
                switch (message.what) {
                    case MSG_REFRESH_WEATHER:
                        loadHomeWeather(false);
                        break;
                    case MSG_RELOAD_LOCATION_SILENT:
                        // The silent reload passes false, so a missing provider leads to the IP
                        // lookup rather than the GPS dialog.
                        skipLoading = true;
                        loadHomeWeather(false);
                        break;
                    case MSG_LOCATION_FAILED:
                        AppLog.log(TAG, "find location key failed");
                        // Fall back to the IP lookup once, unless it was already tried
                        if (!isLocationProviderEnabled() || locationRequested) {
                            // When no further fallback is left, the overlay and the current page's
                            // loading state are cleared before the no-data dialog is shown.
                            hideLoading();
                            Fragment fragment = getSupportFragmentManager()
                                    .findFragmentById(R.id.layout_main);
                            if (fragment instanceof HomePagerFragment) {
                                LocationPageFragment locationFragment = ((HomePagerFragment) fragment)
                                        .getCurrentPage();
                                if (locationFragment != null) {
                                    locationFragment.setLoading(false);
                                }
                            }
                            showNoDataDialog();
                        } else {
                            requestLocationFromIp();
                        }
                        break;
                }
                super.handleMessage(message);
            }
        };

        // The notification prompt exists only from Android 13 (TIRAMISU), when POST_NOTIFICATIONS
        // is a runtime permission, and is shown until the preference disables it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !AppUtils.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
            boolean show = AppPreferences.getInstance().getBoolean("show_notification_permission", true);
            if (show) {
                notificationPermissionView.setVisibility(View.VISIBLE);
                findViewById(R.id.btn_allow).setOnClickListener(this::onAllowNotification);
                findViewById(R.id.btn_later_notification).setOnClickListener(this::onLaterNotification);
            }
        }

    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void onFinePermissionResult(Boolean granted) throws Throwable {
        if (granted) {
            // With the permission granted, the forced load may show the GPS dialog when no
            // provider is on.
            loadHomeWeather(true);
        } else if (WeatherUtils.isNetworkAvailable(getApplicationContext())) {
            requestLocationFromIp();
        } else {
            // With the permission denied and no network, the IP lookup cannot run either, so the
            // network dialog is shown instead.
            showNetworkDialog();
        }
    }

    private void onNotificationPermissionResult(Permission permission) throws Throwable {
        if (permission.granted) {
            // When granted, WeatherService is started with the action that begins its
            // notification.
            Intent serviceIntent = new Intent(this, WeatherService.class)
                    .setAction(WeatherService.ACTION_START_NOTIFICATION);
            startService(serviceIntent);
        }
        // The rationale flag is false both after a grant and after a permanent denial, so in
        // either case the prompt is never shown again.
        if (!permission.shouldShowRequestPermissionRationale) {
            AppPreferences.getInstance().putBoolean("show_notification_permission", false);
        }
    }

    private void onAllowNotification(View view) {
        notificationPermissionView.setVisibility(View.GONE);
        // requestEach emits a Permission carrying both the grant and the rationale flag that
        // onNotificationPermissionResult needs.
        permissions.requestEach(Manifest.permission.POST_NOTIFICATIONS)
                .subscribe(this::onNotificationPermissionResult);
    }

    private void onLaterNotification(View view) {
        notificationPermissionView.setVisibility(View.GONE);
    }

    private void onUsefulYes(View view) {
        usefulDialogView.setVisibility(View.GONE);
        rateDialogView.setVisibility(View.VISIBLE);
    }

    private void onUsefulNo(View view) {
        // checkRateReminder waits 3 days from this timestamp before asking again.
        prefs.putLong("last_time_no_rate", System.currentTimeMillis());
        usefulDialogView.setVisibility(View.GONE);
    }

    private void onRateClicked(View view) {
        prefs.putLong("last_time_rate_app", System.currentTimeMillis());
        rateDialogView.setVisibility(View.GONE);
        // The in-app review flow is used when CurrentLocationStore enables it; otherwise the store
        // page opens.
        if (CurrentLocationStore.isInAppReviewEnabled()) {
            ReviewUtils.requestReview(this);
        } else {
            AppUtils.openStorePage(this);
        }
    }

    private void onRateLater(View view) {
        prefs.putLong("last_time_remind_rate", System.currentTimeMillis());
        rateDialogView.setVisibility(View.GONE);
    }

    // Asks again at most 30 days after rating, 3 days after "no" and 1 day after "later"
    private void checkRateReminder() {
        // A key that was never written reads as 0, so the elapsed time is huge and that rule does
        // not block the prompt; for example, a fresh install with none of the three keys set shows
        // the usefulness dialog.
        long currentTime = System.currentTimeMillis();
        if (currentTime - prefs.getLong("last_time_rate_app", 0L) < 2592000000L) {
            return;
        }
        if (currentTime - prefs.getLong("last_time_no_rate", 0L) < 259200000L) {
            return;
        }
        if (currentTime - prefs.getLong("last_time_remind_rate", 0L) > 86400000L) {
            usefulDialogView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is null when setup never finished, since only initMainContent registers it.
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
        }
        // Clearing the static handler keeps later senders from posting to a destroyed activity.
        HANDLER = null;
        // The wallpaper bitmap is released from the view before the activity goes away.
        wallpaperView.setImageBitmap(null);

        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
        IS_VISIBLE = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        IS_VISIBLE = false;
    }

    // -2 shows the custom wallpaper, other negative values hide the wallpaper
    public void setWallpaper(int number) {
        if (number < 0) {
            // With -2 and no saved custom bitmap, the view keeps whatever it showed before.
            if (number == -2) {
                Bitmap bitmap = WeatherUtils.getCustomWallpaper(this);
                if (bitmap != null) {
                    wallpaperView.setImageBitmap(bitmap);
                    wallpaperView.setVisibility(View.VISIBLE);
                }
            } else {
                wallpaperView.setVisibility(View.GONE);
            }
        } else {
            wallpaperView.setVisibility(View.VISIBLE);
            // The number must be below 12, the length of wallpapers.
            wallpaperView.setImageResource(wallpapers[number]);
        }
    }

    public void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialog);
        // The dialog can't be dismissed by tapping outside it: OK opens the location settings,
        // which report back as REQUEST_GPS_SETTINGS, and cancel falls back to the IP lookup.
        builder.setMessage(R.string.msg_enable_gps)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        this::openLocationSettings)
                .setNegativeButton(android.R.string.cancel,
                        this::onGpsCancel);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void showNetworkDialog() {
        // A silent reload consumes the flag here when there is no network, so the dialog is
        // skipped once.
        if (skipLoading) {
            skipLoading = false;
        } else {
            // OK opens Wi-Fi settings, which report back as REQUEST_WIFI_SETTINGS, and cancel
            // tries the IP lookup, which returns at once while there is still no network.
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialog)
                    .setTitle(R.string.network_not_found)
                    .setMessage(R.string.msg_network_not_found)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            this::openWifiSettings)
                    .setNegativeButton(android.R.string.cancel,
                            this::onNetworkCancel)
                    .show();
        }
    }

    public void showInterstitialAd() {
        if (MyApplication.isPremium) {
            return;
        }
        AdManager.showInterstitial(this, "unknown", null, false);
    }

    public void showLoading() {
        // Consumes the silent-reload flag, so one loading request after MSG_RELOAD_LOCATION_SILENT
        // leaves the overlay hidden.
        if (skipLoading) {
            skipLoading = false;
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    public boolean isLocationProviderEnabled() {
        // Either GPS or the network provider counts as enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // Reuses the saved home location if it was fetched less than a minute ago
    public void loadHomeWeather(boolean forceRequest) {
        // The state is reset to 0 so that a fresh lookup stamps its time in updateHomeWeather.
        homeLocation.state = 0;
        long lastTime = prefs.getLong("last_time_get_home_location", 0);
        // The cache window is 60,000 ms: a location saved 45 s ago (45,000 ms) is reused, one
        // saved 90 s ago falls through to a new lookup.
        if (System.currentTimeMillis() - lastTime < 60_000) {
            String json = prefs.getString("home_location_model", null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    homeLocation = WeatherUtils.fromJson(json);
                    homeLocation.state = 1;
                    // A cached model without a location key is ignored, and the code below does a
                    // new lookup.
                    if (!TextUtils.isEmpty(homeLocation.getLocationKey())) {
                        updateHomeWeather();
                        // Even with cached data shown, the user is still warned about a lost
                        // connection or, on a forced load, a disabled location provider.
                        if (!WeatherUtils.isNetworkAvailable(this)) {
                            showNetworkDialog();
                        } else if (hasLocationPermission()) {
                            if (!isLocationProviderEnabled() && forceRequest) {
                                showGpsDialog();
                            }
                        }
                        return;
                    }
                } catch (JSONException e) {
                    // Unreadable cached JSON is only logged, and the code falls through to a new
                    // lookup.
                    e.printStackTrace();
                }
            }
        }
        // Decision order: without network the network dialog is shown; without permission the IP
        // lookup runs; with a provider on, the fused flow runs; with no provider, a forced load
        // shows the GPS dialog and an unforced one uses the IP lookup.
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (hasLocationPermission()) {
                if (isLocationProviderEnabled()) {
                    requestLocationSettings();
                } else {
                    if (forceRequest) {
                        showGpsDialog();
                    } else {
                        requestLocationFromIp();
                    }
                }
            } else {
                requestLocationFromIp();
            }
        } else {
            showNetworkDialog();
        }
    }

    @SuppressLint("MissingPermission")
    public void requestLocationSettings() {
        // Resetting the flag lets a later MSG_LOCATION_FAILED try the IP lookup once before giving
        // up.
        locationRequested = false;
        showLoading();
        // Both listeners are bound to the activity, so they are removed when it stops.
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(this, this::onLocationSettingsSuccess)
                .addOnFailureListener(this, this::onLocationSettingsFailure);
    }

    private void onLocationSettingsSuccess(LocationSettingsResponse locationResponse) {
        AppLog.log(TAG, "location setting success");
        // The last known fix is tried first, since it returns without waiting for a new fix.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this::handleLastLocation)
                .addOnFailureListener(this::requestUpdatesFallback);
    }

    private void requestUpdatesFallback(Exception e) {
        // If the last-fix task fails, the code falls back to live updates, which locationCallback
        // stops after the first fix.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
                Looper.myLooper());
    }

    private void handleLastLocation(Location location) {
        if (location != null) {
            updateLocation(location);
        } else {
            // A null last location means the provider has no recent fix, so live updates are
            // requested instead.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
                    Looper.myLooper());
        }
    }

    private void onLocationSettingsFailure(Exception e) {
        // The failure is read as an ApiException to get its status code.
        int statusCode = ((ApiException) e).getStatusCode();
        AppLog.log(TAG, "location setting fail " + statusCode);
        switch (statusCode) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    ResolvableApiException rae = (ResolvableApiException) e;
                    // The system dialog lets the user turn on the needed settings; its result
                    // returns as REQUEST_RESOLVE_LOCATION, where OK reloads and anything else uses
                    // the IP lookup.
                    rae.startResolutionForResult(this, REQUEST_RESOLVE_LOCATION);
                } catch (IntentSender.SendIntentException | ClassCastException ignored) {
                }
                break;
            default:
                // Any other status, such as settings that can't be changed, goes straight to the
                // IP lookup.
                requestLocationFromIp();
                break;
        }
    }

    private void requestLocationFromIp() {
        // Without network the call does nothing: no overlay is shown and locationRequested keeps
        // its value.
        if (!WeatherUtils.isNetworkAvailable(this)) {
            return;
        }

        AppLog.log(TAG, "getLocationFromIp");
        showLoading();
        // Set before the request, so a MSG_LOCATION_FAILED arriving after this point shows the
        // no-data dialog rather than starting another IP lookup.
        locationRequested = true;
        // The HTTP fetch runs on the I/O scheduler and its body is handled on the main thread; any
        // error only hides the overlay.
        Observable.fromCallable(MainActivity::fetchIpLocation)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyIpLocation, error -> hideLoading());
    }

    private void applyIpLocation(String json) {
        if (json == null) {
            return;
        }
        if (TextUtils.isEmpty(json)) {
            hideLoading();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Expects lat, lon, city and country fields. A missing one throws JSONException, and
            // nothing after that point runs; the loading overlay is cleared.
            homeLocation.setLatitude(jsonObject.getDouble("lat"));
            homeLocation.setLongitude(jsonObject.getDouble("lon"));
            // The response fields form the name, e.g. city Lyon and country France give
            // "Lyon, France". A geocoded name, looked up off the main thread, wins; the weather
            // update follows on the main thread.
            homeLocation.name = jsonObject.getString("city") + ", "
                    + jsonObject.getString("country");
            // The geocoded name is resolved off the main thread and then updateHomeWeather runs on
            // the main thread; the city preference below is written before that finishes.
            Observable.fromCallable(this::resolveCityName)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onHomeLocationResolved);
            // Only the city field is stored, not the combined name or the geocoded one.
            prefs.putString("cur_city_name",
                    jsonObject.getString("city"));
        } catch (JSONException e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    public void stopLocationUpdates() {
        // The completion callback does nothing; removal is not awaited.
        fusedLocationClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(this, MainActivity::onRemoveUpdatesComplete);
    }

    /**
     * Public entry point for a location check: with the permission granted it goes straight to
     * checkLocationAndFetch, otherwise it asks for the permission first.
     */
    public void checkLocationPermission() {
        if (hasLocationPermission()) {
            checkLocationAndFetch();
        } else {
            permissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(this::onLocationPermissionResult);
        }
    }

    private void onLocationPermissionResult(Boolean granted) throws Throwable {
        if (granted) {
            checkLocationAndFetch();
        } else {
            // The dialog is given REQUEST_LOCATION_PERMISSION, which onActivityResult handles by
            // re-checking the permission, and its callback falls back to the IP lookup.
            AppUtils.showPermissionDeniedDialog(this, REQUEST_LOCATION_PERMISSION,
                    this::onPermissionDenied);
        }
    }

    private void checkLocationAndFetch() {
        // Unlike loadHomeWeather, this path never reads the cache and shows the GPS dialog
        // whenever no provider is on.
        if (!WeatherUtils.isNetworkAvailable(this)) {
            showNetworkDialog();
        } else if (isLocationProviderEnabled()) {
            requestLocationSettings();
        } else {
            showGpsDialog();
        }
    }

    private void onPermissionDenied(DialogInterface dialog, int which) {
        requestLocationFromIp();
    }

    public void updateHomeWeather() {
        AppLog.debug(TAG, "updateHomeWeather");
        // Only a new lookup (state 0) stamps the time, so a restored location (1) or a far-moved
        // one (2) leaves the previous stamp, and so the cache window, as it was.
        if (homeLocation.state == 0) {
            prefs.putLong("last_time_get_home_location", System.currentTimeMillis());
        }
        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.layout_main);
        // With the pager on screen the home page is replaced directly; otherwise, for example
        // while the setup page is shown, the model goes to WeatherService as an extra.
        if (fragment instanceof HomePagerFragment) {
            ((HomePagerFragment) fragment).replaceHomeLocation(homeLocation);
        } else {
            Intent intent = new Intent(this, WeatherService.class);
            intent.putExtra("LocationModel", homeLocation);
            intent.setAction(WeatherService.ACTION_WEATHER_HOME);
            try {
                // startService can throw when the app is not allowed to start a service; the
                // exception is logged so the activity keeps running.
                startService(intent);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void initLocationClients() {
        // The home model is always index 0 with type "home", and its object lasts for the whole
        // activity until loadHomeWeather replaces it with a cached copy.
        homeLocation = new LocationModel();
        homeLocation.setIndex(0);
        homeLocation.setType("home");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                // When the provider reports no fix is available, the IP lookup takes over and
                // updates stop, so the two routes do not both finish.
                if (!locationAvailability.isLocationAvailable()) {
                    AppLog.log(TAG, "onLocationAvailability");
                    requestLocationFromIp();
                    stopLocationUpdates();
                }
            }

            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);
                AppLog.log(TAG, "onLocationResult");
                // The first delivered fix is used and updates are removed at once, so each request
                // yields at most one location.
                updateLocation(locationResult.getLastLocation());
                stopLocationUpdates();
            }
        };
        // High accuracy, a 10 s interval with a 5 s minimum, and a 90,000 ms duration, after which
        // the request ends even if no fix arrived.
        locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY,
                UPDATE_INTERVAL_MS)
                .setDurationMillis(90000L)
                .setMinUpdateIntervalMillis(MIN_UPDATE_INTERVAL_MS)
                .build();
        // The settings request is built from the same location request, so the settings check
        // covers exactly what the updates need.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();

    }

    // True when the point lies more than 20 km from the current home location
    private boolean isFarFromHome(double lat, double lng) {
        // A null home counts as far, so the first fix would be marked as a move.
        if (homeLocation == null) {
            return true;
        }
        Location locationA = new Location("point A");
        locationA.setLatitude(lat);
        locationA.setLongitude(lng);
        Location locationB = new Location("point B");
        locationB.setLatitude(homeLocation.getLatitude());
        locationB.setLongitude(homeLocation.getLongitude());
        // Distances are in metres: a fix 25,000 m from home gives true, and one 15,000 m away
        // gives false.
        float distance = locationA.distanceTo(locationB);
        AppLog.debug(TAG, distance + "m");
        return distance > 20_000;
    }

    private static String fetchIpLocation() throws Exception {
        // Runs on the I/O scheduler from requestLocationFromIp and returns the raw response body
        // that applyIpLocation parses.
        return HttpClient.fetch("http://ip-api.com/json");
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                REQUEST_GPS_SETTINGS);
    }

    private void onGpsCancel(DialogInterface dialog, int which) {
        requestLocationFromIp();
    }

    private void openWifiSettings(DialogInterface dialog, int which) {
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),
                REQUEST_WIFI_SETTINGS);
    }

    private void onNetworkCancel(DialogInterface dialog, int which) {
        requestLocationFromIp();
    }

    private static void onRemoveUpdatesComplete(Task<Void> task) {
    }

    private void onHomeLocationResolved(Boolean success) throws Throwable {
        // The Boolean is ignored, and the call runs on the main thread after the name is resolved.
        updateHomeWeather();
    }

    // state: 0 = new lookup, 1 = restored from cache, 2 = moved far from the previous position
    private void updateLocation(Location location) {
        currentLocation = location;
        // The distance is measured against the old coordinates, so this check has to come before
        // they are overwritten below.
        if (isFarFromHome(currentLocation.getLatitude(), currentLocation.getLongitude())) {
            homeLocation.state = 2;
        }
        homeLocation.setLatitude(currentLocation.getLatitude());
        homeLocation.setLongitude(currentLocation.getLongitude());
        // The same geocode-then-update chain as the IP route, so both routes end in
        // updateHomeWeather.
        Observable.fromCallable(this::resolveCityName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onHomeLocationResolved);
    }

    private Boolean resolveCityName() throws Exception {
        // Runs on the I/O thread; an empty result keeps the name already set, such as the city and
        // country from the IP lookup.
        String resolvedName = WeatherUtils.getLocationName(getApplicationContext(),
                homeLocation.getLatitude(), homeLocation.getLongitude());
        if (!TextUtils.isEmpty(resolvedName)) {
            homeLocation.name = resolvedName;
        }
        // Always returns TRUE, so the subscriber always runs updateHomeWeather.
        return Boolean.TRUE;
    }

    private void showNoDataDialog() {
        // With a connection the dialog offers only a restart; without one a short toast is shown
        // instead.
        if (WeatherUtils.isNetworkAvailable(getApplicationContext())) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialog)
                    .setTitle(R.string.title_no_data)
                    .setMessage(R.string.msg_no_data)
                    .setPositiveButton(R.string.restart,
                            this::onRestartClicked)
                    .show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.network_not_found,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void onRestartClicked(DialogInterface dialog, int which) {
        // Restarting goes back through SplashActivity, and this activity finishes so it does not
        // stay on the back stack.
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }
}
