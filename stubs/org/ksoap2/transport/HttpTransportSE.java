// A small replacement for the ksoap2 library, which no registry serves here: only the members the
// app calls, written from its callers and the SOAP 1.1 specification.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;

/** SOAP 1.1 over HTTP: posts an envelope to the endpoint and reads the reply envelope into it. */
public class HttpTransportSE {

    /** The endpoint. */
    protected String url;
    private final int timeout;
    /** Set by the callers; this replacement keeps no dumps of the traffic, as nothing reads them. */
    public boolean debug;

    public HttpTransportSE(String url) {
        this(url, ServiceConnectionSE.DEFAULT_TIMEOUT);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** A new connection for each call; subclasses override it to add headers such as Authorization. */
    public ServiceConnection getServiceConnection() throws IOException {
        return new ServiceConnectionSE(url, timeout);
    }

    /**
     * Posts the envelope's request with the given SOAPAction and parses the reply into the
     * envelope. An HTTP error without a SOAP envelope, a SOAP Fault or an unreadable reply throws.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        ServiceConnection connection = getServiceConnection();
        try {
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            InputStream in = connection.post(envelope.createRequestData());
            int code = connection.getResponseCode();
            try {
                envelope.parseResponse(in);
            } catch (IOException e) {
                throw code >= 400 ? new IOException("HTTP " + code + ", " + e.getMessage(), e) : e;
            } finally {
                in.close();
            }
            if (code >= 400) throw new IOException("HTTP " + code);
        } finally {
            connection.disconnect();
        }
    }
}
