/*
 * Checks that WebActivity and WebViewActivity each load the URL passed in their intent into the
 * webView2 view. The first test also checks three things: a link click loads in the same WebView,
 * back steps through the page history, and back finishes the screen once no history is left.
 */
package com.normeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import asia.WebContract;
import asia.WebViewActivity;

import com.normeria.pty.ltd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void linksLoadInsideAndBackWalksTheHistoryThenCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url2", StartActivity.CONTACTS);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView2);
        assertEquals(StartActivity.CONTACTS, shadowOf(webView).getLastLoadedUrl());
        // History entries are pushed by hand so that the shadow WebView's history holds both pages
        // for the back steps below.
        shadowOf(webView).pushEntryToHistory(StartActivity.CONTACTS);

        // Returning true means the app loaded the link itself, so it becomes the last loaded URL.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://page.example/2"));
        assertEquals("https://page.example/2", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).pushEntryToHistory("https://page.example/2");

        // The first back goes from page 2 to the contacts page and leaves the screen open.
        activity.onBackPressed();
        assertEquals(StartActivity.CONTACTS, webView.getOriginalUrl());
        assertFalse(activity.isFinishing());
        // With no earlier page left, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewActivityShowsTheLinkPassedUnderOpenLinkKey() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebContract.OPEN_LINK_KEY, WebContract.SIGN_UP_LINK);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(WebContract.SIGN_UP_LINK, shadowOf((WebView) activity.findViewById(R.id.webView2)).getLastLoadedUrl());
    }
}
