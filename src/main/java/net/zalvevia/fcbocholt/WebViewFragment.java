/*
 * Shows one configured page in a JavaScript-enabled WebView inside a pull-to-refresh layout,
 * taking its start URL from the arguments set by newInstance. After each load, links that open in
 * a new window are rewritten to an "external:" scheme, and shouldOverrideUrlLoading hands such
 * links to an outside app. When the fragment is replaced, onPause saves the WebView state into
 * webViewBundle, and the next onCreateView restores that state instead of loading the start URL.
 * The hosting activity drives pause, resume, back navigation, reload and destroy through the
 * public methods.
 */
package net.zalvevia.fcbocholt;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    
    static final String TAG = "WebViewFragment";
    protected WebView webView = null;
    /**
     * Holds the WebView state saved in onPause; it is cleared once restored, so only the next view
     * recreation uses it.
     */
    protected Bundle webViewBundle = null;
    protected SwipeRefreshLayout swipeLayout = null;
    
    /**
     * The URL goes into the arguments bundle, where onCreateView and loadBaseURL read it back.
     */
    public static WebViewFragment newInstance(String url) {
        Log.i(TAG, "Creating new instance for url: " + url);
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        webViewFragment.setArguments(args);
        return webViewFragment;
    }
    
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_fragment, container, false);
        webView = view.findViewById(R.id.webview);
        
        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        
        // Pull-to-refresh is enabled only while the page is scrolled to the very top, so a
        // downward swipe inside a scrolled page scrolls it instead of refreshing.
        swipeLayout.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        swipeLayout.setEnabled(webView.getScrollY() == 0);
                    }
                });
        
        String url = getArguments().getString("url");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                swipeLayout.setRefreshing(true);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                swipeLayout.setRefreshing(false);
                // The rewrite has to run after each load because it only touches links already
                // present in the document.
                injectURLRewriteJS(view);
            }
    
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("external:")) {
                    String newUrl = url.substring("external:".length());
                    Uri uri = Uri.parse(newUrl);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browserIntent);
                    return true;
                } else {
                    return false;
                }
            }
        });
        
        webView.getSettings().setJavaScriptEnabled(true);
        // A non-empty saved state means this view is being rebuilt after the fragment was
        // replaced, so the history and current page come back instead of the start URL.
        if (webViewBundle != null && !webViewBundle.isEmpty()) {
            Log.i(TAG, "Restoring state from webViewBundle");
            webView.restoreState(webViewBundle);
            webViewBundle.clear();
        } else {
            Log.i(TAG, "Loading url: " + url);
            webView.loadUrl(url);
        }
        
        return view;
    }
    
    @Override
    public void onRefresh() {
        if (webView != null) {
            webView.reload();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "Save state to webViewBundle");
        webViewBundle = new Bundle();
        // Runs on every fragment pause, including removal by the activity's replace transaction.
        webView.saveState(webViewBundle);
    }
    
    public void injectURLRewriteJS(WebView view) {
        // Prefixes every target="_blank" link that lacks "external:", so running it twice on one
        // page changes nothing further.
        String urlRewriteJS = "javascript:(function(){ document.querySelectorAll('a[target=\"_blank\"]').forEach( n => { if (!n.href.startsWith('external:')) { n.href = 'external:' + n.href } } ); })()";
        view.loadUrl(urlRewriteJS);
    }
    
    /**
     * Target of the double-tap: reloads if already on the start URL, otherwise navigates back to
     * it; does nothing before the view exists.
     */
    public void loadBaseURL() {
        if (webView != null) {
            String url = getArguments().getString("url");
            if (url != null && url.equals(webView.getUrl())) {
                Log.i(TAG, "Reloading web view");
                webView.reload();
            } else {
                Log.i(TAG, "Loading base URL in web view");
                webView.loadUrl(url);
            }
        }
    }
    
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            // Re-applies the link rewrite straight away on the page reached by going back.
            webView.goBack();
            injectURLRewriteJS(webView);
            return true;
        }
        return false;
    }
    
    /**
     * Unlike onPause, this saves no state. pauseTimers halts timers for every WebView in the
     * process, so resume has to undo it.
     */
    public void pause() {
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }
    
    public void resume() {
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }
    
    public void destroy() {
        if (webView != null) {
            webView.destroy();
        }
    }
    
}
