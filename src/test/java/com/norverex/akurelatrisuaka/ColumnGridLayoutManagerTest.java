/*
 * Checks that ColumnGridLayoutManager changes its span count to fit the view's width in landscape
 * and keeps the given count in portrait. Each test builds a real activity at the screen set by the
 * Config qualifiers and runs the main looper so that the RecyclerView's layout pass takes place.
 */
package com.norverex.akurelatrisuaka;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ColumnGridLayoutManager in a RecyclerView that fills an activity's window.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Attaches a RecyclerView with a grid of the given count; its first layout has not run yet. */
    private static ColumnGridLayoutManager attachGrid(int columnCount) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, columnCount);
        view.setLayoutManager(manager);
        // setContentView only schedules the layout, so the span count stays at its given value
        // until the main looper runs.
        activity.setContentView(view);
        return manager;
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void landscapeSpanCountFitsTheWidthAfterLayout() {
        ColumnGridLayoutManager manager = attachGrid(2);
        // Attached with width 0: the count waits for the layout.
        assertEquals(2, manager.getSpanCount());

        // Running the main looper lets the pending layout pass give the view its width.
        shadowOf(Looper.getMainLooper()).idle();

        // Screen 640x360 px, the view 640 px wide; target column 360 / 2 = 180.
        // Span 2: 320 (off 140), 3: 213 (off 33), 4: 160 (off 20), 5: 128 (off 52, worse): 4.
        assertEquals(4, manager.getSpanCount());

        // Attached again at the same width: the target stays 180, so the count stays 4.
        RecyclerView view = manager.recyclerView.get();
        // The same view is removed and added again to the same parent, which attaches it a second
        // time.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void portraitSpanCountStaysAsGiven() {
        // The given count of 2 is kept here, even after the layout pass has run.
        ColumnGridLayoutManager manager = attachGrid(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, manager.getSpanCount());
    }
}
