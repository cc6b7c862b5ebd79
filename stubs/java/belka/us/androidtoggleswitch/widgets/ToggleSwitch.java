/* Stand-in for a toggle switch widget, which is not served here: one label per entry of
 * android:entries, exactly one of them checked. */
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToggleSwitch extends LinearLayout {
    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }

    private OnToggleSwitchChangeListener listener;
    private int checked = -1;

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        int entries = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entries", 0);
        CharSequence[] labels = entries == 0 ? new CharSequence[0] : context.getResources().getTextArray(entries);
        for (int i = 0; i < labels.length; i++) {
            TextView label = new TextView(context);
            label.setText(labels[i]);
            label.setGravity(Gravity.CENTER);
            int position = i;
            label.setOnClickListener(v -> {
                if (position != checked) {
                    setCheckedTogglePosition(position);
                    if (listener != null) {
                        listener.onToggleSwitchChangeListener(position, true);
                    }
                }
            });
            addView(label);
        }
    }

    public void setTogglePadding(int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setPadding(left, top, right, bottom);
        }
    }

    /** Checks a label without telling the listener. */
    public void setCheckedTogglePosition(int position) {
        checked = position;
        for (int i = 0; i < getChildCount(); i++) {
            TextView label = (TextView) getChildAt(i);
            // The colours are fixed here, while the library takes the checked and unchecked
            // colours from the layout's attributes.
            label.setBackgroundColor(i == position ? Color.rgb(0x1E, 0x5A, 0xA8) : Color.rgb(0xE0, 0xE6, 0xEE));
            label.setTextColor(i == position ? Color.WHITE : Color.rgb(0x22, 0x22, 0x22));
        }
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        this.listener = listener;
    }
}
