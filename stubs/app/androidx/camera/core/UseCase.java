// Stand-in for CameraX's UseCase: the real CameraX needs a camera device and native code, which
// this machine lacks. It is only the common type that ProcessCameraProvider binds.
package androidx.camera.core;

public abstract class UseCase {
    UseCase() {
    }
}
