/*
 * Clock widget using layout weather_widget_bg_1; BaseWidget draws time and weather.
 */
package com.dallavan.weather.widget;

import com.lux.weather.forecast.accu.top.R;

public class WeatherWidgetBg1 extends BaseWidget {
    public WeatherWidgetBg1() {
        super(R.layout.weather_widget_bg_1);
    }
}
