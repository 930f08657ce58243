/*
 * Stand-in for an ad network's full-screen ad (outside code that is not part of this app): load
 * succeeds at once without fetching anything, and show opens a plain dialog that says "Ad".
 */
package standin.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class InterstitialAd {
    public interface Listener {
        void onAdClosed();

        void onAdFailedToShow();
    }

    private boolean loaded;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * An ad that is not loaded fails; one that shows is used up, and closing it tells the listener.
     */
    public void show(Activity activity) {
        if(!loaded) {
            if(listener != null) {
                listener.onAdFailedToShow();
            }
            return;
        }
        loaded = false;
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Ad").setPositiveButton("Close", null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(listener != null) {
                    listener.onAdClosed();
                }
            }
        });
        dialog.show();
    }
}
