/*
 * Holds up to three image attachments as a JSON array and turns picked content URIs into them. add
 * reads the stream, checks its size and pixel dimensions, downsamples so neither side exceeds 1600
 * pixels, re-encodes the image as JPEG and stores it base64 encoded. view exposes only names and
 * count, payload returns a copy of the full entries, and clear empties the list. Every access to
 * the array is synchronized on the instance, but add does its slow reading and decoding outside
 * the lock.
 */
package ru.weldaza.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupportMedia {
    /**
     * Each entry has name, media_type and data_base64 keys; clear replaces the array rather than
     * emptying it.
     */
    private JSONArray files = new JSONArray();

    synchronized JSONObject view() throws Exception {
        JSONArray names = new JSONArray();
        for (int index = 0; index < files.length(); index++) {
            names.put(files.getJSONObject(index).getString("name"));
        }
        return new JSONObject().put("names", names).put("count", files.length());
    }

    synchronized void clear() {
        files = new JSONArray();
    }

    synchronized JSONArray payload() throws Exception {
        // Re-parsing the serialized text yields a separate array, so callers cannot change the
        // stored entries through it.
        return new JSONArray(files.toString());
    }

    void add(Context context, Uri uri) throws Exception {
        if (uri == null || !"content".equals(uri.getScheme())) {
            throw new IOException("Выбери изображение");
        }
        synchronized (this) {
            // This early check skips reading and decoding when the list is already full; it is
            // repeated under the lock before insertion because another add may finish in between.
            if (files.length() >= 3) {
                throw new IOException("Можно прикрепить до трёх изображений");
            }
        }
        byte[] original;
        try (InputStream source = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            for (int count; (count = source.read(data)) != -1; ) {
                buffer.write(data, 0, count);
                if (buffer.size() > 12_000_000) {
                    throw new IOException("Изображение слишком большое");
                }
            }
            original = buffer.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; data that
        // cannot be decoded leaves them below 1, which the next check rejects.
        BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 20_000 || bounds.outHeight > 20_000) {
            throw new IOException("Не удалось прочитать изображение");
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Doubles the sample size until both sides fit within 1600; for 4000x3000 it goes 1, 2, 4
        // and decodes at 1000x750.
        while (bounds.outWidth / decode.inSampleSize > 1600 || bounds.outHeight / decode.inSampleSize > 1600) {
            decode.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(original, 0, original.length, decode);
        if (decoded == null) {
            throw new IOException("Не удалось открыть изображение");
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        decoded.compress(Bitmap.CompressFormat.JPEG, 80, encoded);
        // Frees the pixel memory right after encoding, before the size check can throw.
        decoded.recycle();
        if (encoded.size() > 900_000) {
            throw new IOException("Изображение слишком большое после сжатия");
        }
        synchronized (this) {
            if (files.length() >= 3) {
                throw new IOException("Можно прикрепить до трёх изображений");
            }
            files.put(new JSONObject()
                    .put("name", "image-" + (files.length() + 1) + ".jpg")
                    .put("media_type", "image/jpeg")
                    .put("data_base64", Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP)));
        }
    }
}
