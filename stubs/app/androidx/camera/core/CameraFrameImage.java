// Stand-in frame for CameraX: android.media.Image is abstract and its real subclasses need a
// camera and native buffers, which this machine lacks. This one holds the ARGB pixels of a picture
// file so the ML Kit stand-in can read them back with getArgbPixels().
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class CameraFrameImage extends Image {
    private final int width;
    private final int height;
    private final int[] argb;
    private final long timestamp = System.nanoTime();

    CameraFrameImage(int width, int height, int[] argb) {
        this.width = width;
        this.height = height;
        this.argb = argb;
    }

    /** Reads a PNG/JPEG file; null when the path is null or the file cannot be read as a picture. */
    static CameraFrameImage read(String path) {
        if (path == null) {
            return null;
        }
        try {
            BufferedImage picture = ImageIO.read(new File(path));
            if (picture == null) {
                return null;
            }
            int w = picture.getWidth();
            int h = picture.getHeight();
            return new CameraFrameImage(w, h, picture.getRGB(0, 0, w, h, null, 0, w));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Stand-in accessor: the frame's pixels, row by row, as 0xAARRGGBB. */
    public int[] getArgbPixels() {
        return argb;
    }

    @Override
    public int getFormat() {
        return ImageFormat.FLEX_RGBA_8888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public int getTransform() {
        return 0;
    }

    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        return new Plane[0];
    }

    @Override
    public void close() {
    }
}
