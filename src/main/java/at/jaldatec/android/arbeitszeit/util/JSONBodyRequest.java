package at.jaldatec.android.arbeitszeit.util;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Sends a JSON object as the request body and expects a JSON object back. Volley's defaults
 * apply: 2.5 s timeout, no retry.
 */
public class JSONBodyRequest extends JsonObjectRequest {

    public JSONBodyRequest(int method, String url, JSONObject jsonRequest,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null jsonRequest sends no body; otherwise its toString() is sent as UTF-8 JSON.
        super(method, url, jsonRequest, listener, errorListener);
    }
}
