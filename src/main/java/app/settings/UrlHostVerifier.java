/*
 * Accepts a TLS hostname only when it matches the host of a given URL, ignoring case, and the
 * platform's default hostname verifier also accepts it.
 */
package app.settings;

import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class UrlHostVerifier implements HostnameVerifier {

    public final URL url;

    public UrlHostVerifier(URL url) {
        this.url = url;
    }

    @Override
    public final boolean verify(String hostname, SSLSession sslSession) {
        // If the hosts differ, verify returns false without consulting the default verifier.
        if (url.getHost().toLowerCase(Locale.US).equals(hostname.toLowerCase(
                Locale.US))) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
        }
        return false;
    }
}
