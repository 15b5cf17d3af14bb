/*
 * Wraps one java.net HttpURLConnection opened for a URL and passes request setup, connect, streams
 * and headers through to it. Setup calls such as the method, properties, timeouts, output mode and
 * certificate option must come before connect or any stream or response call, because the
 * connection accepts them only before it is made. getInputStream hands back the error body for a
 * status of 400 or more instead of throwing, so callers read a body and check getResponseCode
 * themselves.
 */
package com.lanvino.common.util.http.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The app's HTTP(S) connection: a java.net connection to one URL, with the option of skipping
 * server certificate checks where a setting asks for it (setCustomCpcCertValidation(true)).
 */
public class CpcHttpConnection {

    private static final String TAG = "CpcHttpConnection";

    /**
     * openConnection does not contact the server; that happens on connect or on the first call
     * that needs the response.
     */
    @NonNull private final HttpURLConnection mConnection;

    public CpcHttpConnection(@NonNull URL url) throws IOException {
        // Only http and https URLs give an HttpURLConnection; any other scheme makes this cast
        // throw ClassCastException.
        mConnection = (HttpURLConnection) url.openConnection();
    }

    /** With ignore set, an HTTPS server's certificate and host name are not checked. */
    public void setCustomCpcCertValidation(boolean ignore) {
        if (!ignore || !(mConnection instanceof HttpsURLConnection)) {
            return;
        }
        HttpsURLConnection https = (HttpsURLConnection) mConnection;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            https.setSSLSocketFactory(context.getSocketFactory());
            https.setHostnameVerifier((hostname, session) -> true);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "setCustomCpcCertValidation - could not relax certificate checks", e);
        }
    }

    @NonNull
    public URL getURL() {
        return mConnection.getURL();
    }

    public void setInstanceFollowRedirects(boolean follow) {
        mConnection.setInstanceFollowRedirects(follow);
    }

    public void setRequestProperty(@NonNull String key, @Nullable String value) {
        mConnection.setRequestProperty(key, value);
    }

    public void setRequestMethod(@NonNull String method) throws ProtocolException {
        mConnection.setRequestMethod(method);
    }

    @NonNull
    public String getRequestMethod() {
        // "GET" unless setRequestMethod was called; HttpBasicUtility puts this method into the
        // Digest hash.
        return mConnection.getRequestMethod();
    }

    public void setConnectTimeout(int timeoutMs) {
        mConnection.setConnectTimeout(timeoutMs);
    }

    public void setReadTimeout(int timeoutMs) {
        mConnection.setReadTimeout(timeoutMs);
    }

    public void setDoInput(boolean doInput) {
        mConnection.setDoInput(doInput);
    }

    public void setDoOutput(boolean doOutput) {
        mConnection.setDoOutput(doOutput);
    }

    public void setFixedLengthStreamingMode(int length) {
        // The body must then be exactly length bytes, and it is streamed to the server instead of
        // being buffered first.
        mConnection.setFixedLengthStreamingMode(length);
    }

    public void connect() throws IOException {
        mConnection.connect();
    }

    public void disconnect() {
        mConnection.disconnect();
    }

    @NonNull
    public OutputStream getOutputStream() throws IOException {
        return mConnection.getOutputStream();
    }

    /** The body; for an error status, the error body (or an empty stream). */
    @NonNull
    public InputStream getInputStream() throws IOException {
        // Sends the request if that has not happened yet, and blocks until the status line
        // arrives; a network failure throws IOException.
        int code = mConnection.getResponseCode();
        if (code >= 400) {
            InputStream error = mConnection.getErrorStream();
            // getErrorStream is null when the error had no body, so callers get an empty stream
            // instead of null.
            return error != null ? error : new java.io.ByteArrayInputStream(new byte[0]);
        }
        return mConnection.getInputStream();
    }

    public int getResponseCode() throws IOException {
        return mConnection.getResponseCode();
    }

    @Nullable
    public String getHeaderField(@NonNull String name) {
        // Null when the header is absent; when a header is repeated, only its last value is
        // returned.
        return mConnection.getHeaderField(name);
    }
}
