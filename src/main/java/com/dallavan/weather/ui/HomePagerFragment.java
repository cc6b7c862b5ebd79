/*
 * Hosts the home screen: a ViewPager with one LocationPageFragment per saved location, with a home
 * entry always inserted at index 0, plus a navigation drawer holding a temperature-unit toggle and
 * menu actions. onViewCreated must set activity and prefs before setupViews, which builds the
 * locations list and the adapter that every other method relies on. The adapter holds the same
 * list instance, so adds, inserts and removals here change its page count directly, and
 * refreshPagerAdapter then pushes models into the cached pages. Unit changes redraw the pages, and
 * reloadAll also refreshes every placed home-screen widget.
 */
package com.dallavan.weather.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dallavan.core.AppUtils;
import com.dallavan.weather.MyApplication;
import com.dallavan.weather.services.WeatherService;
import com.dallavan.weather.utils.AppLog;
import com.dallavan.weather.utils.AppPreferences;
import com.dallavan.weather.utils.CurrentLocationStore;
import com.dallavan.weather.utils.WeatherUtils;
import com.dallavan.weather.widget.BaseWidget;
import com.dallavan.weather.widget.WeatherWidget4x1;
import com.dallavan.weather.widget.WeatherWidget4x2;
import com.dallavan.weather.widget.WeatherWidget4x4;
import com.dallavan.weather.widget.WeatherWidgetBg1;
import com.dallavan.weather.widget.WeatherWidgetBg2;
import com.dallavan.weather.widget.WeatherWidgetDaily;
import com.dallavan.weather.widget.WeatherWidgetHourly;
import com.bstech.weatherlib.models.LocationModel;
import com.alroren.core.utils.AnalyticsLogger;
import com.lux.weather.forecast.accu.top.R;

