/*
 * Builds a RecyclerView with a ColumnGridLayoutManager asked for 3 columns, lays it out in a bare
 * Activity, and reads the span count under screen qualifiers. On an 1800 by 1200 dp landscape
 * screen it expects 5 columns, also after the list is detached and attached again; in portrait it
 * expects the 3 requested.
 */
package com.bramero.blackpink_all_songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private static RecyclerView laidOutList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(recyclerView);
        // Runs the posted layout pass; without it the span count would be read before any
        // measuring.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    private static int spanCount(RecyclerView list) {
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1800dp-h1200dp-land-mdpi")
    public void landscapeFitsColumnsToTheWidthAgainWhenReattached() {
        RecyclerView list = laidOutList();
        assertEquals(5, spanCount(list));

        Activity activity = (Activity) list.getContext();
        // Swapping in another view detaches the list; setting it back attaches it again, which
        // must yield the landscape column count once more.
        activity.setContentView(new View(activity));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, spanCount(list));
    }

    @Test
    @Config(qualifiers = "w1200dp-h1800dp-port-mdpi")
    public void portraitKeepsItsColumnCount() {
        assertEquals(3, spanCount(laidOutList()));
    }
}
