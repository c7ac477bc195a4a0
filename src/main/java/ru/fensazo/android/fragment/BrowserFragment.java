/*
 * Shows a web page inside the app under its own toolbar, taking the page title and URL from
 * fragment arguments. setArgs stores both values and onViewCreated reads them back, so setArgs has
 * to be called before the view is created. While a page loads, the toolbar shows a percentage and
 * then the page title. Followed links open in the same WebView, and a menu action hands the
 * current URL to an external app.
 */
package ru.fensazo.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;

public final class BrowserFragment extends BaseFragment {
    @BindView(R.id.webViewEmbedded)     WebView webView;
    @BindView(R.id.toolbar)             Toolbar toolbar;

    /**
     * Set fragment arguments, which would populate BrowserFragment for you
     * @param title Title of the page, that would be shown in Toolbar
     * @param url	URL to load in embedded browser
     */
    public void setArgs(final String title, final String url) {
        // These keys must match the "title" and "url" lookups in onViewCreated.
        setArgument("title", title);
        setArgument("url", url);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Any failure while inflating the menu is logged under the "Error" tag and swallowed, so
        // the fragment keeps running without its menu items.
        try {
            inflater.inflate(R.menu.browser_fragment, menu);
            super.onCreateOptionsMenu(menu, inflater);
        } catch (Exception ex) {
            // getMessage can return null, so a fixed text is logged in its place.
            final String msg;
            if (ex.getMessage() == null) {
                msg = "no message";
            } else {
                msg = ex.getMessage();
            }
            Log.d("Error", msg);
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow set up in onViewCreated acts like the back key.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.open_in_browser:
                // Uses the WebView's current URL, which after followed links can differ from the
                // URL given to setArgs.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(webView.getUrl()));
                try {
                    getContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), R.string.browser_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Both handled items still fall through to the superclass, and its return value becomes
        // the result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_previewissuescreen);
        // The fragment's own toolbar becomes the activity's action bar, so getSupportActionBar
        // below returns it. The actionbar calls that follow depend on this order.
        getBaseActivity().setSupportActionBar(toolbar);
        ActionBar actionbar = getBaseActivity().getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_back);
        // SRC_ATOP paints white only over the icon's opaque pixels, so the icon keeps its shape.
        drawable.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        actionbar.setHomeAsUpIndicator(drawable);

        getBaseActivity().setToolbarTitle(getArguments().getString("title"));
        // clearCache(true) also deletes the disk cache files, so every page is fetched anew.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearCache(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // For example, progress 42 shows the loading string followed by " 42%". At 100
                    // the page title replaces it within the same call.
                    getBaseActivity().setToolbarTitle(getString(R.string.loading) + " " + progress + "%");
                    if (progress == 100) {
                        getBaseActivity().setToolbarTitle(view.getTitle());
                    }
                    getBaseActivity().setToolbarTitleEllipsizeOverflow(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load the URL itself, so each followed link stays in
            // this embedded view. The URL is only logged.
            private boolean handleUrl(String url) {
                Log.i("DEBUG", "shouldOverrideUrlLoading() URL : " + url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    getBaseActivity().setToolbarTitle(view.getTitle());
                    getBaseActivity().setToolbarTitleEllipsizeOverflow(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }
        });

        // Loading starts only after both clients are attached, so they receive the first progress
        // and finish events.
        webView.loadUrl(getArguments().getString("url"));
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_browser;
    }
}
