package app.info.url;

/**
 * Splits and resolves URL references as RFC 3986 describes, on plain strings: manifest URLs may hold characters
 * that java.net.URI refuses, such as the braces of a placeholder or of an unfilled template.
 */
public final class UrlResolver {

    private UrlResolver() {}

    /**
     * The positions of the parts of a URL: the index of the scheme's colon (-1 without a scheme), and the
     * starts of the path, of the query ('?') and of the fragment ('#'); a missing query or fragment starts where
     * the next part does, the length of the URL at the end. "https://h/a/b.mpd?x" gives {5, 9, 17, 19}.
     */
    public static int[] splitUrl(String url) {
        if (url == null) {
            url = "";
        }
        int length = url.length();
        int fragment = url.indexOf('#');
        if (fragment < 0) {
            fragment = length;
        }
        int query = url.indexOf('?');
        if (query < 0 || query > fragment) {
            query = fragment;
        }
        // a colon only ends a scheme when it comes before any '/', '?' or '#'
        int firstSlash = url.indexOf('/');
        int schemeLimit = (firstSlash < 0 || firstSlash > query) ? query : firstSlash;
        int scheme = url.indexOf(':');
        if (scheme > schemeLimit) {
            scheme = -1;
        }
        int path;
        if (url.startsWith("//", scheme + 1) && scheme + 3 <= query) {
            // an authority runs from after "//" up to the next '/'
            path = url.indexOf('/', scheme + 3);
            if (path < 0 || path > query) {
                path = query;
            }
        } else {
            path = scheme + 1;
        }
        return new int[] {scheme, path, query, fragment};
    }

    /**
     * Resolves reference against base: "seg/1.m4s" against "https://h/a/b.mpd" gives "https://h/a/seg/1.m4s",
     * "/x.m4s" gives "https://h/x.m4s". An absolute reference is kept; a null or empty reference gives the base
     * without its fragment, a null base the reference. Dot segments of the path are removed.
     */
    public static String resolve(String base, String reference) {
        if (base == null) {
            base = "";
        }
        if (reference == null) {
            reference = "";
        }
        int[] ref = splitUrl(reference);
        if (ref[0] >= 0) {
            return removeDotSegments(reference, ref[1], ref[2]);
        }
        int[] b = splitUrl(base);
        if (ref[3] == 0) {
            // only a fragment, or nothing at all
            return base.substring(0, b[3]) + reference;
        }
        if (ref[2] == 0) {
            // a query and maybe a fragment
            return base.substring(0, b[2]) + reference;
        }
        if (reference.startsWith("//")) {
            String prefix = base.substring(0, b[0] + 1);
            return removeDotSegments(prefix + reference, prefix.length() + ref[1], prefix.length() + ref[2]);
        }
        if (reference.startsWith("/")) {
            String prefix = base.substring(0, b[1]);
            return removeDotSegments(prefix + reference, b[1], b[1] + ref[2]);
        }
        String prefix;
        if (b[1] == b[2] && b[1] > b[0] + 1) {
            // a base with an authority and an empty path
            prefix = base.substring(0, b[1]) + "/";
        } else {
            int lastSlash = base.lastIndexOf('/', b[2] - 1);
            prefix = base.substring(0, lastSlash >= b[1] ? lastSlash + 1 : b[1]);
        }
        return removeDotSegments(prefix + reference, b[1], prefix.length() + ref[2]);
    }

    /**
     * Removes the "." and ".." segments of the path that runs from pathStart to pathEnd in url.
     */
    private static String removeDotSegments(String url, int pathStart, int pathEnd) {
        String path = url.substring(pathStart, pathEnd);
        if (!path.contains(".")) {
            return url;
        }
        boolean absolute = path.startsWith("/");
        String[] segments = (absolute ? path.substring(1) : path).split("/", -1);
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            if (".".equals(segment)) {
                if (last) {
                    out.add("");
                }
            } else if ("..".equals(segment)) {
                if (!out.isEmpty()) {
                    out.remove(out.size() - 1);
                }
                if (last) {
                    out.add("");
                }
            } else {
                out.add(segment);
            }
        }
        StringBuilder result = new StringBuilder(url.substring(0, pathStart));
        if (absolute) {
            result.append('/');
        }
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) {
                result.append('/');
            }
            result.append(out.get(i));
        }
        return result.append(url.substring(pathEnd)).toString();
    }
}
