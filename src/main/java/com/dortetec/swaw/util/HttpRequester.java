/*
 * Blocking HTTP helper. It opens a connection to the URL, sends a UTF-8 JSON body for POST, and
 * returns the status code with the whole response text. The RequestParams overload only unpacks
 * its fields, and neither form ever reads the context. The network I/O runs on the calling thread,
 * so callers keep it off the main thread.
 */
package com.dortetec.swaw.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class HttpRequester {

    public static class RequestParams {
        public Context context;
        public String url;
        public int method;
        public String body;
    }

    public static class HttpResponse {
        private final int statusCode;
        private final String body;

        public HttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }
    }

    public static HttpResponse request(RequestParams params) {
        return request(params.context, params.url, params.method, params.body);
    }

    /**
     * Method 1 is GET, 2 is POST with a JSON body. A server that can't be reached answers status 0.
     */
    public static HttpResponse request(Context context, String url, int method, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any method other than 2 keeps the default GET. For 2 the body must be non-null: a
            // null body throws NullPointerException, which the IOException catch does not handle.
            if (method == 2) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // A status of 400 or above reads the error stream, which can be null and then gives a
            // null body. Example: 404 reads the error stream, 200 the input stream.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(status, in == null ? null : read(in));
        } catch (IOException e) {
            DebugLog.error(url + " failed: " + e);
            return new HttpResponse(0, null);
        } finally {
            // The finally runs after the body was read, because the return value is built first.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) {
        // The delimiter \A matches only at the start of input, so next() returns the whole stream
        // as one token; an empty stream gives "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
