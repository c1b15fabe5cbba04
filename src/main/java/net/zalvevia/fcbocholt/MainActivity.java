/*
 * Hosts a single-screen web shell. On start it either reuses a cached server configuration from
 * private SharedPreferences or fetches config.json with Volley behind a blocking progress dialog.
 * It then builds up to five bottom-navigation tabs from that JSON and shows one WebViewFragment
 * per tab in the framelayout container. Each tab's numeric Tag serves at once as menu item ID and
 * as key into urls and webViewFragments, which is how getCurrentWebViewFragment maps the selected
 * item back to its fragment. The cached configuration is counted down once per successful
 * initializeUserDefaults call and is refetched when it runs out, has a Version other than 1, or is
 * absent.
 */
package net.zalvevia.fcbocholt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    
    static final String TAG = "MainActivity";
    protected ProgressDialog progressDialog;
    /**
     * Maps each tab Tag to its page URL; refilled from the Tabs array whenever
     * initializeWebViewControllers runs, and read by the navigation listener to load a tab.
     */
    protected SparseArray<String> urls = new SparseArray<>();
    /**
     * Maps each tab Tag to its fragment, filled lazily by load, so switching back to a tab reuses
     * the same fragment and its saved WebView state.
     */
    protected SparseArray<WebViewFragment> webViewFragments = new SparseArray<>();
    /**
     * Created on the first config request and reused afterwards, so retries share one Volley
     * queue.
     */
    protected RequestQueue queue;
    /**
     * Item ID of the tab that last went through the load path, or null; a second consecutive tap
     * on that same ID triggers a reload instead.
     */
    protected Integer lastSelectedItem = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        
        // Allow network access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // getImageFromURL downloads tab icons synchronously on the main thread during
        // initializeWebViewControllers, and this policy is what lets those downloads through.
        StrictMode.setThreadPolicy(policy);
        
        // initializeUserDefaults returns true only when a usable cached config exists, and it
        // consumes one use of it; otherwise it has already wiped the prefs, and the tabs are built
        // later from the Volley callback.
        if (!initializeUserDefaults()) {
            showActivityIndicatorView();
            loadUserDefaultsFromServer();
        } else {
            initializeWebViewControllers();
        }
        
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }
    
    @Override
    protected void onPause() {
        // The progress dialog stays showing until the config has been applied, so leaving the
        // activity during the first load ends the process; because the prefs were cleared, the
        // next start fetches again.
        if (progressDialog != null && progressDialog.isShowing()) {
            System.exit(0);
        }
        // Only the selected tab's WebView is paused here; load already paused the previously shown
        // tab's WebView when the user switched away from it.
        WebViewFragment currentWebViewFragment = getCurrentWebViewFragment();
        if (currentWebViewFragment != null) {
            currentWebViewFragment.pause();
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        WebViewFragment currentWebViewFragment = getCurrentWebViewFragment();
        if (currentWebViewFragment != null) {
            currentWebViewFragment.resume();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebViewFragment currentWebViewFragment = getCurrentWebViewFragment();
        if (currentWebViewFragment != null) {
            currentWebViewFragment.destroy();
        }
    }
    
    @Override
    public void onBackPressed() {
        WebViewFragment currentWebViewFragment = getCurrentWebViewFragment();
        if (currentWebViewFragment != null) {
            // goBack returns true only if the WebView had history to step back through.
            boolean handled = currentWebViewFragment.goBack();
            if (handled) {
                return;
            }
        }
        BottomNavigationView navigation = findViewById(R.id.navigation);
        int currentSelectedItem = navigation.getSelectedItemId();
        // Back first walks the web history, then switches to the item with ID 0 (a tab whose Tag
        // is 0) if the bar has one, and only then leaves the activity.
        if (currentSelectedItem != 0 && navigation.getMenu().findItem(0) != null) {
            navigation.setSelectedItemId(0);
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Returns null when no fragment exists for the selected item ID, for example before any tab
     * has been loaded.
     */
    public WebViewFragment getCurrentWebViewFragment() {
        BottomNavigationView navigation = findViewById(R.id.navigation);
        int currentSelectedItem = navigation.getSelectedItemId();
        return webViewFragments.get(currentSelectedItem);
    }
    
    /**
     * Validates and consumes the cached config. It returns true only if HasUserDefaults is set,
     * Version is exactly 1 and ExpirationNumber is above 0; in that case the counter is
     * decremented and saved, and any other state wipes the prefs and returns false. Example: the
     * server sends ExpirationNumber 3, and the call right after storing it leaves 2 and returns
     * true. The next two launches leave 1 and 0, and the fourth launch finds 0, clears everything
     * and starts a fresh download.
     */
    protected boolean initializeUserDefaults() {
        SharedPreferences prefs = getSharedPreferences(DefaultSettings.applicationID, MODE_PRIVATE);
        if (prefs.getBoolean("HasUserDefaults", false) && prefs.getInt("Version", 0) == 1) {
            int expirationNumber = prefs.getInt("ExpirationNumber", 0);
            if (expirationNumber > 0) {
                expirationNumber -= 1;
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("ExpirationNumber", expirationNumber);
                edit.apply();
                return true;
            }
        }
        deleteUserDefaults();
        return false;
    }
    
    /**
     * clear() removes every key in the app's preference file, so HasUserDefaults falls back to
     * false.
     */
    protected void deleteUserDefaults() {
        SharedPreferences prefs = getSharedPreferences(DefaultSettings.applicationID, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.apply();
    }
    
    /**
     * One non-cancelable dialog is reused across calls; only the cancel in
     * initializeWebViewControllers, after the first tab is loaded, closes it.
     */
    protected void showActivityIndicatorView() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(DefaultSettings.initialLoadPleaseWait);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
    
    /**
     * Retry re-sends the config request and Cancel ends the process; a new dialog is built on each
     * call.
     */
    protected void showInitialLoadErrorMessage() {
        Log.i(TAG, "Showing initial load error message");
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(DefaultSettings.initialLoadErrorTitle);
        alertDialog.setMessage(DefaultSettings.initialLoadErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, DefaultSettings.initialLoadErrorRetryButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "User pressed retry");
                        dialog.dismiss();
                        loadUserDefaultsFromServer();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, DefaultSettings.initialLoadErrorCancelButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "User pressed cancel, quitting application");
                        dialog.dismiss();
                        System.exit(0);
                    }
                });
        alertDialog.show();
    }
    
    /**
     * Volley delivers both callbacks on the main thread, so they can build the UI directly.
     */
    protected void loadUserDefaultsFromServer() {
        Log.i(TAG, "Loading settings from server");
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                DefaultSettings.configURL,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The fresh response is stored first and then passed through
                        // initializeUserDefaults, so it faces the same checks as a cached one;
                        // that call also counts the current session as its first use.
                        SharedPreferences prefs = getSharedPreferences(DefaultSettings.applicationID, MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("HasUserDefaults", true);
                        // A missing Version becomes -1 and fails the Version == 1 check, which
                        // leads to the error dialog. A missing ExpirationNumber becomes 1: it is
                        // decremented to 0 right away, so the config serves this session only.
                        edit.putInt("Version", response.optInt("Version", -1));
                        edit.putInt("ExpirationNumber", response.optInt("ExpirationNumber", 1));
                        // The whole JSON is kept as a string and parsed again by
                        // initializeWebViewControllers on both the cached and the fresh path.
                        edit.putString("JSON", response.toString());
                        edit.apply();
                        boolean success = initializeUserDefaults();
                        if (success) {
                            initializeWebViewControllers();
                        } else {
                            showInitialLoadErrorMessage();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Could not load settings from server: " + error.toString());
                        showInitialLoadErrorMessage();
                    }
                });
        
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(jsObjRequest);
    }
    
    @SuppressLint("RestrictedApi")
    protected void initializeWebViewControllers() {
        SharedPreferences prefs = getSharedPreferences(DefaultSettings.applicationID, MODE_PRIVATE);
        // With no stored JSON, the empty object has no TabBarTintColor, so parsing goes straight
        // to the JSONException handler.
        String json = prefs.getString("JSON", "{}");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String tintColor = jsonObject.getString("TabBarTintColor");
            String barTintColor = jsonObject.getString("TabBarBarTintColor");
            // Colors are stored without the leading '#', so "FF0000" becomes "#FF0000";
            // Color.parseColor also accepts the eight-digit AARRGGBB form.
            int parsedTintColor = Color.parseColor("#" + tintColor);
            int parsedBarTintColor = Color.parseColor("#" + barTintColor);
            // Unchecked items are drawn gray and the checked item in the configured tint, for both
            // text and icons.
            final ColorStateList colorStates = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                            Color.GRAY,
                            parsedTintColor
                    }
            );
            // Window.setStatusBarColor exists only from API 21, so BackgroundColor is read, and
            // required, only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String backgroundColor = jsonObject.getString("BackgroundColor");
                int parsedBackgroundColor = Color.parseColor("#" + backgroundColor);
                getWindow().setStatusBarColor(parsedBackgroundColor);
            }
            BottomNavigationView bottomNavigationView = findViewById(R.id.navigation);
            bottomNavigationView.setItemTextColor(colorStates);
            bottomNavigationView.setItemIconTintList(colorStates);
            bottomNavigationView.setBackgroundColor(parsedBarTintColor);
            
            JSONArray tabs = jsonObject.getJSONArray("Tabs");
            Menu menu = bottomNavigationView.getMenu();
            // Clearing the menu and urls first lets this method rebuild the tab set from scratch.
            menu.clear();
            urls.clear();
            // At most five tabs are added; later entries in Tabs are ignored.
            int maxItemsCount = 5;
            for (int i = 0; i < tabs.length() && i < maxItemsCount; i++) {
                JSONObject tab = tabs.getJSONObject(i);
                String url = tab.getString("URL");
                String title = tab.getString("Title");
                // Tag becomes the menu item ID and the key into urls and webViewFragments; if two
                // tabs share a Tag, the later one's URL overwrites the earlier one in urls.
                int tag = tab.getInt("Tag");
                urls.put(tag, url);
                String imageName = tab.getString("Image");
                // Image names not starting with "http" are taken as relative to appEndpoint, so
                // "home.png" becomes appEndpoint + "/home.png".
                if (!imageName.startsWith("http")) {
                    imageName = DefaultSettings.appEndpoint + "/" + imageName;
                }
                // This is a blocking download; on failure it returns null and the item is added
                // without an icon.
                Drawable image = getImageFromURL(imageName);
                
                SpannableString titleAttr = new SpannableString(title);
                // Fixes the title text at 11dp, converted to pixels with the display density; at
                // density 2.0 this gives 22px.
                MetricAffectingSpan span = new MetricAffectingSpan() {
                    
                    float size = 11f;
                    
                    private float getSize() {
                        final Resources resources = getResources();
                        final DisplayMetrics metrics = resources.getDisplayMetrics();
                        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics));
                    }
    
                    @Override
                    public void updateMeasureState(TextPaint p) {
                        p.setTextSize(getSize());
                    }
    
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setTextSize(getSize());
                    }
                    
                };
                // The span covers the full title, so every character gets the fixed size.
                titleAttr.setSpan(span, 0, titleAttr.length(), 0);
                
                menu.add(Menu.NONE, tag, Menu.NONE, titleAttr).setIcon(image);
            }
            
            // Disable the shifting mode of the bottom navigation via reflection
            BottomNavigationMenuView bottomNavigationMenuView =
                    (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
            // This relies on the private fields mShiftingMode and mShiftAmount of the support
            // library's views. If either is absent, the error is logged and setup continues,
            // possibly with only some items changed.
            try {
                Field shiftingMode = bottomNavigationMenuView.getClass().getDeclaredField("mShiftingMode");
                shiftingMode.setAccessible(true);
                shiftingMode.setBoolean(bottomNavigationMenuView, false);
                shiftingMode.setAccessible(false);
                for (int i = 0; i < bottomNavigationMenuView.getChildCount(); i++) {
                    BottomNavigationItemView item = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(i);
                    //noinspection RestrictedApi
                    item.setShiftingMode(false);
                    //noinspection RestrictedApi
                    Field shiftAmount = item.getClass().getDeclaredField("mShiftAmount");
                    shiftAmount.setAccessible(true);
                    shiftAmount.setInt(item, 0);
                    shiftAmount.setAccessible(false);
                    // set once again checked value, so view will be updated
                    item.setChecked(item.getItemData().isChecked());
                }
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "Unable to get field: " + e.toString());
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Unable to change value: " + e.toString());
            }
            
            // The first entry of Tabs is shown at start while lastSelectedItem stays null, so a
            // first tap on that tab goes through load rather than reload. An empty Tabs array
            // makes getJSONObject(0) throw, which ends in the error dialog.
            JSONObject firstTab = tabs.getJSONObject(0);
            String firstTabURL = firstTab.getString("URL");
            int firstTabTag = firstTab.getInt("Tag");
            
            load(firstTabURL, firstTabTag);
            // On the cached-config path no dialog was ever created, so this is null.
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showInitialLoadErrorMessage();
        }
    }
    
    /**
     * Opens the URL with URLConnection and decodes the stream into a bitmap; a malformed URL or an
     * I/O failure is logged, and null is returned.
     */
    protected Drawable getImageFromURL(String url) {
        Drawable d = null;
        try {
            URL imageUrl = new URL(url);
            URLConnection conn = imageUrl.openConnection();
            InputStream is = conn.getInputStream();
            Bitmap bm = BitmapFactory.decodeStream(is);
            is.close();
            d = new BitmapDrawable(getResources(), bm);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return d;
    }
    
    /**
     * Used by the double-tap path; does nothing if the tab has no fragment yet.
     */
    protected void loadBaseURL(int tag) {
        WebViewFragment fragment = webViewFragments.get(tag);
        if (fragment != null) {
            fragment.loadBaseURL();
        }
    }
    
    /**
     * Creates the tab's fragment only once, keyed by tag; later calls reuse it and ignore url. The
     * fragment reported as current is paused before it is replaced.
     */
    protected void load(String url, int tag) {
        WebViewFragment fragment = webViewFragments.get(tag);
        if (fragment == null) {
            fragment = WebViewFragment.newInstance(url);
            webViewFragments.put(tag, fragment);
        }
        WebViewFragment currentFragment = getCurrentWebViewFragment();
        if (currentFragment != null) {
            currentFragment.pause();
        }
        pushFragment(fragment);
    }
    
    /**
     * Returns early while the activity is finishing. commitAllowingStateLoss lets the replace go
     * through even after state has been saved. The commit runs asynchronously, so resume acts on
     * whatever WebView the fragment held beforehand; for a newly created fragment that is null and
     * nothing happens.
     */
    protected void pushFragment(WebViewFragment frag) {
        if (frag == null) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            FragmentTransaction ft = manager.beginTransaction();
            if (ft != null) {
                ft.replace(R.id.framelayout, frag);
                ft.commitAllowingStateLoss();
                frag.resume();
            }
        }
    }
    
    /**
     * A tap on the tab that last went through load reloads its base URL and resets
     * lastSelectedItem; any other tap loads the tab and remembers it. Example: tapping tab A three
     * times gives load, reload, load. Returning true lets the item show as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            Log.i(TAG, "Tab bar item tapped");
            int itemID = item.getItemId();
            if (Integer.valueOf(itemID).equals(lastSelectedItem)) {
                Log.i(TAG, "Tab bar item tapped twice, triggering reload");
                loadBaseURL(itemID);
                lastSelectedItem = null;
            } else {
                Log.i(TAG, "Tab bar item tapped for the first time");
                String url = urls.get(itemID);
                load(url, itemID);
                lastSelectedItem = itemID;
            }
            return true;
        }
    };
}
