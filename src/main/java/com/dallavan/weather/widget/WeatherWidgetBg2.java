/*
 * Clock widget using layout weather_widget_bg_2; BaseWidget draws time and weather.
 */
package com.dallavan.weather.widget;

import com.lux.weather.forecast.accu.top.R;

public class WeatherWidgetBg2 extends BaseWidget {
    public WeatherWidgetBg2() {
        super(R.layout.weather_widget_bg_2);
    }
}
