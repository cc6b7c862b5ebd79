package com.bstech.weatherlib.models;

/** An air quality or UV index; no task produces it yet. */
public class WeatherIndex {
}
