/*
 * Lets the user manage saved locations from the drawer. LocationsFragment reads the saved list
 * from preferences and draws one row per location. On every add or remove it writes the whole list
 * back, redraws, and tells the LocationListener, which keeps the pager in step. Adding a location
 * geocodes the typed name on an io thread and then asks LocationKeyTask for its key before saving.
 * Saved index i maps to pager page i + 1.
 */
package com.dallavan.weather.ui;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bstech.weatherlib.models.LocationModel;
import com.bstech.weatherlib.tasks.LocationKeyTask;
import com.dallavan.weather.MyApplication;
import com.dallavan.weather.utils.WeatherUtils;
import com.lux.weather.forecast.accu.top.R;

import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONException;

/** The drawer's locations screen. */
public class NavigationFragments {
    /** Told of the saved locations' changes; pager index = saved index + 1, as home is page 0. */
    public interface LocationListener {
        void onLocationAdded(LocationModel location);

        void onLocationRemoved(LocationModel location, int index);

        void setCurrentPage(int index);
    }

    /**
     * Builds the locations screen and hands it the listener that receives add, remove and open
     * events; rows and adds call the listener without a null check.
     */
    public static MenuFragment newAbout(LocationListener listener) {
        LocationsFragment fragment = new LocationsFragment();
        fragment.listener = listener;
        return fragment;
    }

    /** Lists the saved locations; adds one found by name, removes one, opens one's page. */
    public static class LocationsFragment extends MenuFragment {
        private LocationListener listener;
        /**
         * In-memory copy of the saved list; it is changed first and then written out by save().
         */
        private List<LocationModel> saved;
        private LinearLayout list;
        private EditText editName;

        public LocationsFragment() {
            super(R.string.locations, R.layout.menu_locations);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            saved = WeatherUtils.loadLocations(requireContext());
            list = view.findViewById(R.id.list_locations);
            editName = view.findViewById(R.id.edit_location_name);
            view.findViewById(R.id.button_add).setOnClickListener(v -> addLocation());
            showList();
        }

        private void showList() {
            list.removeAllViews();
            for (int i = 0; i < saved.size(); i++) {
                // A per-iteration copy, because the lambdas need an effectively final index.
                int index = i;
                LinearLayout row = new LinearLayout(requireContext());
                TextView name = new TextView(requireContext());
                name.setText(saved.get(i).name);
                name.setTextSize(18);
                // Width 0 with weight 1 lets the name fill the row's free width next to the Remove
                // button; -2 is WRAP_CONTENT for the height.
                name.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                // Closing first brings the pager's views back, so the page is set on them.
                name.setOnClickListener(v -> {
                    close();
                    listener.setCurrentPage(index + 1);
                });
                Button remove = new Button(requireContext());
                remove.setText(R.string.remove);
                remove.setOnClickListener(v -> removeLocation(index));
                row.addView(name);
                row.addView(remove);
                list.addView(row);
            }
        }

        private void addLocation() {
            String query = editName.getText().toString().trim();
            // A blank or whitespace-only name does nothing.
            if (query.isEmpty()) {
                return;
            }
            Geocoder geocoder = new Geocoder(requireContext());
            // The geocoder call blocks, so it runs on an io thread; the result or error arrives on
            // the main thread, where an error shows the not-found toast.
            Observable.fromCallable(() -> geocoder.getFromLocationName(query, 1))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(addresses -> onPlaceFound(query, addresses), e -> notFound());
        }

        private void onPlaceFound(String query, List<Address> addresses) {
            // No match, or a screen that was closed while geocoding, ends in notFound, which shows
            // nothing when there is no context.
            if (addresses.isEmpty() || getContext() == null) {
                notFound();
                return;
            }
            Address address = addresses.get(0);
            LocationModel model = new LocationModel(address.getLatitude(), address.getLongitude());
            // Falls back to the typed text when the address has no locality.
            model.name = address.getLocality() != null ? address.getLocality() : query;
            // The new location's index is the page it will get: with 2 saved, it becomes page 3.
            model.setIndex(saved.size() + 1);
            LocationKeyTask.execute(requireContext(), MyApplication.provider, model, new LocationKeyTask.Callback() {
                @Override
                public void onFailed() {
                    notFound();
                }

                @Override
                public void onSuccess(LocationModel found) {
                    // The list and the text field change, and the listener hears of the new
                    // location, only when save() succeeds; save() has already redrawn the list by
                    // then.
                    saved.add(found);
                    if (save()) {
                        editName.setText("");
                        listener.onLocationAdded(found);
                    }
                }
            });
        }

        private void removeLocation(int index) {
            // Saved index 0 is pager page 1, hence the index + 1 passed on.
            LocationModel removed = saved.remove(index);
            if (save()) {
                listener.onLocationRemoved(removed, index + 1);
            }
        }

        private boolean save() {
            // Writes the whole list; on a JSONException nothing is redrawn, and returning false
            // makes the callers skip the listener.
            try {
                WeatherUtils.saveLocations(requireContext(), saved);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            showList();
            return true;
        }

        private void notFound() {
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
