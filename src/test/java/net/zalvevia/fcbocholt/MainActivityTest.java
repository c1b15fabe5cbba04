/*
 * Robolectric tests that drive MainActivity end to end against a BackendStub, which is created
 * before each test and stopped after it, so the app's URLs point at a local server whose request
 * log, config.json body and status code each test can read or set. Each test launches through
 * Start.launch, which idles until the config request has an answer. It then checks the bottom
 * navigation bar, the visible WebViewFragment, the ExpirationNumber stored in shared preferences,
 * or the error dialog. The tap helper is also used by WebViewFragmentTest, and configWith builds
 * config variants by text replacement on the served file.
 */
package net.zalvevia.fcbocholt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String APP = "/mobileservices/android/net.zalvevia.fcbocholt/1.2.5/";
    private BackendStub backend;
    /**
     * The same preferences file the activity writes, keyed by DefaultSettings.applicationID, so
     * tests can read the ExpirationNumber the app stores after a launch.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(DefaultSettings.applicationID, Context.MODE_PRIVATE);

    @Before
    public void startBackend() throws IOException {
        // Constructing the stub rewrites the DefaultSettings URLs to its port, so it has to happen
        // before any launch in the test.
        backend = new BackendStub();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void firstLaunchFetchesConfigAndBuildsTabs() {
        MainActivity activity = Start.launch().get();

        // The exact order shows the config is fetched first and the icons after it, one per tab in
        // tab order: three tabs give three icon requests.
        assertEquals(Arrays.asList(APP + "config.json", APP + "home.png", APP + "news.png", APP + "shop.png"),
                backend.requests);
        assertEquals("Lade Konfiguration, bitte warten...", shadowOf(activity.progressDialog).getMessage().toString());
        assertFalse(activity.progressDialog.isShowing());
        // The served config holds ExpirationNumber 3 (configWith in the next test asserts the text
        // is there), and the launch that fetched it stores one less, 2.
        assertEquals(2, prefs.getInt("ExpirationNumber", 0));
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        Menu menu = navigation.getMenu();
        assertEquals(3, menu.size());
        assertEquals("News", menu.findItem(1).getTitle().toString());
        assertNotNull(menu.findItem(2).getIcon());
        // The checked item text takes the config's tint color, and unchecked items fall back to
        // gray.
        assertEquals(Color.parseColor("#C8102E"),
                navigation.getItemTextColor().getColorForState(new int[]{android.R.attr.state_checked}, 0));
        assertEquals(Color.GRAY, navigation.getItemTextColor().getDefaultColor());
        // Tab 0 is selected at start, and its fragment has loaded that tab's URL.
        assertEquals("https://fcbocholt.example/",
                shadowOf(activity.getCurrentWebViewFragment().webView).getLastLoadedUrl());
    }

    @Test
    public void barTakesFiveTabsAtMostAndIconUrlsStartingWithHttpAsGiven() throws IOException {
        // The Image value is an absolute URL under appEndpoint, which already points at the stub
        // because @Before ran, so it exercises the "starts with http" path.
        String extra = "{\"Title\": \"Extra\", \"URL\": \"https://fcbocholt.example/extra\", \"Tag\": %d, \"Image\": \""
                + DefaultSettings.appEndpoint + "/shop.png\"},";
        // Tags 9, 8 and 7 are inserted ahead of the three served tabs, making six in all.
        backend.config = configWith("\"Tabs\": [",
                "\"Tabs\": [" + String.format(extra, 9) + String.format(extra, 8) + String.format(extra, 7));
        Menu menu = menu(Start.launch().get());
        // Of the six tabs 9, 8, 7, 0, 1 and 2, the bar keeps the first five, so tag 1 is present
        // and tag 2 is dropped.
        assertEquals(5, menu.size());
        assertNotNull(menu.findItem(9).getIcon());
        assertNotNull(menu.findItem(1));
        assertNull(menu.findItem(2));
    }

    @Test
    public void storedConfigServesLaunchesUntilItsExpirationNumberRunsOut() throws IOException {
        // Worked case: the config says 2, so the fetching launch stores 1, the second launch uses
        // the stored config and drops the count to 0, and the third sees 0, fetches again and
        // stores 2 - 1 = 1.
        backend.config = configWith("\"ExpirationNumber\": 3", "\"ExpirationNumber\": 2");
        Start.launch();
        assertEquals(1, prefs.getInt("ExpirationNumber", -1));

        // Clearing the log means the check below sees only the second launch's requests.
        backend.requests.clear();
        MainActivity second = Start.launch().get();
        assertFalse(backend.requests.contains(APP + "config.json"));
        assertEquals(3, menu(second).size());
        assertEquals(0, prefs.getInt("ExpirationNumber", -1));

        Start.launch();
        assertTrue(backend.requests.contains(APP + "config.json"));
        assertEquals(1, prefs.getInt("ExpirationNumber", -1));
    }

    @Test
    public void configWithoutVersionOneShowsErrorDialogAndRetryLoadsTabs() throws IOException {
        // Any Version other than 1 is rejected, just like a failed request.
        backend.config = configWith("\"Version\": 1", "\"Version\": 2");
        MainActivity activity = Start.launch().get();
        AlertDialog dialog = errorDialog(activity);
        assertEquals("Erneut versuchen", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Abbrechen", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Setting this back to null makes the stub serve the valid file again, so the retry can
        // succeed.
        backend.config = null;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry shows the progress dialog again, so the test waits for it to close instead of
        // just idling once.
        Start.idleUntil(() -> !activity.progressDialog.isShowing());
        assertFalse(dialog.isShowing());
        assertEquals(3, menu(activity).size());
    }

    @Test
    public void failedRequestShowsErrorDialog() {
        // The stub applies this status to config.json, so the config request itself fails.
        backend.status = 500;
        errorDialog(Start.launch().get());
    }

    @Test
    public void configMissingAKeyShowsErrorDialog() throws IOException {
        // Renaming the key leaves the config without TabBarTintColor.
        backend.config = configWith("\"TabBarTintColor\"", "\"OtherColor\"");
        errorDialog(Start.launch().get());
    }

    @Test
    public void visibleWebViewPausesResumesAndIsDestroyedWithActivity() {
        ActivityController<MainActivity> controller = Start.launch();
        ShadowWebView webView = shadowOf(controller.get().getCurrentWebViewFragment().webView);
        // Pause and resume on the activity are passed on to the visible WebView.
        controller.pause();
        assertTrue(webView.wasOnPauseCalled());
        assertFalse(webView.wasOnResumeCalled());
        controller.resume();
        assertTrue(webView.wasOnResumeCalled());
        // The WebView outlives pause and resume, and is destroyed only with the activity.
        assertFalse(webView.wasDestroyCalled());
        controller.pause().stop().destroy();
        assertTrue(webView.wasDestroyCalled());
    }

    @Test
    public void tapShowsTabAndSecondTapReloadsOrLoadsBaseUrl() {
        MainActivity activity = Start.launch().get();
        WebViewFragment home = activity.getCurrentWebViewFragment();
        // Tag 1 is the News tab in the served config.
        tap(activity, 1);
        WebViewFragment news = activity.getCurrentWebViewFragment();
        assertSame(news, activity.getFragmentManager().findFragmentById(R.id.framelayout));
        // The home fragment stays in webViewFragments after the switch, so going back to tab 0
        // reuses it.
        assertSame(home, activity.webViewFragments.get(0));
        assertEquals("https://fcbocholt.example/news", shadowOf(news.webView).getLastLoadedUrl());

        tap(activity, 1);
        // Tapping the already selected tab while it is on its start page reloads it.
        assertEquals(1, shadowOf(news.webView).getReloadInvocations());

        // Once there is history, neither of the next two taps reloads; the tab goes back to its
        // base URL instead, and the fragment instance stays the same.
        shadowOf(news.webView).pushEntryToHistory("https://fcbocholt.example/news/1");
        tap(activity, 1);
        tap(activity, 1);
        assertEquals("https://fcbocholt.example/news", news.webView.getUrl());
        assertEquals(1, shadowOf(news.webView).getReloadInvocations());
        assertSame(news, activity.webViewFragments.get(1));
    }

    @Test
    public void backGoesBackInPageThenToTabZeroThenLeaves() {
        MainActivity activity = Start.launch().get();
        tap(activity, 1);
        WebView news = activity.getCurrentWebViewFragment().webView;
        shadowOf(news).pushEntryToHistory("https://fcbocholt.example/news");
        shadowOf(news).pushEntryToHistory("https://fcbocholt.example/news/1");
        // While the page can go back, Back steps back inside the WebView and the tab stays
        // selected.
        activity.onBackPressed();
        assertEquals(1, shadowOf(news).getGoBackInvocations());
        assertEquals(1, navigation(activity).getSelectedItemId());

        // With no page history left, Back selects tab 0; idling commits the fragment transaction
        // that the assertion below checks.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, navigation(activity).getSelectedItemId());
        assertSame(activity.webViewFragments.get(0), activity.getFragmentManager().findFragmentById(R.id.framelayout));
        assertFalse(activity.isFinishing());

        // On tab 0 with nothing to go back to, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Taps the bar's item for the tab with this Tag, as a user does. */
    static void tap(MainActivity activity, int tag) {
        // Each item view's id equals the tab's Tag, and clicking it goes through the bar's
        // selection listener; idling then commits the fragment switch.
        navigation(activity).findViewById(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts that the activity shows the config error dialog and no tabs, and returns the dialog. */
    private static AlertDialog errorDialog(MainActivity activity) {
        // The progress dialog is also an AlertDialog, so the check below makes sure the latest one
        // is a different dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(activity.progressDialog, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Fehler beim Laden der Konfiguration", shadowOf(dialog).getTitle().toString());
        // An empty menu shows that no tabs were built from the failed config.
        assertEquals(0, menu(activity).size());
        return dialog;
    }

    private static BottomNavigationView navigation(MainActivity activity) {
        return activity.findViewById(R.id.navigation);
    }

    private static Menu menu(MainActivity activity) {
        return navigation(activity).getMenu();
    }

    /** config.json as the stand-in holds it, with one value changed. */
    private static String configWith(String from, String to) throws IOException {
        // Reads the same file BackendStub serves, found under ROOT at APP without its leading
        // slash.
        String config = new String(Files.readAllBytes(BackendStub.ROOT.resolve(APP.substring(1) + "config.json")),
                StandardCharsets.UTF_8);
        String changed = config.replace(from, to);
        // If the text to replace is missing, this fails instead of silently testing the unchanged
        // config.
        assertNotEquals(config, changed);
        return changed;
    }
}
