package net.zalvevia.fcbocholt;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private BackendStub backend;

    @Before
    public void startBackend() throws IOException {
        backend = new BackendStub();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void firstLaunchFetchesConfigAndBuildsTabs() {
        MainActivity activity = Start.launch();

        String app = "/mobileservices/android/net.zalvevia.fcbocholt/1.2.5/";
        assertEquals(Arrays.asList(app + "config.json", app + "home.png", app + "news.png", app + "shop.png"),
                backend.requests);
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(2, activity.getSharedPreferences(DefaultSettings.applicationID, Context.MODE_PRIVATE)
                .getInt("ExpirationNumber", 0));
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        Menu menu = navigation.getMenu();
        assertEquals(3, menu.size());
        assertEquals("News", menu.findItem(1).getTitle().toString());
        assertNotNull(menu.findItem(2).getIcon());
        assertEquals(Color.parseColor("#C8102E"),
                navigation.getItemTextColor().getColorForState(new int[]{android.R.attr.state_checked}, 0));
        assertEquals(Color.GRAY, navigation.getItemTextColor().getDefaultColor());
        assertEquals("https://fcbocholt.example/",
                shadowOf(activity.getCurrentWebViewFragment().webView).getLastLoadedUrl());
    }
}
