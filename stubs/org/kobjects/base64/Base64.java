// A small replacement for the ksoap2 library (and its kobjects helpers), which no registry serves
// here: only what the app calls, written from its callers and RFC 4648.
package org.kobjects.base64;

public class Base64 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** Appends the standard, padded Base64 form of data[start .. start+len) to out. */
    public static void encode(byte[] data, int start, int len, StringBuffer out) {
        int end = start + len;
        for (int i = start; i < end; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < end) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < end) n |= data[i + 2] & 0xff;
            out.append(ALPHABET.charAt((n >> 18) & 63));
            out.append(ALPHABET.charAt((n >> 12) & 63));
            out.append(i + 1 < end ? ALPHABET.charAt((n >> 6) & 63) : '=');
            out.append(i + 2 < end ? ALPHABET.charAt(n & 63) : '=');
        }
    }
}
