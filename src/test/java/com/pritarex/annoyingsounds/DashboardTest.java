/*
 * Dashboard flow tests. One checks that the list shows every entry from
 * R.array.activity_000_classes and that the first entry opens the sound list with its titles. The
 * other checks that a tap first shows an ad dialog and starts the entry only once that dialog is
 * dismissed.
 */
package com.pritarex.annoyingsounds;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test
    public void dashboardListsEntriesAndOpensTheSoundList() {
        // Services are bound before the sound screen it opens is built.
        AppHost.bindServices();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getAdapter().getCount());
        assertEquals("Annoying Sounds", list.getAdapter().getItem(0));
        assertEquals("Settings", list.getAdapter().getItem(classes.length - 1));

        AppHost.tapEntry(dashboard, 0);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio165829.class.getName(), started.getComponent().getClassName());

        Audio165829 sounds = Robolectric.buildActivity(Audio165829.class, started).setup().get();
        // Idling lets the posted layout work fill the rows.
        shadowOf(sounds.getMainLooper()).idle();
        RecyclerView recycler = (RecyclerView) sounds.findViewById(R.id.recycler);
        String[] titles = sounds.getResources().getStringArray(R.array.Audio165829_track_titles);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        assertTrue(recycler.getChildCount() > 0);
        for(int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = (TextView) recycler.getChildAt(i).findViewById(R.id.row_title);
            // The adapter position of each visible row picks its expected title, so the check
            // holds whichever rows happen to be laid out.
            assertEquals(titles[recycler.getChildAdapterPosition(recycler.getChildAt(i))], title.getText().toString());
        }
    }

    @Test
    public void aTapShowsTheAdAndOpensTheEntryOnceItIsClosed() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, 0, 0);
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ad.isShowing());
        assertEquals("Ad", shadowOf(ad).getMessage().toString());
        // While the ad is showing, no activity has been started yet.
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        ad.dismiss();
        // Idling runs the work queued by the dismiss, which starts the entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Audio165829.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
