/*
 * Hosts a full-screen WebView whose pages are served from files downloaded into app-private
 * storage. On create it sizes the WebView to a 16:9 area and starts SourceCacher; its callback
 * either loads the base address, which shouldInterceptRequest answers from the stored files, or
 * shows a connection-error panel whose reconnect button reruns the download. Page JavaScript
 * reaches the activity through a bridge object that sets the session id and app version and
 * reports errors, and console errors are reported too. Both report paths build a JSON message and
 * send it through a SOAP call on a background task.
 */
package com.norrelio.coach;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends AppCompatActivity implements FilesLoadedAware {

    /**
     * Base address used two ways: SourceCacher downloads from below it, and requests below it are
     * answered from local files instead of the network.
     */
    private static String ownAddress = "http://www.app-host.example/sngcoachm/";
    private WebView mWebView;
    /**
     * Set from page JavaScript; while empty, error reports use the method that needs no session.
     */
    private String sessionId = "";
    /**
     * Filled by onFilesLoaded and sent with every error report so the server can tell which
     * downloaded files were in use.
     */
    private String cacheId = "";
    private String jsVersion = "";
    /**
     * Default WebView user agent, read once in onCreate for the bridge's error reports.
     */
    private String agent = "";
    /**
     * The "tap back again" toast; a second back press while it is still showing finishes the
     * activity.
     */
    private Toast currentToast ;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView adds content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(uiOptions);
        // Whenever the system bars reappear, the visibility no longer matches the flags, so the
        // immersive flags are applied again to hide them.
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if(visibility != uiOptions)
                        {
                            decorView.setSystemUiVisibility(uiOptions);
                        }
                    }
                });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Hides the error panel and starts a fresh download run.
        findViewById(R.id.reconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.connection_error).setVisibility(View.GONE);
                cacheFiles();
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int realWidth = width;
        int realHeight = height;
        // Shrinks one side so the WebView is 16:9. Example: 2340x1080 gives widthScaler 146 and
        // heightScaler 120, so the width becomes 120*16 = 1920 and the height stays 1080. Equal
        // scalers leave both sides as they are.
        int widthScaler = width/16;
        int heightScaler = height/9;

        if(widthScaler > heightScaler) {
            realWidth = Math.round(heightScaler * 16);
        }
        else if(heightScaler > widthScaler) {
            realHeight = Math.round(widthScaler * 9);
        }

        mWebView = findViewById(R.id.activity_main_webview);
        ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
        lp.width = realWidth;
        lp.height = realHeight;
        mWebView.setLayoutParams(lp);

        agent = mWebView.getSettings().getUserAgentString();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The HTTP cache is skipped; app files come through shouldInterceptRequest from internal
        // storage.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);

        // Remote debugging of page content is turned on only for debuggable builds.
        int debug = getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
        if (debug != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Setup a WebViewClient for handling page navigation in the same WebView
        mWebView.addJavascriptInterface(new JavaScriptInterface(this), "NorrelioApplication");
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // Nothing is loaded into the WebView until the download reports success.
        cacheFiles();
    }

    private void showPopup(){
        findViewById(R.id.connection_error).setVisibility(View.VISIBLE);
    }

    /**
     * A new SourceCacher is built on each call because an AsyncTask instance can run only once.
     * ETags are stored per file name in this activity's private preferences.
     */
    private void cacheFiles(){
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        SourceCacher sc = new SourceCacher(settings, ownAddress, getApplicationContext(), this);
        sc.execute("index.html", "app.js");
    }

    @Override
    public void onFilesLoaded(String cacheId) {
        // The base address with an empty path is mapped to index.html by shouldInterceptRequest.
        mWebView.loadUrl(ownAddress);
        this.cacheId = cacheId;
    }

    @Override
    public void onLoadFailed() {
        showPopup();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            // Lets the page react to the app coming back to the foreground.
            mWebView.evaluateJavascript("window.dispatchEvent(new Event(\"focus\"))", null);
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null) {
            // The callback receives the JSON form of the script result. "false" means there was
            // nothing to pop; any other result, including a missing backStack, clears the toast
            // and the press does nothing more.
            mWebView.evaluateJavascript("window.backStack && window.backStack.popExec();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (Objects.equals(s, "false")) {
                        // The first unhandled press shows the toast, and a second press while it
                        // is visible closes the activity.
                        if(currentToast == null || !currentToast.getView().isShown()) {
                            currentToast = Toast.makeText(MainActivity.this, "Tap back again to quit application", Toast.LENGTH_SHORT);
                            currentToast.show();
                        }else{
                            finish();
                        }
                    }else{
                        currentToast = null;
                    }
                }
            });
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // getDescription needs API 23, so older devices log nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                Log.i(this.getClass().getSimpleName(), "Error: " + error.getDescription());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only handle requests for URLs with the base url
            String url = request.getUrl().toString();
            // Example: the base address plus "app.js" gives path "app.js", which opens the stored
            // file of that name; the bare base address gives "index.html".
            if (url.startsWith(ownAddress)) {
                String path = url.substring(ownAddress.length());
                if (path.length() == 0) {
                    path = "index.html";
                }
                // Try to load the (partial) URL path from the cached files
                InputStream stream;
                try {
                    // A file that was never downloaded makes openFileInput throw, which becomes a
                    // 404.
                    stream = openFileInput(path);
                } catch (Exception e) {
                    // Return a 404 error
                    return new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null);
                }

                // Only names ending in .js get a JavaScript MIME type; every other file is served
                // as HTML.
                String mimeType = "text/html";
                if (path.endsWith(".js")) {
                    mimeType = "application/javascript";
                }

                // The open stream is handed to the WebView, which reads it.
                return new WebResourceResponse(mimeType, "UTF-8", stream);
            } else {
                // Let the WebView load it normally
                return null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.contains(ownAddress) || url.contains("file://")) {
                webView.loadUrl(url);
                return true;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // The newer overload delegates to the string version so both API levels follow the
            // same rules.
            return this.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // HTTP authentication requests are left unanswered
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after each page load, revealing the WebView and hiding the loading screen.
            findViewById(R.id.activity_main_webview).setVisibility(View.VISIBLE);
            findViewById(R.id.loading_layout).setVisibility(View.GONE);
        }
    }

    private class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String getPlatform() {
            return "Android";
        }

        @JavascriptInterface
        public void setSessionId(String s) {
            // An empty string switches error reports back to the method without a session.
            sessionId = s;
        }

        @JavascriptInterface
        public void LogError(String errorText) {
            // Builds a JSON report with device, app and cache versions; if JSON building fails, a
            // plain "agent@release text" string is sent instead.
            String msg;
            try {
                JSONObject msgJson = new JSONObject();
                msgJson.put("Agent", agent);
                msgJson.put("Client", "SngCoach.Android");
                msgJson.put("Android", Build.VERSION.RELEASE);
                msgJson.put("Message", errorText);
                msgJson.put("JSAppVersion", jsVersion);
                msgJson.put("AppVersion", BuildConfig.VERSION_NAME);
                msgJson.put("CacheVersion", cacheId);
                msg = msgJson.toString();
            } catch (JSONException e) {
                msg = agent + "@" + Build.VERSION.RELEASE + " " + errorText;
            }
            // Each report gets its own task, since an AsyncTask runs once.
            new LogRemote().execute(msg);
        }

        @JavascriptInterface
        public void SetAppVersion(String version) {
            jsVersion = version;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Only ERROR-level console messages are reported; the super call keeps default console
            // handling.
            if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                String msg;
                try {
                    JSONObject msgJson = new JSONObject();
                    msgJson.put("Client", "SngCoach.Android");
                    msgJson.put("Agent", mWebView.getSettings().getUserAgentString());
                    msgJson.put("Android", Build.VERSION.RELEASE);
                    msgJson.put("LineNumber", cm.lineNumber());
                    msgJson.put("Source", cm.sourceId());
                    msgJson.put("Message", cm.message());
                    msgJson.put("JSAppVersion", jsVersion);
                    msgJson.put("AppVersion", BuildConfig.VERSION_NAME);
                    msgJson.put("CacheVersion", cacheId);
                    msg = msgJson.toString();
                } catch (JSONException e) {
                    msg = mWebView.getSettings().getUserAgentString() + "@" + Build.VERSION.RELEASE + " " + cm.sourceId() + ":" + cm.lineNumber() + " " + cm.message();
                }
                new LogRemote().execute(msg);
            }
            return super.onConsoleMessage(cm);
        }
    }

    /**
     * Sends one error text as a SOAP 1.1 request. The method and action names are picked from
     * sessionId when each is read, and the password property is added only when a session exists.
     */
    private class LogRemote extends AsyncTask<String, Void, Void> {
        private String NAMESPACE = "Poker";
        private String URL = "http://www.app-host.example/NorrelioService/norrelio2service.svc/basic";

        private String getMethodName() {
            return sessionId.isEmpty() ? "LogErrorWithoutSession" : "LogError";
        }

        private String getSoapAction() {
            return sessionId.isEmpty() ? NAMESPACE + "/INorrelioService/LogErrorWithoutSession" : NAMESPACE + "/INorrelioService/LogError";
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                SoapObject request = new SoapObject(NAMESPACE, getMethodName());
                request.addProperty("errorText", strings[0]);
                if (!sessionId.isEmpty()) request.addProperty("password", sessionId);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Tells ksoap2 to serialize the envelope in the .NET style.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE transport = new HttpTransportSE(URL);
                // Any failure of the call ends the task with no result and no callback.
                transport.call(getSoapAction(), envelope);
            } catch (Exception e) {
            }

            return null;
        }
    }
}
