package app.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charset helpers. toCharset lets callers pass null to mean the platform default instead of
 * checking for null themselves.
 */
public class Charsets {

    // Loads the standard charsets; the values are not kept
    static {
        Charset isoLatin1 = StandardCharsets.ISO_8859_1;
        Charset usAscii = StandardCharsets.US_ASCII;
        Charset utf16 = StandardCharsets.UTF_16;
        Charset utf16Be = StandardCharsets.UTF_16BE;
        Charset utf16Le = StandardCharsets.UTF_16LE;
        Charset utf8 = StandardCharsets.UTF_8;
    }

    /**
     * Returns the given charset, or the platform default if it is null.
     */
    public static Charset toCharset(Charset charset) {
        return charset == null ? Charset.defaultCharset() : charset;
    }
}
