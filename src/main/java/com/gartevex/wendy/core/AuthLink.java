/*
 * Accepts only an https link whose raw authority is exactly wendy.example, whose path is
 * /native/open, and which has no query. The fragment must be ticket= followed by 32 to 256
 * URL-safe characters.
 */
package com.gartevex.wendy.core;

import java.net.URI;
import java.net.URISyntaxException;

/** Extracts the ticket from the app link fragment, or returns null. */
public final class AuthLink {
    private AuthLink() {}

    public static String ticket(String value) {
        // Input over 512 characters is rejected before any parsing.
        if (value == null || value.length() > 512) return null;
        try {
            URI uri = new URI(value);
            // Comparing the raw authority means any port or user info makes the link fail.
            if ("https".equals(uri.getScheme())
                    && "wendy.example".equals(uri.getRawAuthority())
                    && "/native/open".equals(uri.getRawPath())
                    && uri.getRawQuery() == null) {
                String fragment = uri.getRawFragment();
                if (fragment != null && fragment.matches("ticket=[A-Za-z0-9_-]{32,256}")) {
                    return fragment.substring("ticket=".length());
                }
            }
        } catch (URISyntaxException ignored) {
        }
        return null;
    }
}
