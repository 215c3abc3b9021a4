/*
 * Tests MainActivity under Robolectric against the local AppHostServer. Each test resets the
 * server's static state, builds the activity and waits with Launch.awaitCaching until the
 * background caching has either loaded a URL or shown the connection error. It then checks the
 * views, the WebView's two clients, the JavaScript bridge and what the server recorded. Tests that
 * need a different or broken site first point AppHostServer.root at a temporary copy made by
 * copySite, so the next requests are served from it.
 */
package com.norrelio.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import apphost.AppHostServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the app loads and its WebView client intercepts.
     */
    private static final String OWN = "http://www.app-host.example/sngcoachm/";
    /**
     * Server path of the cached web-app folder, used both to read the sample files and to match
     * request log entries such as "GET /sngcoachm/app-1.1.1/app.js".
     */
    private static final String FILES = "/sngcoachm/app-1.1.1/";

    /**
     * Gives each test fresh folders for copySite, removed after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void serveSampleSite() throws Exception {
        // root, requests and reports are static, and start only creates the server once, so they
        // outlive a test; without this reset a previous test's copied site or log entries would
        // leak in.
        AppHostServer.root = new File("stubs/site");
        AppHostServer.requests.clear();
        AppHostServer.reports.clear();
        AppHostServer.start();
    }

    @Test
    public void startsFullScreenAndCachesTheWebApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertNotEquals(View.VISIBLE, webView.getVisibility());
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Checks a 16:9 WebView without integer division: 1600 wide and 900 high gives 14400 on
        // both sides.
        assertEquals(webView.getLayoutParams().width * 9, webView.getLayoutParams().height * 16);

        Launch.awaitCaching(activity);
        // Once caching ends the app has loaded its own address, and app.js sits in the app's files
        // directory with the same content as on the site.
        assertEquals(OWN, shadowOf(webView).getLastLoadedUrl());
        assertEquals(read(new File("stubs/site" + FILES + "app.js")), read(activity.getFileStreamPath("app.js")));
    }

    @Test
    public void servesTheCachedFilesAndShowsThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = Launch.awaitCaching(activity);
        WebViewClient client = webView.getWebViewClient();

        WebResourceResponse index = client.shouldInterceptRequest(webView, Launch.request(OWN));
        assertEquals("text/html", index.getMimeType());
        assertEquals(read(new File("stubs/site" + FILES + "index.html")), new String(index.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("application/javascript", client.shouldInterceptRequest(webView, Launch.request(OWN + "app.js")).getMimeType());
        // A path under the app's own address that was not cached gives a 404 response, while a
        // foreign host gives null so the WebView fetches it itself.
        assertEquals(404, client.shouldInterceptRequest(webView, Launch.request(OWN + "missing.css")).getStatusCode());
        assertNull(client.shouldInterceptRequest(webView, Launch.request("http://other.example/")));

        // The page finishing swaps the loading layout for the WebView.
        client.onPageFinished(webView, OWN);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
    }

    @Test
    public void showsTheConnectionErrorAndReconnects() throws Exception {
        // versions.txt lists only 0.9, so the configuration locator has no line for 1.1.1 (the
        // AppVersion the reports carry) and answers 404.
        copySite("0.9 app-0.9\n", "// build 4\n");
        MainActivity activity = assertConnectionError();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        View error = activity.findViewById(R.id.connection_error);

        // The web app's MD5 starts with 0: it still matches its checksum
        copySite("1.1.1 app-1.1.1\n", "// build 4\n");
        // The click hides the error at once, before the new caching run has ended.
        activity.findViewById(R.id.reconnect).performClick();
        assertEquals(View.GONE, error.getVisibility());
        Launch.awaitCaching(activity);
        assertEquals(OWN, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void opensOwnAndFileLinksInTheWebViewAndOthersInTheBrowser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        WebViewClient client = webView.getWebViewClient();
        // The own address, here with a fragment, is handled by loading it into the same WebView,
        // so it becomes the last loaded URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, OWN + "#menu"));
        assertEquals(OWN + "#menu", shadowOf(webView).getLastLoadedUrl());
        // The request overload is used for a file URL, which also stays in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, Launch.request("file:///sdcard/help.html")));
        assertEquals("file:///sdcard/help.html", shadowOf(webView).getLastLoadedUrl());

        // Any other address is handed out as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/news"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/news", intent.getDataString());
    }

    @Test
    public void backAsksThePageAndWarnsBeforeQuitting() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);

        // Back first runs the page's back stack script; a result of "true" means the page handled
        // it, so no toast appears.
        activity.onBackPressed();
        assertEquals("window.backStack && window.backStack.popExec();", shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, ShadowToast.shownToastCount());

        // A "false" result shows the quit warning, but a single press does not finish the
        // activity.
        activity.onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("Tap back again to quit application", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resumeTellsThePageFocus() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.activity_main_webview);
        // Evaluating another script first proves that the focus event seen afterwards comes from
        // resume and not from setup.
        webView.evaluateJavascript("other()", null);
        controller.pause().resume();
        assertEquals("window.dispatchEvent(new Event(\"focus\"))", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeAndConsoleErrorsAreReportedWithoutAndWithASession() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = Launch.awaitCaching(activity);
        // The bridge is called by reflection, as the page would call it by name.
        Object bridge = shadowOf(webView).getJavascriptInterface("NorrelioApplication");
        assertEquals("Android", call(bridge, "getPlatform"));

        // The version set here comes back as JSAppVersion, while AppVersion is the app's own.
        call(bridge, "SetAppVersion", "2.0");
        call(bridge, "LogError", "boom");
        // Reports arrive from background work on the server thread, so the test waits for the
        // count instead of reading at once.
        String[] report = awaitReport(1);
        // Without a session, the report goes to the WithoutSession action and carries no password
        // element.
        assertEquals("Poker/INorrelioService/LogErrorWithoutSession", report[0]);
        assertEquals("LogErrorWithoutSession", report[1]);
        assertNull(report[3]);
        JSONObject json = new JSONObject(report[2]);
        assertEquals("boom", json.getString("Message"));
        assertEquals("2.0", json.getString("JSAppVersion"));
        assertEquals("1.1.1", json.getString("AppVersion"));
        assertTrue(json.getString("CacheVersion").startsWith("index.html:"));

        // Once a session id is set, reports use LogError and send the id as the password.
        call(bridge, "setSessionId", "s-1");
        // Only the ERROR-level message is reported; the LOG one is dropped, which is why exactly
        // two reports exist.
        webView.getWebChromeClient().onConsoleMessage(new ConsoleMessage("note", "app.js", 2, ConsoleMessage.MessageLevel.LOG));
        webView.getWebChromeClient().onConsoleMessage(new ConsoleMessage("bad", "app.js", 3, ConsoleMessage.MessageLevel.ERROR));
        report = awaitReport(2);
        assertEquals(2, AppHostServer.reports.size());
        assertEquals("Poker/INorrelioService/LogError", report[0]);
        assertEquals("LogError", report[1]);
        assertEquals("s-1", report[3]);
        json = new JSONObject(report[2]);
        assertEquals("bad", json.getString("Message"));
        assertEquals(3, json.getInt("LineNumber"));
    }

    @Test
    public void cachingRules() throws Exception {
        // An unchanged ETag is not downloaded again
        Launch.awaitCaching(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The first run downloads app.js with a GET, and the server tags it with an ETag.
        assertTrue(AppHostServer.requests.contains("GET " + FILES + "app.js"));
        AppHostServer.requests.clear();
        Launch.awaitCaching(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The second run reuses the files kept from the first run and only sends a HEAD; since the
        // ETag is unchanged there is no GET.
        assertTrue(AppHostServer.requests.contains("HEAD " + FILES + "app.js"));
        assertFalse(AppHostServer.requests.contains("GET " + FILES + "app.js"));

        // A checksum mismatch is retried and fails on the third download
        File folder = copySite("1.1.1 app-1.1.1\n", "changed();\n");
        // A checksums.txt file on disk is served as it is, in place of the list the server builds,
        // so its line for app.js no longer matches the file.
        Files.write(new File(folder, "checksums.txt").toPath(), "00000000000000000000000000000000:sngcoachm/app-1.1.1/app.js\n".getBytes());
        AppHostServer.requests.clear();
        assertConnectionError();
        // Three GETs: the first download plus two retries, after which the app gives up.
        assertEquals(3, Collections.frequency(AppHostServer.requests, "GET " + FILES + "app.js"));

        // A file that is missing
        new File(folder, "checksums.txt").delete();
        new File(folder, "app.js").delete();
        assertConnectionError();
    }

    /** Starts the app, which shows the connection error and loads no URL; returns the activity. */
    private MainActivity assertConnectionError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // awaitCaching also returns when the error shows, so a null URL proves that nothing was
        // loaded.
        assertNull(shadowOf(Launch.awaitCaching(activity)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_error).getVisibility());
        return activity;
    }

    /** Serves a copy of the sample site with these versions and app.js; returns its web-app folder. */
    private File copySite(String versions, String appJs) throws Exception {
        // The site layout is versions.txt at the root and the web-app files under
        // sngcoachm/app-1.1.1; index.html is copied from the sample so that only the versions and
        // app.js differ.
        File site = temp.newFolder();
        File folder = new File(site, FILES);
        folder.mkdirs();
        Files.write(new File(site, "versions.txt").toPath(), versions.getBytes());
        Files.copy(new File("stubs/site" + FILES + "index.html").toPath(), new File(folder, "index.html").toPath());
        Files.write(new File(folder, "app.js").toPath(), appJs.getBytes());
        // Switching the root takes effect on the server's next request.
        AppHostServer.root = site;
        return folder;
    }

    private static String[] awaitReport(int count) throws InterruptedException {
        // If the count is not reached within the ten-second wait, get throws and the test fails
        // there.
        Launch.idleUntil(() -> AppHostServer.reports.size() >= count);
        return AppHostServer.reports.get(count - 1);
    }

    private static Object call(Object bridge, String name, String... args) throws Exception {
        // Chooses the no-argument or single-String overload by argument count, which covers every
        // bridge method called here; setAccessible lets the call through even when the bridge's
        // class is not public.
        Method method = args.length == 0 ? bridge.getClass().getMethod(name) : bridge.getClass().getMethod(name, String.class);
        method.setAccessible(true);
        // The cast spreads the strings as separate arguments, and an empty array serves the
        // no-argument methods.
        return method.invoke(bridge, (Object[]) args);
    }

    private static String read(File file) throws Exception {
        // The bytes are decoded as UTF-8, so files are compared by their text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
