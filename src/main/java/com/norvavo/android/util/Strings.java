/*
 * Provides static string helpers: an MD5 hex digest with a random variant built on it, joining,
 * capitalisation, underscore-to-camel conversion, whitespace checks, backslash unescaping, code
 * point counting and the local part of an email address. join and capitalize are reused by the
 * array join and underscoresToCamelCase.
 */
package com.norvavo.android.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class with methods for string manipulation.
 */
public final class Strings {
    private Strings() {}
    
    /**
     * Always gives 32 lowercase hex digits, or null on any exception, including a null input.
     * BigInteger.toString(16) drops leading zeros, so a digest starting with byte 0x0a yields 31
     * digits, and the loop pads it back to "0a...".
     */
    public static String md5Hex(String in) {
        String out = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            byte[] digest = md5.digest(in.getBytes("UTF-8"));
            out = new BigInteger(1, digest).toString(16);
            while (out.length() < 32) {
                out = '0' + out;
            }
        } catch (Exception e) {
            return null;
        }
        return out;
    }
    
    /**
     * Hashes a random UUID string, so the result has the same 32-hex-digit form as md5Hex.
     */
    public static String randomString() {
        UUID uuid = UUID.randomUUID();
        return md5Hex(uuid.toString());
    }
    
    /**
     * Breaking before the delimiter leaves none at the end: ["a","b","c"] with "," gives "a,b,c".
     * An empty collection gives "", and a null element appears as "null".
     */
    public static String join(Collection<?> items, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = items.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (!iter.hasNext()) {
                break;
            }
            builder.append(delimiter);
        }
        return builder.toString();
    }
    
    public static String join(String[] items, String delimiter) {
        Collection<String> col = new ArrayList<String>();
        for (String elem : items) {
            col.add(elem);
        }
        return join(col, delimiter);
    }
    
    public static String capitalize(String s) {
        if (s == null) {
            return null;
        } else if (s.length() == 0) {
            return "";
        } else {
            String firstLetter = s.substring(0, 1).toUpperCase();
            String rest = s.substring(1).toLowerCase();
            return firstLetter + rest;
        }
    }
    
    /**
     * Every part is capitalised, the first one included, so "foo_bar" gives "FooBar". An empty
     * part from "a__b" becomes "", giving "AB".
     */
    public static String underscoresToCamelCase(String s) {
        if (s == null) {
            return null;
        } else if (s.length() == 0) {
            return "";
        } else {
            String[] parts = s.split("_");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = capitalize(parts[i]);
            }
            return join(parts, "");
        }
    }
    
    public static boolean isEmptyString(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }    
    
    /**
     * \n, \t and \f become control characters first. Every other backslash-and-character pair then
     * loses its backslash, so "a\q" gives "aq" and a doubled backslash gives one.
     */
    public static String unescapeString(String text) {
        if (text == null) {
            return null;
        } else if (text.length() == 0) {
            return "";
        } else {
            String res = text;
            res = res.replace("\\n", "\n");
            res = res.replace("\\t", "\t");
            res = res.replace("\\f", "\f");
            Matcher m = Pattern.compile("\\\\(.)").matcher(res);
            Set<Character> chars = new HashSet<Character>();
            while (m.find()) {
                chars.add(m.group(1).charAt(0));
            }
            for (Character c : chars) {
                String ch = c.toString();
                res = res.replace("\\" + ch, ch);
            }
            return res;
        }
    }
    
    /**
     * Counts Unicode code points, not bytes: "a" followed by one emoji gives 2, while length()
     * gives 3. A null input gives -1.
     */
    public static int countBytes(String text) {
        return text == null ? -1 : Character.codePointCount(text, 0, text.length());
    }
    
    public static String getNameFromEmail(String email) {
        if (email == null || email.length() == 0) {
            throw new IllegalArgumentException("Email must not be null or empty");
        } else {
            int atPos = email.indexOf('@');
            if (atPos < 0) {
                throw new IllegalArgumentException("Invalid email address");
            }
            return email.substring(0, atPos);
        }
    }
}
