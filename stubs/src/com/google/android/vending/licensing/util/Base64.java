// Stand-in for the licensing library's Base64 (not served): hands on to the JDK's codec.
package com.google.android.vending.licensing.util;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
