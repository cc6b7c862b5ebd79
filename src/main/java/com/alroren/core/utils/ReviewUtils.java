/*
 * Asks the Play Core ReviewManager for a review flow and, once that request completes
 * successfully, launches it on the activity; a failed request only logs review_flow_failed.
 */
package com.alroren.core.utils;

import android.app.Activity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/** In-app review through the Play store. */
public class ReviewUtils {
    public static void requestReview(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                manager.launchReviewFlow(activity, task.getResult());
            } else {
                AnalyticsLogger.logEvent("review_flow_failed");
            }
        });
    }
}
