// Stand-in for CameraX's CameraSelector: the real CameraX needs a camera device, which this
// machine lacks. There is one fake camera, so the selector only records the lens asked for.
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    /** Stand-in accessor for tests: the lens given to requireLensFacing, or -1. */
    public int getLensFacing() {
        return lensFacing;
    }

    public static final class Builder {
        private int lensFacing = -1;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}
