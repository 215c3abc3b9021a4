package com.norrelio.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import apphost.AppHostServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void serveSampleSite() throws Exception {
        AppHostServer.root = new File("stubs/site");
        AppHostServer.requests.clear();
        AppHostServer.reports.clear();
        AppHostServer.start();
    }

    @Test
    public void startsOnTheLoadingScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_webview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.connection_error).getVisibility());
    }
}
