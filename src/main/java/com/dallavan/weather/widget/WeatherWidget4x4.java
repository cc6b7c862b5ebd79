/*
 * Clock widget using layout weather_widget4x4; BaseWidget draws time and weather.
 */
package com.dallavan.weather.widget;

import com.lux.weather.forecast.accu.top.R;

public class WeatherWidget4x4 extends BaseWidget {
    public WeatherWidget4x4() {
        super(R.layout.weather_widget4x4);
    }
}
