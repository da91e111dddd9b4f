// A small replacement for the ksoap2 library, which no registry serves here: only the members the
// app calls, written from its callers and the SOAP 1.1 specification.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

/** A SOAP message envelope: the transport writes it as the request and reads the reply into it. */
public abstract class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;

    protected static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    protected SoapEnvelope(int version) {
        if (version != VER11) throw new IllegalArgumentException("only SOAP 1.1 is supported: " + version);
    }

    /** The whole request envelope, UTF-8 encoded. */
    public abstract byte[] createRequestData();

    /** Reads a reply envelope; a SOAP Fault is thrown as an IOException with its faultstring. */
    public abstract void parseResponse(InputStream in) throws IOException;
}
