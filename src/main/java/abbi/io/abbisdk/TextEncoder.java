/*
 * URL-encodes a text as UTF-8, turning spaces into "+", so "Book load" becomes "Book+load"; Java
 * always supports UTF-8, so the catch is not expected to run.
 */
package abbi.io.abbisdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a text for a report's value: URL form of its UTF-8 bytes.
 */
public class TextEncoder {
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
