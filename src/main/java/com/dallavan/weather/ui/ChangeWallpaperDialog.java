/*
 * Builds a dialog of twelve wallpaper swatches, in rows of four, plus None and My picture buttons.
 * Every choice goes through choose, which saves wallpaper_number, has MainActivity apply it and
 * dismisses. My picture opens a content picker. The returned image is decoded and written as a PNG
 * to the app's files directory before -2 is chosen.
 */
package com.dallavan.weather.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dallavan.weather.utils.AppPreferences;
import com.dallavan.weather.utils.WeatherUtils;
import com.lux.weather.forecast.accu.top.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Picks one of the twelve wallpapers (0..11), none (-1) or a picture of one's own (-2). */
public class ChangeWallpaperDialog extends DialogFragment {
    private static final int REQUEST_PICTURE = 201;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        // 56 dp in pixels; at density 2.0 each swatch is 112 px square.
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < 12; i++) {
            // A new row starts at 0, 4 and 8, giving three rows; since i starts at 0, row is set
            // before its first addView.
            if (i % 4 == 0) {
                row = new LinearLayout(context);
                content.addView(row);
            }
            // Lambdas need an effectively final variable, so each listener gets its own copy of i.
            int number = i;
            ImageView swatch = new ImageView(context);
            // Drawables are found by name, wallpaper0 through wallpaper11, in the app's package.
            swatch.setImageResource(getResources().getIdentifier("wallpaper" + i, "drawable", context.getPackageName()));
            swatch.setScaleType(ImageView.ScaleType.CENTER_CROP);
            swatch.setPadding(4, 4, 4, 4);
            swatch.setOnClickListener(v -> choose(number));
            row.addView(swatch, size, size);
        }
        Button none = new Button(context);
        none.setText(R.string.none);
        none.setOnClickListener(v -> choose(-1));
        content.addView(none);
        Button picture = new Button(context);
        picture.setText(R.string.my_picture);
        picture.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICTURE));
        content.addView(picture);
        return new AlertDialog.Builder(context, R.style.AppCompatAlertDialog)
                .setTitle(R.string.wallpaper)
                .setView(content)
                .create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Another request, a cancelled pick or a result with no URI ends here without changing the
        // wallpaper.
        if (requestCode != REQUEST_PICTURE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap bitmap = null;
        try (InputStream in = requireContext().getContentResolver().openInputStream(data.getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // decodeStream returns null for data it cannot decode, and a failed open leaves bitmap
        // null too, so both stop here.
        if (bitmap == null) {
            return;
        }
        boolean saved = false;
        try (FileOutputStream out = new FileOutputStream(new File(requireContext().getFilesDir(), WeatherUtils.CUSTOM_WALLPAPER))) {
            // The picture is always stored under the same name, so a new pick replaces the
            // previous one; PNG is lossless and ignores the quality of 100.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -2 is saved only after the file is written, so the preference never points at a picture
        // that failed to save.
        if (saved) {
            choose(-2);
        }
    }

    /**
     * The cast requires the dialog to be hosted by MainActivity, which receives the same number
     * that is saved.
     */
    private void choose(int number) {
        AppPreferences.getInstance().putInt("wallpaper_number", number);
        ((MainActivity) requireActivity()).setWallpaper(number);
        dismiss();
    }
}
