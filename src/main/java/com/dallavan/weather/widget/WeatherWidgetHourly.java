/*
 * BaseWidget matches this class by name to draw the hourly forecast.
 */
package com.dallavan.weather.widget;

import com.lux.weather.forecast.accu.top.R;

public class WeatherWidgetHourly extends BaseWidget {
    public WeatherWidgetHourly() {
        super(R.layout.weather_widget_hourly);
    }
}