import databinding.MainBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HomePagerFragment extends Fragment implements NavigationFragments.LocationListener {
    /**
     * Drawer badge that stays visible until dismissWarning stores false under
     * "new_warning_feature".
     */
    private View      newWarningView;
    /**
     * Replaced in setupViews only when the stored JSON yields both "name" and "id".
     */
    private String    appId = "com.bstech.slideshow.videomaker";
    private MainBinding binding;
    private LocationPagerAdapter pagerAdapter;
    private AppPreferences prefs;
    /**
     * The same list object the pager adapter holds. Index 0 is always the home entry, so saved
     * locations start at index 1.
     */
    private List<LocationModel> locations;
    /**
     * Set in onViewCreated by a cast, so every method that calls into the activity needs the view
     * to be created first.
     */
    private MainActivity activity;

    /**
     * Works only on pages the adapter has cached; getPage returns null for pages not yet created
     * or already destroyed, and those are skipped. Afterwards the notification service is
     * restarted if notifications are enabled. startService can throw at runtime, for example when
     * the app may not start services from the background, so that error is caught and printed.
     */
    private void refreshPages() {
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i) != null) {
                LocationPageFragment page = getPage(i);
                if (page != null) {
                    page.reloadData();
                    page.refreshTheme();
                    page.refreshContent();
                }
            }
        }
        if (prefs.getBoolean("enable_notification", false)) {
            Intent intent = new Intent(getContext(), WeatherService.class);
            intent.setAction(WeatherService.ACTION_START_NOTIFICATION);
            try {
                getContext().startService(intent);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each widget class is paired with its own layout; updateWidgetClass skips any class that has
     * no placed instance.
     */
    private void updateWidgets() {
        updateWidgetClass(WeatherWidget4x1.class, R.layout.weather_widget4x1);
        updateWidgetClass(WeatherWidget4x2.class, R.layout.weather_widget4x2);
        updateWidgetClass(WeatherWidget4x4.class, R.layout.weather_widget4x4);
        updateWidgetClass(WeatherWidgetBg1.class, R.layout.weather_widget_bg_1);
        updateWidgetClass(WeatherWidgetBg2.class, R.layout.weather_widget_bg_2);
        updateWidgetClass(WeatherWidgetDaily.class, R.layout.weather_widget_daily);
        updateWidgetClass(WeatherWidgetHourly.class, R.layout.weather_widget_hourly);
    }

    /**
     * The back-stack entry lets Back return to this screen after the menu fragment replaces the
     * layout_main container.
     */
    private void showFragment(MenuFragment fragment) {
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_main, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Reads prefs, so prefs must be assigned first. Also assigns locations and pagerAdapter, which
     * the rest of the fragment uses.
     */
    private void setupViews(View root) {
        newWarningView = root.findViewById(R.id.text_new_prepare);
        // The preference defaults to true, so the badge shows until the warning screen has been
        // opened once.
        if (!prefs.getBoolean("new_warning_feature", true)) newWarningView.setVisibility(View.GONE);

        if (MyApplication.isPremium) hideActionViews();

        // A TextView marquee only scrolls while the view is selected, provided its layout uses
        // that ellipsize mode.
        binding.textTitle.setSelected(true);
        // Both overrides only call super. The toggle is registered as a drawer listener, and
        // syncState is never called here.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(),
                binding.drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        binding.drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // With no stored name the default is "", and setTitle shows that empty text. Only null
        // falls back to the app name.
        String title = prefs.getString("cur_location_name", "");
        setTitle(title);

        // The home entry is inserted ahead of the saved locations, so each saved location's page
        // index is its loaded index plus one.
        locations = WeatherUtils.loadLocations(getContext());
        locations.add(0, new LocationModel(null, title, "HOME", 0));

        pagerAdapter = new LocationPagerAdapter(getChildFragmentManager(), locations);
        binding.viewPager.setAdapter(pagerAdapter);
        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // The title changes only when that page instance is cached; if getPage returns null,
            // neither the title nor onSelected runs.
            @Override
            public void onPageSelected(int position) {
                LocationPageFragment page = getPage(position);
                if (page != null) {
                    if (locations.get(position) != null) {
                        setTitle(locations.get(position).name);
                    }
                    page.onSelected();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // With a limit equal to the page count the pager keeps every page alive, so
        // fragmentsByIndex stays filled and getPage finds a page at every index.
        binding.viewPager.setOffscreenPageLimit(locations.size());

        binding.pageIndicator.setViewPager(binding.viewPager);
        binding.drawerContent.toggleUnit.setTogglePadding(16, 12, 16, 12);
        // Toggle position 0 means Celsius and position 1 the other unit. The default false selects
        // position 1.
        boolean isCelsiusUnit = prefs.getBoolean("is_celsius_unit", false);
        binding.drawerContent.toggleUnit.setCheckedTogglePosition(isCelsiusUnit ? 0 : 1);
        binding.drawerContent.toggleUnit.setOnToggleSwitchChangeListener(this::onTemperatureUnitToggled);
        try {
            // The shipped settings are JSON holding the app's "name" and "id". If loading, parsing or
            // either key fails, the error is logged. appId then keeps its prior value, and if
            // "name" is missing, "id" is not read at all.
            String currentLocationJson  = CurrentLocationStore.load();
            JSONObject jsonObject = new JSONObject(currentLocationJson);
            String name = jsonObject.getString("name");
            appId = jsonObject.getString("id");
            binding.drawerContent.textName.setText(name);
            AppLog.log("xxxxxxxxx", currentLocationJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each click handler only forwards to a package-private method, and other code can call
        // those methods directly.
        binding.buttonMenu.setOnClickListener(this::onMenuClick);

        binding.buttonHome.setOnClickListener(this::onHomeClick);
        binding.drawerContent.buttonAbout.setOnClickListener(this::onAboutClick);
        binding.drawerContent.buttonSettings.setOnClickListener(this::onSettingsClick);
        binding.drawerContent.buttonHelp.setOnClickListener(this::onHelpClick);
        binding.drawerContent.buttonWarning.setOnClickListener(this::onWarningClick);
        binding.drawerContent.buttonPrivacy.setOnClickListener(this::onPrivacyClick);
        binding.drawerContent.buttonShare.setOnClickListener(this::onShareClick);
        binding.drawerContent.buttonRate.setOnClickListener(this::onRateClick);
        binding.drawerContent.buttonFeedback.setOnClickListener(this::onFeedbackClick);
        binding.drawerContent.buttonWallpaper.setOnClickListener(this::onWallpaperClick);
        binding.drawerContent.buttonCloseDrawer.setOnClickListener(this::onCloseDrawerClick);

        AnalyticsLogger.logScreen("on_screen_home");
    }

    /**
     * The checked flag is ignored; only position counts, so position 0 stores true and any other
     * position stores false before the pages redraw.
     */
    private void onTemperatureUnitToggled(int position, boolean checked) {
        prefs.putBoolean("is_celsius_unit", position == 0);
        refreshPages();
    }

    /**
     * Passed to CallbackFragment by dismissWarning, so the home page re-fetches its location when
     * that screen calls back.
     */
    private void refreshFirstPage() {
        LocationPageFragment currentPage = getPage(0);
        if (currentPage != null) currentPage.refreshLocation();
    }

    /**
     * Passed to ProgressFragment by showHelpFragment. It first re-syncs the toggle from the stored
     * unit. It then runs every refresh step on each cached page and updates the widgets, but
     * unlike refreshPages it does not restart the notification service.
     */
    private void reloadAll() {
        boolean isCelsiusUnit = prefs.getBoolean("is_celsius_unit", false);
        binding.drawerContent.toggleUnit.setCheckedTogglePosition(isCelsiusUnit ? 0 : 1);
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i) != null) {
                LocationPageFragment page = getPage(i);
                if (page != null) {
                    page.reloadData();
                    page.refreshHeader();
                    page.refreshHourly();
                    page.refreshDaily();
                    page.refreshDetails();
                    page.refreshTheme();
                    page.refreshContent();
                }
            }
        }

        updateWidgets();
    }

    /**
     * The new page is appended after all existing pages, so the home page stays at index 0.
     */
    private void addLocation(LocationModel location) {
        locations.add(location);
        refreshPagerAdapter();
    }

    /**
     * Indices refer to positions before removal. For example, removing 1 from [home, A, B] leaves
     * [home, B]. The list is cleared and refilled rather than replaced because the adapter holds
     * this exact instance, and a new list would leave its count out of date.
     */
    private void removeLocations(int... indices) {
        List<LocationModel> newLoc = new ArrayList<>();
        for(int i = 0; i < locations.size() ; i ++){
            if(  WeatherUtils.containsIndex(indices,i)){
                AppLog.debug("xxxxxxxxx","xoa phan tu: "+ i);
                continue;
            }
            newLoc.add(locations.get(i));
        }
        locations.clear();
        locations.addAll(newLoc);
        refreshPagerAdapter();
    }

    /**
     * The base pager adapter reports every existing item as unchanged, so notifyDataSetChanged
     * does not rebuild cached pages. Each cached page is therefore handed the model now at its
     * index. A model with a null location key goes through showWeather, and any other model goes
     * through updateWeather.
     */
    private void refreshPagerAdapter() {
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i) != null) {
                LocationPageFragment page = getPage(i);
                if (page != null) {
                    AppLog.log("xxxxx","pager at "+i+"="+locations.get(i));
                    if(locations.get(i).getLocationKey() == null){
                        page.showWeather(locations.get(i));
                    }else{
                        page.updateWeather(locations.get(i));
                    }
                }
            }
        }
        pagerAdapter.notifyDataSetChanged();
        // Raised or lowered to the new count so that every page, including a newly added one,
        // stays retained.
        binding.viewPager.setOffscreenPageLimit(locations.size());
    }

    /**
     * Only null selects the app name; an empty string is shown as it is.
     */
    private void setTitle(String title) {
        if (title == null) {
            binding.textTitle.setText(R.string.app_name);
        } else {
            binding.textTitle.setText(title);
        }
    }

    /**
     * Only widget classes with at least one placed instance are touched. The update broadcast
     * carries those ids and is sent only when BaseWidget.updateWidget returns true.
     */
    private void updateWidgetClass(Class<?> cls, int resId) {
        // requireContext throws IllegalStateException if the fragment is no longer attached.
        Context context = requireContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int appIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, cls));
        if (appIds.length > 0) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), resId);
            ComponentName componentName = new ComponentName(context, cls);
            if (BaseWidget.updateWidget(appWidgetManager, componentName, remoteViews)) {
                Intent intent = new Intent(context, cls);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appIds);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Returns true when the call closed an open start drawer, so the caller knows the action was
     * used up.
     */
    boolean closeDrawerIfOpen() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawers();
            return true;
        }

        return false;
    }

    /**
     * Called from setupViews when MyApplication.isPremium is set.
     */
    void hideActionViews() {
        binding.drawerContent.buttonCloseDrawer.setVisibility(View.GONE);
        binding.drawerContent.actionDivider.setVisibility(View.GONE);
    }

    /**
     * The index must be between 0 and the list size, or List.add throws IndexOutOfBoundsException.
     * Inserting at 0 moves the home entry to index 1.
     */
    public void insertLocation(int index, LocationModel location) {
        locations.add(index, location);
        refreshPagerAdapter();
    }

    /**
     * Jumps to the home page and then lets the activity check location permission.
     */
    void goToHome() {
        binding.viewPager.setCurrentItem(0);
        activity.checkLocationPermission();
    }

    /**
     * Shows the dialog on the activity's fragment manager, then shows an interstitial and closes
     * the drawer.
     */
    void showWallpaperDialog() {
        ChangeWallpaperDialog fragment = new ChangeWallpaperDialog();
        fragment.show(requireActivity().getSupportFragmentManager(), "DialogChangeWallpaper");
        activity.showInterstitialAd();
        binding.drawerLayout.closeDrawers();
    }

    void sendFeedback() {
        AppUtils.sendEmail(activity, getString(R.string.app_name), "support@mail.example");
        binding.drawerLayout.closeDrawers();
    }

    void showAboutFragment() {
        showFragment(NavigationFragments.newAbout(this));
        binding.drawerLayout.closeDrawers();
        activity.showInterstitialAd();
    }

    void shareApp() {
        AppUtils.shareApp(requireContext(), requireContext().getPackageName());
        binding.drawerLayout.closeDrawers();
    }

    /**
     * A null location is ignored. After a location is added, the indicator's observer is told so
     * its dots match the new page count.
     */
    @Override
    public void onLocationAdded(LocationModel location) {
        if (location == null) return;
        addLocation(location);
        binding.pageIndicator.getDataSetObserver().onChanged();
    }

    /**
     * Opens HelpFragment from the settings button; the order of steps matches the other drawer
     * actions.
     */
    void showSettingsFragment() {
        showFragment(HelpFragment.newInstance());
        binding.drawerLayout.closeDrawers();
        activity.showInterstitialAd();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = MainBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * The cast throws ClassCastException if the host is not a MainActivity.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (MainActivity) getActivity();
        prefs = AppPreferences.getInstance();
        setupViews(view);
    }

    /**
     * The flag is computed before removal. With current item 3 and index 1, the flag is true and
     * the pager steps back one from the item it reports after removal. With current item 0 and
     * index 2, the flag is false and the pager does not move. Removing index 0 while the flag is
     * true returns to page 0.
     */
    @Override
    public void onLocationRemoved(LocationModel location, int index) {
        boolean isLocationInFront = binding.viewPager.getCurrentItem() >= index;
        removeLocations(index);
        if (isLocationInFront) {
            if (index == 0) {
                binding.viewPager.setCurrentItem(0);
            } else {
                binding.viewPager.setCurrentItem(binding.viewPager.getCurrentItem() - 1);
            }
        }
        binding.pageIndicator.getDataSetObserver().onChanged();
    }

    /**
     * Only the first call clears the preference and hides the badge; every call still opens the
     * CallbackFragment screen.
     */
    void dismissWarning() {
        if (prefs.getBoolean("new_warning_feature", true)) {
            prefs.putBoolean("new_warning_feature", false);
            newWarningView.setVisibility(View.GONE);
        }

        showFragment(CallbackFragment.newInstance(this::refreshFirstPage));
        activity.showInterstitialAd();
        binding.drawerLayout.closeDrawers();
    }

    /**
     * Opens the store page for this package, then closes the drawer.
     */
    void rateApp() {
        AppUtils.openStorePage(activity, activity.getPackageName());
        binding.drawerLayout.closeDrawers();
    }

    void showHelpFragment() {
        showFragment(ProgressFragment.newInstance(this::reloadAll));
        activity.showInterstitialAd();
        binding.drawerLayout.closeDrawers();
    }

    void showTerms() {
        showFragment(new TermsFragment());
        activity.showInterstitialAd();
        binding.drawerLayout.closeDrawers();
    }

    /**
     * Starts at 1, so the home page is skipped. It uses the same null-key rule as
     * refreshPagerAdapter but does not notify the adapter.
     */
    public void refreshOtherPages() {
        for (int i = 1; i < locations.size(); i++) {
            if (locations.get(i) != null) {
                LocationPageFragment page = getPage(i);
                if (page != null){
                    if(locations.get(i).getLocationKey() == null){
                        page.showWeather(locations.get(i));
                    }else{
                        page.updateWeather(locations.get(i));
                    }
                }
            }
        }
    }

    /**
     * Re-runs the selection hook on the shown page; nothing happens if that page is not cached.
     */
    void refreshCurrentPage() {
        LocationPageFragment currentPage = getPage(binding.viewPager.getCurrentItem());
        if (currentPage != null) {
            currentPage.onSelected();
        }
    }

    /**
     * Guards on an empty list because index 0 must exist before set. The title changes only when
     * the pager actually reports page 0 after the jump.
     */
    void replaceHomeLocation(LocationModel location) {
        if (locations == null || locations.isEmpty())
            return;
        locations.set(0, location);
        binding.viewPager.setCurrentItem(0);
        LocationPageFragment page = getPage(0);
        if (page != null){
            page.showWeather(location);
        }
        if (binding.viewPager.getCurrentItem() == 0)
            setTitle(location.name);
    }

    /**
     * Returns null for any index whose fragment the adapter has not created through getItem or has
     * already destroyed.
     */
    private LocationPageFragment getPage(int index) {
        return pagerAdapter.getPage(index);
    }

    private void onMenuClick(View v) {
        openDrawer();
    }

    private void onFeedbackClick(View v) {
        sendFeedback();
    }

    private void onWallpaperClick(View v) {
        showWallpaperDialog();
    }

    private void onCloseDrawerClick(View v) {
        closeDrawer();
    }

    private void onHomeClick(View v) {
        goToHome();
    }

    private void onAboutClick(View v) {
        showAboutFragment();
    }

    private void onSettingsClick(View v) {
        showSettingsFragment();
    }

    private void onHelpClick(View v) {
        showHelpFragment();
    }

    private void onWarningClick(View v) {
        dismissWarning();
    }

    private void onPrivacyClick(View v) {
        showTerms();
    }

    private void onShareClick(View v) {
        shareApp();
    }

    private void onRateClick(View v) {
        rateApp();
    }

    /**
     * Can return null, in the same way as getPage.
     */
    LocationPageFragment getCurrentPage() {
        return pagerAdapter.getPage(binding.viewPager.getCurrentItem());
    }

    /**
     * Implements the LocationListener callback by moving the pager to the given page.
     */
    @Override
    public void setCurrentPage(int index) {
        binding.viewPager.setCurrentItem(index);
    }

    void openDrawer() {
        binding.drawerLayout.openDrawer(Gravity.START);
    }

    void closeDrawer() {
        binding.drawerLayout.closeDrawers();
    }

    /**
     * Tracks created pages so the fragment can reach them by index. Entries are added only in
     * getItem and removed in destroyItem.
     */
    class LocationPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Keys are the position as a string, for example "2" for the third page.
         */
        private Map<String, Fragment> fragmentsByIndex = new HashMap<>();
        private List<LocationModel> locations;

        LocationPagerAdapter(FragmentManager fm, List<LocationModel> locations) {
            super(fm);
            this.locations = locations;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Builds the page from the model at this position in the shared list and records it
            // under that position.
            LocationPageFragment locationPage = LocationPageFragment.newInstance(locations.get(position));
            fragmentsByIndex.put(position + "", locationPage);
            return locationPage;
        }

        LocationPageFragment getPage(int index) {
            Fragment fragment = fragmentsByIndex.get(index + "");
            if (fragment instanceof LocationPageFragment) {
                return (LocationPageFragment) fragment;
            }
            return null;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.destroyItem(container, position, object);
            // Dropping the entry makes getPage return null for this position until getItem runs
            // for it again.
            fragmentsByIndex.remove(position + "");
        }

        @Override
        public int getCount() {
            // Reads the shared list, so the count follows every add, insert and removal made by
            // the fragment.
            return locations.size();
        }
    }
}
