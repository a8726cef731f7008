/*
 * Draws a decorative parallax space scene: a nebula image scaled to cover the view, planet and
 * asteroid sprites, and a fixed field of 24 stars. Each layer is shifted by the tilt offset times
 * its own depth in dp. Callers pass tilt values that are clamped to [-1, 1]. The frame runnable
 * eases x and y toward those targets on animation frames and reposts itself until they settle.
 * motion gates all animation, and television switches to a sparser sprite layout with a darkening
 * gradient overlay.
 */
package ru.weldaza.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;
import java.util.Random;

final class SpaceBackdrop extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * x and y are the eased offsets that every layer multiplies by its depth. Each star holds a
     * normalized x, a normalized y and a radius factor in dp. scheduled keeps at most one frame
     * posted at a time.
     */
    private final Bitmap image, planet, asteroid; private final float density; private boolean scheduled, motion, tv; private float x, y, targetX, targetY; private long lastFrame; private final float[][] stars = new float[24][3];
    /**
     * Exponential easing with an 85 ms time constant, where dt is clamped to 1..50 ms (16 on the
     * first frame). For dt 16 the factor is 1 - e^(-16/85) ≈ 0.17 of the remaining gap per frame.
     * Animation stops once the summed gap is at most 0.0015. scheduled is cleared first so that
     * schedule can post again.
     */
    private final Runnable frame = () -> { scheduled = false; if (!motion) return; long now = SystemClock.uptimeMillis(); float dt = lastFrame == 0 ? 16 : Math.min(50, Math.max(1, now - lastFrame)); lastFrame = now; float factor = 1 - (float) Math.exp(-dt / 85f); x += (targetX - x) * factor; y += (targetY - y) * factor; invalidate(); if (Math.abs(targetX - x) + Math.abs(targetY - y) > .0015f) schedule(); };
    /**
     * The Random seed is fixed, so the star layout and radii (0.5 to 1.1 dp) are identical on
     * every run. Images that fail to load stay null and are skipped when drawing.
     */
    SpaceBackdrop(Context context) { super(context); density = getResources().getDisplayMetrics().density; image = decode(context, "scene-nebula.jpg", 1536); planet = decode(context, "scene-planet.png", 512); asteroid = decode(context, "scene-asteroid.png", 128); Random random = new Random(37); for (float[] star : stars) { star[0] = random.nextFloat(); star[1] = random.nextFloat(); star[2] = 0.5f + random.nextFloat() * 0.6f; } setBackgroundColor(Color.rgb(7, 10, 24)); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes with
     * inSampleSize doubled until the longer side fits within size. Example: a 4000 px side with
     * size 1536 gives 4000, then 2000, then 1000, so the sample size is 4. Any failure returns
     * null.
     */
    private static Bitmap decode(Context context, String name, int size) { try { BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; try (InputStream input = context.getAssets().open(name)) { BitmapFactory.decodeStream(input, null, bounds); } BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > size) options.inSampleSize *= 2; try (InputStream input = context.getAssets().open(name)) { return BitmapFactory.decodeStream(input, null, options); } } catch (Exception ignored) { return null; } }
    private final RectF imageRect = new RectF(); private float coverWidth, coverHeight; private Paint shade;
    /**
     * Cancels a pending frame and turns motion off, but keeps the current offsets, so the scene
     * freezes where it is.
     */
    void suspendMotion() { removeCallbacks(frame); scheduled = false; motion = false; }
    void television() { tv = true; shade = new Paint(); invalidate(); }
    /**
     * Disabling also resets lastFrame, so the first frame after re-enabling steps 16 ms instead of
     * measuring the idle gap.
     */
    void motion(boolean enabled) { motion = enabled; if (!enabled) { suspendMotion(); lastFrame = 0; } }
    void tilt(float newX, float newY) {
        if (!motion) return;
        targetX = Math.max(-1, Math.min(1, newX)); targetY = Math.max(-1, Math.min(1, newY)); schedule();
    }
    private void schedule() { if (!scheduled && motion) { scheduled = true; postOnAnimation(frame); } }
    /**
     * The cover scale leaves 48 dp of margin beyond the view on each axis, 24 dp per side, which
     * exceeds the 20 dp image shift, so no edge shows. Clearing the shade's shader makes onDraw
     * rebuild the gradient for the new size.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (shade != null) shade.setShader(null); if (image == null) return;
        float scale = Math.max((width + 48 * density) / image.getWidth(), (height + 48 * density) / image.getHeight());
        coverWidth = image.getWidth() * scale; coverHeight = image.getHeight() * scale;
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); int width = getWidth(), height = getHeight();
        // The image is centered, then moved opposite the tilt by up to 20 dp.
        if (image != null) { float left = (width - coverWidth) / 2 - x * 20 * density, top = (height - coverHeight) / 2 - y * 20 * density; imageRect.set(left, top, left + coverWidth, top + coverHeight); paint.setColor(Color.WHITE); paint.setAlpha(255); canvas.drawBitmap(image, null, imageRect, paint); }
        canvas.drawColor(0x18030A18); paint.setAlpha(255);
        // Sprite depths run from 26 to 42 dp, above the image's 20 dp, so smaller bodies move more
        // with tilt and appear nearer.
        if (tv) { sprite(canvas, planet, width * .07f - x * 26 * density, height * .84f - y * 26 * density, width * .14f); sprite(canvas, planet, width * 1.10f - x * 34 * density, height * .45f - y * 34 * density, width * .48f); sprite(canvas, asteroid, width * .20f - x * 40 * density, height * .88f - y * 40 * density, width * .034f); } else {
        sprite(canvas, planet, width * .12f - x * 26 * density, height * .20f - y * 26 * density, width * .13f); sprite(canvas, planet, width * .985f - x * 34 * density, height * .575f - y * 34 * density, width * .54f); sprite(canvas, planet, width * .83f - x * 30 * density, height * .35f - y * 30 * density, width * .026f);
        sprite(canvas, asteroid, width * .09f - x * 38 * density, height * .565f - y * 38 * density, width * .070f); sprite(canvas, asteroid, width * .16f - x * 42 * density, height * .595f - y * 42 * density, width * .032f); sprite(canvas, asteroid, width * .205f - x * 40 * density, height * .618f - y * 40 * density, width * .043f); }
        // The 60 dp added before % exceeds the largest 42 dp shift, so the dividend stays
        // positive. It wraps into a field 120 dp larger than the view, and 60 dp is then
        // subtracted so that stars leaving the right side re-enter on the left off-screen.
        paint.setColor(0xBBD5DDF9); for (float[] star : stars) { float cx = (star[0] * (width + 120 * density) - x * 42 * density + 60 * density) % (width + 120 * density) - 60 * density; float cy = (star[1] * (height + 120 * density) - y * 42 * density + 60 * density) % (height + 120 * density) - 60 * density; canvas.drawCircle(cx, cy, star[2] * density, paint); }
        // The gradient is built lazily at the current size and cached until onSizeChanged clears
        // it.
        if (tv) { if (shade.getShader() == null) shade.setShader(new LinearGradient(0, 0, width, height, new int[] { 0x99070A18, 0xB9070A18, 0xDD070A18 }, null, Shader.TileMode.CLAMP)); canvas.drawRect(0, 0, width, height, shade); }
    }
    /**
     * Draws the bitmap stretched into a square of side size centered on cx, cy. A null bitmap
     * draws nothing.
     */
    private void sprite(Canvas canvas, Bitmap bitmap, float cx, float cy, float size) {
        if (bitmap == null) return;
        imageRect.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        paint.setColor(Color.WHITE); paint.setAlpha(255); canvas.drawBitmap(bitmap, null, imageRect, paint);
    }
    /**
     * Detaching turns motion off, so no frame stays posted for a view that is no longer shown.
     */
    @Override protected void onDetachedFromWindow() { motion(false); super.onDetachedFromWindow(); }
}
