/*
 * Takes over WebView.postUrl and keeps the latest URL and body in static volatile fields, so that
 * a test can read what a page posted.
 */
package com.milenex.hurom;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView drops postUrl; this one keeps what was posted, so a test can send it on
 * the way the WebView would.
 */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    public static volatile String lastPostUrl;
    public static volatile String lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        // The body is turned into a String with the platform's default charset; the data is
        // written before the URL.
        lastPostData = new String(postData);
        lastPostUrl = url;
    }
}
