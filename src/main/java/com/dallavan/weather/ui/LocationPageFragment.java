/*
 * Draws one location's weather on a pager page and keeps it current. On creation the page reads
 * its LocationModel from the arguments and registers with ListenerRegistry. onViewCreated draws
 * whatever is cached for the key and starts WeatherService for a location that already has a
 * location key. Results come back through the three WeatherDataListener callbacks, which replace
 * the current, hourly or daily data and redraw only the part they touch. The host calls
 * showWeather, onSelected and refreshLocation to switch the location, redraw or locate home again.
 */
package com.dallavan.weather.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bstech.weatherlib.models.CurrentCondition;
import com.bstech.weatherlib.models.DailyWeather;
import com.bstech.weatherlib.models.HourlyWeather;
import com.bstech.weatherlib.models.LocationModel;
import com.bstech.weatherlib.tasks.CurrentConditionTask;
import com.bstech.weatherlib.tasks.DailyWeatherTask;
import com.bstech.weatherlib.tasks.HourlyWeatherTask;
import com.dallavan.weather.services.WeatherService;
import com.dallavan.weather.utils.WeatherUtils;
import com.lux.weather.forecast.accu.top.R;

import java.util.Calendar;
import java.util.List;

import listener.ListenerRegistry;
import listener.WeatherDataListener;

/**
 * One page of the pager: the weather of one location. Results reach it as the listener
 * "tab_" + key; it draws what is saved under the key in the stored unit.
 */
public class LocationPageFragment extends Fragment implements WeatherDataListener {
    /**
     * The location shown; updateWeather replaces it, and the registered key and cached data follow
     * the new one.
     */
    private LocationModel model;
    /**
     * Last known data for the page; each is null until loaded or delivered, and the refresh
     * methods draw "--" or an empty text for null.
     */
    private CurrentCondition current;
    private List<HourlyWeather> hourly;
    private List<DailyWeather> daily;
    private View progress;
    private TextView textTemperature, textCondition, textUpdated, textHourly, textDaily, textDetails;

    public static LocationPageFragment newInstance(LocationModel model) {
        LocationPageFragment fragment = new LocationPageFragment();
        Bundle args = new Bundle();
        args.putParcelable("LocationModel", model);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model must come through newInstance; without arguments requireArguments throws.
        model = requireArguments().getParcelable("LocationModel");
        ListenerRegistry.getInstance().register(this, "tab_" + model.getKey());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_location, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        progress = view.findViewById(R.id.progress_loading);
        textTemperature = view.findViewById(R.id.text_temperature);
        textCondition = view.findViewById(R.id.text_condition);
        textUpdated = view.findViewById(R.id.text_updated);
        textHourly = view.findViewById(R.id.text_hourly);
        textDaily = view.findViewById(R.id.text_daily);
        textDetails = view.findViewById(R.id.text_details);
        // The view fields are looked up before any refresh, because the refresh methods check only
        // getView() and then use these fields directly.
        reloadData();
        refreshTheme();
        refreshContent();
        // A saved location has its key and is fetched at once; home waits for MainActivity's fix.
        if (model.getLocationKey() != null) {
            updateWeather(model);
        }
    }

    /** A new location for this page: shows what is saved for it and fetches its weather. */
    public void showWeather(LocationModel location) {
        // updateWeather swaps the model first, so reloadData reads the cache of the new key; the
        // spinner is shown last and is hidden again by onCurrentConditionPackage.
        updateWeather(location);
        reloadData();
        refreshContent();
        setLoading(true);
    }

    /** Fetches the location's weather through WeatherService. */
    public void updateWeather(LocationModel location) {
        model = location;
        // Registering under the new key lets the service's results for this location reach the
        // page.
        ListenerRegistry.getInstance().register(this, "tab_" + model.getKey());
        Intent intent = new Intent(requireContext(), WeatherService.class)
                .setAction(WeatherService.ACTION_WEATHER_HOME)
                .putExtra("LocationModel", model);
        // A failed start is only logged; the page then keeps showing its cached data.
        try {
            requireContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void setLoading(boolean loading) {
        // progress is null before onViewCreated, so calls made earlier do nothing.
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /** Re-reads the data saved under the location's key. */
    public void reloadData() {
        // With no context, because the page is detached, or with no key, the cached fields keep
        // their old values.
        if (getContext() == null || model.getKey() == null) {
            return;
        }
        current = CurrentConditionTask.load(getContext(), model.getKey());
        hourly = HourlyWeatherTask.load(getContext(), model.getKey());
        daily = DailyWeatherTask.load(getContext(), model.getKey());
    }

    public void refreshHeader() {
        if (getView() == null) {
            return;
        }
        // A null current shows "--" and empty texts; the update time is in seconds since the epoch
        // and is drawn as hours and minutes.
        textTemperature.setText(current == null ? "--" : WeatherUtils.formatTemperature(current.temperature));
        textCondition.setText(current == null ? "" : current.text);
        textUpdated.setText(current == null ? "" : WeatherUtils.formatTime(current.time, "HH:mm"));
    }

    public void refreshHourly() {
        if (getView() != null) {
            textHourly.setText(hourly == null ? "" : WeatherUtils.formatHourly(hourly));
        }
    }

    public void refreshDaily() {
        if (getView() != null) {
            textDaily.setText(daily == null ? "" : WeatherUtils.formatDaily(daily));
        }
    }

    public void refreshDetails() {
        if (getView() != null) {
            textDetails.setText(current == null ? "" : getString(R.string.humidity, current.humidity));
        }
    }

    /** A day or night tint, by the hour now. */
    public void refreshTheme() {
        if (getView() != null) {
            // Hours 6 through 17 count as day: 17:59 gives the day tint, while 18:00 and 5:59 give
            // night.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            getView().setBackgroundResource(hour >= 6 && hour < 18 ? R.color.page_day : R.color.page_night);
        }
    }

    public void refreshContent() {
        refreshHeader();
        refreshHourly();
        refreshDaily();
        refreshDetails();
    }

    /** The page was selected, or a minute passed while it is shown. */
    public void onSelected() {
        refreshTheme();
        refreshContent();
    }

    /** Page 0 asks the activity to locate home again. */
    public void refreshLocation() {
        // Only page 0 locates again, and only when hosted by MainActivity; every other page does
        // nothing here.
        if (model.getPosition() == 0 && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).loadHomeWeather(false);
        }
    }

    @Override
    public void onCurrentConditionPackage(CurrentCondition currentCondition, LocationModel locationModel) {
        // Any current-condition answer ends the spinner, even a null one, so a failed fetch does
        // not leave it running.
        setLoading(false);
        // The answer also ends MainActivity's loading overlay of a location request.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideLoading();
        }
        // A null result leaves the previous data on screen.
        if (currentCondition != null) {
            current = currentCondition;
            refreshHeader();
            refreshDetails();
        }
    }

    @Override
    public void onHourlyWeatherPackage(List<HourlyWeather> hourlyWeatherList, LocationModel locationModel) {
        // A null list keeps the old one; a non-null list replaces it, even an empty one, which
        // then draws an empty text.
        if (hourlyWeatherList != null) {
            hourly = hourlyWeatherList;
            refreshHourly();
        }
    }

    @Override
    public void onDailyWeatherPackage(List<DailyWeather> dailyWeatherList, LocationModel locationModel) {
        if (dailyWeatherList != null) {
            daily = dailyWeatherList;
            refreshDaily();
        }
    }
}
