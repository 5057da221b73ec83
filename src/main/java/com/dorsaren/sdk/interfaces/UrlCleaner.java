package com.dorsaren.sdk.interfaces;

/**
 * Turns a segment url into the key peers share it under, e.g. by dropping per-user tokens.
 */
public interface UrlCleaner {
    String cleanUrl(String url);
}
