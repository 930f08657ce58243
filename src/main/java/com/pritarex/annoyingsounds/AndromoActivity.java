package com.pritarex.annoyingsounds;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's entry screens: sets the content, makes R.id.toolbar the action bar, shows the
 * up arrow back to the dashboard when the dashboard lists the screen, and hands the toolbar's
 * colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the dashboard lists an activity, so that up leads back to it.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String dashboardStyle) {
            if(!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parentClassNames = ((AndromoActivity) activity).getParentClassNamesArray();
            return (parentClassNames != null) && Arrays.asList(parentClassNames).contains(activity.getClass().getSimpleName());
        }
    }

    protected abstract void setContentView();

    /**
     * The dashboard's entries, as class names in this package.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * swatchRGB is the toolbar's background, opaque white when it has no plain colour; titleRGB
     * the colour of its title.
     */
    protected void onToolbarSwatchReady(int swatchRGB, int titleRGB) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if(isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if(toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if((actionBar != null) && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The toolbar's colours reach the subclass once its onCreate has built the views, and before
     * the services it binds in onStart can connect.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if(toolbar != null) {
            Drawable background = toolbar.getBackground();
            int swatch = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : Color.WHITE;
            onToolbarSwatchReady(swatch, ThemeUtils.resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes a subclass's onCreateOptionsMenu once it has inflated its items. The base screen has
     * no items of its own to add, whatever withDefaultItems asks.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up finishes the screen, which returns to the dashboard.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
