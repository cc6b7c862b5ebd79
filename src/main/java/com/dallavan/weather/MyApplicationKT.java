/*
 * Holds one process-wide AtomicInteger, starting at 0, that callers read and update through
 * getAppState.
 */
package com.dallavan.weather;

import java.util.concurrent.atomic.AtomicInteger;

/** App-wide state; MainActivity sets 1 when it is created. */
public class MyApplicationKT {
    private static final AtomicInteger appState = new AtomicInteger();

    public static AtomicInteger getAppState() {
        return appState;
    }
}
