package com.torveno.util;

import java.util.Locale;

/**
 * String helpers: encoding text for XML attributes, and name case.
 */
public class StringUtilities {

    /**
     * Makes any text safe to carry in an XML attribute: characters that XML 1.0 cannot hold at all
     * (control characters, unpaired surrogates, U+FFFE, U+FFFF) and the escape character '%' are
     * written as %XX or %uXXXX. Other characters, markup ones included, are left for the XML writer
     * to escape. A null text stays null (the writer then leaves the attribute out).
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                encoded.append(c).append(text.charAt(++i));
            } else if (c == '%' || !isXmlChar(c)) {
                if (c <= 0xFF) {
                    encoded.append(String.format("%%%02X", (int) c));
                } else {
                    encoded.append(String.format("%%u%04X", (int) c));
                }
            } else {
                encoded.append(c);
            }
        }
        return encoded.toString();
    }

    /**
     * Reverses encode. A '%' that does not start an escape is kept as it is; null stays null.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder decoded = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '%') {
                if (i + 1 < text.length() && text.charAt(i + 1) == 'u' && isHex(text, i + 2, 4)) {
                    decoded.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                }
                if (isHex(text, i + 1, 2)) {
                    decoded.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 3;
                    continue;
                }
            }
            decoded.append(c);
            i++;
        }
        return decoded.toString();
    }

    /**
     * First letter upper case, the rest lower case: "NEVER" gives "Never".
     */
    public static String toNameCase(String text) {
        return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1).toLowerCase(Locale.US);
    }

    /**
     * Characters XML 1.0 allows, surrogates excepted (a proper pair is allowed as a whole).
     */
    private static boolean isXmlChar(char c) {
        return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
    }

    private static boolean isHex(String text, int start, int count) {
        if (start + count > text.length()) {
            return false;
        }
        for (int i = start; i < start + count; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
