package app.galnolor.cashflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helper: whether a view tree shows a text. */
final class TextDump {
    static boolean has(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
