/*
 * Maps a cursor's position within a span onto -1 to 1; for example, cursor 150 over the span
 * 100–300 gives -0.5, and invalid input gives 0.
 */
package ru.weldaza.client;

final class TvFocusMotion {
    static float axis(float cursor, float start, float size) {
        if (size <= 0 || !Float.isFinite(cursor) || !Float.isFinite(start) || !Float.isFinite(size)) return 0;
        return Math.max(-1f, Math.min(1f, ((cursor - start) * 2f / size) - 1f));
    }
}
