// Stand-in for CameraX's Preview: the real CameraX needs a camera device and a display surface,
// which this machine lacks. Nothing is drawn, so the surface provider is not kept.
package androidx.camera.core;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
