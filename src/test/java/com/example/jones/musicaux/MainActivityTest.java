package com.example.jones.musicaux;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public JukeboxRule server = new JukeboxRule();

    @Test
    public void startsFromTheManifestWithFieldsFromPreferencesAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("roomname", ((EditText) activity.findViewById(R.id.RoomText)).getText().toString());
        assertEquals("djname", ((EditText) activity.findViewById(R.id.DJText)).getText().toString());
        assertEquals("PWord", ((EditText) activity.findViewById(R.id.PWText)).getText().toString());
        ShadowLooper.idleMainLooper();
        assertEquals("Launch", activity.topmenu.findItem(R.id.launchplaylist).getTitle().toString());
    }
}
