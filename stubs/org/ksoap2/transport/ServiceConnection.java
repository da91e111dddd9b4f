// A small replacement for the ksoap2 library, which no registry serves here: only the members the
// app calls, written from its callers and the SOAP 1.1 specification.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;

/** One HTTP exchange with the SOAP endpoint. */
public interface ServiceConnection {

    void setRequestProperty(String key, String value) throws IOException;

    /** Posts the request body and gives the reply's body, an error reply's too. */
    InputStream post(byte[] body) throws IOException;

    /** The HTTP status of the reply to post. */
    int getResponseCode() throws IOException;

    void disconnect();
}
