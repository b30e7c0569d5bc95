/*
 * Makes one blocking HTTP request for each decode call. A null params list gives a plain GET;
 * otherwise the pairs are URL-encoded as UTF-8, joined with '&' and sent as a POST body.
 * readString reads the response into a UTF-8 string and closes the stream, and the connection is
 * disconnected afterwards whether the call succeeds or throws.
 */
package com.garvonor.app.common;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * The app's HTTP call: a GET, or a form POST when params are given, answering the body as a
 * string. A status of 400 or more fails with IOException.
 */
public class CacheDecoder {

    /**
     * In milliseconds: connecting may take up to 15 s, and each read may wait up to 30 s for data.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public static String decode(String url, List<NameValuePair> params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        try {
            // An empty list still makes a POST, with an empty body; only null gives a GET.
            if (params != null) {
                StringBuilder body = new StringBuilder();
                for (NameValuePair param : params) {
                    // The separator goes before every pair except the first, so a=1 followed by
                    // b=2 gives a=1&b=2.
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                // The method and doOutput must be set before getOutputStream opens the request
                // body.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            // getInputStream sends the request if it has not been sent yet, and throws IOException
            // for an error status; the finally below still disconnects.
            return readString(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // All bytes are collected before decoding, so a multi-byte UTF-8 character that is
            // split across two reads still decodes correctly.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static String readStream(InputStream in) throws IOException {
        return readString(in);
    }
}
