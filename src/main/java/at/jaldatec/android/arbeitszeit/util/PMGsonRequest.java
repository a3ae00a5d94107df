/*
 * Volley request that turns a JSON answer into an instance of a given class with Gson. Volley
 * calls getHeaders when sending and parseNetworkResponse on a worker thread to decode the body. It
 * then calls deliverResponse with the parsed object, and failures reach the error listener given
 * to the constructor.
 */
package at.jaldatec.android.arbeitszeit.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request whose JSON answer is parsed with Gson into the given class. Answers are never
 * cached, and the request asks the server for a fresh answer with "Cache-Control: no-cache".
 */
public class PMGsonRequest<T> extends Request<T> {

    /**
     * One Gson per request, used only by parseNetworkResponse.
     */
    private final Gson mGson = new Gson();
    private final Class<T> mClazz;
    private final Map<String, String> mHeaders;
    private final Response.Listener<T> mListener;

    /**
     * @param headers extra request headers, may be null
     */
    public PMGsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                         Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClazz = clazz;
        mHeaders = headers;
        mListener = listener;
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Built fresh on each call so the caller's map is left unchanged. Caller headers go in
        // first, so any Cache-Control they pass is replaced.
        Map<String, String> headers = new HashMap<String, String>();
        if (mHeaders != null) {
            headers.putAll(mHeaders);
        }
        headers.put("Cache-Control", "no-cache");
        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header and falls back to UTF-8 when none is
            // given. For example, charset=ISO-8859-1 decodes the bytes as Latin-1.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Gson returns null for an empty body, and that null is passed on as the response.
            return Response.success(mGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both kinds of parse failure become a ParseError, which Volley hands to the error
            // listener.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
