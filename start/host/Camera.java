/*
 * Host piece: the TV's camera, on Robolectric's camera shadow. Once show(file) is called the TV has
 * a camera (FEATURE_CAMERA_ANY) whose preview is that image's size and whose frames show it: its
 * brightness as an NV21 frame. A waiting preview callback gets the next frame 100 ms later on the
 * main looper, as a camera sends them.
 */
package host;

import android.content.pm.PackageManager;
import android.hardware.Camera.PreviewCallback;
import android.os.Handler;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

@Implements(android.hardware.Camera.class)
public class Camera extends ShadowCamera {
    private static byte[] frame;
    private static int width, height;

    public static void show(String file) throws Exception {
        BufferedImage image = ImageIO.read(new File(file));
        width = image.getWidth();
        height = image.getHeight();
        frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int rgb = image.getRGB(x, y);
            frame[y * width + x] = (byte) ((((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @Implementation protected void startPreview() {
        super.startPreview();
        if (frame != null) getParameters().setPreviewSize(width, height);
    }

    @Implementation protected void setOneShotPreviewCallback(PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        if (frame != null) new Handler(Looper.getMainLooper()).postDelayed(() -> { if (!isReleased()) invokePreviewCallback(frame); }, 100);
    }
}
