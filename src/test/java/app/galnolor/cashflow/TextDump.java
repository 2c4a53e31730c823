package app.galnolor.cashflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helper: the view in a tree that shows a text, or whether there is one. */
final class TextDump {
    static boolean has(View v, String text) { return find(v, text) != null; }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }
}
