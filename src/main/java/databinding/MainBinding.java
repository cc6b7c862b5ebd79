/*
 * Inflates layout main and gathers its views, including the nested drawer binding, into final
 * fields. inflate is the entry point. The root must be a DrawerLayout, because the constructor
 * takes it as one and exposes it both as getRoot and as drawerLayout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.lux.weather.forecast.accu.top.R;

import me.relex.circleindicator.CircleIndicator;

/** The views of layout main, written by hand as no binding compiler runs. */
public final class MainBinding {
    private final DrawerLayout rootView;
    public final DrawerLayout drawerLayout;
    public final TextView textTitle;
    public final ViewPager viewPager;
    public final CircleIndicator pageIndicator;
    public final View buttonMenu;
    public final View buttonHome;
    public final DrawerContentBinding drawerContent;

    private MainBinding(DrawerLayout root) {
        rootView = root;
        drawerLayout = root;
        textTitle = root.findViewById(R.id.text_title);
        viewPager = root.findViewById(R.id.view_pager);
        pageIndicator = root.findViewById(R.id.page_indicator);
        buttonMenu = root.findViewById(R.id.button_menu);
        buttonHome = root.findViewById(R.id.button_home);
        // drawer_content is found inside the root and bound as its own DrawerContentBinding, so
        // its buttons are reached through drawerContent.
        drawerContent = DrawerContentBinding.bind(root.findViewById(R.id.drawer_content));
    }

    public static MainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates unattached and adds the view by hand, so attachToParent true needs a non-null
        // parent; the binding's root is this view either way, never the parent.
        View root = inflater.inflate(R.layout.main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The cast throws ClassCastException if the root of main is not a DrawerLayout.
        return new MainBinding((DrawerLayout) root);
    }

    public DrawerLayout getRoot() {
        return rootView;
    }
}
