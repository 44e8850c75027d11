// Stand-in for CameraX's ImageInfo: the real CameraX needs a camera device, which this machine
// lacks.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
