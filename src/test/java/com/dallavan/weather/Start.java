/*
 * Walks the app from a fresh launch as a user would and prints what the home screen shows at the
 * end. After Host.server and Host.launch, a setup screen, when present, is left through its start
 * button, and the location prompt that follows is denied. The test then waits until the
 * temperature view holds something other than the "--" placeholder. It prints the title,
 * temperature, condition and page count, and draws the whole window into a PNG under target.
 */
package com.dallavan.weather;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dallavan.weather.ui.MainActivity;
import com.lux.weather.forecast.accu.top.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: the app from its launcher, as a user goes, until the home weather shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.server();
        MainActivity activity = Host.launch();
        View setup = activity.findViewById(R.id.button_start);
        // The start button exists only on the setup screen, and the permission request it leads to
        // must be recorded before it can be answered.
        if (setup != null) {
            setup.performClick();
            Host.runUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
            Host.answerPermission(activity, false);
        }
        Host.runUntil(() -> activity.findViewById(R.id.text_temperature) != null
                && !"--".contentEquals(((TextView) activity.findViewById(R.id.text_temperature)).getText()));
        ViewPager pager = activity.findViewById(R.id.view_pager);
        System.out.println("title:       " + ((TextView) activity.findViewById(R.id.text_title)).getText());
        System.out.println("temperature: " + ((TextView) activity.findViewById(R.id.text_temperature)).getText());
        System.out.println("condition:   " + ((TextView) activity.findViewById(R.id.text_condition)).getText());
        System.out.println("pages:       " + pager.getAdapter().getCount());
        View root = activity.getWindow().getDecorView();
        // The decor view's laid-out size sets the bitmap size, and the native graphics mode
        // declared on the class makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot:  target/screenshot.png");
    }
}
