package com.bstech.weatherlib.models;

/** A weather summary; no task produces it yet. */
public class WeatherInfo {
}
