/*
 * Fetches a URL with GET and returns the response body as UTF-8 text, or null on any status other
 * than 200 or on any exception. For HTTPS connections it installs a socket factory from one TLS
 * context, built on first use and shared by all later calls, and a NullHostNameVerifier. Plain
 * HTTP connections skip both steps. The connection is disconnected in the finally block whatever
 * the outcome.
 */
package com.dornevia.whitebox.core.utilities;

import com.dornevia.whitebox.core.network.NullHostNameVerifier;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Reads a JSON document with an HTTP(S) GET. The WhiteBox serves HTTPS on the local network with
 * its own self-signed certificate, so certificates and host names are not verified.
 */
public class JSON {

    /**
     * Null until the first HTTPS request, then reused; reads and writes go only through the
     * synchronized getter.
     */
    private static SSLContext sslContext;

    /**
     * Synchronized so that two threads making their first HTTPS request at once build and init
     * only one context; later calls return the cached one.
     */
    private static synchronized SSLContext getSslContext() throws Exception {
        if (sslContext == null) {
            TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered in the handshake.
            sslContext.init(null, trustAll, new java.security.SecureRandom());
        }
        return sslContext;
    }

    /**
     * @return the body of the answer, or null when the request fails
     */
    public static String getJSON(String url, int timeout) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            if (c instanceof HttpsURLConnection) {
                ((HttpsURLConnection) c).setSSLSocketFactory(getSslContext().getSocketFactory());
                ((HttpsURLConnection) c).setHostnameVerifier(new NullHostNameVerifier());
            }
            c.setRequestMethod("GET");
            c.setUseCaches(false);
            // One timeout value, in milliseconds, bounds connecting and also each single read, so
            // a slow body can take longer than timeout in total.
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            // getResponseCode sends the request; a status such as 204 or 404 returns null instead
            // of a body.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Decodes as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            // A malformed URL, a timeout, a TLS failure and an I/O error all end here as the same
            // null.
            return null;
        } finally {
            // c is still null when new URL or openConnection threw.
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
