package com.mivorio.dev27966.app213835;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void smoke() {
        Audio20700 screen = Host.open(Audio20700.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        System.out.println("rows " + list.getChildCount() + " adapter " + list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        Host.pump();
        System.out.println("state " + Host.player().getState());
        System.out.println("title " + ((TextView) screen.findViewById(R.id.track_title)).getText());
    }
}
