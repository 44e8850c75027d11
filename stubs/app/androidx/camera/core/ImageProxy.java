// Stand-in for CameraX's ImageProxy: the real CameraX needs a camera device, which this machine
// lacks. It wraps one frame read from an image file (see ImageAnalysis).
package androidx.camera.core;

import android.media.Image;

public final class ImageProxy implements AutoCloseable {
    private final CameraFrameImage image;
    private volatile boolean closed;

    ImageProxy(CameraFrameImage image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    /** Frames come from an upright picture, so they are never rotated. */
    public ImageInfo getImageInfo() {
        return () -> 0;
    }

    @Override
    public void close() {
        closed = true;
        image.close();
    }

    boolean isClosed() {
        return closed;
    }
}
