/*
 * Runs a caller's pending action around an interstitial ad, at a point chosen by the subclass's
 * getState: before showing, right after showing, on close, or on close or failure.
 * showInterstitial stores the action and calls the subclass's show, and subclasses report the
 * outcome through onAdClosed and onAdFailed. Each path that runs the action also calls
 * AdManager.onInterstitialFinished. Separately, a static receiver listens for audio state
 * broadcasts and, when awaitingItem is set, stores the item carried by a paused broadcast in
 * shared static fields.
 */
package com.pritarex.annoyingsounds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
    boolean enabled = true;
    /**
     * Set by each showInterstitial call and cleared once it has run, so a stored action runs at
     * most once.
     */
    private Runnable pendingAction;

    /**
     * Static state shared by every helper and the receiver; awaitingItem is a one-shot request
     * that the next paused broadcast fills into currentItem.
     */
    static boolean awaitingItem;
    static boolean paused;
    static AudioItem currentItem;
    static Context appContext;

    private static AudioServiceReceiver audioReceiver;

    /**
     * At most one receiver is kept; repeat calls do nothing until unregisterReceiver clears the
     * field.
     */
    static void registerReceiver(final Context context)
    {
        if (audioReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.pritarex.annoyingsounds.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(final Context context)
    {
        if (audioReceiver != null)
        {
            try
            {
                context.unregisterReceiver(audioReceiver);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if (intent != null && "com.pritarex.annoyingsounds.broadcast.STATE_CHANGED".equals(intent.getAction()))
            {
                final String stateStr = intent.getStringExtra("com.pritarex.annoyingsounds.extra.STATE");
                if (stateStr == null)
                {
                    return;
                }
                final AudioService.PlaybackState state;
                // valueOf needs an exact enum constant name; any other text is ignored.
                try
                {
                    state = AudioService.PlaybackState.valueOf(stateStr);
                }
                catch (IllegalArgumentException e)
                {
                    return;
                }
                switch (state)
                {
                    case Paused:
                        // Take the current item once when one is awaited
                        if (awaitingItem)
                        {
                            currentItem = (AudioItem) intent.getParcelableExtra("com.pritarex.annoyingsounds.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void runPendingAction()
    {
        if (pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);
    protected abstract boolean isLoaded();
    protected abstract boolean show(Activity activity);

    protected void onStart(Activity activity) {}

    /**
     * Subclasses call this when the ad is dismissed; only the two close-based states run the
     * action, but the finish is reported either way.
     */
    protected final void onAdClosed()
    {
        if (getState() == AdState.RUN_ON_CLOSE || getState() == AdState.RUN_ON_CLOSE_OR_FAIL)
        {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void onAdFailed()
    {
        // With RUN_ON_CLOSE a failed ad leaves the action stored until the next showInterstitial
        // replaces it.
        if (getState() == AdState.RUN_ON_CLOSE_OR_FAIL)
        {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    public final boolean showInterstitial(Activity activity, Runnable pendingAction)
    {
        // Replaces any action left over from an earlier call.
        this.pendingAction = pendingAction;

        // Run the action before the ad is shown
        if (getState() == AdState.RUN_BEFORE_SHOW)
        {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        boolean success = show(activity);

        // Run the action now if the ad was not shown or should not wait for it
        if (!success || getState() == AdState.RUN_AFTER_SHOW)
        {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        return success;
    }
}
