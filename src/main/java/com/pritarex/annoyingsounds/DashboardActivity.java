/*
 * Builds the start-screen list from the activity_000_classes array and opens the tapped entry.
 * onCreate fills classNames and a list of titles in the same index order, so a row's position
 * picks its class name directly. Each tap goes through AdManager.interstitialHelper with a
 * Runnable, and openEntry runs inside it. openEntry loads the class by reflection.
 */
package com.pritarex.annoyingsounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: the entries of activity_000_classes by title. A tap shows the interstitial; an
 * activity entry then opens, any other entry runs its runIntent(Context).
 */
public class DashboardActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Filled once in onCreate; onItemClick indexes it by row position.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        // The title for row i comes from index i, which keeps titles[i] paired with classNames[i].
        for(int i = 0; i < classNames.length; i++) {
            titles[i] = AppUtils.getActivityTitle(this, i);
        }
        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        AdManager.loadAds(this, null);
    }

    /**
     * The entry opens as AdManager.interstitialState says, by default once the interstitial closes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read now and held in a final local so the Runnable, which may run later, opens the row
        // that was tapped.
        final String className = classNames[position];
        AdManager.interstitialHelper.showInterstitial(this, new Runnable() {
            @Override
            public void run() {
                openEntry(className);
            }
        });
    }

    private void openEntry(String className) {
        try {
            // Array entries are class names relative to the app package; for example, "Foo"
            // resolves to "<package>.Foo".
            Class<?> entryClass = Class.forName(getPackageName() + "." + className);
            if(Activity.class.isAssignableFrom(entryClass)) {
                startActivity(new Intent(this, entryClass));
            } else {
                // A non-activity entry needs a public no-argument constructor and a public
                // runIntent(Context), because getMethod only finds public methods.
                entryClass.getMethod("runIntent", Context.class).invoke(entryClass.newInstance(), this);
            }
        } catch(ReflectiveOperationException e) {
            // A missing class or method, a failed constructor, or an exception thrown inside
            // runIntent (wrapped as InvocationTargetException) is rethrown unchecked, with the
            // entry name in the message.
            throw new IllegalStateException("Dashboard entry " + className, e);
        }
    }
}
