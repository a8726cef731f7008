/*
 * Scans a QR code with the camera: each preview frame's brightness goes to QrDecode, and the first
 * code read comes back as RESULT_OK with EXTRA_TEXT. Without a camera it closes as cancelled.
 */
package ru.weldaza.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;

public class QrCameraActivity extends Activity {
    private Camera camera;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            camera = Camera.open();
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            scan();
        } catch (Exception e) { finish(); }
    }

    private void scan() {
        camera.setOneShotPreviewCallback((frame, source) -> {
            Camera.Size size = source.getParameters().getPreviewSize();
            int[] pixels = new int[size.width * size.height];
            // The first width × height bytes of an NV21 frame are its brightness.
            for (int i = 0; i < pixels.length && i < frame.length; i++) pixels[i] = 0xff000000 | (frame[i] & 255) * 0x010101;
            try { setResult(RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, QrDecode.pixels(pixels, size.width, size.height))); finish(); }
            catch (Exception notFound) { scan(); }
        });
    }

    @Override protected void onDestroy() {
        if (camera != null) camera.release();
        camera = null;
        super.onDestroy();
    }
}
