/*
 * Resolves server urls for requests and offers two string helpers, all through one instance
 * created when the class loads. buildServerUrl reads the saved session url from ServerDatabase,
 * either for the current session or for a named realm. It rejects a null url or one not starting
 * with http. extractDomain reduces a url to its registrable domain, and urlEncode form-encodes
 * text as UTF-8.
 */
package com.pelviza.dimensions.enterprise.auth2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;
import com.pelviza.dimensions.enterprise.database.ServerDatabase;
import com.pelviza.dimensions.enterprise.logging.Logs;

import java.net.URI;
import java.net.URLEncoder;

public class HttpUtils {

    private static final String logTag = "HttpUtils::";

    /**
     * With the private constructor below, this stays the only instance.
     */
    private static HttpUtils instance = new HttpUtils();

    private HttpUtils() {}

    /**
     * The query is cut before the URI is parsed. A host with a parent and a public suffix becomes
     * its top private domain, e.g. "api.mail.example.com" gives "example.com". IP-address hosts
     * are returned unchanged. Any exception is logged, and the method then returns null.
     */
    @Nullable
    public static String extractDomain(@NonNull String url) {
        String result = null;
        try {
            int readyPos = url.indexOf('?');
            String readyUrl = readyPos != -1 ? url.substring(0, readyPos) : url;
            URI uri = new URI(readyUrl);
            String domain = uri.getHost();
            if (!InetAddresses.isInetAddress(domain)) {
                InternetDomainName host = InternetDomainName.from(domain);
                if (host.hasParent() && host.hasPublicSuffix()) {
                    domain = host.topPrivateDomain().toString();
                }
            }
            result = domain;
        } catch (Exception e) {
            Logs.error("Error while finding the domain name " + e.getMessage());
        }
        return result;
    }

    public static HttpUtils getInstance() {
        return instance;
    }

    protected ServerDatabase getSettings() {
        return ServerDatabase.getInstance();
    }

    public String buildServerUrl(@Nullable String explicitServer) throws ServerUrlException {
        // Uses the stored configuration of an explicit server, otherwise the url of the current session.
        String wfdServer = explicitServer == null
                ? getSettings().getFullSessionUrlForSession()
                : getSettings().getFullSessionUrlByRealm(explicitServer);

        // The prefix check ignores case, so callers get either a url starting with http or https,
        // or a ServerUrlException.
        if (wfdServer == null || !wfdServer.toLowerCase().startsWith("http")) {
            throw new ServerUrlException(ServerUrlException.NO_SERVER_MESSAGE);
        }
        Logs.debug(logTag + "Saved WFD server url: " + wfdServer);
        return wfdServer;
    }

    /**
     * Spaces become "+" and reserved characters become percent escapes. If encoding throws, for
     * example on a null input, the error is logged and null is returned.
     */
    public String urlEncode(String inputUrl) {
        try {
            return URLEncoder.encode(inputUrl, "UTF-8");
        } catch (Exception ex) {
            Logs.error(logTag + "Error url encoding string: " + inputUrl, ex);
        }
        return null;
    }
}
