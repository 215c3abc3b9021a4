package com.norrelio.coach;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apphost.AppHostServer;

/** The start: the app as a phone starts it, in Robolectric, against the server stand-in. Run: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        AppHostServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = awaitCaching(activity);
        String url = shadowOf(webView).getLastLoadedUrl();
        String firstLine = null;
        if (url != null) {
            // The WebView's part: fetch the page through the app's client, then tell it the page is done
            WebResourceResponse page = webView.getWebViewClient().shouldInterceptRequest(webView, request(url));
            firstLine = new BufferedReader(new InputStreamReader(page.getData())).readLine();
            webView.getWebViewClient().onPageFinished(webView, url);
        }
        for (int id : new int[]{R.id.activity_main_webview, R.id.loading_layout, R.id.connection_error}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                System.out.println("Shows: " + activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println("Loaded URL: " + url);
        System.out.println("Page served from the cache: " + firstLine);
    }

    /** Runs the main looper until the caching has ended: the WebView has loaded a URL or the connection error shows. */
    static WebView awaitCaching(MainActivity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        View error = activity.findViewById(R.id.connection_error);
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null || error.getVisibility() == View.VISIBLE);
        return webView;
    }

    /** Runs the main looper, for ten seconds at most, until the background work it waits for is done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A GET of the URL, as the WebView asks its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
