/*
 * Accepts exactly one Set-Cookie header from the exchange URL and returns only its name=value
 * pair, ready to send back in a Cookie header. The value must match a fixed dotted v1 format
 * ending in 64 hex digits. The attributes must include Path=/wendy, Secure, HttpOnly,
 * SameSite=Strict and a Max-Age from 1 to 3600, and must not include Domain. Any violation throws
 * IllegalArgumentException.
 */
package com.gartevex.wendy.core;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Validates and parses the one Set-Cookie accepted from the native exchange. */
public final class SessionCookie {
    public static final String NAME = "__Secure-wendy_session";

    public static String parse(String url, List<String> values) {
        if (!"https://wendy.example/wendy/api/native/exchange".equals(url)
                || values == null || values.size() != 1) throw new IllegalArgumentException("Cookie scope");
        // The -1 limit keeps trailing empty fields, so a trailing semicolon yields an empty
        // attribute name.
        String[] parts = values.get(0).split(";", -1);
        String prefix = NAME + "=";
        if (!parts[0].startsWith(prefix) || !validValue(parts[0].substring(prefix.length()))) {
            throw new IllegalArgumentException("Cookie format");
        }
        Map<String, String> attrs = new HashMap<>();
        for (int index = 1; index < parts.length; index++) {
            String[] pair = parts[index].trim().split("=", 2);
            // Attribute names are lowercased, so Path and path count as duplicates. A flag with no
            // = is stored as an empty string.
            if (attrs.put(pair[0].toLowerCase(Locale.ROOT), pair.length == 2 ? pair[1] : "") != null) {
                throw new IllegalArgumentException("Cookie duplicate");
            }
        }
        // Secure and HttpOnly must be bare flags, so Secure=1 has a non-empty value and fails.
        if (attrs.containsKey("domain") || !"/wendy".equals(attrs.get("path"))
                || !"".equals(attrs.get("secure")) || !"".equals(attrs.get("httponly"))
                || !"strict".equalsIgnoreCase(attrs.get("samesite"))) {
            throw new IllegalArgumentException("Cookie security");
        }
        try {
            // A missing Max-Age defaults to 0 and is rejected, so Expires alone is not enough.
            int maxAge = Integer.parseInt(attrs.getOrDefault("max-age", "0"));
            if (maxAge <= 0 || maxAge > 3600) throw new IllegalArgumentException("Cookie lifetime");
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cookie lifetime");
        }
        return parts[0];
    }

    public static boolean validValue(String value) {
        return value != null && value.matches("v1\\.[1-9][0-9]{0,15}\\.[1-9][0-9]{0,11}"
                + "\\.[1-9][0-9]{0,11}\\.[0-9a-f]{64}");
    }
}
