package com.symerel.photomoviecreator_core.utils;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.EncodingUtils;

/**
 * HTTP helpers of the server connections and the downloaders.
 * Network failures (time out, unknown host, refused, broken stream) become a ConnectException.
 */
public class ServerConnectionUtils {
    private static final String TAG = "ServerConnectionUtils";
    private static final int TIMEOUT = 30000;

    /**
     * Get the content of an http or https url.
     * @return the stream of the content, or null when the server answers with an error status
     *         (e.g. the photo is deleted)
     */
    public static InputStream getStream(String url) throws ConnectException {
        try {
            return successStream(open(url));
        } catch (IOException e) {
            CommonUtils.logError(TAG, "getStream: " + url + ", message: " + e.getMessage());
            throw new ConnectException(e.getMessage());
        }
    }

    /**
     * Get the content of an https url.
     * @return the stream of the content, or null when the server answers with an error status
     */
    public static InputStream getStreamHttps(String url) throws ConnectException {
        try {
            return successStream((HttpsURLConnection) open(url));
        } catch (IOException e) {
            CommonUtils.logError(TAG, "getStreamHttps: " + url + ", message: " + e.getMessage());
            throw new ConnectException(e.getMessage());
        }
    }

    /**
     * GET a url.
     * @param authScheme scheme of the Authorization header ("OAuth", "GoogleLogin"), or null
     * @param token credentials following the scheme in the Authorization header
     * @param headers other request headers, or null
     * @return the response body; the error body when the server answers with an error status
     */
    public static InputStream performGet(String url, String authScheme, String token,
            HashMap<String, String> headers) throws ConnectException, UnexpectedException {
        try {
            HttpURLConnection conn = open(url);
            setHeaders(conn, authScheme, token, headers);
            return responseStream(conn);
        } catch (IOException e) {
            CommonUtils.logError(TAG, "performGet: " + url + ", message: " + e.getMessage());
            throw new ConnectException(e.getMessage());
        }
    }

    /**
     * POST form parameters to a url.
     * @param contentType the content type of the body ("application/x-www-form-urlencoded")
     * @param params the form parameters
     * @return the response body; the error body when the server answers with an error status
     * @see #performGet(String, String, String, HashMap)
     */
    public static InputStream performPost(String contentType, String url, String authScheme, String token,
            HashMap<String, String> headers, HashMap<String, String> params)
            throws ConnectException, UnexpectedException {
        Bundle form = new Bundle();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.putString(param.getKey(), param.getValue());
        }
        return performPost(contentType, url, authScheme, token, headers, EncodingUtils.getAsciiBytes(encodeUrl(form)));
    }

    /**
     * POST a body to a url.
     * @see #performPost(String, String, String, String, HashMap, HashMap)
     */
    public static InputStream performPost(String contentType, String url, String authScheme, String token,
            HashMap<String, String> headers, byte[] body) throws ConnectException {
        try {
            HttpURLConnection conn = open(url);
            setHeaders(conn, authScheme, token, headers);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            return responseStream(conn);
        } catch (IOException e) {
            CommonUtils.logError(TAG, "performPost: " + url + ", message: " + e.getMessage());
            throw new ConnectException(e.getMessage());
        }
    }

    /**
     * GET a url and read the whole response.
     * @return the response body
     */
    public static String readStream(String url) throws ConnectException, UnexpectedException {
        return CommonUtils.convertStreamToString(performGet(url, null, null, null));
    }

    /**
     * Encode parameters as a query string: key1=value1&key2=value2
     */
    public static String encodeUrl(Bundle params) {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(key)).append("=").append(URLEncoder.encode(params.getString(key)));
        }
        return sb.toString();
    }

    /**
     * Remove the cookies the sign-in web views keep.
     */
    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        return conn;
    }

    private static void setHeaders(HttpURLConnection conn, String authScheme, String token,
            HashMap<String, String> headers) {
        if (authScheme != null) {
            conn.setRequestProperty("Authorization", authScheme + " " + token);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    private static InputStream successStream(HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        if (status < 200 || status >= 300) {
            CommonUtils.logError(TAG, "status " + status + " for " + conn.getURL());
            conn.disconnect();
            return null;
        }
        return conn.getInputStream();
    }

    private static InputStream responseStream(HttpURLConnection conn) throws IOException {
        if (conn.getResponseCode() >= 400) {
            return conn.getErrorStream();
        }
        return conn.getInputStream();
    }
}
