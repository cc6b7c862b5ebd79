/*
 * A MenuFragment that shows the privacy text and adds no behaviour.
 */
package com.dallavan.weather.ui;

import com.lux.weather.forecast.accu.top.R;

/** The privacy text. */
public class TermsFragment extends MenuFragment {
    public TermsFragment() {
        super(R.string.privacy, R.layout.menu_terms);
    }
}
