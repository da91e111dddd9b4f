// A small replacement for the ksoap2 library, which no registry serves here: only the members the
// app calls, written from its callers and the SOAP 1.1 specification.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A ServiceConnection over java.net.HttpURLConnection. */
public class ServiceConnectionSE implements ServiceConnection {

    /** Connect and read timeout, in milliseconds, when none is given. */
    static final int DEFAULT_TIMEOUT = 20000;

    private final HttpURLConnection connection;

    public ServiceConnectionSE(String url) throws IOException {
        this(url, DEFAULT_TIMEOUT);
    }

    public ServiceConnectionSE(String url, int timeout) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public InputStream post(byte[] body) throws IOException {
        connection.setRequestMethod("POST");
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        InputStream error = connection.getResponseCode() >= 400 ? connection.getErrorStream() : null;
        return error != null ? error : connection.getInputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }
}
