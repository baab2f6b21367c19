/*
 * String helpers for URLs. Parts of a URL are taken through Uri.parse, a host is checked by suffix
 * against a comma-separated domain list, and one "key=value" query parameter is added or removed
 * at the text level.
 */
package net.duohuo.magappx.common.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class UrlUtils {
    /**
     * Four dot-separated groups of one to three digits, matched against the whole host.
     */
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    /** scheme://host[:port] of a URL. */
    public static String getBaseUrl(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    public static String getHost(String url) {
        return Uri.parse(url).getHost();
    }

    public static boolean isHostIP(String url) {
        String host = getHost(url);
        return host != null && IPV4.matcher(host).matches();
    }

    /** Whether host is one of the comma-separated domains or under one of them. */
    public static boolean isWhiteDomain(String domains, String host) {
        if (TextUtils.isEmpty(domains) || TextUtils.isEmpty(host)) {
            return false;
        }
        for (String domain : domains.split(",")) {
            domain = domain.trim();
            // The dot before the domain keeps look-alikes out: with "shop.com", "m.shop.com"
            // matches but "myshop.com" does not. Empty entries, as in "a.com,,b.com", are skipped.
            if (!domain.isEmpty() && (host.equals(domain) || host.endsWith("." + domain))) {
                return true;
            }
        }
        return false;
    }

    /** The URL with the query parameter "key=value" added before any fragment. */
    public static String addGetUrlParameter(String url, String parameter) {
        int hash = url.indexOf('#');
        String head = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        // Example: "p?x=1#top" with "t=2" gives "p?x=1&t=2#top", and "p" gives "p?t=2".
        return head + (head.contains("?") ? "&" : "?") + parameter + fragment;
    }

    /** The URL without the query parameter "key=value". */
    public static String deleteGetUrlParameter(String url, String parameter) {
        // First a leading "?t=2&" becomes "?". Then each "&t=2" followed by &, # or the end is
        // cut, so "&t=20" stays. Example: "p?x=1&t=2#f" gives "p?x=1#f".
        String result = url.replace("?" + parameter + "&", "?")
                .replaceAll("&" + Pattern.quote(parameter) + "(?=[&#]|$)", "");
        // A lone parameter: "p?t=2" becomes "p".
        if (result.endsWith("?" + parameter)) {
            result = result.substring(0, result.length() - parameter.length() - 1);
        }
        // A lone parameter before a fragment: "p?t=2#f" becomes "p#f".
        return result.replace("?" + parameter + "#", "#");
    }
}
