// Stand-in for CameraX's CameraSelector: the real CameraX needs a camera device, which this
// machine lacks. There is one fake camera, so the lens asked for makes no difference.
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    private CameraSelector() {
    }

    public static final class Builder {
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
