/*
 * Robolectric tests of the Audio20781 screen. A JUnit @Before hook calls Host.reset before every
 * test, and each screen test calls Host.bindScreenServices before building the activity. The tests
 * then check three things: the rows the list shows, that stopping early leaves no bound
 * connections, and that the list drops its adapter when detached. A last test uses reflection to
 * read the decode format the Glide singleton was built with.
 */
package com.mivorio.dev230101.app214417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void screenListsTheTracksOfTheArrays() {
        Host.bindScreenServices();
        // setup() runs create, start, resume and visible, so the RecyclerView has been laid out
        // and has child rows when it is read.
        Audio20781 activity = Robolectric.buildActivity(Audio20781.class).setup().get();
        assertEquals("Soundboard", activity.getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio20781_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Counting laid-out child views rather than adapter items also checks that each title got
        // a row on screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // Each row must carry its title in the standard android.R.id.text1 view, in the same
            // order as the string array.
            TextView row = list.getChildAt(i).findViewById(android.R.id.text1);
            assertEquals(titles[i], row.getText().toString());
        }
    }

    @Test
    public void screenStoppedBeforeItsServicesConnectLetsGoOfThem() {
        Host.bindScreenServices();
        // The screen is stopped without ever being resumed; the empty list of bound connections on
        // the application shadow means stop unbinds even connections that had not yet connected.
        Robolectric.buildActivity(Audio20781.class).create().start().stop();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void detachedListDropsItsAdapter() {
        Host.bindScreenServices();
        Audio20781 activity = Robolectric.buildActivity(Audio20781.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is read through reflection with setAccessible;
        // PREFER_ARGB_8888 is the value expected from the module the manifest declares.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
