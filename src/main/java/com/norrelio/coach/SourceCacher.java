/*
 * Downloads a list of named files into app-private storage on a background thread and reports the
 * result to a listener on the main thread. It first asks a locator service for a path segment,
 * then reads a checksum list under that segment, then, for each file, compares the server ETag
 * with the one saved in SharedPreferences and downloads only when they differ. Each download is
 * checked against the MD5 list and repeated on mismatch. The ETags, reused or new, are joined into
 * a cache id carried by the success result; any thrown failure gives an unsuccessful result
 * instead.
 */
package com.norrelio.coach;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class SourceCacher extends AsyncTask<String, Void, CacheResult> {
    private SharedPreferences settings;
    private String baseUrl;
    private Context context;
    private static final String TAG = "Cacher";
    /**
     * Receives one callback per run, from onPostExecute.
     */
    private FilesLoadedAware listener;

    SourceCacher(SharedPreferences settings, String baseUrl, Context context, FilesLoadedAware listener) {
        this.settings = settings;
        this.baseUrl = baseUrl;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected CacheResult doInBackground(String... filenames) {
        String basePath;
        try{
            URL configUrl = new URL("http://www.app-host.example/configurationlocator.ashx?version=" + BuildConfig.VERSION_NAME);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(configUrl.openStream()));
            // The first response line plus "/" becomes the segment; an empty response gives
            // "null/".
            basePath = in.readLine() + "/";
            in.close();
        }catch (Exception ex){
            ex.printStackTrace();
            // A failed lookup does not stop the run; every later URL uses this fixed segment.
            basePath = "error/";
        }

        // Maps a bare file name to its expected MD5 hex; it stays empty or partial if the list
        // cannot be read, and files without an entry are not checked.
        Map<String, String> checksums = new HashMap<>();
        try{
            URL configUrl = new URL(baseUrl+basePath+"checksums.txt");
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(configUrl.openStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // Example: "h1:js/app.js" stores key "app.js" with value "h1". A line without ":"
                // throws and ends reading, keeping the entries already read.
                String[] pair = inputLine.split(":");
                checksums.put(pair[1].substring(pair[1].lastIndexOf("/") + 1), pair[0]);
            }
            in.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            String etag;
            String cacheId = "";
            for (String filename: filenames) {
                // Null on the first run, so that file is always downloaded.
                String ourEtag = settings.getString(filename, null);

                HttpURLConnection connection = (HttpURLConnection) (new URL(baseUrl + basePath + filename)).openConnection();
                // HEAD reads only the ETag; any status above 399 fails the whole run.
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(10000);
                connection.connect();

                if(connection.getResponseCode() > 399 ) {
                    connection.disconnect();
                    throw new Exception("Fetch "+basePath+filename+" failed");
                }

                etag = connection.getHeaderField("ETag");
                connection.disconnect();

                // The cached copy is still current
                if (etag != null && etag.equals(ourEtag)) {
                    // Entries are joined with no separator, e.g. "index.html:E1app.js:E2".
                    cacheId += filename + ":" + ourEtag;
                    continue;
                }

                MessageDigest md;
                try {
                    // Without MD5, md stays null, no file is checked and the first download is
                    // accepted.
                    md = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException ns) {
                    md = null;
                }

                // Countdown for checksum mismatches: the first mismatch sets 3, then 2, then 1,
                // which throws, so a file is downloaded at most three times. A match resets it to
                // 0.
                byte attempts = 0;
                while (true) {
                    connection = (HttpURLConnection) (new URL(baseUrl + basePath + filename)).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.connect();

                    if (connection.getResponseCode() > 399) {
                        connection.disconnect();
                        throw new Exception("Fetch " + basePath + filename + " failed");
                    }

                    int BUFFER_SIZE = 8192;
                    byte[] data = new byte[BUFFER_SIZE];
                    int total = 0;
                    int count;
                    // -1 when the server sends no length, which skips the completeness check
                    // below.
                    int length = connection.getContentLength();

                    // Each attempt overwrites the stored file that shouldInterceptRequest later
                    // serves.
                    try (InputStream input = new BufferedInputStream(connection.getInputStream()); FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                        while ((count = input.read(data, 0, 1024)) != -1) {
                            if (md != null)
                                md.update(data, 0, count);
                            output.write(data, 0, count);
                            total += count;
                        }
                        if (md != null) {
                            // digest() also resets md, so a retry starts hashing from scratch.
                            byte[] digest = md.digest();
                            BigInteger bigInt = new BigInteger(1, digest);
                            // Pads to 32 hex digits so a hash with leading zero bytes still
                            // matches its list entry.
                            String calculatedHash = String.format("%032x", bigInt);
                            String shouldBeHash = checksums.get(filename);
                            // On a checksum mismatch the download is retried until the countdown reaches 1
                            if (shouldBeHash != null && !Objects.equals(shouldBeHash, calculatedHash)) {
                                if (attempts == 0) {
                                    attempts = 3;
                                } else {
                                    attempts -= 1;
                                }
                                if (attempts == 1) {
                                    throw new Exception("Invalid checksum");
                                }
                            } else {
                                attempts = 0;
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }

                    // Reached with 0 after a match, a missing entry or no digest; 3 or 2 loop to
                    // download again.
                    if (attempts <= 1) {
                        if (length > 0 && length != total) {
                            throw new Exception("File not fully downloaded");
                        }
                        // The ETag is saved only when bytes arrived, so an empty body is fetched
                        // again next time.
                        if (total > 0) {
                            settings.edit().putString(filename, etag).apply();
                        }
                        cacheId += filename + ":" + etag;
                        break;
                    }
                }
            }
            return new CacheResult(cacheId);
        } catch (Exception e) {
            // A failure on any file discards the whole cache id, but files already written stay in
            // storage.
            return new CacheResult(e);
        }
    }

    @Override
    protected void onPostExecute(CacheResult cacheResult) {
        // Runs on the main thread, so the listener may touch views.
        if (cacheResult.isSuccessful) {
            listener.onFilesLoaded(cacheResult.cacheId);
        } else {
            listener.onLoadFailed();
        }
    }
}
