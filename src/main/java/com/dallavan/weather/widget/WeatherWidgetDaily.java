/*
 * BaseWidget matches this class by name to draw the daily forecast.
 */
package com.dallavan.weather.widget;

import com.lux.weather.forecast.accu.top.R;

public class WeatherWidgetDaily extends BaseWidget {
    public WeatherWidgetDaily() {
        super(R.layout.weather_widget_daily);
    }
}
