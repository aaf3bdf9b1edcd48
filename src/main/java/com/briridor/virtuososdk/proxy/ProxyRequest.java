/*
 * Holds one HTTP request received by the proxy: the raw request line, its headers and byte ranges,
 * with the method and path split out of the line in the constructor. The other methods only return
 * these values, and getHeader picks the first value for a name.
 */
package com.briridor.virtuososdk.proxy;

import java.net.Socket;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLSocket;

import okhttp3.Headers;
import okhttp3.HttpUrl;

/**
 * Class representing a proxy request.
 */
public class ProxyRequest {

    /**
     * Proxy request headers
     */
    private final Headers headers;

    /**
     * Byte ranges of the request.
     */
    private final List<Integer> ranges;

    /**
     * The HTTP method of the proxy request
     */
    private final String method;

    /**
     * The path portion of the proxy request.
     */
    private final String path;

    /**
     * The full request line of the request.
     */
    private final String requestLine;

    public ProxyRequest(String line, Headers hdrs, List<Integer> list, long offset, okio.Buffer body, int length, Socket socket) {
        requestLine = line;
        headers = hdrs;
        ranges = list;

        // GET /a/b.ts HTTP/1.1 gives method GET and path /a/b.ts; a line with fewer than two
        // spaces makes indexOf return -1 and substring throw.
        if (line != null) {
            int methodEnd = line.indexOf(' ');
            int pathStart = methodEnd + 1;
            int pathEnd = line.indexOf(' ', pathStart);
            method = line.substring(0, methodEnd);
            path = line.substring(pathStart, pathEnd);

            String scheme = (socket instanceof SSLSocket) ? "https" : "http";
            String host = socket.getInetAddress().getHostName();
            int port = socket.getLocalPort();
            HttpUrl url = HttpUrl.parse(String.format(Locale.US, "%s://%s:%s%s", scheme, host, port, path));

        } else {
            method = null;
            path = null;
        }
    }

    /**
     * Returns null when the header is absent; when a name repeats, only its first value is
     * returned.
     */
    public String getHeader(String name) {
        List<String> values = headers.values(name);
        return values.isEmpty() ? null : values.get(0);
    }

    public Headers getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public String getRequestLine() {
        return requestLine;
    }

    @Override
    public String toString() {
        return requestLine;
    }
}
