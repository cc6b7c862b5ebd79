/*
 * Looks up the drawer's unit toggle, name text, menu buttons and divider once, by id, from a given
 * root. Callers then reach them through final fields instead of repeated findViewById calls.
 * MainBinding builds it from the drawer_content view, and bind is the only way to create one.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import com.lux.weather.forecast.accu.top.R;

import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

/** The views of layout drawer_content, written by hand as no binding compiler runs. */
public final class DrawerContentBinding {
    public final ToggleSwitch toggleUnit;
    public final TextView textName;
    public final View buttonAbout, buttonSettings, buttonHelp, buttonWarning, buttonPrivacy, buttonShare,
            buttonRate, buttonFeedback, buttonWallpaper, buttonCloseDrawer, actionDivider;

    /**
     * Every lookup runs here at once; an id absent from the root leaves its field null with no
     * error, since findViewById returns null for it.
     */
    private DrawerContentBinding(View root) {
        toggleUnit = root.findViewById(R.id.toggle_unit);
        textName = root.findViewById(R.id.text_name);
        buttonAbout = root.findViewById(R.id.button_about);
        buttonSettings = root.findViewById(R.id.button_settings);
        buttonHelp = root.findViewById(R.id.button_help);
        buttonWarning = root.findViewById(R.id.button_warning);
        buttonPrivacy = root.findViewById(R.id.button_privacy);
        buttonShare = root.findViewById(R.id.button_share);
        buttonRate = root.findViewById(R.id.button_rate);
        buttonFeedback = root.findViewById(R.id.button_feedback);
        buttonWallpaper = root.findViewById(R.id.button_wallpaper);
        buttonCloseDrawer = root.findViewById(R.id.button_close_drawer);
        actionDivider = root.findViewById(R.id.action_divider);
    }

    public static DrawerContentBinding bind(View root) {
        return new DrawerContentBinding(root);
    }
}
