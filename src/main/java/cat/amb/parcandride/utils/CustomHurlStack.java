/*
 * Sends requests over HttpURLConnection in the same way as HurlStack. It has its own branch for
 * DELETE requests that carry a body. That branch opens the connection itself, copies the headers,
 * writes the body and wraps the reply in Volley's HttpResponse.
 */
package cat.amb.parcandride.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP stack VolleyToolboxExtension uses when none is given. It behaves like HurlStack, except
 * that a DELETE request with a body (the deregistration) is sent with that body, which HurlStack
 * leaves out.
 */
public class CustomHurlStack extends HurlStack {

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Only a DELETE whose getBody is non-null takes the branch below. Every other method, and
        // a DELETE without a body, goes to HurlStack unchanged.
        byte[] body = request.getMethod() == Request.Method.DELETE ? request.getBody() : null;
        if (body == null) {
            return super.executeRequest(request, additionalHeaders);
        }
        HttpURLConnection connection = createConnection(new URL(request.getUrl()));
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        connection.setRequestMethod("DELETE");
        // The request's own headers go in first, so additionalHeaders override any with the same
        // name. Content-Type is set last from the request's body content type.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.putAll(additionalHeaders);
        headers.put("Content-Type", request.getBodyContentType());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // setDoOutput must be true before getOutputStream is called, which otherwise throws.
        // Writing the body then sends it with the DELETE.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body);
        int status = connection.getResponseCode();
        List<Header> responseHeaders = new ArrayList<>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key. That entry is skipped, so
            // only named headers reach Volley.
            if (header.getKey() != null) {
                for (String value : header.getValue()) responseHeaders.add(new Header(header.getKey(), value));
            }
        }
        // For status 400 and above the body is read from getErrorStream, since getInputStream
        // throws for error codes. getContentLength gives -1 when the length is unknown.
        return new HttpResponse(status, responseHeaders, connection.getContentLength(),
                status >= 400 ? connection.getErrorStream() : connection.getInputStream());
    }
}
