/*
 * Stand-in for an ad network's banner view (outside code that is not part of this app): it
 * fetches nothing and shows a plain grey "Ad" strip once loadAd is called.
 */
package standin.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private int loadCount;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Each call counts as a new ad request.
     */
    public void loadAd() {
        loadCount++;
        setText("Ad " + loadCount);
    }
}
