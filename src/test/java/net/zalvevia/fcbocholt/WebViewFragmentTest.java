/*
 * Robolectric tests of WebViewFragment inside a launched MainActivity, with a fresh BackendStub
 * and launch before each test. They reach the WebView's client through its shadow and call its
 * callbacks directly to check the refresh spinner, the injected link-rewriting script, how
 * external: links are handled, and that history is kept across a tab switch. Native graphics mode
 * is needed because pull depends on real drawing for the refresh animation to finish.
 */
package net.zalvevia.fcbocholt;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewFragmentTest {

    private static final String HOME = "https://fcbocholt.example/";
    private BackendStub backend;
    private MainActivity activity;

    @Before
    public void launch() throws IOException {
        backend = new BackendStub();
        activity = Start.launch().get();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void pageLoadShowsSpinnerAndRewritesLinksAndPullAtTopReloads() {
        WebViewFragment fragment = activity.getCurrentWebViewFragment();
        WebView webView = fragment.webView;
        // JavaScript has to be on for the link-rewriting script injected after each page load.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, HOME, null);
        // The spinner runs from page start until the page finishes.
        assertTrue(fragment.swipeLayout.isRefreshing());
        client.onPageFinished(webView, HOME);
        assertFalse(fragment.swipeLayout.isRefreshing());
        // After a page finishes, the fragment loads a javascript: URL that prefixes
        // target="_blank" link targets with external:, so the client can intercept those links.
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("a[target=\"_blank\"]"));
        assertTrue(script.contains("n.href = 'external:' + n.href"));

        pull(fragment.swipeLayout);
        // A pull at the top reloads the page once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        webView.setScrollY(200);
        // dispatchOnScrollChanged isn't public, so it is called reflectively to fire the scroll
        // listener that the fragment uses to turn pull-to-refresh off while the page is scrolled.
        ReflectionHelpers.callInstanceMethod(webView.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertFalse(fragment.swipeLayout.isEnabled());
        webView.setScrollY(0);
        ReflectionHelpers.callInstanceMethod(webView.getViewTreeObserver(), "dispatchOnScrollChanged");
        // At scroll position 0 pull-to-refresh is turned back on.
        assertTrue(fragment.swipeLayout.isEnabled());
    }

    @Test
    public void externalLinksOpenInBrowserAndOthersStayInWebView() {
        WebView webView = activity.getCurrentWebViewFragment().webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning true keeps the URL out of the WebView, and the part after external: is handed
        // to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "external:https://tickets.example/?match=1"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://tickets.example/?match=1", intent.getDataString());

        // Any other URL returns false and loads in the WebView, with no intent started.
        assertFalse(client.shouldOverrideUrlLoading(webView, HOME + "news"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void historySurvivesTabSwitch() {
        WebViewFragment home = activity.getCurrentWebViewFragment();
        WebView before = home.webView;
        shadowOf(before).pushEntryToHistory(HOME);
        shadowOf(before).pushEntryToHistory(HOME + "tickets");
        MainActivityTest.tap(activity, 1);
        MainActivityTest.tap(activity, 0);
        // Switching away and back creates a new WebView for the fragment, yet the URL and back
        // history come back and the settings are applied again.
        assertNotSame(before, home.webView);
        assertEquals(HOME + "tickets", home.webView.getUrl());
        assertTrue(home.webView.canGoBack());
        assertTrue(home.webView.getSettings().getJavaScriptEnabled());
    }

    /**
     * Drags down from the top of the layout and lets go, as a user pulls to refresh. The layout
     * calls its listener when its spinner's animation ends, which takes real drawing.
     */
    private static void pull(SwipeRefreshLayout layout) {
        // This switch is static, so the finally block turns it off again and other tests are
        // unaffected.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            long start = SystemClock.uptimeMillis();
            // The touch goes down near the top at y 10, then moves in 50-pixel steps down to 650,
            // each event 50 ms apart.
            layout.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 50, 10, 0));
            for (int y = 50; y <= 650; y += 50) {
                layout.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, 50, y, 0));
            }
            layout.dispatchTouchEvent(MotionEvent.obtain(start, start + 700, MotionEvent.ACTION_UP, 50, 650, 0));
            // Advancing the clock by one second lets the spinner animation end, so the refresh
            // listener gets called.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }
}
