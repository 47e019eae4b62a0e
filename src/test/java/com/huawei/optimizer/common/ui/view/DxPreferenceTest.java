/*
 * Robolectric tests for DxPreference rows built directly from attribute sets rather than from a
 * layout. row does the inflater's work, shown lists which of six child parts are visible, and the
 * tests cover each row type's parts, switch clicks and the change listener, dependence on another
 * switch row, and the setters.
 */
package com.huawei.optimizer.common.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.systemUninstall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DxPreferenceTest {

    /** A row as the layout inflater makes it from XML with these attributes. */
    private static DxPreference row(String type, String summary, boolean enabled) {
        // Name, summary and enabled are always given; type only when not null, which is how the
        // row with no type attribute is tested.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.name, "Auto clean")
                .addAttribute(R.attr.summary, summary)
                .addAttribute(R.attr.enabled, String.valueOf(enabled));
        if (type != null) {
            attrs.addAttribute(R.attr.type, type);
        }
        DxPreference pref = new DxPreference(RuntimeEnvironment.getApplication(), attrs.build());
        // Constructing the view directly skips the inflater's onFinishInflate callback, so it is
        // called by hand to run whatever the row does there.
        pref.onFinishInflate();
        return pref;
    }

    private static String shown(DxPreference pref) {
        StringBuilder shown = new StringBuilder();
        int[] ids = { R.id.normal_panel, R.id.triangle_panel, R.id.icon, R.id.detail_icon, R.id.more, R.id.toggle };
        String[] names = { "normal", "triangle", "icon", "detail", "more", "toggle" };
        for (int i = 0; i < ids.length; i++) {
            // Visible parts are named in the fixed order of ids and joined by single spaces; for a
            // switch row only normal_panel and toggle are visible, giving "normal toggle".
            if (pref.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                shown.append(shown.length() > 0 ? " " : "").append(names[i]);
            }
        }
        return shown.toString();
    }

    private static TextView text(DxPreference pref, int id) {
        return (TextView) pref.findViewById(id);
    }

    @Test
    public void eachTypeShowsItsParts() {
        // The type decides the parts: switch adds the toggle, none keeps only the normal panel,
        // triangle swaps in the triangle panel, icon adds icon, detail and more, and no type gives
        // normal and more.
        assertEquals("normal toggle", shown(row("switch", "s", true)));
        assertEquals("normal", shown(row("none", "s", true)));
        assertEquals("triangle", shown(row("triangle", "s", true)));
        assertEquals("normal icon detail more", shown(row("icon", "s", true)));
        assertEquals("normal more", shown(row(null, "s", true)));

        DxPreference pref = row("triangle", "Every day", true);
        assertEquals("Auto clean", text(pref, R.id.name).getText().toString());
        assertEquals("Every day", text(pref, R.id.summary).getText().toString());
        // The triangle panel has its own name and summary views, filled with the same text as the
        // normal ones.
        assertEquals("Auto clean", text(pref, R.id.triangle_name).getText().toString());
        assertEquals("Every day", text(pref, R.id.triangle_summary).getText().toString());
        // An empty summary hides the summary view rather than leaving a blank line.
        assertEquals(View.GONE, row(null, "", true).findViewById(R.id.summary).getVisibility());
    }

    @Test
    public void aClickTogglesAnEnabledSwitchRowUnlessAClickListenerTakesIt() {
        final List<Object> changes = new ArrayList<Object>();
        DxPreference pref = row("switch", "s", true);
        pref.setOnPrefenceChangeListener(new DxPreference.OnPrefenceChangeListener() {
            @Override
            public void onChange(DxPreference p, Object value) {
                changes.add(value);
            }
        });

        // Each click on an enabled switch row flips the checked state and calls the change
        // listener with the new value: true, then false.
        assertTrue(pref.performClick());
        assertTrue(pref.isChecked());
        assertTrue(pref.performClick());
        assertFalse(pref.isChecked());
        assertEquals("[true, false]", changes.toString());

        final List<View> clicks = new ArrayList<View>();
        pref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add(v);
            }
        });
        // Once a click listener is set, the click still counts as handled but goes to that
        // listener, and the checked state stays false.
        assertTrue(pref.performClick());
        assertFalse(pref.isChecked());
        assertEquals(1, clicks.size());

        DxPreference disabled = row("switch", "s", false);
        // A row built with enabled false reports the click as unhandled, stays unchecked and shows
        // its name disabled.
        assertFalse(disabled.performClick());
        assertFalse(disabled.isChecked());
        assertFalse(disabled.findViewById(R.id.name).isEnabled());
    }

    @Test
    public void aDependentRowFollowsItsSwitchRowButNoRowDependsOnItself() {
        DxPreference parent = row("switch", "s", true);
        DxPreference child = row(null, "s", true);
        child.setDependence(parent);

        // With the parent switch off, the child rejects clicks and disables its name; a click that
        // checks the parent enables the child again.
        parent.setChecked(false);
        assertFalse(child.performClick());
        assertFalse(child.findViewById(R.id.name).isEnabled());
        parent.performClick();
        assertTrue(child.performClick());
        assertTrue(child.findViewById(R.id.name).isEnabled());

        // A row made to depend on itself does not lock itself: while unchecked it still takes the
        // click.
        parent.setDependence(parent);
        parent.setChecked(false);
        assertTrue(parent.performClick());
    }

    @Test
    public void settersShowWhatTheySetAndEmptyValuesHide() {
        DxPreference pref = row("icon", "s", true);
        pref.setName("Storage");
        pref.setValue("2 GB");
        pref.setIcon(R.drawable.app_mgr_broken_apk);
        assertEquals("Storage", text(pref, R.id.name).getText().toString());
        // getText gives the value just set; after setSummary it gives the summary, so here it
        // shows whichever of the two was set last.
        assertEquals("2 GB", pref.getText().toString());
        assertEquals("2 GB", pref.getValue());
        assertNotNull(((ImageView) pref.findViewById(R.id.icon)).getDrawable());

        // An empty summary hides its view and a non-empty one shows it again.
        pref.setSummary("");
        assertEquals(View.GONE, pref.findViewById(R.id.summary).getVisibility());
        pref.setSummary("Free");
        assertEquals(View.VISIBLE, pref.findViewById(R.id.summary).getVisibility());
        assertEquals("Free", pref.getText().toString());

        // A detail icon id of 0 hides the detail icon; a real drawable id shows it with that
        // drawable.
        pref.setDetailIcon(0);
        assertEquals(View.GONE, pref.findViewById(R.id.detail_icon).getVisibility());
        pref.setDetailIcon(R.drawable.app_mgr_broken_apk);
        assertEquals(View.VISIBLE, pref.findViewById(R.id.detail_icon).getVisibility());
        assertNotNull(((ImageView) pref.findViewById(R.id.detail_icon)).getDrawable());
    }
}
