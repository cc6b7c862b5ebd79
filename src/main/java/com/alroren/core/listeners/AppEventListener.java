/*
 * Declares a no-argument callback that listeners implement to refresh themselves.
 */
package com.alroren.core.listeners;

public interface AppEventListener {
    void onRefresh();
}
