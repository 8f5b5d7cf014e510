/*
 * Turns any string into one made only of ASCII letters, digits, '.', '/', '-' and '_', and turns
 * it back again. quote returns a string unchanged when it already fits that set. Otherwise it
 * writes a fixed prefix followed by two hex digits for each byte from TextUtil.toUtf8Bytes.
 * unquote reverses this, and returns its input unchanged when the prefix is absent or the hex part
 * cannot be decoded.
 */
package com.alvero.runtime;

import com.alvero.util.TextUtil;

import java.io.File;

public final class Quoter
{
    private static final String QUOTE_PREFIX = "YJPQUOTED";

    public static String unquote(String string)
    {
        if (string == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        if (!string.startsWith(QUOTE_PREFIX)) {
            return string;
        }
        // Decoding needs two digits per byte, so an odd-length tail returns the original string
        // instead of throwing, as a non-hex char does below.
        String hex = string.substring(QUOTE_PREFIX.length());
        if ((hex.length() % 2) != 0) {
            return string;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++) {
            char hex1 = hex.charAt(i * 2);
            char hex2 = hex.charAt(i * 2 + 1);
            int high = decodeHexChar(hex1);
            int low = decodeHexChar(hex2);
            if (high == -1 || low == -1) {
                return string;
            }
            // Rebuilds the byte: "c3" gives 12 * 16 + 3 = 195, stored as (byte) -61.
            bytes[i] = (byte) (high * 16 + low);
        }
        return TextUtil.fromUtf8Bytes(bytes);
    }

    /**
     * Accepts 0-9, a-f and A-F, mapping each to 0..15, and returns -1 for anything else.
     */
    private static int decodeHexChar(char c)
    {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    public static String quote(String string)
    {
        if (string == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        if (!containsCharactersToQuote(string)) {
            return string;
        }
        StringBuilder builder = new StringBuilder();
        byte[] bytes = TextUtil.toUtf8Bytes(string);
        builder.append(QUOTE_PREFIX);
        for (byte b : bytes) {
            // b & 0xff turns a negative byte such as -61 into 195, giving "c3". Integer.toString
            // drops leading zeros, so 10 comes out as "a" and is padded to "0a" to keep two digits
            // per byte.
            String hex = Integer.toString(b & 0xff, 16);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    /**
     * Quotes the absolute path, so a relative File gives the same result as its full path.
     */
    public static String quote(File file)
    {
        if (file == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        return quote(file.getAbsolutePath());
    }

    /**
     * Returns true as soon as one char falls outside the allowed set; the empty string returns
     * false, so quote leaves it as is.
     */
    public static boolean containsCharactersToQuote(String string)
    {
        if (string == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '.' || c == '/' || c == '-' || c == '_') {
                continue;
            }
            if (c >= 'a' && c <= 'z') {
                continue;
            }
            if (c >= 'A' && c <= 'Z') {
                continue;
            }
            if (c >= '0' && c <= '9') {
                continue;
            }
            return true;
        }
        return false;
    }
}
