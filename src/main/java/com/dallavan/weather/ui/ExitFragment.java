/*
 * Inflates the exit confirmation screen and wires its two buttons; the screen keeps no state of
 * its own.
 */
package com.dallavan.weather.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lux.weather.forecast.accu.top.R;

/** The exit screen over layout_exit: exit finishes the activity, cancel pops the screen. */
public class ExitFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_exit, container, false);
        // Finishing the hosting activity closes it at once; nothing is saved first.
        root.findViewById(R.id.btn_exit).setOnClickListener(v -> requireActivity().finish());
        // Cancel pops the top entry of the manager that added this fragment, so it closes this
        // screen only when the screen was added to the back stack.
        root.findViewById(R.id.btn_cancel).setOnClickListener(v -> getParentFragmentManager().popBackStack());
        return root;
    }
}
