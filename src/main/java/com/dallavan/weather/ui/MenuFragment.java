/*
 * Gives every drawer screen the same frame: a title, a Back button and the subclass's own layout
 * inflated inside it. Subclasses pass their title and content layouts to the constructor and add
 * behaviour in onViewCreated. close pops the screen and then runs the optional onClose callback.
 */
package com.dallavan.weather.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lux.weather.forecast.accu.top.R;

/** A drawer screen: a title bar with Back over its content, on the back stack of layout_main. */
public abstract class MenuFragment extends Fragment {
    private final int titleRes, contentRes;
    /** Runs once the screen has closed; may be null. */
    protected Runnable onClose;

    protected MenuFragment(int titleRes, int contentRes) {
        this.titleRes = titleRes;
        this.contentRes = contentRes;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_menu, container, false);
        ((TextView) root.findViewById(R.id.text_menu_title)).setText(titleRes);
        // Attaching the content to menu_content puts the subclass layout inside the frame, so a
        // subclass can find its views from the root passed to onViewCreated.
        inflater.inflate(contentRes, root.findViewById(R.id.menu_content), true);
        root.findViewById(R.id.button_back).setOnClickListener(v -> close());
        return root;
    }

    public void close() {
        // The immediate pop removes the screen before onClose runs, so the callback runs with the
        // screen below already back in place.
        getParentFragmentManager().popBackStackImmediate();
        if (onClose != null) {
            onClose.run();
        }
    }
}
