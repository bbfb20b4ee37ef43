/*
 * Exercises the in-app browser fragment of MainActivity by calling its WebViewClient callbacks
 * directly, as the WebView host would, and reading the loads and navigations that ShadowWebView
 * records. openBrowser builds the activity and finds the FbFragment's view. It then captures the
 * WebView, its shadow and its client, which every test shares. The tests cover the toolbar (back,
 * forward, home, refresh, copy and pull-to-refresh), the fallback home on a failed page, the
 * storage permission panel, and the dialogs raised for video links and inline video resources. A
 * last test follows the no-connection path into the guide.
 */
package com.telvonor.facebookvideosaver.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.telvonor.facebookvideosaver.AppTestCase;
import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.ui.DownloadActivity;
import com.telvonor.facebookvideosaver.ui.MainActivity;
import com.telvonor.facebookvideosaver.ui.SplashActivity;
import com.telvonor.facebookvideosaver.ui.StreamingVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;

public class FbFragmentTest extends AppTestCase {
    /**
     * The query string is part of the address, so the test checks that the URL-encoded copy in a
     * redirect link is decoded back whole.
     */
    private static final String VIDEO = "https://video.example/v/123.mp4?efg=1";

    private MainActivity main;
    private View view;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void openBrowser() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing after setup means getNextStartedActivity only sees activities that a test's own
        // clicks or callbacks start.
        idle();
        shadowOf(main).clearNextStartedActivities();
        // If several FbFragments are attached, the last one wins. If none is found, view stays
        // null and the lookup of the WebView fails.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FbFragment) view = fragment.getView();
        }
        webView = view.findViewById(R.id.web_view);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    // The host's part: the page is entered in the history, then reported finished.
    private void finishPage(String url) {
        shadowWebView.pushEntryToHistory(url);
        client.onPageFinished(webView, url);
    }

    @Test
    public void browsesFacebookAndCopiesTheCurrentAddress() throws Exception {
        // The first load has no trailing slash, while the home button later loads the address with
        // one. This lets the tests tell the two apart.
        assertEquals("https://m.facebook.com", shadowWebView.getLastLoadedUrl());
        finishPage("https://m.facebook.com");
        // With one history entry back stays disabled; the second finished page enables it.
        assertFalse(view.findViewById(R.id.back).isEnabled());

        finishPage("https://m.facebook.com/watch");
        assertTrue(view.findViewById(R.id.back).isEnabled());
        assertEquals("https://m.facebook.com/watch", ((EditText) view.findViewById(R.id.url)).getText().toString());

        view.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://m.facebook.com/watch", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("https://m.facebook.com/watch was copied", ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.back).performClick();
        // The shadow only counts goBack and does not change pages, so onPageFinished is called by
        // hand before the forward button is checked.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        client.onPageFinished(webView, "https://m.facebook.com");
        assertTrue(view.findViewById(R.id.next).isEnabled());
        view.findViewById(R.id.next).performClick();
        assertEquals(1, shadowWebView.getGoForwardInvocations());

        view.findViewById(R.id.home).performClick();
        assertEquals("https://m.facebook.com/", shadowWebView.getLastLoadedUrl());
        view.findViewById(R.id.refresh).performClick();
        assertEquals(1, shadowWebView.getReloadInvocations());

        SwipeRefreshLayout swipe = view.findViewById(R.id.swipeContainer);
        // Reflection reads SwipeRefreshLayout's private listener field, so a refresh can be fired
        // without a swipe gesture. A support library that renames the field breaks this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first so the test can show that the next finished page turns it
        // off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The count is 2 because the refresh button already reloaded once.
        assertEquals(2, shadowWebView.getReloadInvocations());
        client.onPageFinished(webView, "https://m.facebook.com/");
        assertFalse(swipe.isRefreshing());
    }

    /**
     * Every method called on the proxy returns the same Boolean, so isForMainFrame() reports the
     * flag passed in.
     */
    private static WebResourceRequest request(boolean forMainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> forMainFrame);
    }

    @Test
    public void onlyAFailedPageNotAFailedPartOfItGoesHome() {
        // An error on a subresource leaves the last load at the first address. Only a main-frame
        // error loads the home address with its slash.
        client.onReceivedError(webView, request(false), null);
        assertEquals("https://m.facebook.com", shadowWebView.getLastLoadedUrl());
        client.onReceivedError(webView, request(true), null);
        assertEquals("https://m.facebook.com/", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void permissionPanelStaysUntilStorageIsGranted() {
        View panel = view.findViewById(R.id.layout_permission);
        assertEquals(View.VISIBLE, panel.getVisibility());
        view.findViewById(R.id.btn_allow).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The result is passed straight to the activity with request code 1. A denial keeps the
        // panel showing, and only a grant hides it.
        main.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void videoLinkOffersWatchAndInlineVideoOffersDownload() throws Exception {
        // A .mp4 link without a video address offers nothing and leaves the next link looked at.
        client.shouldOverrideUrlLoading(webView, "https://m.facebook.com/story.mp4.php?id=1");
        // The real video address travels URL-encoded in src. Returning true means the fragment
        // takes over the link instead of letting the WebView follow it.
        String link = "https://m.facebook.com/video_redirect/?src=" + URLEncoder.encode(VIDEO, "UTF-8") + "&source=media";
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.btn_watch).performClick();
        assertFalse(confirm.isShowing());
        Intent watch = shadowOf(main).getNextStartedActivity();
        assertEquals(StreamingVideoActivity.class.getName(), watch.getComponent().getClassName());
        // The player gets the decoded address, equal to VIDEO.
        assertEquals(VIDEO, watch.getStringExtra("VIDEO_URL"));

        // The resource address has its query escaped as %3F and %3D; the stored record holds the
        // unescaped ?x=1.
        client.onLoadResource(webView, "https://video.example/inline.mp4%3Fx%3D1");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download).performClick();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        // The download intent carries only an id, and looking it up shows the record was stored
        // before DownloadActivity was started.
        VideoInfo stored = dao().queryOnePost(download.getStringExtra("VIDEO_ID"));
        assertEquals("https://video.example/inline.mp4?x=1", stored.getUrl());
        assertEquals(11, stored.getDownloadStatus());
    }

    @Test
    public void withoutConnectionDownloadShowsNoInternetDialogWhichLeadsToTheGuide() {
        // Reporting no active network makes the download button raise the no-internet dialog
        // instead of storing anything.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client.onLoadResource(webView, "https://video.example/inline.mp4");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download).performClick();
        Dialog noInternet = ShadowDialog.getLatestDialog();
        assertTrue(noInternet.isShowing());
        assertTrue(dao().queryAllPost().isEmpty());

        noInternet.findViewById(R.id.layout_how_to_use).performClick();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), guide.getComponent().getClassName());
        // Unlike the start screen's first open, this guide carries the HOW_TO_USE extra. The
        // got-it tap then finishes the guide without starting MainActivity, as the last assertion
        // shows.
        assertEquals("HOW_TO_USE", guide.getStringExtra("HOW_TO_USE"));
        assertFalse(noInternet.isShowing());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, guide).setup().get();
        splash.findViewById(R.id.btn_got_it).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
