/*
 * Implements WeatherDataListener by appending each delivered value, null included, to one list per
 * kind. A test can register it and later count or inspect the deliveries in order.
 */
package com.dallavan.weather;

import com.bstech.weatherlib.models.CurrentCondition;
import com.bstech.weatherlib.models.DailyWeather;
import com.bstech.weatherlib.models.HourlyWeather;
import com.bstech.weatherlib.models.LocationModel;

import java.util.ArrayList;
import java.util.List;

import listener.WeatherDataListener;

/** Records what a weather listener receives; null stands for a failed result. */
public class Recorder implements WeatherDataListener {
    /**
     * The lists hold Object so that a null entry records a failed result and a list entry a
     * successful one; weather info, air quality and UV keep the interface's empty defaults and are
     * not recorded.
     */
    public final List<Object> current = new ArrayList<>(), hourly = new ArrayList<>(), daily = new ArrayList<>();

    @Override
    public void onCurrentConditionPackage(CurrentCondition currentCondition, LocationModel locationModel) {
        current.add(currentCondition);
    }

    @Override
    public void onHourlyWeatherPackage(List<HourlyWeather> hourlyWeatherList, LocationModel locationModel) {
        hourly.add(hourlyWeatherList);
    }

    @Override
    public void onDailyWeatherPackage(List<DailyWeather> dailyWeatherList, LocationModel locationModel) {
        daily.add(dailyWeatherList);
    }
}
