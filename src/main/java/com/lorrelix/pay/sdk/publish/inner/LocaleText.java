package com.lorrelix.pay.sdk.publish.inner;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's texts in the player's language, set by the app; a key not set reads as its default.
 */
public class LocaleText {
    private static final Map<String, String> texts = new HashMap<>();

    public static synchronized void put(String key, String text) {
        texts.put(key, text);
    }

    public static synchronized String get(String key, String defaultText) {
        String text = texts.get(key);
        return text == null ? defaultText : text;
    }
}
