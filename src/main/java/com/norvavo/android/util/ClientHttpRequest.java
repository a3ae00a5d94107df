package com.norvavo.android.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A multipart/form-data POST request. Parts are streamed into the connection as they are set;
 * post() finishes the body and sends it.
 */
public class ClientHttpRequest {
    private static final String CRLF = "\r\n";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private final HttpURLConnection connection;
    /**
     * A new random boundary per request; it is announced in the Content-Type header and separates
     * the parts.
     */
    private final String boundary = "----------" + Strings.randomString();
    private OutputStream os;

    /**
     * Opens a POST connection to the given URL, with the same 30 s timeouts as Network.
     */
    public ClientHttpRequest(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        // Must be set here, because request properties cannot change once getOutputStream has
        // connected.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    private OutputStream getOutputStream() throws IOException {
        // Opened on the first write, which connects.
        if (os == null) {
            os = new BufferedOutputStream(connection.getOutputStream());
        }
        return os;
    }

    private void write(String s) throws IOException {
        getOutputStream().write(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds a file part read from the given stream, which is closed afterwards.
     *
     * @param name     form field name
     * @param fileName file name sent with the part
     * @param is       the part's content
     * @param mimeType content type of the part; null sends application/octet-stream
     */
    public void setParameter(String name, String fileName, InputStream is, String mimeType)
            throws IOException {
        // Part layout: delimiter line, headers, empty line, content, CRLF.
        write("--" + boundary + CRLF);
        write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
                + "\"" + CRLF);
        write("Content-Type: " + (mimeType != null ? mimeType : DEFAULT_MIME_TYPE) + CRLF);
        write(CRLF);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream.
            while ((count = is.read(buffer)) >= 0) {
                getOutputStream().write(buffer, 0, count);
            }
        } finally {
            // Closed even when reading or writing fails.
            is.close();
        }
        write(CRLF);
    }

    /**
     * Ends the body, sends the request and returns the response stream. An error status makes
     * getInputStream throw an IOException.
     */
    public InputStream post() throws IOException {
        // Closing delimiter: the boundary followed by "--".
        write("--" + boundary + "--" + CRLF);
        // Closing flushes the buffered body; it must come before getInputStream.
        os.close();
        return connection.getInputStream();
    }
}
