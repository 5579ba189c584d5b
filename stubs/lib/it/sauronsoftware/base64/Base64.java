/*
 * Stand-in for the Base64 class of it.sauronsoftware.base64 (javabase64, no registry serves it):
 * hands on to java.util.Base64.
 */
package it.sauronsoftware.base64;

public class Base64 {

    public static byte[] decode(byte[] bytes) {
        return java.util.Base64.getMimeDecoder().decode(bytes);
    }
}
