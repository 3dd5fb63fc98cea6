/*
 * Volley request that sends a JSON object as its body and succeeds only when the answer body
 * parses as a JSON array. Any other answer is reported to the error listener as a ParseError.
 */
package es.telsato.ZGZsidustaxi4you.tools;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Posts a JSON object and reads the answer as a JSON array.
 */
public class CustomJsonRequest extends JsonRequest<JSONArray> {

    public CustomJsonRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null object is sent as no body.
        super(method, url, jsonRequest != null ? jsonRequest.toString() : null, listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to JsonRequest's
            // protocol charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // Cache headers from the response are kept. A JSON object or a malformed body throws
            // JSONException and is turned into the error below.
            return Response.success(new JSONArray(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
