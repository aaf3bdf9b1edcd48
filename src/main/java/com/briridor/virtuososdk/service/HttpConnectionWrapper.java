/*
 * Wraps an HttpURLConnection to expose its Content-Length as a long, which is -1 when the header
 * is missing or unparsable.
 */
package com.briridor.virtuososdk.service;

import java.net.HttpURLConnection;

public class HttpConnectionWrapper {
    private HttpURLConnection connection;

    public HttpConnectionWrapper(HttpURLConnection connection){
        this.connection = connection;
    }

    public long getContentLength(){
        return connection.getContentLengthLong();
    }
}
