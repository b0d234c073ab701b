/*
 * Exercises PZSettingsActivity's form with a plain Application: fields are found by their hint or
 * text, filled and submitted, and results are read from the EvteNiaClient shared preferences. One
 * test checks that Save finishes the activity, stores the server, both ports and the PZ flag, and
 * that a fresh activity shows them again. The other checks that an emptied port still lets the
 * other values save and that Cancel stores nothing.
 */
package com.evtenia.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PZSettingsActivityTest {

    /**
     * Depth-first, pre-order search from v for the first view of the given type whose label equals
     * text; returns null when none matches.
     */
    private static <T extends TextView> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v)) {
            TextView t = (TextView) v;
            // The hint wins over the text, so an EditText is still found by its hint after setText
            // has changed its contents.
            if (text.contentEquals(t.getHint() != null ? t.getHint() : t.getText())) return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private PZSettingsActivity open() {
        return Robolectric.buildActivity(PZSettingsActivity.class).setup().get();
    }

    private SharedPreferences prefs(PZSettingsActivity a) {
        return a.getSharedPreferences("EvteNiaClient", 0);
    }

    @Test
    public void saveStoresTheFormAndTheFormShowsItAgain() {
        PZSettingsActivity a = open();
        View root = a.findViewById(android.R.id.content);
        find(root, EditText.class, "pz dev server ip").setText("10.0.0.7");
        find(root, EditText.class, "metrics server ip").setText("10.0.0.8");
        find(root, CheckBox.class, "Use PZ").setChecked(true);
        find(root, Button.class, "Save").performClick();

        assertTrue(a.isFinishing());
        SharedPreferences p = prefs(a);
        assertEquals("10.0.0.7", p.getString("dev_server", null));
        // No port was typed, so these are the values the form held when it opened.
        assertEquals(8811, p.getLong("dev_port", 0));
        assertEquals(56789, p.getLong("dev_collector_port", 0));
        assertTrue(p.getBoolean("use_pz", false));

        View again = open().findViewById(android.R.id.content);
        assertEquals("10.0.0.7", find(again, EditText.class, "pz dev server ip").getText().toString());
        assertTrue(find(again, CheckBox.class, "Use PZ").isChecked());
    }

    @Test
    public void aBadPortKeepsTheOtherValuesAndCancelSavesNothing() {
        PZSettingsActivity a = open();
        View root = a.findViewById(android.R.id.content);
        find(root, EditText.class, "pz dev server ip").setText("10.0.0.9");
        ((EditText) ((ViewGroup) find(root, EditText.class, "pz dev server ip").getParent()).getChildAt(1)).setText("");
        find(root, CheckBox.class, "Use PZ").setChecked(true);
        find(root, Button.class, "Save").performClick();
        assertEquals("10.0.0.9", prefs(a).getString("dev_server", null));
        assertTrue(prefs(a).getBoolean("use_pz", false));

        PZSettingsActivity b = open();
        find(b.findViewById(android.R.id.content), EditText.class, "pz dev server ip").setText("1.1.1.1");
        find(b.findViewById(android.R.id.content), Button.class, "Cancel").performClick();
        assertTrue(b.isFinishing());
        // Preferences persist within a test, so the value is still the one saved by the first
        // activity.
        assertEquals("10.0.0.9", prefs(b).getString("dev_server", null));
    }
}
