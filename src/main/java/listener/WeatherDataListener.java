/*
 * Defines the callbacks through which weather results for a location arrive. Current, hourly and
 * daily must be implemented, while weather info, air quality and UV default to doing nothing, so
 * an implementer such as Recorder overrides only what it uses.
 */
package listener;

import com.bstech.weatherlib.models.CurrentCondition;
import com.bstech.weatherlib.models.DailyWeather;
import com.bstech.weatherlib.models.HourlyWeather;
import com.bstech.weatherlib.models.LocationModel;
import com.bstech.weatherlib.models.WeatherIndex;
import com.bstech.weatherlib.models.WeatherInfo;

import java.util.List;

/** Receives task results on the main thread; a failed task delivers null. */
public interface WeatherDataListener {
    void onCurrentConditionPackage(CurrentCondition currentCondition, LocationModel locationModel);

    void onHourlyWeatherPackage(List<HourlyWeather> hourlyWeatherList, LocationModel locationModel);

    void onDailyWeatherPackage(List<DailyWeather> dailyWeatherList, LocationModel locationModel);

    /**
     * These empty defaults mean results of these kinds are silently dropped unless overridden.
     */
    default void onWeatherInfoPackage(List<WeatherInfo> namePackageList, LocationModel locationModel) {
    }

    default void onAirQualityPackage(List<WeatherIndex> airQualityList, LocationModel locationModel) {
    }

    default void onUvIndexPackage(List<WeatherIndex> uvList, LocationModel locationModel) {
    }
}
