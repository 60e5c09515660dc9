/*
 * Checks that Audio437670 opens with three rows from the playlist it loads by itself, shows no
 * current track with 0:00 times, has its options menu items, and shows a toast when asked to go to
 * a current track it does not have.
 */
package com.talveno.taalim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioListScreenTest {
    @Test
    public void screenOpensWithItsPlaylistControlsAndMenu() throws Exception {
        TestHost host = new TestHost();
        Audio437670 activity = Robolectric.buildActivity(Audio437670.class).setup().get();
        host.runStartedServices();

        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create its child rows,
        // which otherwise do not exist in the test.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        // Child 1 is the second row.
        TextView title = list.getChildAt(1).findViewById(R.id.row_title);
        TextView description = list.getChildAt(1).findViewById(R.id.row_description);
        assertEquals("Evening Tone", title.getText().toString());
        assertEquals("A soft low tone", description.getText().toString());

        assertEquals("No Track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.shuffle_mode_on));
        assertNotNull(menu.findItem(R.id.repeat_mode_single));
        // With no track selected, this item only shows a toast.
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
