/*
 * Builds request URLs from the server prefix in Variant.serverUrl and sends each request as a POST
 * with a UTF-8 string body and optional Basic credentials. The whole response is read and parsed
 * as one JSONObject. Every sendRequest overload ends in the URL-based four-argument one, and most
 * failures come back as null rather than as an exception. uploadFiles pairs each file with an
 * upload URL taken from a JSON array by position, and posts one ClientHttpRequest per file with a
 * MIME type looked up in TYPES.
 */
package com.norvavo.android.util;

import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import com.norvavo.android.common.Tree;
import com.norvavo.android.variant.Variant;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Network {
    private static final String TAG = Network.class.getSimpleName();
    private static final String ENCODING = "UTF-8";
    /**
     * Maps a lowercase extension, with its leading dot, to a MIME type. A lookup matches only a
     * key in exactly that form; anything else gives null.
     */
    private static Map<String, String> TYPES;
    
    static {
        // TYPES is always null when the class initializer runs, so the map is always built here.
        // No code in this class changes it afterwards.
        if (TYPES == null) {
            Map<String, String> types = new HashMap<String, String>();
            types.put(".png", "image/png");
            types.put(".jpg", "image/jpeg");
            types.put(".gif", "image/gif");
            TYPES = types;
        }
    }
    
    private Network() {
        // hidden one.
    }
    

    private static String getURL(String target) {
        String urlPrefix = Variant.serverUrl;
        return urlPrefix + '/' + (target.startsWith("/") ? target.substring(1) : target);
    }
    
    public static Uri getUri(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return Uri.parse(url);
        } else {
            return Uri.parse("http://" + url);
        }
    }
    
    public static JSONObject sendRequest(String target, Tree data) throws IOException {
        return sendRequest(target, data.toMinifiedJSON());
    }
    
    /**
     * A target that cannot form a URL gives null rather than an exception. Requests sent through
     * this overload carry no credentials.
     */
    public static JSONObject sendRequest(String target, String data) throws IOException {
        URL url;
        try {
            url = new URL(getURL(target));
        } catch (MalformedURLException e) {
            return null;
        }
        return sendRequest(url, data, null, null);
    }
    
    public static JSONObject sendRequest(String target, String data, String login, String password) throws IOException {
        URL url;
        try {
            url = new URL(getURL(target));
        } catch (MalformedURLException e) {
            return null;
        }
        return sendRequest(url, data, login, password);
    }
    
    public static JSONObject sendRequest(URL url, Tree data) throws IOException {
        return sendRequest(url, data.toMinifiedJSON(), null, null);
    }
    
    /**
     * Returns null on a ProtocolException, on a response that is not a JSON object, or on any
     * exception while writing or reading, which is logged. IOException from opening the
     * connection, encoding the body or closing the stream reaches the caller.
     */
    public static JSONObject sendRequest(URL url, String data, String login, String password) throws IOException {
        URLConnection conn = url.openConnection();
        // The method, doInput/doOutput and the 30-second connect and read timeouts are set only on
        // HTTP connections. Any other URLConnection keeps its defaults.
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            try {
                httpConn.setRequestMethod("POST");
            } catch (ProtocolException e) {
                return null;
            }
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setReadTimeout(30000);
            httpConn.setConnectTimeout(30000);
        }
        
        if (login != null && password != null) {
            // The Base64 flags encode with URL-safe characters on one line (a line break is not
            // allowed in a header), so "-" and "_" replace "+" and "/" for credentials whose
            // encoding contains them.
            conn.setRequestProperty("Authorization",
                    "Basic " + new String(Base64.encode((login + ":" + password).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)));
        }
        
        // The body is encoded before any output stream exists, so an encoding failure is thrown
        // before anything is sent.
        final byte[] reqData = data.getBytes(ENCODING);
        
        // Called outside the try, so a failure to open the output stream propagates instead of
        // being logged and turned into null.
        OutputStream os = new BufferedOutputStream(conn.getOutputStream());
        try {
            os.write(reqData);
            os.flush();
            
            // Collects the body in 1024-char chunks until end of stream, so the whole response is
            // held in memory before parsing.
            Writer writer = new StringWriter();
            Reader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), ENCODING));
            char[] buf = new char[1024];
            int count;
            while ((count = reader.read(buf)) != -1) {
                writer.write(buf, 0, count);
            }
            String resp = writer.toString();
            try {
                return new JSONObject(resp);
            } catch (JSONException e) {
                return null;
            }
        } catch (Exception e) {
            LibLog.e(TAG, "error reading response: " + e.toString());
            return null;
        } finally {
            // Runs on every path out of the try, including the null returns.
            os.close();
        }
    }
    
    /**
     * Throws on a null or empty name. Returns null when no extension is found or the extension has
     * no entry in TYPES.
     */
    private static String detectMimeType(String filename) {
        if (filename == null || filename.length() == 0) {
            throw new IllegalArgumentException("Filename must not be null or empty");
        }
        final String ext = Files.getExtension(filename);
        return (ext != null && ext.length() != 0) ? TYPES.get(ext) : null;
    }
    
    /**
     * Posts the files one at a time in list order and stops at the first failure, after the
     * earlier uploads have already been posted. An IOException or JSONException, including an
     * array shorter than the list, gives false. Other exceptions propagate.
     */
    public static boolean uploadFiles(JSONArray screenshotUploadUrl,
            List<Pair<String, File>> files) {
        if (screenshotUploadUrl == null || screenshotUploadUrl.length() == 0) {
            throw new IllegalArgumentException("URL must not be null or empty");
        }
        if (files == null || files.size() == 0) {
            throw new IllegalArgumentException("No files specified for upload");
        }
        
        try {
            for (Pair<String, File> entry : files) {
                // indexOf returns the first matching position, so a pair listed twice reuses the
                // URL at that first position.
                ClientHttpRequest chr = createFilesUploadRequest(screenshotUploadUrl
                        .getString(files.indexOf(entry)), entry.first, entry.second);
                chr.post();
            }
        } catch (IOException e) {
            LibLog.d(TAG, "Exception occured while uploading files", e);
            return false;
        } catch (JSONException e) {
            LibLog.d(TAG, "Exception occured while uploading files", e);
            return false;
        }
        return true;
    }
    
    /**
     * A missing file throws FileNotFoundException here. The name is passed on as given, and a null
     * MIME type is passed through when the extension is unknown.
     */
    private static ClientHttpRequest createFilesUploadRequest(String url, String param, File file)
            throws IOException, FileNotFoundException {
        ClientHttpRequest chr = new ClientHttpRequest(url);
        String fileName = file.getName();
        chr.setParameter(param, fileName,
                new FileInputStream(file),
                detectMimeType(fileName));
        return chr;
    }
}
