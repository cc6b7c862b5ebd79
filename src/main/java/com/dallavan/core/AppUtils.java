/*
 * Gathers stateless helpers that an activity calls for permissions, the store page, email and
 * sharing. Each builds a standard Android intent or dialog, starts another app or screen and
 * returns at once.
 */
package com.dallavan.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class AppUtils {
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Offers the app's settings, returning with requestCode, or cancels to onCancel. */
    public static void showPermissionDeniedDialog(Activity activity, int requestCode, DialogInterface.OnClickListener onCancel) {
        // Not cancelable, so the user must pick Settings or Cancel; Settings opens this package's
        // app details page and returns to onActivityResult with requestCode.
        new AlertDialog.Builder(activity)
                .setMessage("This permission was denied. You can allow it in the app's settings.")
                .setCancelable(false)
                .setPositiveButton("Settings", (dialog, which) -> activity.startActivityForResult(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)), requestCode))
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
    }

    public static void openStorePage(Activity activity) {
        openStorePage(activity, activity.getPackageName());
    }

    public static void openStorePage(Activity activity, String packageName) {
        try {
            // The market scheme is tried first; when no app handles it, ActivityNotFoundException
            // is thrown and the web page for the same package opens instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void sendEmail(Activity activity, String subject, String address) {
        // SENDTO with a mailto URI limits the chooser to email apps, and the subject doubles as
        // the chooser title.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public static void shareApp(Context context, String appId) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + appId);
        // NEW_TASK is needed because context may be a non-activity context, which cannot start an
        // activity without it.
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
