/*
 * Builds pieces of HTTP requests for CpcHttpConnection callers. getQuery encodes form or query
 * parameters, and the stream helpers write a request body and read a response into a UTF-8 string,
 * closing the stream they are given. getAuthorizationRequest reads the WWW-Authenticate header of
 * a connection that has already been answered, and builds a Basic or Digest Authorization value
 * for a second request with the same method and URL. Digest hashing goes through the private
 * md5Hex and toHex.
 */
package com.lanvino.common.util.http;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small HTTP helpers: form/query encoding, stream reading and writing, Basic and Digest auth. */
public final class HttpBasicUtility {

    private static final String TAG = "HttpBasicUtility";
    /**
     * Matches one name=value auth parameter, whose value is either quoted (group 3, without the
     * quotes) or a bare token up to a comma or space (group 4); realm="x", qop=auth gives realm ->
     * x and qop -> auth.
     */
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|([^,\\s]*))");

    private HttpBasicUtility() {
    }

    /** "a=1&b=2", names and values URL-encoded as UTF-8, in the map's order. */
    @NonNull
    public static String getQuery(@NonNull Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is sent as an empty one ("k="), and URLEncoder turns a space into '+':
            // {"a b": "c&d"} gives "a+b=c%26d".
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /** Writes the text in the platform charset and closes the stream. */
    public static void writeToOutputStream(@NonNull OutputStream out, @NonNull String text) throws IOException {
        try {
            out.write(text.getBytes(Charset.defaultCharset()));
            out.flush();
        } finally {
            // The stream is closed even when write or flush throws, so the caller must not use it
            // afterwards.
            out.close();
        }
    }

    @NonNull
    public static String readFromInputStream(@NonNull InputStream in) throws IOException {
        try {
            // The bytes are decoded as UTF-8 whatever charset the server declared, and the stream
            // is closed in every case.
            return new String(readAllBytes(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @NonNull
    public static byte[] readAllBytes(@NonNull InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Stops when read returns -1 at end of stream; this method leaves closing the stream to
        // its caller.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The Authorization header that answers the server's WWW-Authenticate challenge on conn, for
     * the same method and URL; "" when the server sent no challenge of a known kind.
     */
    @NonNull
    public static String getAuthorizationRequest(@NonNull CpcHttpConnection conn, @Nullable String username, @Nullable String password) throws IOException {
        // The header comes from the response on conn, so conn must be the connection whose answer
        // carried the challenge.
        String challenge = conn.getHeaderField("WWW-Authenticate");
        // Without a username there is nothing to offer, so this gives "" just as a missing
        // challenge does; a null password counts as "".
        if (challenge == null || username == null) {
            return "";
        }
        String pwd = password == null ? "" : password;
        String lower = challenge.trim().toLowerCase(Locale.US);
        if (lower.startsWith("basic")) {
            // Base64 of "user:password" in UTF-8, with NO_WRAP so the header has no line breaks;
            // "u" and "p" give "Basic dTpw".
            return "Basic " + Base64.encodeToString((username + ":" + pwd).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
        if (!lower.startsWith("digest")) {
            Log.w(TAG, "getAuthorizationRequest - unknown challenge: " + challenge);
            return "";
        }
        Map<String, String> params = new HashMap<>();
        // The scheme word is cut off so that only the parameters are matched. Names are lowercased
        // so that Realm and realm both count, and a repeated name keeps its last value.
        Matcher m = AUTH_PARAM.matcher(challenge.trim().substring("digest".length()));
        while (m.find()) {
            params.put(m.group(1).toLowerCase(Locale.US), m.group(3) != null ? m.group(3) : m.group(4));
        }
        String realm = params.get("realm");
        String nonce = params.get("nonce");
        if (realm == null || nonce == null) {
            return "";
        }
        URL url = conn.getURL();
        // getFile is the path plus query ("/a/b?x=1"), or "/" for a bare host. The same string
        // goes into HA2 and the uri field, because the server hashes the uri it receives.
        String uri = url.getFile().isEmpty() ? "/" : url.getFile();
        String qop = params.get("qop");
        // HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri), both as lowercase hex.
        String ha1 = md5Hex(username + ":" + realm + ":" + pwd);
        String ha2 = md5Hex(conn.getRequestMethod() + ":" + uri);
        StringBuilder header = new StringBuilder("Digest username=\"").append(username)
                .append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append('"');
        // Any qop that contains "auth" is answered with qop=auth. The response is
        // MD5(HA1:nonce:00000001:cnonce:auth:HA2), where nc is 1 because each header answers one
        // fresh challenge and cnonce is 8 random bytes as 16 hex characters.
        if (qop != null && qop.toLowerCase(Locale.US).contains("auth")) {
            String nc = "00000001";
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            String cnonce = toHex(random);
            header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
                    .append("\", response=\"").append(md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
        } else {
            // Without qop, the response is MD5(HA1:nonce:HA2).
            header.append(", response=\"").append(md5Hex(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        String opaque = params.get("opaque");
        if (opaque != null) {
            header.append(", opaque=\"").append(opaque).append('"');
        }
        return header.toString();
    }

    @NonNull
    private static String md5Hex(@NonNull String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is handled as an unchecked error
            // instead of a declared one.
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    private static String toHex(@NonNull byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lowercase hex digits per byte; Formatter adds 256 to a negative byte, so (byte)
            // -1 gives "ff".
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }
}
