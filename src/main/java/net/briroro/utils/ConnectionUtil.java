/*
 * Posts a plain-text UTF-8 body to the server URL with the method name appended, and parses a 200
 * reply as a JSON array. Every failure, from connecting to parsing, comes back as null.
 */
package net.briroro.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.briroro.R;

import org.json.JSONArray;

public class ConnectionUtil {
    // Sends the method and its '&'-joined items to the web API; its JSON array, or null when it fails.
    public JSONArray getConnection(String items, String method, Context context) {
        HttpURLConnection conn = null;
        try {
            // The method is appended as is, e.g. "add_question", so server_url must end where a
            // method name can follow.
            conn = (HttpURLConnection) new URL(context.getString(R.string.server_url) + method).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(items.getBytes("UTF-8"));
            }
            // A non-200 status returns null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            // A reply that is not a JSON array, such as an object or an empty body, throws
            // JSONException and turns into null below.
            return new JSONArray(body.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
