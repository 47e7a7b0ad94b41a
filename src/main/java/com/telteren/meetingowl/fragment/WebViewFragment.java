/*
 * Hosts a WebView for a single URL and switches among three screens: a progress bar while loading,
 * the page once it has finished, and an error text with a retry button on failure. fromURL or
 * setUrl stores the URL before the view exists. onViewCreated then installs the client that fits
 * the API level and starts the load, and the retry button reloads the same stored URL. Both
 * clients report only through showLoading, where the webViewLoadFailed flag keeps a failure on
 * screen even when a finish callback follows it.
 */
package com.telteren.meetingowl.fragment;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteren.meetingowl.R;

public class WebViewFragment extends Fragment {

    private static final String TAG = WebViewFragment.class.getSimpleName();

    private WebView webView;

    /**
     * Read when the view is created and on retry. While it is null, nothing loads automatically
     * and retry does nothing.
     */
    private String url = null;

    private ProgressBar progressBar;

    private TextView loadingInfoTextView;

    private Button retryButton;

    /**
     * Set by FAILED and cleared by LOADING, so within one load attempt a later COMPLETE cannot
     * hide the error screen.
     */
    private boolean webViewLoadFailed = false;

    /**
     * The URL is kept only in a field and is loaded once the view is created.
     */
    public static WebViewFragment fromURL(String url) {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setUrl(url);
        return webViewFragment;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public enum WebLoadState {
        LOADING, COMPLETE, FAILED
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    /**
     * Installed on API 23 and later, where WebView delivers errors through the WebResourceRequest
     * and WebResourceError overload of onReceivedError.
     */
    private WebViewClient webViewClientApi23Plus = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // web page is fully loaded
            showLoading(WebLoadState.COMPLETE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d(TAG, "webViewClientApi23Plus error code" + error.toString());
            showLoading(WebLoadState.FAILED);
        }
    };

    /**
     * Installed below API 23, where errors arrive through the older overload with an int error
     * code and a failing URL.
     */
    private WebViewClient webViewClientApi21to22 = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // web page is fully loaded
            showLoading(WebLoadState.COMPLETE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "webViewClientApi21to22 error code: " + errorCode);
            showLoading(WebLoadState.FAILED);
        }
    };


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setWebViewClient(webViewClientApi23Plus);
        } else {
            webView.setWebViewClient(webViewClientApi21to22);
        }

        progressBar = view.findViewById(R.id.web_view_progressbar);
        loadingInfoTextView = view.findViewById(R.id.web_view_load_info);
        retryButton = view.findViewById(R.id.web_view_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url != null) {
                    loadURL(url);
                }
            }
        });

        // Only a URL stored before this point loads by itself; a URL set later needs an explicit
        // loadURL call.
        if (url != null) {
            loadURL(url);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * webView is assigned only in onViewCreated, so this must not be called before that. The state
     * switches to LOADING as soon as the request is issued, and the client's finish or error
     * callback then moves it on.
     */
    public void loadURL(String url) {
        webView.loadUrl(url);
        this.showLoading(WebLoadState.LOADING);
    }

    private void showLoading(WebLoadState loadState) {
        // Before onViewCreated these views are null, so a state change made then is only logged
        // and dropped.
        if (progressBar == null || loadingInfoTextView == null || retryButton == null) {
            Log.d(TAG, "Some UI elements were unexpectedly null");
            return;
        }

        Log.d(TAG, "webview loadState:" + loadState.toString());

        switch (loadState) {
            case LOADING:
                webViewLoadFailed = false;

                webView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                loadingInfoTextView.setText(R.string.web_view_load_info);
                loadingInfoTextView.setVisibility(View.VISIBLE);

                retryButton.setVisibility(View.INVISIBLE);
                break;
            case COMPLETE:
                // WebView still calls onPageFinished after an error, so for a load that already
                // failed this leaves the error text and retry button showing.
                if (!webViewLoadFailed) {
                    webView.setVisibility(View.VISIBLE);

                    progressBar.setVisibility(View.INVISIBLE);

                    loadingInfoTextView.setVisibility(View.INVISIBLE);

                    retryButton.setVisibility(View.INVISIBLE);
                }
                break;
            case FAILED:
                webViewLoadFailed = true;
                webView.setVisibility(View.INVISIBLE);

                progressBar.setVisibility(View.INVISIBLE);

                loadingInfoTextView.setText(R.string.web_view_load_failed_info);
                loadingInfoTextView.setVisibility(View.VISIBLE);

                retryButton.setVisibility(View.VISIBLE);
                break;
        }
    }

}
