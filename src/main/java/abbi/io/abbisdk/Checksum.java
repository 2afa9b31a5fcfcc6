/*
 * Computes the CRC-32 of a text's UTF-8 bytes in decimal; getValue is unsigned, so the result is
 * never negative.
 */
package abbi.io.abbisdk;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * CRC-32 of a text's UTF-8 bytes, in decimal.
 */
public class Checksum {
    public static String calculate(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(crc.getValue());
    }
}
