// A small replacement for the ksoap2 library, which no registry serves here: only the members the
// app calls, written from its callers and the SOAP 1.1 specification.
package org.ksoap2.serialization;

/** One parameter of a SOAP call: an element of this name holding the value's text. */
public class PropertyInfo {

    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
