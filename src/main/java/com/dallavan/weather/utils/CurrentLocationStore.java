/*
 * Reads the bundled current_location.json resource as text and reports its "in_app_review" flag.
 */
package com.dallavan.weather.utils;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/** The settings shipped with the app in current_location.json: its "name", "id" and "in_app_review". */
public class CurrentLocationStore {
    public static String load() throws Exception {
        try (InputStream in = CurrentLocationStore.class.getResourceAsStream("/current_location.json");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // \A matches only at the start of input, so the single token is the whole file; an
            // empty file throws instead.
            return scanner.useDelimiter("\\A").next();
        }
    }

    public static boolean isInAppReviewEnabled() {
        try {
            return new JSONObject(load()).optBoolean("in_app_review");
        } catch (Exception e) {
            // A missing or unreadable resource, bad JSON and an absent flag all give false.
            return false;
        }
    }
}
