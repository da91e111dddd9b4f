// A small replacement for the ksoap2 library, which no registry serves here: only the members the
// app calls, written from its callers and the SOAP 1.1 specification.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** An RPC call: the operation's element in its namespace, with its parameters in order. */
public class SoapObject {

    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(PropertyInfo property) {
        properties.add(property);
    }
}
