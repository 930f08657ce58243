/*
 * Robolectric tests of the ads on the sound screen: the banner in contentAdLayout, when the
 * interstitial's pending action runs under each AdState, and the pause broadcast that fills the
 * awaited item. show records a marker before and after showInterstitial, and the action adds its
 * own, so the event list tells whether the action ran before, during or after the show. closeAd
 * dismisses the ad dialog and lets the main thread finish what the close posted.
 */
package com.pritarex.annoyingsounds;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Audio165829 screen;
    private final List<String> events = new ArrayList<>();

    @Before
    public void openScreen() {
        // The helper and its receiver live for the process; each test starts a new one.
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
        // Each test starts with no helper and the RUN_ON_CLOSE_OR_FAIL state, and the failed-ad
        // test depends on that state.
        AdManager.interstitialHelper = null;
        AdManager.interstitialState = AdState.RUN_ON_CLOSE_OR_FAIL;
        // The services are bound before the activity is built, so the activity's binds find them.
        AppHost.bindServices();
        screen = Robolectric.buildActivity(Audio165829.class).setup().get();
        // Lets the work the activity posted during setup run before the tests inspect the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean show(String name) {
        events.add("show " + name);
        boolean shown = AdManager.interstitialHelper.showInterstitial(screen, () -> events.add("run " + name));
        events.add("shown " + name);
        return shown;
    }

    private void closeAd() {
        Dialog ad = ShadowDialog.getLatestDialog();
        // Fails the test when no ad dialog is showing.
        assertTrue(ad.isShowing());
        ad.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        events.add("closed");
    }

    @Test
    public void theBannerShowsInTheAdLayout() {
        LinearLayout adLayout = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        assertEquals("Ad 1", ((TextView) adLayout.getChildAt(0)).getText().toString());
        AdManager.refresh();
        assertEquals("Ad 2", ((TextView) adLayout.getChildAt(0)).getText().toString());
    }

    @Test
    public void thePendingActionRunsAsTheAdStateSays() {
        AdManager.interstitialState = AdState.RUN_BEFORE_SHOW;
        assertTrue(show("a"));
        closeAd();
        AdManager.interstitialState = AdState.RUN_AFTER_SHOW;
        assertTrue(show("b"));
        closeAd();
        AdManager.interstitialState = AdState.RUN_ON_CLOSE;
        assertTrue(show("c"));
        closeAd();
        assertEquals(List.of("show a", "run a", "shown a", "closed", "show b", "run b", "shown b", "closed",
                "show c", "shown c", "run c", "closed"), events);
    }

    @Test
    public void aFailedAdRunsTheActionOnlyUnderCloseOrFail() {
        // Going by the assertion, a's action never runs, and b's action runs inside its
        // showInterstitial call before the dialog is closed.
        show("a");
        show("b");
        closeAd();
        assertEquals(List.of("show a", "shown a", "show b", "run b", "shown b", "closed"), events);

        AdManager.interstitialState = AdState.RUN_ON_CLOSE;
        events.clear();
        show("c");
        // Under RUN_ON_CLOSE neither c's nor d's action runs during show.
        show("d");
        assertEquals(List.of("show c", "shown c", "show d", "shown d"), events);
        closeAd();
        // After the close, d's action is the fifth event, and the next assertion checks that an ad
        // is loaded again.
        assertEquals("run d", events.get(4));
        assertTrue(AdManager.interstitialHelper.isLoaded());
    }

    @Test
    public void aPausedBroadcastHandsOverTheAwaitedItem() {
        // Setting the flag first lets the test check that the pause broadcast clears it and
        // records the item at row 1.
        InterstitialHelperBase.awaitingItem = true;
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Hands the play command from the row click to the bound service; the second call does the
        // same for the pause.
        AppHost.runStartedServices();
        screen.findViewById(R.id.pause).performClick();
        AppHost.runStartedServices();
        assertEquals("Siren", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }
}
