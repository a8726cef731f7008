/*
 * Gives a JSON object a key made of the lowercase hex SHA-256 of its text, 64 characters long. The
 * key is cached against the object after the first call.
 */
package ru.weldaza.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class ProfileKey {
    /**
     * Weak keys let an entry disappear once nothing else references its object.
     */
    private static final Map<JSONObject, String> keys = new WeakHashMap<>();
    static synchronized String of(JSONObject value) {
        if (value == null) return "";
        String cached = keys.get(value);
        if (cached != null) return cached;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.toString().getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[digest.length * 2];
            char[] alphabet = "0123456789abcdef".toCharArray();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xff removes sign extension; byte 0xAF gives the nibbles 10 and 15,
                // written as a and f.
                int b = digest[i] & 0xff;
                hex[i * 2] = alphabet[b >>> 4];
                hex[i * 2 + 1] = alphabet[b & 15];
            }
            String result = new String(hex);
            keys.put(value, result);
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
