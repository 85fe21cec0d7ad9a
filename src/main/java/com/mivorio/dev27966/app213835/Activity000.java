/*
 * Builds the launcher's list entirely in code. Each title resource becomes one row of a plain
 * ListView, and a tap either opens the playlist activity at the same index or runs the store
 * action. No layout resource is involved, so the whole list comes from the two arrays below.
 */
package com.mivorio.dev27966.app213835;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen the launcher opens: the five playlists by title, then the store link.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    private static final Class<?>[] SCREENS = {Audio20680.class, Audio20700.class, Audio20701.class,
            Audio20702.class, Audio20703.class};
    /**
     * TITLES is one entry longer than SCREENS. Its last entry titles the store row, and both
     * arrays must keep the same order.
     */
    private static final int[] TITLES = {R.string.Audio20680_activity_title, R.string.Audio20700_activity_title,
            R.string.Audio20701_activity_title, R.string.Audio20702_activity_title,
            R.string.Audio20703_activity_title, R.string.Market211131_title};

    @Override
    protected void setContentView() {
        String[] entries = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            entries[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 to 4 open a screen. Position 5, past the end of SCREENS, is the store row.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market211131().runIntent(this);
        }
    }
}
